package org.libsdl.app;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.garnebex.player.Player;

/**
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity) over the native player, which is not
 * to be had here. It has only the static fields and calls that org.garnebex.player.Player makes.
 * It draws nothing and decodes nothing: it keeps the player's state from the calls it gets and
 * answers from it. PlayerPrepare opens the URL as a local PCM WAV file (a 44-byte header) and
 * takes the duration from it, data size * 1000 / byte rate; anything else it cannot open sends
 * MSG_OPEN_ERROR and PlayerMain returns. Once open it plays from 0, and the position runs with
 * SystemClock.uptimeMillis while playing, up to the duration. PlayerMain blocks until nativeQuit.
 */
public class SDLActivity {

	public static Handler handler;
	public static Context context;
	public static SurfaceView surfaceView;

	private static boolean playing;
	private static boolean quit;
	private static int duration;
	private static long position;
	private static long positionTime;
	private static int fullscreenMode;

	public static synchronized void PlayerInit(String[] args) {
		playing = false;
		quit = false;
		duration = 0;
		position = 0;
	}

	public static void PlayerPrepare(String url) {
		int ms = -1;
		try (RandomAccessFile f = new RandomAccessFile(url, "r")) {
			byte[] h = new byte[44];
			f.readFully(h);
			ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
			if (new String(h, 0, 4).equals("RIFF")
					&& new String(h, 8, 4).equals("WAVE"))
				ms = (int) (b.getInt(40) * 1000L / b.getInt(28));
		} catch (Exception e) {
		}
		synchronized (SDLActivity.class) {
			if (ms < 0) {
				quit = true;
			} else {
				duration = ms;
				position = 0;
				positionTime = SystemClock.uptimeMillis();
				playing = true;
			}
		}
		handler.sendEmptyMessage(ms < 0 ? Player.MSG_OPEN_ERROR
				: Player.MSG_OPEN_OK);
	}

	public static synchronized void PlayerMain() {
		while (!quit) {
			try {
				SDLActivity.class.wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public static synchronized void nativeQuit() {
		playing = false;
		quit = true;
		SDLActivity.class.notifyAll();
	}

	public static synchronized int PlayerIsPlay() {
		return playing ? 1 : 0;
	}

	/** Toggles between playing and paused. */
	public static synchronized void PlayerPause() {
		position = PlayergetCurrentPosition();
		positionTime = SystemClock.uptimeMillis();
		playing = !playing;
	}

	public static synchronized void PlayerSeekTo(int msec) {
		position = Math.max(0, Math.min(msec, duration));
		positionTime = SystemClock.uptimeMillis();
	}

	public static synchronized int PlayerGetDuration() {
		return duration;
	}

	public static synchronized int PlayergetCurrentPosition() {
		long played = playing ? SystemClock.uptimeMillis() - positionTime : 0;
		return (int) Math.min(position + played, duration);
	}

	public static synchronized void PlayerSetFullscreenMode(int mode) {
		fullscreenMode = mode;
	}

	public static synchronized int PlayerGetFullscreenMode() {
		return fullscreenMode;
	}

	public static synchronized void PlayerToggleFullScreen() {
		fullscreenMode = fullscreenMode == 0 ? 1 : 0;
	}

	public static synchronized void onNativeResize(int width, int height,
			int format) {
	}

	// The screen, touch input and the native app's pause and resume are the renderer's, which
	// this stand-in does not have.
	public static void nativeInit() {
	}

	public static void nativePause() {
	}

	public static void nativeResume() {
	}

	public static void PlayerReopenScreen() {
	}

	public static void onNativeTouch(int touchDevId, int pointerFingerId,
			int action, float x, float y, float p) {
	}
}
