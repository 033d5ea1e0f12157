/*
 * Records short voice clips into one directory and plays them back through static state: one
 * recorder, one player and one duration timer. init must run first to fix the directory and trim
 * old files in the background. startRecord starts the timer and runs the recorder on the thread
 * pool. completeRecord or cancelRecord must follow, as they cancel that timer, stop the recorder
 * and keep or delete the file.
 */
package com.renvator.voicechat;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.renvator.voicechat.tools.PlayRunnable;
import com.renvator.voicechat.tools.RecordRunnable;
import com.renvator.voicechat.tools.ThreadWorker;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceChat {
	private static String TAG = "VoiceChat";
	private static RecordRunnable recorder;
	private static PlayRunnable player;
	private static Timer timer;
	private static long recordTime;
	private static String appDirectory;
	private static final int TIME_INTERVAL = 100;//毫秒
	private static final int MIN_RECORD_TIME = 500;//毫秒
	private static Context context;

	/**
	 * 初始化
	 * @param directory 文件夹目录
	 */
	public static void init(Context con,String directory) {
		context = con;
		if (TextUtils.isEmpty(directory)){
			appDirectory = Environment.getExternalStorageDirectory() + File.separator + context.getPackageName() + File.separator;
		}else{
			appDirectory = directory;
		}
		// Paths are built by appending a file name, so the directory must end with a separator.
		if (!appDirectory.endsWith(File.separator)){
			appDirectory += File.separator;
		}
		cleanVoice();
		
	}

	/**
	 * 清理文件夹,目前只保留5M文件，超出时按列表顺序删除
	 */
	private static void cleanVoice() {
		final File directory = new File(appDirectory);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// This is 5 MiB, or 5,242,880 bytes. Files are deleted in listFiles order until the total
		// drops below it, so with files of 3, 2 and 1 MiB only the first is deleted.
		final long maxSpace = 5 * 1024 * 1024;
		ThreadWorker.execute(new Runnable() {
			@Override
			public void run() {
				File[] voiceFiles = directory.listFiles();
				long totalSize = 0;
				for (File file : voiceFiles) {
					totalSize += file.length();
				}
				if (totalSize >= maxSpace) {
					for (File file : voiceFiles) {
						totalSize -= file.length();
						file.delete();
						if (totalSize < maxSpace) {
							break;
						}
					}
				}
			}
		});

	}

	/**
	 * 开始录音
	 * 能成功调用startRecord(),就必须调用completeRecord()或cancelRecord.
	 */
	public static void startRecord() {
		if (recorder == null) {
			recorder = new RecordRunnable(appDirectory);
		}
		// 判断设备是否正在使用
		if (recorder.isRecording()) {
			Log.e(TAG, "设备正在使用..");
			return;
		}
		//计算录音时长
		timer = new Timer();
		recordTime = 0;
		// The first tick runs at once, so five ticks, about 400 ms in, give 500 and pass the
		// minimum.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				recordTime += TIME_INTERVAL;
			}
		}, 0, TIME_INTERVAL);
		ThreadWorker.execute(recorder);
	}

	/**
	 * 取消录音
	 */
	public static void cancelRecord() {
		checkRecordTime();
		deleteRecord();
	}

	/**
	 * 停止录音并删除录音文件
	 */
	private static void deleteRecord() {
		String fileName = recorder.stop();
		if (fileName == null) {
			return;
		}
		File file = new File(fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 检查录音时间
	 * @return true：合法，false:小于0.5秒不合法
	 */
	private static boolean checkRecordTime() {
		// 检查录音时间
		timer.cancel();
		timer = null;
		if (recordTime < MIN_RECORD_TIME) {
			return false;
		}
		return true;
	}
	/**
	 * 结束录音
	 * @return 录音文件路径,录音时间过短时(录音文件被删除)或录音失败时为null
	 */
	public static String completeRecord() {
		if (checkRecordTime()) {
			return recorder.stop();
		}
		// A too-short clip still goes through stop, so the recorder is reset for the next start.
		deleteRecord();
		return null;
	}

	/**
	 * 开始播放
	 * @param voice 录音文件路径, 通过completeRecord()获得
	 */
	public static void startPlay(String voice) {
		if (player == null) {
			player = new PlayRunnable();
		}
		File file = new File(voice);
		if (!file.exists()) {
			Log.e(TAG, "录音文件不存在");
			return;
		}
		if (player.isPlaying()) {
			// Playback is stopped before the new path is set, so a clip can be replaced while
			// another plays.
			player.stop();
		}
		player.setVoicePath(voice);
		ThreadWorker.execute(player);
	}
	
	/**
	 * 停止播放
	 */
	public static void stopPlay(){
		if (player != null) {
			player.stop();
		}
	}

	/**
	 * 回收资源
	 */
	public static void unInit() {
		// Only the recorder is released and the player is kept. The next startRecord builds a new
		// recorder.
		if (recorder != null) {
			recorder.destroy();
			recorder = null;
		}
	}

}
