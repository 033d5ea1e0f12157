package com.renvator.voicechat.tools;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * 播放器
 */
public class PlayRunnable implements Runnable {
	private MediaPlayer player = new MediaPlayer();
	private String voicePath;

	/**
	 * 设置录音文件路径
	 * @param voicePath 录音文件路径
	 */
	public void setVoicePath(String voicePath) {
		this.voicePath = voicePath;
	}

	@Override
	public void run() {
		try {
			// reset() returns the player to its initial state, whether it was stopped or played to
			// the end, so that it can be configured again.
			player.reset();
			player.setDataSource(voicePath);
			player.prepare();
			player.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止播放
	 */
	public void stop() {
		player.stop();
	}

	/**
	 * 是否正在播放
	 * @return true:正在播放,直到停止或播放结束.false:没有播放
	 */
	public boolean isPlaying() {
		return player.isPlaying();
	}
}
