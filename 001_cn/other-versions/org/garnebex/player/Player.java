/*
 * Wraps a native SDL-based media player behind a small Java API for an Android screen. The
 * constructor stores the URL and puts the Handler and Context into static SDLActivity fields, so
 * the most recently created Player decides where native events go. The first surface size change
 * builds the final argument array and starts a background thread that initialises, prepares and
 * runs the player; later size changes only reopen the screen. Playback, seek and fullscreen calls
 * forward to static SDLActivity methods, and onDestroy asks native playback to quit and waits for
 * that thread.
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
	 
	private SDLActivity sdlActivity;
	private static String logTag="Player";	
	private String url;
	/**
	 * Message codes for the Handler given to the constructor; of these, only MSG_PLAYER_STOPPED is
	 * sent from this class, by the player thread after PlayerMain returns.
	 */
	public static final int MSG_OPEN_ERROR = 12;
	public static final int MSG_OPEN_OK = 13;
	public static final int MSG_PROGRESS_UPDATE = 14;
	public static final int MSG_PLAYER_STOPPED = 17;
	public static final int MSG_AUDIO_OPENED = 18;
	public static final int MSG_READ_ERROR = 19;
	/**
	 * Argument array for PlayerInit. It starts with one fixed element and constructor options are
	 * appended after it. startPlayer then adds live defaults, -nostats and, last of all, the URL.
	 */
	private String[] options={"41C_Player"};
	/**
	 * Null until startPlayer first runs; while it is set, later surface changes reopen the screen
	 * instead of starting a second thread.
	 */
	private Thread playerThread;
	/**
	 * Static, so every Player shares one flag; init and onDestroy both reset it to false.
	 */
	public static boolean isMute=false;
	/**
	 * The numbers are the codes passed to and read back from the native fullscreen calls, and
	 * getFullscreenMode maps them back to constants.
	 */
	public enum FullscreenMode{ 
		NONE_FULLSCREEN(0),
		FULLSCREEN(1),
		FULLSCREEN_STRETCH(2),
		FULLSCREEN_ZOOM(3);
		
		private int value=0;
		FullscreenMode(int value) {
			this.value=value;
		}
		
		public final int getValue() {
			return value;
		}
	};
	
	public Player(Context context,Handler handler,String url){
		init(context, handler, url,null);
	}
	public Player(Context context,Handler handler,String url,String[] options){
		init(context, handler, url,options);
	}
	private void init(Context context,Handler handler,String url,String[] options){
		Log.i(logTag, "Player created");
		sdlActivity = new SDLActivity();
		this.url=url;
		// Static fields, so creating a second Player replaces the Handler and Context of the
		// first.
		SDLActivity.handler=handler;
		SDLActivity.context=context;
		isMute=false;
		// The null check is part of the loop condition, so a null options array adds nothing.
		for (int i=0;options!=null&&i <options.length ; i++) {
			this.options=appendOption(this.options, options[i]);
		}
	}
	
	public  int getDuration() {
		return SDLActivity.PlayerGetDuration();
	}
	public  int getCurrentPosition() {
		return SDLActivity.PlayergetCurrentPosition();
	}
	public  boolean isPlaying() {
		// Only a native result of exactly 1 counts as playing.
		if(SDLActivity.PlayerIsPlay()==1) {
			return true;
		}else {
			return false;
		}
		
	}
	public  void seekTo(int position) {
		SDLActivity.PlayerSeekTo(position);
	}
	public  void pause(){
		if(isPlaying()) {
			SDLActivity.PlayerPause();
		}
		
	}
	public void onActivityPause(){
		Log.i(logTag, "onActivityPause()");
		if(SDLActivity.PlayerIsPlay()!=0) {
			Log.i(logTag, "PlayerPause");
			SDLActivity.PlayerPause();
		}
		SDLActivity.nativePause();
		if(SDLActivity.surfaceView!=null) {
			SDLActivity.surfaceView.setVisibility(View.GONE);
		}
		
	}
	public void onActivityResume(){
		Log.i(logTag, "onActivityResume()");
		if(SDLActivity.surfaceView!=null) {
			SDLActivity.surfaceView.setVisibility(View.VISIBLE);
		}
		
		SDLActivity.nativeResume();
		// Issues the same PlayerPause call that play() uses, but only when the player reports that
		// it is not playing.
		if(SDLActivity.PlayerIsPlay()==0) {
			SDLActivity.PlayerPause();
		}
	}
	public void play(){

		// Uses the same native PlayerPause call as pause(), issued only when not playing, so that
		// call serves as a toggle.
		if(!isPlaying()) {
			SDLActivity.PlayerPause();
		}

	}
	public void toggleFullScreen(){
		SDLActivity.PlayerToggleFullScreen();
	}
	public void toggleMute(boolean mute){
		isMute=mute;
	}
	public boolean isMute(){
		return isMute;
	}
	public void setFullscreenMode(FullscreenMode mode){
		SDLActivity.PlayerSetFullscreenMode(mode.getValue());
		
	}
	public FullscreenMode getFullscreenMode(){
		// Any native code outside 0 to 3 falls back to NONE_FULLSCREEN.
		FullscreenMode mode = FullscreenMode.NONE_FULLSCREEN;
		switch (SDLActivity.PlayerGetFullscreenMode()) {
		case 0:
			mode=FullscreenMode.NONE_FULLSCREEN;
			break;
		case 1:
			mode=FullscreenMode.FULLSCREEN;
			break;
		case 2:
			mode=FullscreenMode.FULLSCREEN_STRETCH;
			break;
		case 3:
			mode=FullscreenMode.FULLSCREEN_ZOOM;
			break;
		default:
			mode=FullscreenMode.NONE_FULLSCREEN;
		}
		return mode;
	}
	
	public void onDestroy(){
		Log.i(logTag, "onDestroy");
		// Acts only after startPlayer has created the thread; a second call after cleanup finds
		// the field null and does nothing.
		if (playerThread != null) {
			  
			// Native quit is requested before join, because join blocks until the thread's run
			// method, including PlayerMain, has finished.
			SDLActivity.nativeQuit();
	         // Now wait for the SDL thread to quit
	        try {
			  playerThread.join();
	        } catch(Exception e) {
	           Log.v(logTag, "Problem stopping player thread: " + e);
	        }
	        // Clearing the field lets a later surface change start a fresh player thread.
	        playerThread = null;
	        isMute=false;
		}
	}
	
    /**
     * Matches whole entries exactly and case-sensitively. A null or empty array returns false, and
     * name must not be null. Example: {"41C_Player","-live"} with "-live" gives true.
     */
    private static boolean containsOption(String[] options,String name){
    	if(options!=null&&options.length!=0) {
    		for (int i = 0; i < options.length;  i++) { 
    			if(name.equals(options[i])){
					return true;
				}
			}
    		return false;
    	}else {
			return false;
		}
    }
    /**
     * Returns a new array one element longer, with name last, and leaves the input unchanged. The
     * input must not be null, because Arrays.copyOf throws NullPointerException on null.
     */
    private static String[] appendOption(String[] options,String name){
    	String[] temp=Arrays.copyOf(options, options.length+1);
    	temp[temp.length-1]=name;
    	options=temp;
    	return options;
    }
    
    private void startPlayer() {
		if (playerThread == null) {
			 
			String liveProtocolHttp="live_http://";
			boolean isLive=(url.startsWith(liveProtocolHttp));
			boolean isLiveOld=false;
			// live older mode: drop the "-live" option
			if(!isLive&&containsOption(options,"-live")) {
				isLiveOld=true;
				String[] temp=options;
				options=new String[temp.length-1];
				int j=0;
				for (int i = 0; i < temp.length;i++) {
					String e=temp[i];
					if("-live".equals(e)) {
						j=i;
						break;
					}
				}
				for (int i = 0; i < j; i++) {
					options[i]=temp[i];
				}
				for (int i=j+1; i< temp.length;i++) {
					options[j++]=temp[i];
				}
			}
			// Live URLs, the -live option, or an explicit -realtime all get low-latency defaults.
			// Each default is appended only if its flag is absent, so values the user gave are
			// kept. For -probesize only the flag is checked, and when it is missing it is added
			// together with 4096.
			if(isLive||isLiveOld||containsOption(options,"-realtime")){
				boolean realOld=false;
				boolean probeOld=false;
				boolean syncOld=false;
				boolean extOld=false;
				boolean dropOld=false;
				
				if(isLive) {
					url="http://"+url.substring(liveProtocolHttp.length());
				}
				//realtime
				if(!containsOption(options,"-realtime")) {
					realOld=true;
				}
				if(!containsOption(options,"-probesize")) {
					probeOld=true;
				}
				if(!containsOption(options,"-sync")) {
					syncOld=true;
				}
				if(!containsOption(options,"ext")) {
					extOld=true;
				}
				if(!containsOption(options,"-framedrop")) {
					dropOld=true;
				} 
				// Example: starting from {"41C_Player"} with a live URL, the array becomes
				// {"41C_Player","-realtime","-probesize","4096","-sync","ext","-framedrop"},
				// before -nostats and the URL are added.
				if(realOld) {
					options=appendOption(options, "-realtime");
				}
				if(probeOld) {
					options=appendOption(options, "-probesize");
					options=appendOption(options, "4096");
				}
				 
				if(syncOld) {
					options=appendOption(options, "-sync");
				}
				
				if(extOld) {
					options=appendOption(options, "ext");
				}
				 
				if(dropOld) {
					options=appendOption(options, "-framedrop");
				}
				
			}
			
			options=appendOption(options, "-nostats");
			options=appendOption(options, url);
			// PlayerInit receives the finished array on the calling thread, before the player
			// thread starts.
			SDLActivity.PlayerInit(options);
			playerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Init, prepare and the main loop run in this order on the new thread; the
					// stop message is sent only after PlayerMain returns.
					SDLActivity.nativeInit();
					SDLActivity.PlayerPrepare(url);
					SDLActivity.PlayerMain();
					SDLActivity.handler.sendEmptyMessage(MSG_PLAYER_STOPPED);
					Log.v(logTag, "SDLMain exit");
				}
			});
			playerThread.start();
		} else {
			// The thread is already running, so only the screen is reopened for the new surface.
			SDLActivity.PlayerReopenScreen();
		}
	}
	 
	public void onSurfaceResize(int format,int width,int height){
		// Default code, also kept for A_8, LA_88, L_8 and unknown formats; it equals the RGB_565
		// value.
		int sdl_format = 0x85151002;
		switch (format) {
  		case PixelFormat.A_8:
  			Log.v(logTag, "pixel format A_8");
  			break;
  		case PixelFormat.LA_88:
  			Log.v(logTag, "pixel format LA_88");
  			break;
  		case PixelFormat.L_8:
  			Log.v(logTag, "pixel format L_8");
  			break;
  		case PixelFormat.RGBA_4444:
  			Log.v(logTag, "pixel format RGBA_4444");
  			sdl_format = 0x85421002;
  			break;
  		case PixelFormat.RGBA_5551:
  			Log.v(logTag, "pixel format RGBA_5551");
  			sdl_format = 0x85441002;
  			break;
  		case PixelFormat.RGBA_8888:
  			Log.v(logTag, "pixel format RGBA_8888");
  			sdl_format = 0x86462004;
  			break;
  		case PixelFormat.RGBX_8888:
  			Log.v(logTag, "pixel format RGBX_8888");
  			sdl_format = 0x86262004;
  			break;
  		case PixelFormat.RGB_332:
  			Log.v(logTag, "pixel format RGB_332");
  			sdl_format = 0x84110801;
  			break;
  		case PixelFormat.RGB_565:
  			Log.v(logTag, "pixel format RGB_565");
  			sdl_format = 0x85151002;
  			break;
  		case PixelFormat.RGB_888:
  			Log.v(logTag, "pixel format RGB_888");
  			sdl_format = 0x86161804;
  			break;
  		default:
  			Log.v(logTag, "pixel format unknown " + format);
  			break;
  		}

  		Log.v(logTag, "Window size:" + width + "x" + height);

		// Change video size
		SDLActivity.onNativeResize(width, height, sdl_format);
  		// Start the player thread, or reopen the screen if it is running
		startPlayer();
		
	}
	/**
	 * Only native work is paused; playerThread stays set, so the next size change reopens the
	 * screen instead of starting again.
	 */
	public void onSurfaceDestroyed(){
		SDLActivity.nativePause();
	}
	
	
	public void onSurfaceCreated(SurfaceView view){
		// Stored statically so that onActivityPause and onActivityResume can hide and show this
		// view.
		SDLActivity.surfaceView=view;
	}
	
	public void onSurfaceTouch(final int devid, final int pid, final int action, final float x, final float y, final float p){
		SDLActivity.onNativeTouch(devid, pid, action, x, y, p);
	}
	
	public void onSurfaceAccel(float x, float y, float z){
		
	}
	
}
