/*
 * Android SurfaceView that hosts the native player's video and hands its events to a Player. It
 * registers itself as its own holder callback, key listener and touch listener. Surface creation,
 * size changes, destruction, touches and accelerometer readings each go to the matching Player
 * method, while volume keys adjust the music stream directly. Playback begins with the first
 * surfaceChanged call, through Player.onSurfaceResize.
 */
package org.garnebex.player;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class Surface extends SurfaceView implements SensorEventListener,SurfaceHolder.Callback, View.OnKeyListener, View.OnTouchListener{
	
  private Player player;
  private static String tag ="PlayerSurface";
  /**
   * Static, so the AudioManager from the most recently constructed Surface is used by all
   * instances.
   */
  private static AudioManager audioManager;
 
  public Surface(Context context,Player player){
    super(context);
    
    
    getHolder().addCallback(this); 
 
    setFocusable(true);
    setFocusableInTouchMode(true);
    // The view must hold focus to receive hardware key events through onKey.
    requestFocus();
    setOnKeyListener(this); 
    setOnTouchListener(this);
     
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    this.player=player;
  }

  
  public void surfaceCreated(SurfaceHolder holder){
    Log.v(tag, "surfaceCreated()");
    holder.setType(SurfaceHolder.SURFACE_TYPE_GPU); 
    player.onSurfaceCreated(this);
  }

    public void surfaceDestroyed(SurfaceHolder holder) {
    	Log.v(tag, "surfaceDestroyed()");
        player.onSurfaceDestroyed();
    }
  
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	 Log.v(tag, "surfaceChanged()");
    // Each size or format change goes to onSurfaceResize, which starts the player the first time
    // and reopens its screen afterwards.
    player.onSurfaceResize(format, width, height);
  }
  public void onDraw(Canvas canvas) {}
  
  public boolean onKey(View v, int keyCode, KeyEvent event){
    
	  Log.v(tag, "key down: "+keyCode+"aciton:"+event.getAction());
	  
	  // Volume keys return true for both down and up events, so they are consumed. The volume
	  // changes only on ACTION_DOWN, which fires once per press and once per repeat.
	  if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
	      if(event.getAction() == KeyEvent.ACTION_DOWN) VolumeUp();
	      return true;
	    }
	  else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
	      if(event.getAction() == KeyEvent.ACTION_DOWN) VolumeDown();
	      return true;
	    }
	  
    // Other keys return false and keep their normal handling.
    return false;
  }
  
  public void VolumeUp(){
	  // FLAG_SHOW_UI makes the system volume panel show the change.
	  audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI );
  }
  
  public void VolumeDown(){
	  audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI );
  }
  
  public boolean onTouch(View v, MotionEvent event) {
	  Log.i("Test", "natvie xxxxxxxxxxxxxxxxxxxxx");
      final int touchDevId = event.getDeviceId();
      final int pointerCount = event.getPointerCount();
      int actionPointerIndex = event.getActionIndex();
      int pointerFingerId = event.getPointerId(actionPointerIndex);
      // getActionMasked removes the pointer index bits, so the action code is the same whichever
      // finger triggered it.
      int action = event.getActionMasked();

      float x = event.getX(actionPointerIndex);
      float y = event.getY(actionPointerIndex);
      float p = event.getPressure(actionPointerIndex);
      
      // A multi-touch MOVE holds new positions for all pointers. Example: two fingers moving give
      // two onSurfaceTouch calls with the same action and different pointer ids.
      if (action == MotionEvent.ACTION_MOVE && pointerCount > 1) {
          // report every pointer of a multi-touch move
          for (int i = 0; i < pointerCount; i++) {
              pointerFingerId = event.getPointerId(i);
              x = event.getX(i);
              y = event.getY(i);
              p = event.getPressure(i);
              player.onSurfaceTouch(touchDevId, pointerFingerId, action, x, y, p);
          }
      } else {
          // Every other action reports only the pointer at the action index.
          player.onSurfaceTouch(touchDevId, pointerFingerId, action, x, y, p);
      }
      // Returning false leaves the event unconsumed, so the view's own touch handling still runs.
      return false;
  }
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Dividing by standard gravity converts readings to g: a device lying flat reads about
			// 9.81 on z, which is passed on as about 1.0.
			player.onSurfaceAccel(event.values[0] / SensorManager.GRAVITY_EARTH, event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
		}
	}
}
