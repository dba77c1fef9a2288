/*
 * Tests Player against a generated 2-second WAV clip, driving it through a Surface inside a
 * Robolectric Activity. Player reports events as message codes on a handler thread, and they are
 * collected in a blocking queue so tests can wait for them. Setup waits for MSG_OPEN_OK before
 * starting playback, and each test runs from that playing state. Playback positions are checked
 * against the shadow clock, which the tests advance by hand.
 */
package org.garnebex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Message codes from Player, in arrival order; poll blocks until one arrives or the timeout
	 * ends.
	 */
	private final BlockingQueue<Integer> msgs = new LinkedBlockingQueue<>();
	/**
	 * Player's handler runs on this thread, not on the test thread, so queued messages arrive
	 * while the test is blocked in poll.
	 */
	private final HandlerThread appThread = new HandlerThread("app");
	private Player player;
	private Surface surface;

	/** Plays a 2 s WAV file (8 kHz, 8-bit mono PCM) on a surface in an Activity. */
	@Before
	public void play() throws Exception {
		File wav = tmp.newFile("clip.wav");
		// Holds a 44-byte header plus 16000 data bytes; at 8000 bytes per second that makes 16000
		// * 1000 / 8000 = 2000 ms, the duration checked below.
		ByteBuffer b = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size 36 + data; fmt chunk 16 bytes: PCM (1), one channel, 8000 Hz, byte rate 8000,
		// block align 1, 8 bits.
		b.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(16000);
		Files.write(wav.toPath(), b.array());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		appThread.start();
		player = new Player(activity, new Handler(appThread.getLooper(), m -> msgs.add(m.what)),
				wav.getPath());
		surface = new Surface(activity, player);
		activity.setContentView(surface);
		// The surface callbacks are called directly, and surfaceChanged is what leads to
		// MSG_OPEN_OK.
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 640, 360);
		// On timeout, poll returns null and the unboxing fails the test.
		assertEquals(Player.MSG_OPEN_OK, (int) msgs.poll(5, TimeUnit.SECONDS));
		player.play();
	}

	@After
	public void destroy() {
		player.onDestroy();
		appThread.quitSafely();
	}

	@Test
	public void playsAndPauses() {
		assertTrue(player.isPlaying());
		ShadowSystemClock.advanceBy(Duration.ofMillis(400));
		assertEquals(400, player.getCurrentPosition());
		player.pause();
		assertFalse(player.isPlaying());
		ShadowSystemClock.advanceBy(Duration.ofMillis(400));
		// While paused, the position stays at 400 even as the clock advances.
		assertEquals(400, player.getCurrentPosition());
		player.play();
		assertTrue(player.isPlaying());
	}

	@Test
	public void pausesAndResumesWithTheActivity() {
		player.onActivityPause();
		assertFalse(player.isPlaying());
		assertEquals(View.GONE, surface.getVisibility());
		player.onActivityResume();
		assertTrue(player.isPlaying());
		assertEquals(View.VISIBLE, surface.getVisibility());
	}

	@Test
	public void staysPausedByTheUserAcrossTheActivitysPause() {
		player.pause();
		player.onActivityPause();
		player.onActivityResume();
		assertFalse(player.isPlaying());
	}

	@Test
	public void takesTheWholeTouchGesture() {
		assertTrue(surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
	}

	@Test
	public void seeksWithinTheDuration() {
		assertEquals(2000, player.getDuration());
		player.seekTo(1500);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		// 1500 plus 300 played gives 1800.
		assertEquals(1800, player.getCurrentPosition());
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		// 1500 plus 1300 would be 2800; it is capped at the 2000 ms duration.
		assertEquals(2000, player.getCurrentPosition());
	}

	@Test
	public void destroyStopsThePlayerAndANewSurfaceStartsItAgain() throws Exception {
		player.onDestroy();
		assertEquals(Player.MSG_PLAYER_STOPPED, (int) msgs.poll(5, TimeUnit.SECONDS));
		assertFalse(player.isPlaying());
		// A fresh surfaceChanged after onDestroy opens the clip again.
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, 640, 360);
		assertEquals(Player.MSG_OPEN_OK, (int) msgs.poll(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("41C_Player"), Arrays.asList((String[]) ReflectionHelpers.getField(player, "args")));
	}
}
