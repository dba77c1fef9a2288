/*
 * Drives a native media player through static SDLActivity calls, passing on playback, fullscreen,
 * activity lifecycle and surface events. A constructor stores the URL and extra options, and puts
 * the handler and context into static SDLActivity fields that every Player shares. Nothing native
 * starts until onSurfaceResize passes down the surface size and format and then calls
 * startOrResume. The first such call builds the argument list, calls PlayerInit and starts a
 * thread that runs PlayerMain and posts MSG_PLAYER_STOPPED when it returns; later calls only
 * reopen the screen. onDestroy asks the native side to quit and joins that thread.
 */
package org.garnebex.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Arrays;

import org.libsdl.app.SDLActivity;

public class Player {

	/**
	 * Codes for messages that reach the handler; of these, this class itself sends only
	 * MSG_PLAYER_STOPPED.
	 */
	public static final int MSG_OPEN_ERROR        = 12;
	public static final int MSG_OPEN_OK           = 13;
	public static final int MSG_PROGRESS_UPDATE   = 14;
	public static final int MSG_PLAYER_STOPPED    = 17;
	public static final int MSG_AUDIO_OPENED      = 18;
	public static final int MSG_READ_ERROR        = 19;

	private SDLActivity sdl;
	private String playUrl;
	/**
	 * Null until the first startOrResume and again after onDestroy; startOrResume uses this to
	 * tell a first start from a resume.
	 */
	private Thread sdlThread;
	/**
	 * True only while a pause done by onActivityPause is pending, so onActivityResume does not
	 * restart a video the user paused.
	 */
	private boolean pausedByActivity = false;
	private static String TAG = "Player";
	/**
	 * Argument vector whose first entry acts as the program name; options are appended to it
	 * later, and isLiveMode may remove "-live".
	 */
	private String[] args = {"41C_Player"};
	
	
	/**
	 * Appends each extra option in order, and a null array leaves args as the single program-name
	 * entry. Because handler and context are static, a second Player replaces them for the first.
	 */
	private void create(final Context ctx, Handler handler, String url, String[] other_args) {
		Log.i(TAG, "Player created");
		sdl = new SDLActivity();
        playUrl = url;
        SDLActivity.handler = handler;
        SDLActivity.context = ctx;
        for (int i = 0; other_args != null && i < other_args.length; i++) {
            this.args = addOption(args, other_args[i]);
        }
	}
	
	public Player(final Context ctx, Handler handler, String url) {
		create(ctx, handler, url, null);
	}
	
    public Player(final Context ctx, Handler handler, String url, String[] other_args) {
        create(ctx, handler, url, other_args);
    }		
	
	// Player
	public int getDuration() {
		return SDLActivity.PlayerGetDuration();
	}	
	
	public int getCurrentPosition() {
		return SDLActivity.PlayergetCurrentPosition();
	}

	/**
	 * Values must match the native integers, because setFullscreenMode sends getValue() and
	 * getFullscreenMode maps the result back.
	 */
	public enum FullscreenMode {
		NONE_FULLSCREEN(0),
		FULLSCREEN(1),
		FULLSCREEN_STRETCH(2);
		private int _value;
		private FullscreenMode(int Value) { _value = Value; };
		public int getValue() { return _value; };
	};	
	
	public boolean isPlaying() {
		// Only a native result of exactly 1 counts as playing.
		return SDLActivity.PlayerIsPlay() == 1;
	}	
	
	public void seekTo(int msec) {
		SDLActivity.PlayerSeekTo(msec);
	}
	
	public void pause() {
		// PlayerPause also unpauses (play() uses it that way), so the isPlaying guard keeps pause
		// from resuming a paused stream.
		if (isPlaying())
			SDLActivity.PlayerPause();
	}
	
	public void onActivityPause() {
        Log.i(TAG, "onActivityPause()");	    
		// Pause the native thread
		pausedByActivity = SDLActivity.PlayerIsPlay() != 0;
		// Any nonzero result counts as playing here, unlike isPlaying, which needs exactly 1.
		if (pausedByActivity) {
	        Log.i(TAG, "PlayerPause");		
			SDLActivity.PlayerPause();
		}
		SDLActivity.nativePause();
        // Hide the video surface
        if (SDLActivity.surfaceView != null)
            SDLActivity.surfaceView.setVisibility(8);
	}
	
	public void onActivityResume() {
        Log.i(TAG, "onActivityResume()");	    
        if (SDLActivity.surfaceView != null) {
            // 0 is View.VISIBLE; the surface is shown before nativeResume, the reverse of the
            // order in onActivityPause.
            SDLActivity.surfaceView.setVisibility(0);
        }
        SDLActivity.nativeResume();
        // Unpause the video, only if onActivityPause paused it
        if (pausedByActivity && SDLActivity.PlayerIsPlay() == 0)
            SDLActivity.PlayerPause();
        // Cleared so that a later resume without a matching pause does not toggle playback.
        pausedByActivity = false;
	}

	public void play() {
		// Unpause the video
		if (!isPlaying())
			SDLActivity.PlayerPause();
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
		case 0: fsMode = FullscreenMode.NONE_FULLSCREEN; break;
		case 1: fsMode = FullscreenMode.FULLSCREEN; break;
		case 2: fsMode = FullscreenMode.FULLSCREEN_STRETCH; break;
		// Unknown native values fall back to NONE_FULLSCREEN, so this method never returns null.
		default:fsMode = FullscreenMode.NONE_FULLSCREEN;
			
		}
		return fsMode;
	}
	
	public void onDestroy() {
        Log.i(TAG, "onDestroy");      		
		// Send a quit message to the application
		if (sdlThread != null) {
			SDLActivity.nativeQuit();
			// after that wait for SDLMain to quit
			try {
				// Blocks the caller until PlayerMain returns; an exception is only logged, and the
				// reference is dropped in either case.
				sdlThread.join();
			} catch(Exception e) {
				Log.v(TAG, "Problem stopping player thread: " + e);
			}
			sdlThread = null;
		}
	}
	
	private static String[] addOption(String[] argv, String opt) {
		// Returns a new array one slot longer, so callers must reassign; e.g. {"41C_Player"} plus
		// "-nostats" gives {"41C_Player", "-nostats"}.
		argv = Arrays.copyOf(argv, argv.length + 1);
		argv[argv.length-1] = opt;
		return argv;
	}

	private void startOrResume() {
		String live_prefix = "live_http://";
		boolean isUrlStartWithLive = false;
		
		// Arguments and the thread are set up only once; every later surface resize goes to
		// PlayerReopenScreen.
		if (sdlThread == null) {
			if (playUrl.startsWith(live_prefix))
				isUrlStartWithLive = true;
			// Short-circuit evaluation means that with the live prefix isLiveMode is not called,
			// so any "-live" stays in args.
			if (isUrlStartWithLive || isLiveMode(args)) {
				if (isUrlStartWithLive)
					playUrl = "http://" + playUrl.substring(live_prefix.length());
				args = addOption(args, "-realtime");
				args = addOption(args, "-probesize"); 
				args = addOption(args, "4096");
				args = addOption(args, "-sync"); 
				args = addOption(args, "ext");
				args = addOption(args, "-framedrop");
			}
			args = addOption(args, "-nostats"); // no ffmpeg progress
			// The URL goes last, after all options.
			args = addOption(args, playUrl);
			//C function. initialize Player and ffmpeg
	        SDLActivity.PlayerInit(args);
	        //start player thread
            sdlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    SDLActivity.nativeInit();
                    // Uses playUrl after any prefix rewrite above.
                    SDLActivity.PlayerPrepare(playUrl);
                    SDLActivity.PlayerMain();

                    // send message that player exit to us
                    SDLActivity.handler.sendEmptyMessage(MSG_PLAYER_STOPPED);
                    Log.v(TAG, "SDLMain exit");
                }
            });
            sdlThread.start();
        }
        else {
            //re-init screen(or set new output media)
            SDLActivity.PlayerReopenScreen();
        }
	}
	
	/**
	 * It is called with args itself, so reading argv and writing args touch the same array. E.g.
	 * {"41C_Player", "-live", "-x"} becomes {"41C_Player", "-x"}, and only the first "-live" is
	 * removed.
	 */
	private boolean isLiveMode(String[] argv)
	{
		boolean isLiveMode = false;
		if (argv != null && argv.length != 0)
		{
			for (int i = 0; i < argv.length; i++) {
				if ("-live".equals(argv[i])) {
					isLiveMode = true;
					// drop "-live" from the options
					for (int j = i+1; j < args.length; j++) {
						args[j-1] = argv[j];
					}
					args = Arrays.copyOf(args, args.length-1);
					break;
				}
			}
		}
		return isLiveMode;
	}
	
	public void onSurfaceResize(int format, int width, int height) {
		// Android native to SDL pixel format convertor
		int sdl_fmt = 0x85151002;
		switch (format) {
		case PixelFormat.RGBA_8888:
			Log.v(TAG, "pixel format RGBA_8888");
			sdl_fmt = 0x86462004;
			break;
		case PixelFormat.RGBX_8888:
			Log.v(TAG, "pixel format RGBX_8888");
			sdl_fmt = 0x86262004;
			break;
		case PixelFormat.RGB_888:
			Log.v(TAG, "pixel format RGB_888");
			sdl_fmt = 0x86161804;
			break;
		case PixelFormat.RGB_565:
			Log.v(TAG, "pixel format RGB_565");
			sdl_fmt = 0x85151002;
			break;
		case PixelFormat.RGBA_5551:
			Log.v(TAG, "pixel format RGBA_5551");  
			sdl_fmt = 0x85441002;
			break;
		case PixelFormat.RGBA_4444:
			Log.v(TAG, "pixel format RGBA_4444");
			sdl_fmt = 0x85421002;
			break;
		case PixelFormat.A_8:
			Log.v(TAG, "pixel format A_8");
			break;
		case PixelFormat.L_8:
			Log.v(TAG, "pixel format L_8");
			break;
		case PixelFormat.LA_88:
			Log.v(TAG, "pixel format LA_88");
			break;
		case PixelFormat.RGB_332:
			Log.v(TAG, "pixel format RGB_332");
			sdl_fmt = 0x84110801;
			break;
		default:
			Log.v(TAG, "pixel format unknown " + format);
			break;
		}
		Log.v(TAG, "Window size:" + width + "x"+height);
		
		// Set up the surface
		SDLActivity.onNativeResize(width, height, sdl_fmt);

		startOrResume();
	}
	
	public void onSurfaceDestroyed() {
		// Only the native side is paused; the playback state and the surface visibility are left
		// as they are.
		SDLActivity.nativePause();					
	}

	public void onSurfaceCreated(SurfaceView view) {
		// Kept in a static field so onActivityPause and onActivityResume can hide and show it.
		SDLActivity.surfaceView = view;
	}

	public void onSurfaceTouch(int  touchDevId, int pointerFingerId, int action, float x, float y, float p) {
		SDLActivity.onNativeTouch(touchDevId, pointerFingerId, action, x, y, p);
	}	
	
	public void onSurfaceAccel(float x, float y, float z) {
		// TODO handle it		
	}
}
