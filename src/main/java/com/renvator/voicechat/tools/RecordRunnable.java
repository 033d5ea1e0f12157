/*
 * Runs one MediaRecorder session on a worker thread. run sets up microphone capture as AMR-NB in a
 * 3GPP container, writes to a new file under dir and starts it. stop, called from another thread,
 * stops and resets the recorder and returns the path. isRecording turns true only after start
 * succeeds, so after a failed or unfinished run, stop returns null.
 */
package com.renvator.voicechat.tools;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.IOException;

/**
 * 录音机
 */
public class RecordRunnable implements Runnable {
	private MediaRecorder recorder = new MediaRecorder();
	private String dir;
	private String fileName;
	private volatile boolean isRecording;//是否录音
	public RecordRunnable(String dir) {
		this.dir = dir;
	}

	@Override
	public void run() {
		try {
			System.out.println("record start...");
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

			// The file is named by milliseconds since boot, so 84000 gives 84000.amr. dir must end
			// with a separator.
			fileName = SystemClock.elapsedRealtime()+".amr";
			recorder.setOutputFile(dir + fileName);
			recorder.prepare();
			recorder.start();
			isRecording = true;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// A failed run returns the recorder to its initial state, unless another run is recording.
			if (!isRecording) {
				recorder.reset();
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (!isRecording) {
				recorder.reset();
			}
		}
	}

	/**
	 * 停录音并且返回文件路径
	 * @return 文件路径,没有在录音时为null
	 */
	public String stop() {
		System.out.println("record sotp...");
		if (!isRecording) {
			return null;
		}
		recorder.stop();
		// Reset returns the recorder to its idle state so the next run can set it up again.
		recorder.reset();
		isRecording = false;
		return dir + fileName;
	}
	/**
	 * 是否正在录音
	 * @return true:正在录音.false:没有录音
	 */
	public boolean isRecording() {
		return isRecording;
		
	}
	
	/**
	 * 回收资源
	 */
	public void destroy() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}
}
