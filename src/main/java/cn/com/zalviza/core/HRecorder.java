/*
 * Records camera video with the platform MediaRecorder and forwards the growing output file to
 * FileCache while it is still being written. prepare must run before start. prepare makes sure a
 * short sample recording exists for the current resolution and orientation, so that getMagicData
 * can read codec bytes from it. It then opens the RecorderFile whose descriptor start hands to
 * MediaRecorder. start launches a reader thread that polls that file and pushes each chunk until
 * recording ends or the connection drops. stop tears MediaRecorder down and takes the camera back.
 * One shared instance serves every caller.
 */
package cn.com.zalviza.core;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.util.Arrays;
import java.util.List;

/**
 * Video recorder that records through MediaRecorder into a 3GP RecorderFile. A thread streams the
 * raw file bytes to FileCache. A sample file per resolution and orientation is kept for
 * readMagicData.
 */
final class HRecorder extends VideoRecorder implements MediaRecorder.OnErrorListener, android.media.MediaRecorder.OnInfoListener {
	
	private static final String TAG = "HRecorder";
	
	private MediaRecorder mMediaRecorder = null;
	/**
	 * Reader-thread buffer, so each chunk handed to pushFileData is at most 51200 bytes.
	 */
	byte buffer[] = new byte[50*1024];
	private String sampleFilename;
	
	/**
	 * Created on the first getHRecorderInstance call and reused afterwards.
	 */
	private static HRecorder instance;
	private static final int ENCODER_ID = MediaRecorder.VideoEncoder.H264;
	
	static {
		// Must load before the native readMagicData or free is called.
		System.loadLibrary("xavc2"); 
	}

	/**
	 * Returns the shared recorder and creates it on the first call. isRecording starts false.
	 */
	static HRecorder getHRecorderInstance() {
		if (instance == null) {
			instance = new HRecorder();
		}
		return instance;
	}
	
	private HRecorder() {
		this.isRecording = false;
	}
	
	/**
	 * getMagicData calls this with sampleFilename, so prepare must have set that path first.
	 */
	final native static byte[] readMagicData(String filename);
	final native static void free();
	
	
	/**
	 * Taken from AndroidCamera in prepare. resetParameters, start and stop all use it, so prepare
	 * must have succeeded before them.
	 */
	Camera camera;
	
	@Override
	List<Manager.Resolution> getSupportedVideoSizes() {
		// Only an AndroidCamera can report sizes. Any other camera logs an error and yields null.
		ACamera a_camera = ACamera.getInstance();
		if (a_camera instanceof AndroidCamera) {
			AndroidCamera g_camera = (AndroidCamera)a_camera;
			return g_camera.getSupportedResolutionList();
		} else {
			Log.e(TAG, "cannot get general camera's parameter");
			return null;
		}
	}
	
	/**
	 * Slides a 4-byte window until "mdat" has just been read, leaving the stream after it. Returns
	 * false at end of stream or on a read error.
	 */
	boolean reachMDAT(DataInputStream is) {
		byte [] mdat = new byte[] {(byte)'m',(byte)'d',(byte)'a',(byte)'t'};
		byte []window = new byte[4];
		
		try {
		// The window starts zeroed, so a match needs at least four bytes read. For example, the
		// stream x,m,d,a,t matches after the fifth read, and the next read returns the byte that
		// follows the t.
		do {
			window[0] = window[1];
			window[1] = window[2];
			window[2] = window[3];
			window[3] = is.readByte();
		} while (!Arrays.equals(mdat, window));
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Created by prepare and handed to MediaRecorder by start. When connected, the reader thread
	 * releases it and clears it. When offline or disconnected, stop releases it.
	 */
	RecorderFile recorderFile = null;
	/**
	 * Bytes the reader thread forwarded in this recording. start resets it and onRecordFinished
	 * receives it.
	 */
	private int pumpedDataSize = 0;
	/**
	 * Wall-clock start of the recording. Finish reports subtract it to get elapsed milliseconds.
	 */
	private long startTS = 0;
	@Override
	final boolean prepare() {
		try {
			ACamera a_camera = ACamera.getInstance();
			// Only AndroidCamera exposes the Camera object that MediaRecorder needs.
			if (! (a_camera instanceof AndroidCamera)) {
				Log.e(TAG, "prepare fail, because not genera camera");
				return false;
			}
			// Preview is started when needed so the camera is open before getCamera and unlock.
			if (!ACamera.getInstance().isPreviewing()) {
				ACamera.getInstance().startPreview();
			}
			camera = ((AndroidCamera)a_camera).getCamera();
			
			// The name joins width, height and p or l. For example, 640x480 in portrait gives
			// 640480_p in the app's private files directory.
			File sample_f = Manager.getContext().getFileStreamPath(String.format("%s%s_%s", 
					Manager.videoResolution.width, Manager.videoResolution.height,
					Manager.forcePortrait?"p":"l"));
			this.sampleFilename = sample_f.getAbsolutePath();
			// An existing sample is reused, so the test recording runs once per resolution and
			// orientation.
			if (!sample_f.isFile()) {
			try {
				// Duration 0 sets no limit, and the sample goes to a path rather than a
				// descriptor.
				if (!resetParameters(0, null, this.sampleFilename)) {
					return false;
				}
				
				boolean sf_created = false;
				try {
					if (Manager.forcePortrait) {
						// The hint must be set before prepare. 90 degrees matches forcePortrait.
						mMediaRecorder.setOrientationHint(90);
					}
					mMediaRecorder.prepare();
					mMediaRecorder.start();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "try to make sample data fail: "+e.toString());
					
					this.release();
					finish();
					return false;
				}
				
				// Waits up to 200 x 100 ms = 20 s for the sample to pass 20 KiB.
				for (int i=0; i<200; ++i) {
					Thread.sleep(100);
					File sf = new File(this.sampleFilename);
					// Only a file larger than 20 KiB counts as a usable sample.
					if (sf!=null && sf.isFile() && sf.exists() && sf.length()>20*1024) {
						Log.i(TAG, "create sf ok!");
						sf_created = true;
						break;
					}
				}
				// Stop, reset and release run whether or not the sample grew enough, so
				// MediaRecorder is freed before the camera is reconnected.
				mMediaRecorder.stop();
				
				mMediaRecorder.reset();
				
				mMediaRecorder.release();
				mMediaRecorder = null;
				
				try {
					// resetParameters unlocked the camera for MediaRecorder; reconnect takes it
					// back.
					camera.reconnect();
				} catch (Exception rex) {
					Log.e(TAG, "Exception reconnect comera when prepare sample file");
				}
				// A sample that is too small is deleted, so the next prepare records it again
				// instead of reusing it.
				if (!sf_created) {
					Log.e(TAG, "cannot create sf!");
					new File(this.sampleFilename).delete();
					return false;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Can't prepare sample data "+e.getMessage());
				new File(this.sampleFilename).delete();
				this.release();
				finish();
				return false;
			}
				
			}
		} catch (Exception ex) {
			Log.e(TAG, "Error when prepare sample directory "+ex.getMessage());
			return false;
		}

		// Opens a fresh RecorderFile for the real recording and passes Manager.saveVideoFile to
		// its prepare.
		recorderFile = new RecorderFile();
		return recorderFile.prepare(Manager.saveVideoFile);
	}
	
	/**
	 * MediaRecorder requires this order: camera unlocked before setCamera, sources before the
	 * output format, and the format before size and encoders. A non-null fname takes precedence
	 * over fd. A duration of 0 sets no time limit. Audio is fixed at 8000 Hz mono, 12200 bps
	 * AMR_NB.
	 */
	final boolean resetParameters(int duration, FileDescriptor fd, String fname) {
		// An existing recorder is reset first, which returns it to its initial state so sources
		// can be set again.
		if (mMediaRecorder==null) {
			mMediaRecorder = new MediaRecorder();
		} else {
			mMediaRecorder.reset();
		}
		camera.unlock();
		mMediaRecorder.setCamera(camera);
		if (Manager.hasAudio) {
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT); 
		}
		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		mMediaRecorder.setVideoSize(Manager.videoResolution.width,Manager.videoResolution.height);
		
		mMediaRecorder.setMaxDuration(duration);
		if (Manager.hasAudio) {
			// From FROYO on, the audio and video bitrate setters are applied. On earlier versions
			// they are skipped.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
				mMediaRecorder.setAudioSamplingRate(8000);
				mMediaRecorder.setAudioChannels(1);
				mMediaRecorder.setAudioEncodingBitRate(12200);
			}
		}
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
			mMediaRecorder.setVideoEncodingBitRate(Manager.videoBitRate);
		}
		try {
			Log.i(TAG, "FPS: "+Manager.minFps);
		} catch (Exception rex) {
			Log.w(TAG, "Exception when set fps,  "+rex.toString());
		}
		try {
			mMediaRecorder.setVideoSize(Manager.videoResolution.width,Manager.videoResolution.height);
		} catch (Exception rex) {
			Log.w(TAG, "Exception when set video size: "+rex.toString());
		}
		
		try {
			mMediaRecorder.setVideoEncoder(ENCODER_ID);
		} catch (Exception rex) {
			Log.w(TAG, "Exception when set encoder: "+rex.toString());
		}
		if (Manager.hasAudio) {
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
		
		
		// Without a surface holder the method returns false before any output is set, and start
		// and prepare then fail.
		if (null==Manager.surfaceHolder) {
			Log.e(TAG, "surface holder is null! cannot set preview display");
			return false;
		}
		
		mMediaRecorder.setPreviewDisplay(Manager.surfaceHolder.getSurface());
		if (fname!=null) {
			mMediaRecorder.setOutputFile(fname);
		}else {
			mMediaRecorder.setOutputFile(fd);
		}
		
		// Listeners are attached last. stop detaches them before stopping, so no callback arrives
		// during teardown.
		mMediaRecorder.setOnInfoListener(this);
		mMediaRecorder.setOnErrorListener(this);
		return true;
	}
	
	@Override
	int getCodecType() {
		return MsgConst.MV_OPT_H264_FRAME;
	}

	/**
	 * Loop condition of the reader thread. onConnectionLost clears it and start reloads it from
	 * Connection.
	 */
	boolean connected = true;
	
	@Override
	final void onConnectionLost() {
		connected = false;
	}
	
	/**
	 * Non-null while a reader thread runs. The thread clears it on exit, and start refuses to
	 * begin while it is set.
	 */
	private Thread thread = null;
	
	@Override
	final boolean start() {
		Log.i(TAG, "Start HRecoding...");
		if (thread!=null) {
			Log.e(TAG, "last recorder thread have not exit");
			return false;
		}
		
		// Output goes to the RecorderFile descriptor, so the reader thread can read the same file
		// while MediaRecorder writes it.
		if (!resetParameters(0, recorderFile.getFD(), null)) {
			return false;
		}
		
		try {
			if (Manager.forcePortrait) {
				mMediaRecorder.setOrientationHint(90);
			}
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			
			pumpedDataSize = 0;
			try {
				startTS = System.currentTimeMillis();
			} catch (Exception ex) {}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Start recorder fail: "+e.toString());
			
			// At this point release runs stop with isRecording still false, so it only resets,
			// releases and reconnects. finish then keeps isRecording false.
			this.release();
			finish();
			return false;
		}
		this.isRecording = true;
		Log.i(TAG, "Start HRecoding ok.");
		// Offline or disconnected, no reader thread starts, and stop reports completion instead.
		this.connected = Connection.getInstance().isConnected();
		if (!Manager.offline && this.connected) {
			this.thread = new Thread(new Runnable() {

				@Override
				public final void run() {
					if (recorderFile==null) {
						return;
					}
					FileCache cache = FileCache.getInstance();
					DataInputStream dis = recorderFile.getDataInputStream();
					if (dis == null) {
						return;
					}
					
					try {
						// Runs until the connection is lost. An empty read is treated as end of
						// file only after isRecording turns false. Each read takes at most the 50
						// KiB buffer.
						while (connected) {
							// available does not block. When it is zero and recording goes on, the
							// loop checks again at once.
							int available_bytes = dis.available();
							if (available_bytes>0) {
								int read_len = 0;
								// For example, with 70000 bytes available it reads 51200 now and
								// the remaining 18800 on the next pass.
								if (available_bytes<buffer.length) {
									read_len = available_bytes;
								} else {
									read_len = buffer.length;
								}
								read_len = dis.read(buffer, 0, read_len);
								if (read_len > 0) {
									pumpedDataSize += read_len;
									cache.pushFileData(buffer, 0, read_len, 0);
								} else {
									Log.i(TAG, "read video file error");
									break;
								}
							} else if (!isRecording) {
								Log.i(TAG, "video file eof");
								break;
							}
						}
					} catch (Exception ex) {
						Log.e(TAG, "Exception when read recorder's stream:"+ex.getMessage());
						ex.printStackTrace();
					}
					Log.i(TAG, "video file reading stop");
					
					// The reader ends the file's life here. Clearing the field keeps stop from
					// reporting the same recording a second time.
					recorderFile.release();
					recorderFile = null;
					// Reports bytes pumped and elapsed milliseconds.
					Manager.getHandler().onRecordFinished(pumpedDataSize, (int)(System.currentTimeMillis()-startTS));
					
					thread = null;
					// After onConnectionLost, the stream is not ended from here.
					if (connected) {
						Manager.endStream();
					}
				}
			});
			this.thread.start();
		}
		
		return true;
	}

	/**
	 * Reads from the sample kept by prepare. A null result makes Manager.startRecord fail.
	 */
	final byte[] getMagicData() {
		return readMagicData(sampleFilename);
	}
	
	@Override
	boolean stop() {
		boolean exit = false;
		if (mMediaRecorder != null) {
			Log.v(TAG, "Releasing HRecorder...");
			if (this.isRecording) {
				try {
					mMediaRecorder.setOnErrorListener(null);
					mMediaRecorder.setOnInfoListener(null);
					// MediaRecorder.stop throws when no valid data was recorded. The exception is
					// logged and teardown goes on.
					mMediaRecorder.stop();
				} catch (RuntimeException e) {
					Log.e(TAG, "stop fail: "+e.getMessage());
				}
				this.isRecording = false;
			}
			mMediaRecorder.reset();

			mMediaRecorder.release();
			mMediaRecorder = null;
			Log.v(TAG, "Releasing HRecorder ok.");
			
			try {
				// Takes the camera back from MediaRecorder, which held it since resetParameters
				// unlocked it.
				camera.reconnect();
			} catch (Exception rex) {
				Log.w(TAG, "Exception when reconnect camera");
			}
			exit = true;
			
			// When no reader thread ran or it has not reported, completion is reported here using
			// the file size instead of pumped bytes.
			if (recorderFile != null && (Manager.offline || !connected)) {
				Manager.getHandler().onRecordFinished(
						recorderFile.getVideoFileSize(),
						(int)(System.currentTimeMillis()-startTS));
				recorderFile.release();
			}
		}
		return exit;
	}

	@Override
	void release() {
		this.stop();
	}

	/**
	 * Only logs the event and changes no state.
	 */
	public final void onInfo(MediaRecorder mr, int what, int extra) {
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
			Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
			break;
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
			Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
			break;
		case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
			Log.d(TAG, "MEDIA_RECORDER_INFO_UNKNOWN");
            break;
		}
	}
	
	/**
	 * Clearing isRecording lets the reader thread treat its next empty read as end of file.
	 */
	private void finish() {
		this.isRecording = false;
	}

	/**
	 * Only the unknown-error code ends recording. The reader thread then stops at its next empty
	 * read.
	 */
	@Override
	public final void onError(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
			Log.d(TAG, "MEDIA_RECORDER_ERROR_UNKNOWN");
			finish();
		}
	}
	
	/**
	 * Static accessor that returns the shared HRecorder as a VideoRecorder.
	 */
	static VideoRecorder getInstance() {
		return HRecorder.getHRecorderInstance();
	}

}
