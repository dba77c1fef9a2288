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

/**
 * SurfaceView that forwards surface lifecycle, key, touch and sensor events to its Player.
 */
public class Surface extends SurfaceView implements SurfaceHolder.Callback,
		View.OnKeyListener,
		View.OnTouchListener,
		SensorEventListener
{
	private Player player = null;
	private static String TAG = "PlayerSurface";

	public Surface(Context context, Player player) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Key events reach onKey only while this view holds focus.
		requestFocus();
		setOnKeyListener(this);
		setOnTouchListener(this);
		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		this.player = player;
	}

	// Called when we have a valid drawing surface
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v(TAG, "surfaceCreated()");
		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		player.onSurfaceCreated(this);
	}

	// Called when we lose the surface
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(TAG, "surfaceDestroyed()");
		player.onSurfaceDestroyed();
	}

	// Called when the surface is resized
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.v(TAG, "surfaceChanged()");
		player.onSurfaceResize(format, width, height);
	}

	public void onDraw(Canvas canvas) {
	};

	/**
	 * Static, so each new Surface replaces the AudioManager used by every instance.
	 */
	private static AudioManager mAudioManager;

	// Volume keys adjust the music stream
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.v(TAG, "key down: " + keyCode + "aciton:" + event.getAction());
		// Only the down event adjusts the volume, one step a press. Returning true consumes both
		// events of these two keys; all other keys pass on.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				VolumeUp();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				VolumeDown();
			return true;
		}
		return false;
	}

	public void VolumeUp() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
	}

	public void VolumeDown() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
	}

	// Touch events
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("Test", "natvie xxxxxxxxxxxxxxxxxxxxx");
		int touchDevId = event.getDeviceId();
		final int pointerCount = event.getPointerCount();
		// touchId, pointerId, action, x, y, pressure
		int actionPointerIndex = event.getActionIndex();
		int pointerFingerId = event.getPointerId(actionPointerIndex);
		int action = event.getActionMasked();

		float x = event.getX(actionPointerIndex);
		float y = event.getY(actionPointerIndex);
		float p = event.getPressure(actionPointerIndex);

		// A move event carries every pointer, so each one is forwarded. Other actions send only
		// the pointer at the action index.
		if (action == MotionEvent.ACTION_MOVE && pointerCount > 1) {
			// Send the motion of every pointer
			for (int i = 0; i < pointerCount; i++) {
				pointerFingerId = event.getPointerId(i);
				x = event.getX(i);
				y = event.getY(i);
				p = event.getPressure(i);
				player.onSurfaceTouch(touchDevId, pointerFingerId, action, x,
						y, p);
			}
		} else {
			player.onSurfaceTouch(touchDevId, pointerFingerId, action, x, y, p);
		}
		// Returning true consumes the event, so the rest of the gesture comes here too.
		return true;
	}

	// Sensor events
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * For example, a reading of 9.80665 m/s² becomes 1.0.
	 */
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Report acceleration in units of standard gravity
			player.onSurfaceAccel(event.values[0] / SensorManager.GRAVITY_EARTH,
					event.values[1] / SensorManager.GRAVITY_EARTH, event.values[2] / SensorManager.GRAVITY_EARTH);
		}
	}

}
