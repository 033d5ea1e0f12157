package com.renvator.voicechat;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's example: a host app's calls, with Robolectric as the host that hands it the Context.
 * Run: mvn -B test -Dtest=VoiceChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatExample {
	@Test
	public void recordAndPlay() throws Exception {
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		String folder = Files.createTempDirectory("voice") + File.separator;
		VoiceChat.init(RuntimeEnvironment.getApplication(), folder);
		System.out.println("init: " + folder);
		VoiceChat.startRecord();
		Thread.sleep(1000);
		String path = VoiceChat.completeRecord();
		System.out.println("recorded: " + path);
		// The device's part: the shadow recorder writes no audio, so a file is put at the path and
		// the shadow player is told its length.
		new File(path).createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		VoiceChat.startPlay(path);
		Thread.sleep(200);
		System.out.println("playing: " + player[0].isPlaying());
		VoiceChat.stopPlay();
		System.out.println("stopped: " + !player[0].isPlaying());
		VoiceChat.unInit();
		System.out.println("released");
	}
}
