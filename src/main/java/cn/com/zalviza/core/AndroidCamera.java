/*
 * Wraps the legacy android.hardware.Camera as a lazily created singleton that opens the device
 * chosen by Manager.cameraId, configures preview format, frame rate, preview and picture sizes,
 * and starts or stops preview. Preview goes either straight to Manager.surfaceHolder or, when
 * Manager.withEGL() is true, into a SurfaceTexture on a dedicated HandlerThread whose EglHandler
 * copies each camera frame to the display surface and, once set, to an encoder input surface.
 * startPreview blocks its caller until that thread finishes setup, using a lock and flag shared
 * with it. stopPreview halts the device, queues GL teardown on the thread and quits its looper;
 * closeDriver stops preview before releasing the device.
 */
package cn.com.zalviza.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import cn.com.zalviza.core.egl.EglCore;
import cn.com.zalviza.core.egl.FullFrameRect;
import cn.com.zalviza.core.egl.Texture2dProgram;
import cn.com.zalviza.core.egl.WindowSurface;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

final class AndroidCamera extends ACamera {

	private static final String TAG = "AndroidCamera";
	/**
	 * The open device, or null while closed; isOpened and the capability queries key on this.
	 */
	private Camera mCamera = null;
	/**
	 * Set by startPreview and by the EGL thread's setup, cleared by stopPreview.
	 */
	private boolean previewing = false;
	/**
	 * Shared capture callback; each takePicture call overwrites its fileName before starting a
	 * capture.
	 */
	private static XPPictureCallback pcb;
	/**
	 * openDriver closes the open device when this differs from Manager.cameraId.
	 */
	private Manager.CameraID currentCameraId;
	/**
	 * Built once by getSupportedResolutionList; null means not built yet.
	 */
	private List<Manager.Resolution> supportedResolutionList = null;
	/**
	 * Guards asyncStartPrevewingDone, which the EGL thread sets and notifies once setup is done
	 * while startPreview waits on it.
	 */
	private Object asyncStartPrevewingDoneLock = new Object();
	private boolean asyncStartPrevewingDone;
	/**
	 * Non-null only while the EGL preview thread exists; stopPreview nulls it after quitting the
	 * looper.
	 */
	private EglHandler handler;
	private static AndroidCamera instance = null;

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	static AndroidCamera getSingleton() {
		if (instance == null) {
			instance = new AndroidCamera();
		}
		return instance;
	}

	private AndroidCamera() {

	}

	@SuppressLint("NewApi")
	List<Manager.Resolution> getSupportedResolutionList() {
		// The empty Vector is cached before the device is opened, so if opening or getParameters
		// fails this call returns null and later calls return the still-empty list.
		if (supportedResolutionList == null) {
			supportedResolutionList = new Vector<Manager.Resolution>();

			if (mCamera == null)
				openDriver();

			if (mCamera == null) {
				return null;
			}

			Camera.Parameters params = mCamera.getParameters();
			if (params == null) {
				Log.e(TAG, "cannot get camera's parameters");
				return null;
			}

			List<Camera.Size> size_list = params.getSupportedPreviewSizes();
			for (Camera.Size size : size_list) {
				// Filter sizes according to the H264 encoder used via
				// mediacodec
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					// Example of the filters below: with the first condition active, 176x144 gives
					// 25344 pixels, 25344 % 1024 = 768, so it is skipped, while 1280x720 gives
					// 921600 = 900 * 1024 and is kept.
					MediaCodecInfo codec_info = AndroidEncoder
							.selectCodec("video/avc");
					String codec_name = null;
					if (codec_info != null)
						codec_name = codec_info.getName();
					// Model 27 without EGL: skip sizes whose pixel count is
					// not a multiple of 1024, and 1920x1080.
					if (((Manager.MODEL_G610 == Manager.model && !Manager
							.withEGL())
							&& ((size.width * size.height) % 1024 > 0 || (size.width == 1920 && size.height == 1080)))
							// Skip 176x144 when the encoder is an MTK or
							// Qualcomm codec.
							|| (size.width == 176
									&& size.height == 144
									&& codec_name != null && (codec_name
										.contains(AndroidEncoder.CODEC_NAME_MTK) || codec_name
										.contains(AndroidEncoder.CODEC_NAME_QCOM))))
						continue;
				}
				// Sizes that pass the filters keep the order in which the camera reports them.
				supportedResolutionList.add(new Manager.Resolution(size.width,
						size.height));
			}

		}
		return supportedResolutionList;
	}

	@Override
	boolean isPreviewing() {
		return previewing;
	}

	boolean isOpened() {
		return mCamera != null;
	}

	Camera getCamera() {
		return mCamera;
	}

	/**
	 * Unlocking lets another process such as MediaRecorder use the device; below Eclair this is a
	 * no-op. The device must already be open.
	 */
	Camera unlockCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			mCamera.unlock();
		return mCamera;
	}

	/**
	 * Re-takes the lock released by unlockCamera; needs an open device as well.
	 */
	Camera lockCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
			mCamera.lock();
		return mCamera;
	}

	@Override
	public void doRelease() {
		closeDriver();
	}

	@Override
	public void finalize() {
		Log.i(TAG, "do camera finalize");
		closeDriver();
	}

	/**
	 * Reuses the open device through reconnect when the camera id matches; reconnect errors are
	 * only logged. Returns null when the open fails.
	 */
	private Camera openDriver() {
		if (currentCameraId != Manager.cameraId)
			closeDriver();
		if (mCamera == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Gingerbread and later can open a camera by index; older systems only offer the
				// default camera.
				mCamera = Camera.open(Manager.cameraId.getValue());
				Log.i(TAG, "open camera: " + Manager.cameraId);
			} else {
				mCamera = Camera.open();
				Log.i(TAG, "open default camera");
			}
			if (mCamera == null) {
				Log.e(TAG, "Open Camera failed: ");
			}
		} else {
			Log.i(TAG, "reconnect Camera ");
			try {
				mCamera.reconnect();
			} catch (Exception e) {
				Log.e(TAG,
						"Exception when reconnect camera: " + e.getMessage());
			}
		}
		return mCamera;
	}

	/**
	 * Returns at once when nothing is open; otherwise preview is stopped first so the EGL thread
	 * is torn down before the device is released.
	 */
	void closeDriver() {
		Log.d(TAG, "closeCamera");
		if (mCamera == null) {
			Log.d(TAG, "already stopped.");
			return;
		}
		stopPreview();

		mCamera.release();
		mCamera = null;
	}

	/**
	 * Returns true without reconfiguring when already previewing. Outside EGL mode a surface
	 * holder is required. Any exception from configuration or setup closes the device and returns
	 * false.
	 */
	@Override
	boolean startPreview() {
		if (Manager.surfaceHolder == null && !Manager.withEGL()) {

			Log.e(TAG, "There have no surface holder, start preview failed");
			return false;
		}

		if (!previewing) {
			if (openDriver() == null)
				return false;
			try {
				setCameraParameters();

				if (!Manager.withEGL()) {
					mCamera.setPreviewDisplay(Manager.surfaceHolder);
					// When the current recorder is an SVRecorder, its callback is reset before
					// frames start flowing to the holder.
					VideoRecorder recorder = VideoRecorder.getInstance();
					if (recorder instanceof SVRecorder) {
						SVRecorder srecorder = (SVRecorder) recorder;
						srecorder.resetCallback();
					}
					mCamera.startPreview();
					previewing = true;
					Log.i(TAG, "Start Preview");
					return true;
				} else {
					// The thread and handler are created only once; if a handler already exists,
					// preview is just marked as running.
					if (handler == null) {
						final HandlerThread thread = new HandlerThread(
								"CameraEglThread");
						thread.start();
						handler = new EglHandler(thread.getLooper());

						// Cleared before the message is sent so the wait below cannot see a true
						// left over from an earlier start.
						asyncStartPrevewingDone = false;
						handler.sendEmptyMessage(EglHandler.MSG_START_PREVIEW);
						// wait asycn start previewing done.
						synchronized (asyncStartPrevewingDoneLock) {
							// Looping on the flag covers spurious wakeups; an interruption is
							// logged and the wait continues, so this call returns only after setup
							// has run.
							while (!asyncStartPrevewingDone) {
								try {
									asyncStartPrevewingDoneLock.wait();
								} catch (InterruptedException e) {
									Log.i(TAG,
											"InterruptedException when wait async start previewing");
								}
							}
						}
					}
					previewing = true;
					return previewing;
				}
			} catch (Exception e) {
				closeDriver();
				Log.e(TAG, "set PreviewDisplay failed: " + e.getMessage());
				return false;
			}
		}
		Log.v(TAG, "already in previewing status!");
		return true;
	}

	final void setEncoderInputSurface(final Surface surface) {
		// Requires the EGL preview to be running. handler is not null-checked here, unlike in
		// unsetEncoderInputSurface. The task keeps the handler it is posted to, as stopPreview may
		// clear the field before it runs.
		final EglHandler egl_handler = handler;
		egl_handler.post(new Runnable() {
			@Override
			public void run() {
				// On the handler thread, setEncoderSurface wraps the surface in the existing EGL
				// context or, if none exists yet, runs the full setup with it.
				egl_handler.setEncoderSurface(surface);
			}
		});
	}

	final void unsetEncoderInputSurface() {
		if (handler == null)
			return;
		handler.sendEmptyMessage(EglHandler.MSG_UNSET_ENCODER_SURFACE);
		// Give the handler thread a short time to release the encoder surface.
		try {
			// An interruption of this pause is ignored.
			Thread.sleep(100);
		} catch (Exception e) {

		}

	}

	/**
	 * Lives on CameraEglThread; every GL object it owns is created, used and released only from
	 * handleMessage or posted runnables on that thread, while onFrameAvailable only queues a
	 * message.
	 */
	private class EglHandler extends Handler implements
			SurfaceTexture.OnFrameAvailableListener {

		/**
		 * Codes dispatched by handleMessage; MSG_BLINK_TEXT is accepted and ignored, and an
		 * unknown code throws RuntimeException.
		 */
		public static final int MSG_BLINK_TEXT = 0;
		public static final int MSG_FRAME_AVAILABLE = 1;
		public static final int MSG_START_PREVIEW = 4;
		public static final int MSG_UNSET_ENCODER_SURFACE = 5;
		public static final int MSG_STOP_PREVIEW = 6;

		EglCore mEglCore;
		WindowSurface mDisplaySurface;
		private WindowSurface mEncoderSurface = null;
		FullFrameRect mFullFrameBlit;
		int mTextureId;
		private int mFrameNum;
		/**
		 * 4x4 texture transform from the SurfaceTexture, reused every frame instead of being
		 * allocated.
		 */
		private final float[] mTmpMatrix = new float[16];
		SurfaceTexture mCameraTexture;

		public EglHandler(Looper looper) {
			super(looper);
		}

		private final void setEncoderSurface(Surface encode_surface) {
			if (mEglCore != null) {
				mEncoderSurface = new WindowSurface(mEglCore, encode_surface,
						true);
			} else
				asyncStartPreview(encode_surface);

		}

		/**
		 * The window surfaces, camera texture and blit program are released before EglCore, since
		 * they belong to its context; each field is nulled so a repeated call does nothing.
		 */
		private final void release() {
			if (mDisplaySurface != null) {
				mDisplaySurface.release();
				mDisplaySurface = null;
			}
			if (mEncoderSurface != null) {
				mEncoderSurface.release();
				mEncoderSurface = null;
			}
			if (mCameraTexture != null) {
				mCameraTexture.release();
				mCameraTexture = null;
			}
			if (mFullFrameBlit != null) {
				mFullFrameBlit.release(false);
				mFullFrameBlit = null;
			}
			if (mEglCore != null) {
				mEglCore.release();
				mEglCore = null;
			}
		}

		private final void asyncStartPreview(Surface encode_surface) {
			// The lock is held for the whole setup, so the waiting startPreview wakes only after
			// the camera texture exists or setup has been skipped. The flag is set even when
			// neither a holder nor an encoder surface is present, so the caller is not left
			// waiting.
			synchronized (asyncStartPrevewingDoneLock) {
				if (Manager.surfaceHolder != null || encode_surface != null) {
					if (mEglCore == null) {
						mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
					}

					// A display surface is made only when both the holder and
					// Manager.previewSurface exist; when an encoder surface is also given it is
					// made current last.
					if (Manager.surfaceHolder != null
							&& Manager.previewSurface != null) {
						mDisplaySurface = new WindowSurface(mEglCore,
								Manager.surfaceHolder.getSurface(), false);
						mDisplaySurface.makeCurrent();
					}

					if (encode_surface != null) {
						mEncoderSurface = new WindowSurface(mEglCore,
								encode_surface, true);
						mEncoderSurface.makeCurrent();
					}

					// The texture, SurfaceTexture and camera preview are set up once per handler;
					// a later call with an encoder surface only adds that surface to the existing
					// context.
					if (mFullFrameBlit == null) {
						mFullFrameBlit = new FullFrameRect(
								new Texture2dProgram(
										Texture2dProgram.ProgramType.TEXTURE_EXT));
						// Creating the texture needs a current EGL context, which is why the
						// window surfaces are made current first.
						mTextureId = mFullFrameBlit.createTextureObject();
						mCameraTexture = new SurfaceTexture(mTextureId);
						mCameraTexture.setOnFrameAvailableListener(EglHandler.this);
						try {
							mCamera.setPreviewTexture(mCameraTexture);
						} catch (Exception exp) {
							// A failed setPreviewTexture is only logged; startPreview is still
							// called.
							Log.e(TAG, "setPreviewTexture exp: " + exp.toString());
							previewing = false;
						}
						mCamera.startPreview();
						previewing = true;
						Log.i(TAG, "Start Preview");
					}
				}
				asyncStartPrevewingDone = true;
				asyncStartPrevewingDoneLock.notifyAll();
			}
		}

		private final void drawFrame() {
			mFrameNum++;
			// Latch the next frame from the camera.
			mCameraTexture.updateTexImage();
			mCameraTexture.getTransformMatrix(mTmpMatrix);

			if (Manager.recordStatus == Manager.RecordStatus.PAUSE)
				return;
			if (mDisplaySurface != null) {
				mDisplaySurface.makeCurrent();
				// The display viewport follows the preview view's size, while the encoder viewport
				// below uses Manager.videoResolution, so one frame is scaled separately for each
				// target.
				int viewWidth = Manager.previewSurface.getWidth();
				int viewHeight = Manager.previewSurface.getHeight();
				GLES20.glViewport(0, 0, viewWidth, viewHeight);

				mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);

				mDisplaySurface.swapBuffers();
			}

			// Frames for which Manager.slowdown(false) returns true are not sent to the encoder.
			if (mEncoderSurface != null && !Manager.slowdown(false)) {
				mEncoderSurface.makeCurrent();
				GLES20.glViewport(0, 0, Manager.videoResolution.width,
						Manager.videoResolution.height);

				mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
				// The camera timestamp, in nanoseconds, becomes the encoder frame's presentation
				// time.
				mEncoderSurface.setPresentationTime(mCameraTexture
						.getTimestamp());
				mEncoderSurface.swapBuffers();
			}
		}

		/**
		 * Example: frameNum 250 at 1280x720 gives 250 % 3 = 1 (green), xpos = 1280 * 0.5 = 640,
		 * and a 40x22 box, so the box sweeps across the width every 100 frames.
		 */
		private void drawExtra(int frameNum, int width, int height) {
			// We "draw" with the scissor rect and clear calls. Note this uses
			// window coordinates.
			int val = frameNum % 3;
			switch (val) {
			case 0:
				GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);
				break;
			case 1:
				GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);
				break;
			case 2:
				GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);
				break;
			}

			int xpos = (int) (width * ((frameNum % 100) / 100.0f));
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(xpos, 0, width / 32, height / 32);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}

		@Override
		public void onFrameAvailable(SurfaceTexture surfaceTexture) {
			// The handler is cleared once the preview has stopped.
			if (handler != null)
				handler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
		}

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_BLINK_TEXT: {
				break;
			}
			case MSG_FRAME_AVAILABLE:
				drawFrame();
				break;
			case MSG_START_PREVIEW: {
				asyncStartPreview(null);
				break;
			}
			case MSG_UNSET_ENCODER_SURFACE: {
				if (mEncoderSurface != null) {
					mEncoderSurface.release();
					mEncoderSurface = null;
				}
				break;
			}
			// Teardown runs here because the EGL context is current on this thread.
			case MSG_STOP_PREVIEW: {
				release();
				break;
			}
			default:
				throw new RuntimeException("Unknown message " + msg.what);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	boolean stopPreview() {
		Log.i(TAG, "Stop preview");

		if (mCamera != null && previewing) {
			// Clearing the preview callback first means no further frames are delivered after
			// stop.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			previewing = false;
			if (handler != null) {
				handler.sendEmptyMessage(EglHandler.MSG_STOP_PREVIEW);
				handler.getLooper().quitSafely();
				handler = null;
			}
			Log.i(TAG, "Preview stopped");
		}
		return true;
	}

	@Override
	String takePicture(String path, int photo_width, int photo_height) {
		Camera.Parameters params = mCamera.getParameters();
		params.setPictureSize(photo_width, photo_height);
		mCamera.setParameters(params);

		if (pcb == null)
			pcb = new XPPictureCallback();
		String fileName = Long.toString(System.currentTimeMillis()) + ".jpg";
		pcb.fileName = path
				+ (path.endsWith("/") ? "" : "/") + fileName;
		// A capture needs an active preview, so preview is started before takePicture.
		mCamera.startPreview();
		mCamera.takePicture(null, null, pcb);
		Log.d(TAG, "Take picture file name:" + pcb.fileName);
		return pcb.fileName;
	}

	private final class XPPictureCallback implements Camera.PictureCallback {
		/**
		 * Writes the JPEG bytes, restarts the preview that stops after a capture, then reports the
		 * file name to Manager's handler, or null if writing failed.
		 */
		public final void onPictureTaken(byte[] data, Camera camera) {
			try {
				FileOutputStream os = new FileOutputStream(fileName);
				os.write(data, 0, data.length);
				os.close();
				Log.i(TAG, "Take picture ok.");
				camera.startPreview();

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(TAG, "Take picture fail");
				fileName = null;
			}

			Manager.getHandler().onTakePicture(fileName);
		}

		String fileName = null;
	}

	@Override
	List<Camera.Size> getSupportedPictureSizes() {
		if (null == mCamera)
			return null;

		Camera.Parameters p = mCamera.getParameters();
		return p.getSupportedPictureSizes();
	}

	@Override
	List<int[]> getSupportedFps() {
		if (null == mCamera)
			return null;

		List<int[]> fps_list = new ArrayList<int[]>();
		Camera.Parameters p = mCamera.getParameters();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			List<int[]> fps_range_list = p.getSupportedPreviewFpsRange();
			for (int[] fps_range : fps_range_list) {
				fps_range[0] = fps_range[0] / 1000;
				fps_range[1] = fps_range[1] / 1000;
				fps_list.add(fps_range);
			}

			return fps_list;
		} else {
			List<Integer> origin_fps_list = p.getSupportedPreviewFrameRates();
			for (int fps : origin_fps_list) {
				int[] fps_range = new int[2];
				fps_range[0] = fps;
				fps_range[1] = fps;
				fps_list.add(fps_range);
			}
			return fps_list;
		}
	}

	@Override
	void setCameraParameters() {
		try {
			Camera.Parameters p = mCamera.getParameters();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				List<Integer> list = p.getSupportedPreviewFormats();
				Log.i(TAG, "Supported preview format: " + list.toString());
				Log.i(TAG, "default preview pixel format: "
						+ p.getPreviewFormat());

				// NV21: YCrCb
				// YV12:YUV
				// NV12:YCbCr
				p.setPreviewFormat(ImageFormat.NV21);
				Log.i(TAG,
						"Current preview pixel format: " + p.getPreviewFormat());
			}

			Log.i(TAG,
					String.format("Default preview format: %d / %s",
							p.getPreviewFormat(), p.get("preview-format")));

			int selected_min_fps = 0;
			int selected_max_fps = 0;

			// Before Gingerbread a rate is chosen only when it equals both Manager.minFps and
			// Manager.maxFps; otherwise the highest reported rate is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				List<Integer> fps_list = p.getSupportedPreviewFrameRates();
				Log.i(TAG, "supported fps: " + fps_list);
				for (Integer fps : fps_list) {
					if (fps.intValue() == Manager.minFps && fps.intValue() == Manager.maxFps) {
						selected_max_fps = selected_min_fps = fps;
						Log.i(TAG, "select fps: " + selected_min_fps);
						break;
					}
				}

				if (selected_min_fps == 0 && fps_list != null) {
					Collections.sort(fps_list, new Comparator<Integer>() {
						@Override
						public int compare(Integer arg0, Integer arg1) {
							return arg1.compareTo(arg0);
						}
					});
					selected_max_fps = selected_min_fps = fps_list.get(0);
					Log.i(TAG, "select max fps: " + selected_max_fps);
				} else {
					Log.w(TAG,
							"Can't fetch max fps, using default value");
				}
			} else {
				List<int[]> fps_range_list = p.getSupportedPreviewFpsRange();
				if (fps_range_list != null) {
					// Sorted by lower bound, highest first. Example: wanting 15..30 among
					// [7500,30000], [15000,30000], [30000,30000] picks [15000,30000]; wanting
					// 20..25 matches none and falls back to [30000,30000].
					Collections.sort(fps_range_list, new Comparator<int[]>() {
						@Override
						public int compare(int[] arg0, int[] arg1) {
							return new Integer(arg1[0])
									.compareTo(new Integer(arg0[0]));
						}
					});

					for (int[] item : fps_range_list) {
						// item[0] is the lower bound, item[1] the upper one
						int min_fps = item[0];
						int max_fps = item[1];
						Log.i(TAG,
								String.format("support fps range: [%d, %d]",
										min_fps, max_fps));

						if (Manager.minFps * 1000 == min_fps
								&& Manager.maxFps * 1000 == max_fps) {
							selected_min_fps = min_fps;
							selected_max_fps = max_fps;
							Log.i(TAG, String.format("select fps: [%d,%d]",
									selected_min_fps, selected_max_fps));
						}
					}

					if (selected_min_fps == 0) {
						int[] range = fps_range_list.get(0);
						selected_max_fps = range[1];
						selected_min_fps = range[0];
						Log.i(TAG, String.format("select max fps: [%d, %d]",
								selected_min_fps, selected_max_fps));
					}

				} else {
					Log.w(TAG,"Can't get max fps, using default value");
				}
			}

			// When no rate was chosen, the device keeps its default frame rate.
			if (selected_max_fps != 0 && selected_min_fps != 0)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
					p.setPreviewFpsRange(selected_min_fps, selected_max_fps);
				else
					p.setPreviewFrameRate(selected_min_fps);

			Log.i(TAG,
					String.format("Befor setting preview size: %d x %d ", p
							.getPreviewSize().width, p.getPreviewSize().height));

			Log.i(TAG,
					String.format("Setting preview size: %d x %d ",
							Manager.videoResolution.width,
							Manager.videoResolution.height));

			p.setPreviewSize(Manager.videoResolution.width,
					Manager.videoResolution.height);
			// Preview settings are applied on their own, so a failure here skips the picture-size
			// step that follows.
			mCamera.setParameters(p);
			Manager.Resolution pic_size = Manager.picutreResolution;

			// Without a picture resolution the video resolution is tried; a size the camera does
			// not list is only logged and left unset.
			if (pic_size == null) {
				pic_size = Manager.videoResolution;

				Log.w(TAG,
						String.format(
								"picuture size is not set, try set picutre size same as video size %dx%d",
								pic_size.width, pic_size.height));
			}

			List<Camera.Size> size_list = p.getSupportedPictureSizes();
			Log.i(TAG, "support picture size: " + size_list);

			boolean found = false;
			for (Camera.Size size : size_list) {
				if (size.width == pic_size.width
						&& size.height == pic_size.height) {
					found = true;
					break;
				}
			}

			if (found) {
				p.setPictureSize(pic_size.width, pic_size.height);
			} else {
				Log.w(TAG,
						String.format(
								"this camera cannot support picture size %dx%d",
								pic_size.width, pic_size.height));
			}
			try {
				// A failure here is logged and configuration continues with focus and orientation.
				mCamera.setParameters(p);
			} catch (Exception e1) {
				Log.e(TAG,
						String.format(
								"Set Picture size %dx%d failed",
								Manager.videoResolution.width,
								Manager.videoResolution.height));
			}

			Log.i(TAG,
					String.format(
							"After setting, preview size: %d x %d ", p
									.getPreviewSize().width, p.getPreviewSize().height));

			Log.i(TAG, String.format("After setting, picture size: %d x %d ",
					p.getPictureSize().width, p.getPictureSize().height));

			List<String> focusModes = p.getSupportedFocusModes();
			Log.i(TAG, "Support focus mode: " + focusModes);
			// Continuous video focus is used only when the camera lists it; otherwise the current
			// focus mode stays.
			if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				Log.i(TAG, "set focus mode for video.");
			}

			if (Manager.model != Manager.MODEL_GLASS_1) {
				p.set("orientation", "landscape");
			}

			if (p.isZoomSupported()) {
				int max_zoom = p.getMaxZoom();
				Log.i(TAG, "support max zoom: " + max_zoom);
			} else {
				Log.w(TAG,
						"not supportting zoom control");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				int metering_areas = p.getMaxNumMeteringAreas();
				if (metering_areas == 0)
					Log.w(TAG,
							"Not support metering area");
				else
					Log.i(TAG,
							"support mertering area num:" + metering_areas);

				if (!p.isAutoExposureLockSupported())
					Log.w(TAG,
							"auto exposure lock not support");
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				Log.i(TAG,
						"exposure compensation: " + p.getExposureCompensation());
			}

			if (Manager.MODEL_GLASS_1 != Manager.model) {
				int orientation = Manager.getContext().getRequestedOrientation();
				// In portrait, Manager.orientation is set to -1 and then updated with ROTATION_0.
				if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == orientation
						|| ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == orientation) {
					Manager.orientation = -1;
					Manager.updateOrientation(Surface.ROTATION_0);
				}
			}
			// This final apply carries the focus mode and orientation changes made after the
			// picture-size step.
			mCamera.setParameters(p);
		} catch (Exception e1) {
			e1.printStackTrace();
			Log.e(TAG, "Exception when set camera parametner: " + e1.getMessage());
		}
	}

	static ACamera getInstance() {
		return AndroidCamera.getSingleton();
	}

}
