/*
 * Wraps the static native player calls on SDLActivity in an object that runs one playback thread
 * for one URL. The constructors store the handler and context in SDLActivity's static fields and
 * build the option list. The first surface resize rewrites live URLs, completes the options and
 * starts SDLMain, which initialises, prepares and runs the player, then posts MSG_PLAYER_STOPPED
 * to the handler. Later resizes only reopen the screen. onDestroy quits the native side and joins
 * the thread. onSurfaceCreated must run before the activity pause and resume calls can hide or
 * show the view.
 */
package org.garnebex.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import java.util.Arrays;

import org.libsdl.app.SDLActivity;

public class Player {
	/**
	 * The ints passed to and read from the native side; getFullscreenMode maps them back to these
	 * constants.
	 */
	public enum FullscreenMode {
	    NONE_FULLSCREEN(0),	    
	    FULLSCREEN(1),
	    FULLSCREEN_STRETCH(2),
	    ;
	    private FullscreenMode(int value) {
	        _value = value;
	    }
	    public int getValue() {
	        return _value;
	    };
	    private int _value;
	}
	
	/**
	 * Of these codes, this class itself sends only MSG_PLAYER_STOPPED, from the player thread.
	 */
	public static final int MSG_OPEN_ERROR = 12;
    public static final int MSG_OPEN_OK = 13;
    public static final int MSG_PROGRESS_UPDATE = 14;
    public static final int MSG_PLAYER_STOPPED = 17;
    public static final int MSG_AUDIO_OPENED = 18;
    public static final int MSG_READ_ERROR = 19;
	private SDLActivity sdl = null;
	private String playUrl = null;
	private Thread sdlThread = null;
	private static String TAG = "Player";
	/**
	 * The list always begins with this single entry; create and startOrResume append after it, and
	 * the result goes to PlayerInit.
	 */
	private String[] args = new String[] { "41C_Player" };
	/**
	 * True only between an onActivityPause that stopped a playing player and the next
	 * onActivityResume.
	 */
	private boolean pausedByActivity = false;

	public int getDuration() {
		return SDLActivity.PlayerGetDuration();
	}

	public int getCurrentPosition() {
		return SDLActivity.PlayergetCurrentPosition();
	}

	public boolean isPlaying() {
		return (1 == SDLActivity.PlayerIsPlay());
	}

	public void seekTo(int msec) {
		SDLActivity.PlayerSeekTo(msec);
	}

	/**
	 * The guard matters because PlayerPause toggles: called on a paused player it would start
	 * playback.
	 */
	public void pause() {
		if (isPlaying()) {
			SDLActivity.PlayerPause();
		}
	}

	/**
	 * Pauses playback before pausing the native side, then hides the surface. onActivityResume
	 * undoes these steps in reverse order, playing again only if this pause stopped it.
	 */
	public void onActivityPause() {
		Log.i(TAG, "onActivityPause()");

		pausedByActivity = SDLActivity.PlayerIsPlay() != 0;
		if (pausedByActivity) {
			Log.i(TAG, "PlayerPause");
			SDLActivity.PlayerPause();
		}

		SDLActivity.nativePause();
		if (SDLActivity.surfaceView != null)
			SDLActivity.surfaceView.setVisibility(View.GONE);
	}

	public void onActivityResume() {
		Log.i(TAG, "onActivityResume()");
		if (SDLActivity.surfaceView != null)
			SDLActivity.surfaceView.setVisibility(View.VISIBLE);
		SDLActivity.nativeResume();

		// PlayerPause toggles, so this resumes the player that onActivityPause paused
		if (pausedByActivity && SDLActivity.PlayerIsPlay() == 0) {
			SDLActivity.PlayerPause();
		}
		pausedByActivity = false;

	}

	/**
	 * The same toggling call starts a paused player; when already playing nothing is sent.
	 */
	public void play() {
		if (!isPlaying()) {
			SDLActivity.PlayerPause();
		}
	}

	public void toggleFullScreen() {
		SDLActivity.PlayerToggleFullScreen();
	}

	public void setFullscreenMode(FullscreenMode fullscreenMode) {
		SDLActivity.PlayerSetFullscreenMode(fullscreenMode.getValue());
	}

	public FullscreenMode getFullscreenMode() {
		int fsModeInt = SDLActivity.PlayerGetFullscreenMode();
		FullscreenMode fsMode = null;
		switch (fsModeInt) {
		case 0:
			fsMode = FullscreenMode.NONE_FULLSCREEN;
			break;
		case 1:
			fsMode = FullscreenMode.FULLSCREEN;
			break;
		case 2:
			fsMode = FullscreenMode.FULLSCREEN_STRETCH;
			break;
		// Any value outside 0 to 2 falls back to NONE_FULLSCREEN, so the result is never null; for
		// example, 5 gives NONE_FULLSCREEN.
		default:
			fsMode = FullscreenMode.NONE_FULLSCREEN;
		}

		return fsMode;
	}

	// Player interface
	private void create(Context cxt, Handler handler, String url, String[] args) {
		Log.i(TAG, "Player created");
		sdl = new SDLActivity();
		playUrl = url;
		// These are static, so creating a second Player replaces the handler and context for every
		// instance.
		SDLActivity.handler = handler;
		SDLActivity.context = cxt;

		// Options are appended in order; for example, {"-live"} gives ["41C_Player", "-live"].
		// Null keeps the single default entry.
		if (args != null)
			for (int i = 0; i < args.length; i++) {
				this.args = addOption(this.args, args[i]);
			}
	}

	public Player(Context cxt, Handler handler, String url) {
		create(cxt, handler, url, null);
	}

	public Player(Context cxt, Handler handler, String url, String[] args) {
		create(cxt, handler, url, args);
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		// A thread exists only after startOrResume ran. The join blocks the caller until
		// SDLMain.run returns.
		if (sdlThread != null) {
			SDLActivity.nativeQuit();

			// Now wait for the SDL thread to quit
			try {
				sdlThread.join();
			} catch (Exception e) {
				Log.v(TAG, "Problem stopping player thread: " + e);
			}

			// Clearing it lets the next surface resize start a fresh thread.
			sdlThread = null;
		}
	}

	// Add an option to the options set
	private static String[] addOption(String[] argv, String opt) {
		// Returns a new array one longer, so callers must reassign the result.
		argv = Arrays.copyOf(argv, argv.length + 1);
		argv[argv.length - 1] = opt;
		return argv;
	}

	private void startOrResume() {
		// The first resize starts the thread; later ones only reopen the screen on the running
		// player.
		if (sdlThread == null) {

			String live_prefix = "live_http://";
			boolean isUrlStartWithLive = false;
			if (playUrl.startsWith(live_prefix)) {
				isUrlStartWithLive = true;
			}
			// With ||, isLiveMode runs, and strips "-live", only when the URL lacks the prefix.
			if (isUrlStartWithLive || isLiveMode(args)) {
				if (isUrlStartWithLive) {
					this.playUrl = "http://"
							+ this.playUrl.substring(live_prefix.length());
				}
				// Each option is added only if absent. For -probesize only the flag is checked,
				// and its value is appended with it.
				if (!hasArgs(args, "-realtime")) {
					args = addOption(args, "-realtime");
				}
				if (!hasArgs(args, "-probesize")) {
					args = addOption(args, "-probesize");
					args = addOption(args, "4096");
				}
				if (!hasArgs(args, "-sync")) {
					args = addOption(args, "-sync");
				}
				if (!hasArgs(args, "ext")) {
					args = addOption(args, "ext");
				}
				if (!hasArgs(args, "-framedrop")) {
					args = addOption(args, "-framedrop");
				}

			}

			// argv, not args, takes these two, so a thread started again after onDestroy gets the
			// same list.
			String[] argv = addOption(args, "-nostats");
			argv = addOption(argv, playUrl);

			SDLActivity.PlayerInit(argv);

			sdlThread = new Thread(new SDLMain());
			sdlThread.start();
		} else {
			SDLActivity.PlayerReopenScreen();
		}
	}

	/**
	 * Exact, case-sensitive match; a null or empty array gives false.
	 */
	private boolean hasArgs(String[] args, String arg) {
		boolean hasArgs = false;
		if (args == null || args.length == 0) {
			return hasArgs;
		}
		for (int i = 0; i < args.length; i++) {
			if (arg.equals(args[i])) {
				hasArgs = true;
				return hasArgs;
			}
		}
		return hasArgs;
	}

	// Detects the "-live" option and removes it from the option set
	private boolean isLiveMode(String[] strs) {
		boolean isLiveMode = false;
		if (strs == null || strs.length == 0) {
			return isLiveMode;
		}
		for (int i = 0; i < strs.length; i++) {
			if ("-live".equals(strs[i])) {
				isLiveMode = true;
				// Shifts every later entry down one slot over the "-live" entry; the copy then
				// drops the last slot.
				for (int j = i + 1; j < this.args.length; j++) {
					this.args[i++] = strs[j];
				}
				this.args = Arrays.copyOf(this.args, this.args.length - 1);
				return isLiveMode;
			}
		}
		return isLiveMode;
	}

	// Player thread body
	class SDLMain implements Runnable {

		@Override
		public void run() {
			// Runs on the new thread. PlayerMain is called after init and prepare, and the stopped
			// message is posted once it returns.
			SDLActivity.nativeInit();
			SDLActivity.PlayerPrepare(playUrl);

			SDLActivity.PlayerMain();
			SDLActivity.handler.sendEmptyMessage(Player.MSG_PLAYER_STOPPED);
			Log.v(TAG, "SDLMain exit");
		}
	}

	// ///////////////////////////////////////////////////////////////
	// Surface callbacks
	// ///////////////////////////////////////////////////////////////
	public void onSurfaceResize(int format, int width, int height) {
		// Kept for A_8, LA_88, L_8 and any unlisted format.
		int sdl_format = 0x85151002; // SDL_PIXELFORMAT_RGB565 by default
		switch (format) {
		case PixelFormat.A_8:
			Log.v(TAG, "pixel format A_8");
			break;
		case PixelFormat.LA_88:
			Log.v(TAG, "pixel format LA_88");
			break;
		case PixelFormat.L_8:
			Log.v(TAG, "pixel format L_8");
			break;
		case PixelFormat.RGBA_4444:
			Log.v(TAG, "pixel format RGBA_4444");
			sdl_format = 0x85421002; // SDL_PIXELFORMAT_RGBA4444
			break;
		case PixelFormat.RGBA_5551:
			Log.v(TAG, "pixel format RGBA_5551");
			sdl_format = 0x85441002; // SDL_PIXELFORMAT_RGBA5551
			break;
		case PixelFormat.RGBA_8888:
			Log.v(TAG, "pixel format RGBA_8888");
			sdl_format = 0x86462004; // SDL_PIXELFORMAT_RGBA8888
			break;
		case PixelFormat.RGBX_8888:
			Log.v(TAG, "pixel format RGBX_8888");
			sdl_format = 0x86262004; // SDL_PIXELFORMAT_RGBX8888
			break;
		case PixelFormat.RGB_332:
			Log.v(TAG, "pixel format RGB_332");
			sdl_format = 0x84110801; // SDL_PIXELFORMAT_RGB332
			break;
		case PixelFormat.RGB_565:
			Log.v(TAG, "pixel format RGB_565");
			sdl_format = 0x85151002; // SDL_PIXELFORMAT_RGB565
			break;
		case PixelFormat.RGB_888:
			Log.v(TAG, "pixel format RGB_888");
			sdl_format = 0x86161804; // SDL_PIXELFORMAT_RGB888
			break;
		default:
			Log.v(TAG, "pixel format unknown " + format);
			break;
		}
		Log.v(TAG, "Window size:" + width + "x" + height);

		// The size and format go to the native side before the player thread starts or the screen
		// reopens.
		SDLActivity.onNativeResize(width, height, sdl_format);

		startOrResume();
	}

	public void onSurfaceDestroyed() {
		// Pauses only the native side. The thread keeps running, and the next resize reopens the
		// screen.
		SDLActivity.nativePause();
	}

	public void onSurfaceCreated(SurfaceView v) {
		// Stored statically so onActivityPause and onActivityResume can hide and show this view.
		SDLActivity.surfaceView = v;
	}

	public void onSurfaceTouch(int touchDevId, int pointerFingerId, int action,
			float x, float y, float p) {
		SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action, x, y, p);
	}

	/**
	 * Empty, so the acceleration values Surface reports are dropped.
	 */
	public void onSurfaceAccel(float x, float y, float z) {

	}

}
