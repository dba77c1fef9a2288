/*
 * Feeds camera preview frames into a VideoEncoder while recording. prepare creates the encoder and
 * configures it from Manager's resolution, bit rate and minimum fps. start makes sure preview
 * runs, prepares, then installs a buffered preview callback and sets isRecording. The callback
 * encodes frames while Manager reports RECORDING and slowdown allows, counts frames into
 * currentFPS once a second, and always hands the buffer back to the camera. stop ends the stream
 * through Manager, and release also frees the encoder so the next prepare builds a new one.
 */
package cn.com.zalviza.core;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

final class SVRecorder extends VideoRecorder {
	
	private static final String TAG = "SVRecorder";
	
	private VideoEncoder mVideoEncoder = null;
	
	private static SVRecorder instance;
	
	static SVRecorder getSingleton() {
		if(instance == null) {
			instance = new SVRecorder();
		}
		return instance;
	}
	
	private SVRecorder() {
		super();
		isRecording = false;
	}

	@Override
	List<Manager.Resolution> getSupportedVideoSizes() {		
		final ACamera a_camera = ACamera.getInstance();
		if(a_camera instanceof AndroidCamera) {
			final AndroidCamera g_camera = (AndroidCamera)a_camera;
			return g_camera.getSupportedResolutionList();
		} else {
			Log.e(TAG, "cannot get general camera's parameter");
		}
		// Null when the camera is not an AndroidCamera.
		return null;
	}
	
	final byte[] getMagicData() {
		return null;
	}

	@Override
	final boolean prepare() throws IllegalArgumentException,
			IllegalStateException, RuntimeException {
		// Already prepared or recording: the existing encoder is kept and success is reported.
		if(isRecording || mVideoEncoder != null) {
			return true;
		}
		Log.d(TAG, "Prepare SVRecording...");
		if(mVideoEncoder == null) {
			mVideoEncoder = VideoEncoder.create();
		}
		int result = mVideoEncoder.prepare(Manager.videoResolution.width, 
				Manager.videoResolution.height, getCodecType(), Manager.videoBitRate, 
				Manager.minFps);
		if(result != 0) {
			Log.e(TAG, "Init encoder failed! ");
			return false;
		}
		Log.d(TAG, "Prepare SVRecording ok.");
		return true;
	}

	@Override
	final boolean start() {
		Log.d(TAG, "Start SVRecording...");
		if(!ACamera.getInstance().isPreviewing()) {
			// Preview is started here unless EGL is in use without a surface holder.
			if(!Manager.withEGL() || Manager.surfaceHolder != null) {
				if(!ACamera.getInstance().startPreview()) {
					return false;
				}
			}
		}
		if(!prepare()) {
			return false;
		}
		if(mVideoEncoder != null) {
			resetCallback();
			isRecording = true;
		}		
		Log.d(TAG, "Start SVRecording ok.");
		return true;
	}

	@Override
	final boolean stop() {
		Log.d(TAG, "Stop SVRecording...");
		if(isRecording) {
			isRecording = false;
			Manager.endStream();
		}
		return true;
	}

	@Override
	final void release() {
		Log.v(TAG, "Releasing SVRecorder...");
		stop();
		if(mVideoEncoder != null) {
			mVideoEncoder.release();
		}
		mVideoEncoder = null;
		Log.v(TAG, "Releasing SVRecorder ok.");
	}
	
	final void resetCallback() {
		Camera.PreviewCallback previewCallback   = new Camera.PreviewCallback() {
			private long lastFrameTS = System.currentTimeMillis();
			private long lastFPSTS = System.currentTimeMillis();
			// Frames closer than 33 ms apart are still encoded; the gap only decides which frames
			// count toward currentFPS.
			private int dps = 33; // 30Fps
			private int fpsCnt = 0;
			
			@Override
			public final void onPreviewFrame(byte[] data, Camera camera)
			{		
				if(!Manager.hasVideo)
					return;

				if (Manager.RecordStatus.RECORDING == Manager.getRecordStatus()) {
					if ( data != null && isRecording && !Manager.slowdown(false)) {
						long now = System.currentTimeMillis();						
						if((now - lastFrameTS) >= dps) {
							// More than a second since the last report: publish the count and
							// restart it, e.g. 28 counted frames become currentFPS 28.
							if(( now - lastFPSTS ) > 1000) {
								lastFPSTS = now;
								currentFPS = fpsCnt;
								fpsCnt = 0;
								LocationInfo.pumpData();
							}
							fpsCnt ++;
							lastFrameTS = now;
						}
						mVideoEncoder.encodeThenWrite(data);
					}					
				}
				// Returned even when the frame is skipped, so the two queued buffers keep
				// circulating; without a free buffer the camera drops preview frames.
				camera.addCallbackBuffer(data);
			}
		};
		final ACamera acamera = ACamera.getInstance();
		if(acamera instanceof AndroidCamera) {
			// Under EGL no preview callback is installed here.
			if(!Manager.withEGL()){
				final AndroidCamera ge_camera = (AndroidCamera)acamera;
				final Camera camera = ge_camera.getCamera();
				Camera.Size size = camera.getParameters().getPreviewSize();
				// NV21 uses 12 bits per pixel, so a 640x480 preview needs 12*640*480/8 = 460800
				// bytes.
				int buf_size = ImageFormat.getBitsPerPixel(ImageFormat.NV21) * size.width * size.height/8;			
				// Buffers for this model get 16 extra bytes.
				if(Manager.MODEL_BOARD_SERIAL == Manager.model){
					buf_size += 16;
				}
				camera.addCallbackBuffer(new byte[buf_size]);
				camera.addCallbackBuffer(new byte[buf_size]);
				ge_camera.getCamera().setPreviewCallbackWithBuffer(previewCallback);
			}
		} else {
			Log.e(TAG, "camera type is not CameraManager");
		}
	}

	@Override
	void onConnectionLost() {
	}

	@Override
	final int getCodecType() {
		// Before prepare() an encoder made only to be asked gives the codec type, so that prepare()
		// still makes and prepares its own.
		if(mVideoEncoder == null){
			return VideoEncoder.create().getCodecType();
		}
		return mVideoEncoder.getCodecType();
	}
	
	static VideoRecorder getInstance(){	
		return getSingleton();
	}
}
