/*
 * Tests VoiceChat under Robolectric: folder creation and trimming at init, finishing, dropping and
 * cancelling recordings, a failing recorder, re-initialising, and playback. Every test runs after
 * setUp has called init on one shared temporary folder. Work that VoiceChat hands to ThreadWorker
 * is awaited with drain before anything is asserted. The record helper puts an empty file at the
 * expected recording path, since the shadow recorder writes no audio.
 */
package com.renvator.voicechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.renvator.voicechat.tools.ThreadWorker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
	/**
	 * The product 1048576 fits in an int and is widened to long on assignment.
	 */
	private static final long MB = 1024 * 1024;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/** One folder for the whole class: the recorder, once made, keeps the folder that it was made with. */
	private static String dir;

	@Before
	public void setUp() throws Exception {
		if (dir == null) {
			// The trailing separator lets paths be built by appending a file name, as record does.
			dir = Files.createTempDirectory("voice") + File.separator;
		}
		VoiceChat.init(RuntimeEnvironment.getApplication(), dir);
	}

	/** Waits until ThreadWorker's two threads have run every task given before. */
	private static void drain() throws Exception {
		// There are three parties: one await task on each worker thread plus the test thread. The
		// barrier opens only once both workers have reached their await task, and the timeout
		// turns a hang into a failure.
		final CyclicBarrier barrier = new CyclicBarrier(3);
		Runnable await = () -> {
			try {
				barrier.await();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
		ThreadWorker.execute(await);
		ThreadWorker.execute(await);
		barrier.await(5, TimeUnit.SECONDS);
	}

	/** Records for ms milliseconds; a file stands at the path, as on a device. */
	private String record(long ms) throws Exception {
		VoiceChat.startRecord();
		drain();
		// The expected recording path is a timestamp plus ".amr" in the folder; a file is created
		// there so deletion can be checked.
		String path = dir + SystemClock.elapsedRealtime() + ".amr";
		new File(path).createNewFile();
		Thread.sleep(ms);
		return path;
	}

	private static File file(File dir, String name, long size) throws Exception {
		File file = new File(dir, name);
		// setLength gives the file its size without writing any data.
		try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
			data.setLength(size);
		}
		return file;
	}

	@Test
	public void initCreatesFolderAndTrimsItInListOrderBelowFiveMegabytes() throws Exception {
		// An empty folder name makes init create a folder named after the package in external
		// storage.
		VoiceChat.init(RuntimeEnvironment.getApplication(), "");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "org.robolectric.default").isDirectory());

		// Exactly 5 MB is trimmed: the first listed file goes, the other, now below 5 MB, stays.
		File folder = tmp.newFolder();
		file(folder, "a.amr", 3 * MB);
		file(folder, "b.amr", 2 * MB);
		// 3 MB plus 2 MB is exactly 5 MB, which triggers trimming. The second listed file is the
		// only one expected to stay, and the second pass shows that 2 MB or 3 MB alone is not
		// trimmed again.
		File[] kept = {folder.listFiles()[1]};
		for (int i = 0; i < 2; i++) {
			VoiceChat.init(RuntimeEnvironment.getApplication(), folder.getPath());
			drain();
			assertArrayEquals(kept, folder.listFiles());
		}
	}

	@Test
	public void completeRecordReturnsPathAndDropsShortRecording() throws Exception {
		// 150 ms counts as too short, so no path is returned and the file is deleted.
		String shortOne = record(150);
		assertNull(VoiceChat.completeRecord());
		assertFalse(new File(shortOne).exists());
		String path = record(1000);
		assertEquals(path, VoiceChat.completeRecord());
		assertTrue(path.matches(dir + "\\d+\\.amr"));
	}

	/** A recorder that cannot be prepared, as without a microphone or storage. */
	@Implements(MediaRecorder.class)
	public static class ShadowFailingRecorder extends ShadowMediaRecorder {
		@Override
		@Implementation
		protected void prepare() {
			// Throwing here stands for a recorder that cannot start.
			throw new IllegalStateException();
		}
	}

	@Test
	@Config(shadows = ShadowFailingRecorder.class)
	public void completeRecordReturnsNullWhenRecorderFails() throws Exception {
		record(600);
		assertNull(VoiceChat.completeRecord());
	}

	@Test
	public void cancelRecordDeletesEvenShortRecording() throws Exception {
		String path = record(150);
		VoiceChat.cancelRecord();
		assertFalse(new File(path).exists());
	}

	@Test
	public void recordsAgainAfterUnInitAndInit() throws Exception {
		record(0);
		VoiceChat.completeRecord();
		VoiceChat.unInit();
		VoiceChat.init(RuntimeEnvironment.getApplication(), dir);
		VoiceChat.unInit();
		VoiceChat.init(RuntimeEnvironment.getApplication(), dir);
		String path = record(600);
		assertEquals(path, VoiceChat.completeRecord());
	}

	@Test
	public void startPlayPlaysOneVoiceAtATime() throws Exception {
		final MediaPlayer[] player = new MediaPlayer[1];
		VoiceChat.stopPlay();
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		String a = file(tmp.getRoot(), "a.amr", 10).getPath();
		String b = file(tmp.getRoot(), "b.amr", 10).getPath();
		for (String path : new String[] {a, b}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		VoiceChat.startPlay(a);
		drain();
		assertTrue(player[0].isPlaying());
		// Idling 1500 ms, past the 1000 ms media length, lets the shadow player reach the end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertFalse(player[0].isPlaying());

		VoiceChat.startPlay(a);
		drain();
		VoiceChat.startPlay(b);
		drain();
		// A path with no media info must leave b playing, as the two asserts below check.
		VoiceChat.startPlay(dir + "missing.amr");
		drain();
		assertTrue(player[0].isPlaying());
		assertEquals(DataSource.toDataSource(b), shadowOf(player[0]).getDataSource());
		VoiceChat.stopPlay();
		assertFalse(player[0].isPlaying());
	}
}
