/*
 * Manager is the static front end that the app calls for the camera, the connection, login and
 * recording, and every field is process-wide state that the recorder, encoder and connection
 * classes read directly. init must run first: it stores the Activity and AHandler, picks
 * deviceType from the model string and chooses the starting camera. connectCloud, connectVS and
 * initNet configure the VsConnectionThread singleton and start it on a new thread. Login,
 * heartbeat and start-record requests are built as Packet objects with PacketOption entries and
 * queued through FileCache.writePacket. startRecord, pauseRecord, resumeRecord and stopRecord move
 * recordStatus through IDLE, RECORDING and PAUSE, and the pause bookkeeping here feeds the
 * timestamps that the encoders compute.
 */
package cn.com.zalviza.core;

import android.app.Activity;
import android.content.ContentResolver;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.milalix.webrtc.audio.MobileAEC;
import com.synetec.um030cviewor.UM030CCamera;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Nothing here is instance state, so two callers on different threads share one recordStatus, one
 * recordMode and one set of audio settings.
 */
public class Manager {
	/**
	 * The transitions made in this class are: startRecord IDLE to RECORDING, pauseRecord RECORDING
	 * to PAUSE, resumeRecord PAUSE to RECORDING, and stopRecord RECORDING or PAUSE back to IDLE.
	 */
	public enum RecordStatus {
		IDLE, RECORDING, PAUSE, UPLOADING
	}

	/**
	 * setAudioRecorderParams turns this choice into codec, rate, channel and bit-rate fields.
	 * AMR_NB ignores the caller's numbers, and AAC takes them as given.
	 */
	public enum AudioEncoderType {
		/* AMR(GSM) */
		AMR_NB,
		/* AAC */
		AAC
	}

	// 摄像头枚举，每一个枚举对应一个摄像头
	public enum CameraID {
		CAMERA_BACK, /* 后摄像头，如果只有一个，等同于第0个 */
		CAMERA_FRONT, /* 前摄像头，第2个 */
		CAMERA_HIK_IN, /* 海康采集卡的视频线 */
		CAMERA_HIK_EXT, /* 海康采集卡的HDMI线 */
		CAMERA_UM030C; /* UM030C 眼镜 */

		/**
		 * updateOrientation passes this index to Camera.getCameraInfo. The two capture-card inputs
		 * reuse 0 and 1, so the index alone cannot tell them from the back and front cameras. The
		 * switch covers every constant listed, so -1 comes back only for a constant added later
		 * without a case.
		 */
		final int getCameraIndex() {
			int index = -1;
			switch (this) {
			case CAMERA_BACK:
				index = 0;
				break;
			case CAMERA_FRONT:
				index = 1;
				break;
			case CAMERA_HIK_IN:
				index = 0;
				break;
			case CAMERA_HIK_EXT:
				index = 1;
				break;
			case CAMERA_UM030C:
				index = 16;
				break;
			}
			return index;
		}
	}

	/**
	 * setVideoResolution edits width and height in place, so every holder of videoResolution sees
	 * a new size without reassignment.
	 */
	public static class Resolution implements Comparable<Resolution> {
		Resolution(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int width, height;

		@Override
		public int compareTo(Resolution other) {
			// Orders by pixel area, so Collections.sort in getSupportedVideoResolutions lists the
			// smallest first. For example, 320x240 (76,800) sorts before 640x480 (307,200).
			if (width * height > other.width * other.height) {
				return 1;
			} else {
				return -1;
			}
		}
	}

	/**
	 * The same 464 is written as option 2 in both login packets, so this value and those packets
	 * should change together.
	 */
	public static final int getSdkVersion() {
		return 464;
	}

	/*
	 * 强制使用内置认证模式 0: 默认 2:Clear Password 3:MD5 Challenge
	 */
	static int authMode = 0;

	/* 是否强制内置的认证模式 */
	public static boolean forceAuthenMode(int mode) {
		// Only 1 to 3 are stored. Any other value returns false and keeps the previous mode.
		// sendLoginRequest acts only on 2 and 3, so a stored 1 sends no login.
		if (mode > 0 && mode <= 3) {
			authMode = mode;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * One shared list that inQuireCameras clears and refills, so a list a caller got earlier
	 * changes under it on the next inquiry.
	 */
	private static List<CameraID> cameraList = new Vector<CameraID>();

	// 查询已有的摄像头，如果只有1个摄像头，则返回的列表中此摄像头应该等同于CAMERA_BACK；如果有2个，则应该是第0个和第1个摄像头
	public static List<CameraID> inQuireCameras() {
		cameraList.clear();
		// deviceType 13 is set in init from a model-name prefix. For it the platform camera query
		// is skipped and only the two capture inputs are listed.
		if (deviceType == 13) {
			cameraList.add(CameraID.CAMERA_HIK_IN);
			cameraList.add(CameraID.CAMERA_HIK_EXT);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			cameraList.add(CameraID.CAMERA_BACK);
		} else {
			int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
			// One entry is added per camera, by facing, so a device with two back-facing cameras
			// lists CAMERA_BACK twice.
			for (int i = 0; i < numberOfCameras; i++) {
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
				android.hardware.Camera.getCameraInfo(i, info);
				if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
					cameraList.add(CameraID.CAMERA_BACK);
				}
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraList.add(CameraID.CAMERA_FRONT);
				}
			}
		}

		// The extra camera is appended last, and only when its library is present and reopenCamera
		// succeeds, so its presence can change between inquiries.
		if (UM030CCamera.isLibraryExist()) {
			UnicCamera.getInstance();
			if (UnicCamera.reopenCamera())
				cameraList.add(CameraID.CAMERA_UM030C);
		}

		return cameraList;
	}

	/*
	 * 记录上传的视频资源相关信息，如分辨率 录制/上传时实际的资源可能由于编码层的原因和这里的值不一样，索引时应以实际文件中的为准
	 */
	static int maxBufferSize = 1024000;
	/**
	 * init sets this, and the recorders report completion through it, for example HRecorder calls
	 * onRecordFinished. Until init runs it is null.
	 */
	private static AHandler handler = null;
	/**
	 * 153 is the value setAudioRecorderParams assigns for AMR_NB, which matches the 8000 Hz, mono,
	 * 12,200 bit/s defaults below.
	 */
	static int audioCodecType = 153;
	static int audioSampleRate = 8000;
	static int audioChannels = 1;
	static int audioBitRate = 12200;
	static boolean recordAudio = true;
	static boolean recordVideo = true;
	static Manager.RecordStatus recordStatus = Manager.RecordStatus.IDLE;
	/**
	 * null until the first startRecord, and isHardwareMode(null) is false, so useEglVideo stays
	 * false before that.
	 */
	static RecordMode recordMode;
	private static Activity activity = null;
	private static boolean eglVideo = false;
	/**
	 * null until setVideoResolution succeeds, and startRecord refuses to start while it is null.
	 */
	static Manager.Resolution videoResolution;
	/**
	 * Set when the requested size is not listed but a larger size with the same aspect ratio is,
	 * and cleared when an exact match is found.
	 */
	static Manager.Resolution userResolution = null;
	static Manager.Resolution pictureResolution;
	private static long recordStartTime = 0;
	static int previewWidth = 0, previewHeight = 0;
	static String username = null;
	static String password = null;
	static String authToken = null;
	static SurfaceHolder previewHolder;
	static SurfaceView previewSurface;
	static LocationListener locationListener = null;
	static byte[] challenge = null;
	static boolean audioPassthrough = false; /* 为true时跳过开始录制请求包的发送 */
	/**
	 * Milliseconds summed over every pause since the last startRecord reset it. H264Encoder
	 * subtracts it from frame timestamps and getRecordDuration subtracts it from elapsed time.
	 */
	static int pausedDuration = 0;
	/**
	 * 0 means no pause is open. resumeRecord adds to pausedDuration only when this is positive,
	 * then zeroes it.
	 */
	static long pauseStartTime = 0;
	static boolean saveToLocal;
	public static short[] playerAudioData;
	static boolean aecEnabled = true;
	/**
	 * Starts at -1 so the first updateOrientation call applies any angle, including 0.
	 */
	static int orientation = -1;
	static boolean portrait = false;
	static boolean resumeLivePending = false;
	static CameraID currentCameraId = CameraID.CAMERA_BACK;
	static ContentResolver contentResolver = null;
	/**
	 * Stays 0 for any model that init does not recognise.
	 */
	static int deviceType = 0;
	public static final int HANDSHAKE_CLEAR_PASSWORD = 2;
	public static final int HANDSHAKE_MD5_CHALLENGE = 3;
	static boolean needRestartPreview = false;
	static int fpsMin = 30, fpsMax = 30;
	static boolean legacyAudioPath = false;
	static boolean forceSwAudio = false;
	static boolean networkAdaptive = true;
	/**
	 * Carries over between adjustSleep calls, so the throttle delay builds up while the backlog
	 * keeps growing.
	 */
	private static int sleepMs = 0;
	private static int counter = 0;
	private static List<RecordMode> recordModes = new Vector<RecordMode>();
	/**
	 * The login packets send this as option 241 only when it is above 0.
	 */
	static int resumeLiveTimeout = 30;

	/* handler必须在Activity初始化的时候调用 */
	public static int init(Activity activity, AHandler handler) {
		// getActivity and getHandler return these, and HRecorder needs the Activity to place its
		// sample file, so recording fails if init has not run.
		contentResolver = activity.getContentResolver();
		Manager.activity = activity;
		Manager.handler = handler;
		Log.i(TAG, "cpu:" + Build.CPU_ABI);
		Log.i(TAG, "model: " + Build.MODEL);
		Log.i(TAG, "device: " + Build.DEVICE);
		// The first branch that matches wins. Most branches compare the whole model name without
		// regard to case, one checks a prefix and one checks a substring, so a new entry placed
		// before the substring test takes priority over it.
		if (Build.MODEL.compareToIgnoreCase("GT-N7102") == 0) {
			deviceType = 11;
		} else if (Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith(
				"DS-6102HL")) {
			// This model also gets a fixed 24 fps range instead of the 30/30 default.
			deviceType = 13;
			fpsMin = 24;
			fpsMax = 24;
		} else if (Build.MODEL.compareToIgnoreCase("I9008?") == 0) {
			deviceType = 14;
		} else if (Build.MODEL.compareToIgnoreCase("MI 2") == 0) {
			deviceType = 15;
		} else if (Build.MODEL.compareToIgnoreCase("RG220") == 0) {
			deviceType = 16;
		} else if (Build.MODEL.compareToIgnoreCase("Giant") == 0) {
			deviceType = 17;
		} else if (Build.MODEL.compareToIgnoreCase("EK-GC110") == 0) {
			deviceType = 18;
		} else if (Build.MODEL.compareToIgnoreCase("EK-GC100") == 0) {
			deviceType = 26;
		} else if (Build.MODEL.compareToIgnoreCase("Glass 1") == 0) {
			deviceType = 19;
		} else if (Build.MODEL.compareToIgnoreCase("\"Board Serials\"") == 0) {
			deviceType = 20;
		} else if (Build.MODEL.compareToIgnoreCase("GT-P3100") == 0) {
			deviceType = 21;
		} else if (Build.MODEL.compareToIgnoreCase("SM-T211") == 0) {
			deviceType = 22;
		} else if (Build.MODEL.compareToIgnoreCase("SM-N7508V") == 0) {
			deviceType = 24;
		} else if (Build.MODEL.compareToIgnoreCase("MI-2SC") == 0) {
			deviceType = 23;
		} else if (Build.MODEL.compareToIgnoreCase("SM-C101") == 0) {
			deviceType = 25;
		} else if (Build.MODEL.contains("G610")) {
			deviceType = 27;
		} else if (Build.MODEL.compareToIgnoreCase("HUAWEI P7-L09") == 0) {
			deviceType = 28;
		} else if (Build.MODEL.compareToIgnoreCase("M100L") == 0) {
			deviceType = 29;
		} else if (Build.MODEL.compareToIgnoreCase("C100") == 0) {
			deviceType = 30;
		} else if (Build.MODEL.compareToIgnoreCase("GLXSS ONE") == 0) {
			deviceType = 31;
		} else if (Build.MODEL.compareToIgnoreCase("JGM-C") == 0) {
			deviceType = 32;
		} else {
			deviceType = 0;
		}

		// The camera list is refreshed here so currentCameraId starts as the first camera found.
		// With no camera it stays CAMERA_BACK.
		inQuireCameras();
		if (cameraList.size() > 0)
			currentCameraId = cameraList.get(0);

		// EGL video is turned on only from API level 18, and never for device types 24 and 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Log.i(TAG, "With egl video process");
			if (24 != deviceType && 23 != deviceType)
				eglVideo = true;
		}

		return 0;
	}

	/**
	 * Each call adds delta/1024 ms to sleepMs, caps it at 300 and sleeps that long. For example, a
	 * delta of 51,200 adds 50 ms. An empty FileCache resets sleepMs to 0, and a negative running
	 * total also resets it without sleeping. It returns false on every path, so
	 * shouldThrottle(true) never asks for a frame to be dropped.
	 */
	private static boolean adjustSleep(int delta) {
		if (0 == FileCache.getInstance().getUnreadBytes()) {
			sleepMs = 0;
		} else {
			sleepMs += delta / 1024;
		}
		if (sleepMs > 0) {
			if (sleepMs > 300)
				sleepMs = 300;
			Log.i(TAG, "delta: " + delta + " sleep:" + sleepMs);
			try {
				Thread.sleep(sleepMs);
			} catch (Exception e) {
			}
		} else {
			sleepMs = 0;
		}
		return false;
	}

	/* 网络自适应：根据发送缓存的积压情况决定是否节流 */
	static boolean shouldThrottle(boolean sleep) {
		if (null == FileCache.getInstance() || !networkAdaptive) {
			return false;
		}
		int delta = FileCache.getInstance().takeUnreadDelta();
		if (sleep) {
			return adjustSleep(delta);
		}
		// drop counts 20,480-byte blocks in the backlog. For 81,920 unread bytes drop is 4, and 30
		// % 4 = 2, so the frame is throttled. For 102,400 bytes drop is 5, and 30 % 5 = 0, so it
		// is not. At one block or less, only a positive delta throttles.
		int drop = FileCache.getInstance().getUnreadBytes() / 20480;
		if (drop > 1) {
			if (30 % drop > 0) {
				return true;
			}
			return false;
		}
		if (delta > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The digest is computed twice: first the MD5 of the password bytes, then the MD5 of that
	 * 16-byte result followed by the server's challenge. A null password or challenge throws
	 * inside the try, so the method returns false and queues nothing.
	 */
	private static boolean sendMd5Auth() {
		byte[] encryptedStr = null;

		try {
			String password = Manager.password;
			byte[] challenge = Manager.challenge;
			Log.v(TAG, "challenge word:" + ByteUtil.toHexString(challenge));
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			password.getBytes();
			md.update(password.getBytes(), 0, password.length());
			byte[] md5 = (byte[]) md.digest().clone();
			md.reset();
			// 只取16字节
			md.update(md5, 0, 16);
			md.update(challenge, 0, challenge.length);

			encryptedStr = md.digest();
			Log.v(TAG, "encrypted str computed");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// Param 3 equals HANDSHAKE_MD5_CHALLENGE. Options are the username (14), the digest (15),
		// a fixed 16-bit 10 (1) and 464 (2), then the token (18) and timeout (241) when present.
		Packet packet = new Packet();
		PacketOption option1 = new PacketOption();
		PacketOption option2 = new PacketOption();
		PacketOption option3 = new PacketOption();
		PacketOption option4 = new PacketOption();

		packet.setType((short) 506);
		packet.setParam((short) 3);

		option1.setString(14, username);
		packet.addOption(option1);

		option2.setBinary(15, encryptedStr,
				0, encryptedStr.length);
		packet.addOption(option2);

		option3.setUint16(1,
				(short) 10);
		packet.addOption(option3);

		option4.setUint32(2, 464);
		packet.addOption(option4);

		if (null != authToken) {
			PacketOption option = new PacketOption();
			option.setString(18, authToken);
			packet.addOption(option);
		}
		if (resumeLiveTimeout > 0) {
			PacketOption option = new PacketOption();
			option.setUint32(241, resumeLiveTimeout);
			packet.addOption(option);
		}

		// Every packet builder here calls updateLength after its last addOption and just before
		// writePacket, so keep new options ahead of that call.
		packet.updateLength();
		FileCache.getInstance().writePacket(packet);
		return true;
	}

	/**
	 * authMode is 0 unless forceAuthenMode stored 2 or 3, and for 0 or 1 no case matches and
	 * nothing is sent.
	 */
	static void sendLoginRequest() {
		switch (authMode) {
		// Param 2 equals HANDSHAKE_CLEAR_PASSWORD, and the password travels as string option 17 in
		// place of a digest.
		case Manager.HANDSHAKE_CLEAR_PASSWORD: {
			Log.d(TAG, "do Clear Password auth");
			Packet packet = new Packet();
			PacketOption option1 = new PacketOption();
			PacketOption option2 = new PacketOption();
			PacketOption option3 = new PacketOption();
			PacketOption option4 = new PacketOption();
			PacketOption option5 = new PacketOption();

			packet.setType((short) 506);
			packet.setParam((short) 2);

			option1.setString(14, username);
			packet.addOption(option1);

			option2.setString(17, password);
			packet.addOption(option2);

			if (null != authToken) {
				option3.setString(18,
						authToken);
				packet.addOption(option3);
			}

			option4.setUint16(1,
					(short) 10);
			packet.addOption(option4);

			option5.setUint32(2,
					464);
			packet.addOption(option5);
			if (resumeLiveTimeout > 0) {
				PacketOption option = new PacketOption();
				option.setUint32(241,
						resumeLiveTimeout);
				packet.addOption(option);
			}
			packet.updateLength();
			FileCache.getInstance().writePacket(packet);
			break;
		}
		case Manager.HANDSHAKE_MD5_CHALLENGE: {
			sendMd5Auth();
			break;
		}
		}
	}

	/**
	 * The credentials and token are kept in static fields because sendMd5Auth reads them from
	 * there rather than from arguments.
	 */
	public static void tryLogin(String username, String password, String token) {
		Manager.username = username;
		Manager.password = password;
		Manager.authToken = token;
		sendLoginRequest();

	}

	private final static String TAG = "Manager";

	public static void setPreviewSize(int width, int height) {
		previewWidth = width;
		previewHeight = height;
	}

	public static void setPictureSize(int width, int height) {
		pictureResolution = new Manager.Resolution(width, height);
	}

	/**
	 * Asking for the current camera returns true at once. A switch is refused while previewing or
	 * recording. Otherwise the active recorder is stopped and the camera released, so the new id
	 * takes effect at the next open.
	 */
	public static boolean setCameraId(CameraID cameraId) {
		if (cameraId == currentCameraId)
			return true;

		/* 如果CameraBase现在是处于预览状态，则不能切换摄像头 */
		if (CameraBase.getInstance().previewStarted) {
			Log.e(TAG, "cannot switch camera because previewing");
			return false;
		}

		/* 如果现在正在录制，也不能切换 */
		if (Recorder.getActive().isRecording) {
			Log.e(TAG, "cannot switch camera because recording");
			return false;
		}

		/* 停止录制并释放摄像头 */
		Recorder.getActive().stopRecording();
		CameraBase.getInstance().release();

		currentCameraId = cameraId;
		return true;
	}

	/**
	 * Unlike setCameraId, this works during preview by stopping and releasing the camera first,
	 * then restarting preview on the new id. If the id is not in the fresh list it returns false,
	 * and a preview that was running stays stopped.
	 */
	public static boolean switchCamera(CameraID cameraId) {
		if (cameraId == getCurrentCameraId())
			return false;
		if (!(CameraBase.getInstance() instanceof CameraManager))
			return false;
		List<CameraID> currentList = inQuireCameras();
		if (0 == currentList.size()
				|| (1 == currentList.size() && currentList.get(0) == getCurrentCameraId()))
			return false;
		if (isPreviewing()) {
			CameraBase.getInstance().stopPreview();
			CameraBase.getInstance().release();
		}
		if (currentList.contains(cameraId)) {
			currentCameraId = cameraId;
			startPreview();
			// The flag is left set for whichever code restarts preview next. resumeRecord sets it
			// the same way.
			needRestartPreview = true;
			return true;
		}
		return false;
	}

	public static CameraID getCurrentCameraId() {
		return currentCameraId;
	}

	/**
	 * An unchanged range returns without touching the camera. A new range restarts preview only if
	 * preview is running.
	 */
	public static void setVideoFpsRange(int min, int max) {
		if (min == fpsMin && max == fpsMax)
			return;
		fpsMin = min;
		fpsMax = max;
		restartPreview();
	}

	public static void setNetWorkingAdaptive(boolean enable) {
		networkAdaptive = enable;
	}

	/**
	 * 拍照
	 */
	public static void takePicture(String fileName, int degree,
			int hw5100smallSide) {
		CameraBase.getInstance().takePicture(fileName, degree, hw5100smallSide);
	}

	/* camera picture size list */
	public static List<Camera.Size> getSupportedPictureSizes() {
		return CameraBase.getInstance().getSupportedPictureSizes();
	}

	public static List<int[]> getSupportedFps() {
		return CameraBase.getInstance().getSupportedFps();
	}

    public static boolean uploadFile(String fileName) {
        FileCache.getInstance().writePhotoFile(fileName);
        return true;
    }
    /**
	 * 返回录制状态
	 **/
	public static RecordStatus getRecordStatus() {
		return recordStatus;
	}

	public static boolean isConnected() {
		return VsConnectionThread.getInstance().isConnected();
	}

	public static AHandler getHandler() {
		return handler;
	}

	static Activity getActivity() {
		return activity;
	}

	public static Resolution getCurrentVideoResolution() {
		return videoResolution;
	}

	/*
	 * 设置网络超时
	 */
	public static void setNetTimeout(int timeout) {
		VsConnectionThread.networkTimeout = timeout;
	}

	/*
	 * 通过云端地址连接服务器
	 */
	public static boolean connectCloud(String cloudUrl, int networkTimeout,
			String serviceCode, int sendBufferSize) {
		// A second connect is refused while the thread is connected or still running.
		// FileCache.reset drops anything queued for the old connection. host and port are cleared
		// so the thread uses cloudUrl.
		if (VsConnectionThread.getInstance().isConnected()
				|| VsConnectionThread.getInstance().isRunning()) {
			Log.w(TAG, "Connection is already exists.");
			return false;
		}

		FileCache.getInstance().reset();
		VsConnectionThread.getInstance().host = null;
		VsConnectionThread.getInstance().port = 0;

		VsConnectionThread.getInstance().cloudUrl = cloudUrl;
		VsConnectionThread.getInstance().serviceCode = serviceCode;
		VsConnectionThread.getInstance().sendBufferSize = sendBufferSize;
		VsConnectionThread.getInstance().connectOk = false;
		VsConnectionThread.networkTimeout = networkTimeout;
		new Thread(VsConnectionThread.getInstance()).start();
		return true;
	}

	/*
	 * 直接通过服务地址和端口连接vsserver
	 */
	public static boolean connectVS(String vsAddress, int vsPort,
			int networkTimeout, String serviceCode, int sendBufferSize) {
		if (VsConnectionThread.getInstance().isConnected()
				|| VsConnectionThread.getInstance().isRunning()) {
			Log.w(TAG, "Connection is already exists.");
			return false;
		}

		FileCache.getInstance().reset();
		VsConnectionThread.getInstance().host = null;
		VsConnectionThread.getInstance().port = 0;
		VsConnectionThread.getInstance().cloudUrl = null;

		VsConnectionThread.getInstance().vsAddress = vsAddress;
		VsConnectionThread.getInstance().vsPort = vsPort;

		VsConnectionThread.getInstance().serviceCode = serviceCode;
		VsConnectionThread.getInstance().sendBufferSize = sendBufferSize;
		// Only connectVS marks connectOk true before the thread starts, and the other two connect
		// methods set it false.
		VsConnectionThread.getInstance().connectOk = true;
		VsConnectionThread.networkTimeout = networkTimeout;
		new Thread(VsConnectionThread.getInstance()).start();

		return true;
	}

	/*
	 * 通过主机和端口初始化网络连接
	 */
	public static boolean initNet(String host, int port, int networkTimeout,
			String serviceCode, int sendBufferSize) {
		if (VsConnectionThread.getInstance().isConnected()
				|| VsConnectionThread.getInstance().isRunning()) {
			Log.w(TAG, "Connection is already exists.");
			return false;
		}

		FileCache.getInstance().reset();
		// cloudUrl is cleared here so the thread uses host and port, which mirrors connectCloud
		// clearing host.
		VsConnectionThread.getInstance().cloudUrl = null;
		VsConnectionThread.getInstance().host = host;
		VsConnectionThread.getInstance().port = port;

		VsConnectionThread.getInstance().serviceCode = serviceCode;
		VsConnectionThread.getInstance().sendBufferSize = sendBufferSize;
		VsConnectionThread.getInstance().connectOk = false;
		VsConnectionThread.networkTimeout = networkTimeout;
		new Thread(VsConnectionThread.getInstance()).start();
		return true;
	}

	public static boolean disconnect() {
		VsConnectionThread.getInstance().closeConnection();
		return true;
	}

	/**
	 * The accuracy argument is passed into LocationInfo's third slot, which is stored in its
	 * altitude field. The listener below does the same.
	 */
	public static boolean updateLocationInfo(double latitude,
			double longitude, double accuracy) {
		LocationInfo.update(latitude, longitude, accuracy, System.currentTimeMillis());
		return true;
	}

	/**
	 * Turning updates off removes them but keeps the listener object, so a later enable reuses it.
	 * Turning them on registers with a minimum time of minTimeMs and a minimum distance of 0.
	 */
	public static boolean toggleLocationUpdate(LocationManager locationManager,
			boolean enabled, int minTimeMs) {
		if (null == locationManager) {
			Log.w(TAG, "LocationManager instance is null");
			return false;
		}

		if (null == locationListener && !enabled) {
			return true;
		}

		if (null != locationListener && !enabled) {
			locationManager.removeUpdates(locationListener);
			return true;
		}

		// The listener is made only once. Each fix replaces the pending LocationInfo entry, so
		// only the newest is flushed.
		if (null == locationListener) {
			locationListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					if (location != null) {
						Log.i(TAG, String.format(
								"Location changed : Lat: %f Lng: %f Ac: %f",
								location.getLatitude(), location.getLongitude(),
								location.getAccuracy()));
						LocationInfo.update(location.getLatitude(),
								location.getLongitude(), location.getAccuracy(),
								System.currentTimeMillis());
					}
				}

				@Override
				public void onProviderDisabled(String provider) {
					Log.i(TAG, String.format("%s is disabled", provider));
				}

				@Override
				public void onProviderEnabled(String provider) {
					Log.i(TAG, String.format("%s is enabled", provider));
				}

				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {

					Log.i(TAG, String.format("%s status changed", provider));
				}
			};
		}
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				minTimeMs, 0, locationListener);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, minTimeMs, 0,
				locationListener);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				minTimeMs, 0, locationListener);
		return true;
	}

	/**
	 * Type 511 with no options. HRecorder's reader thread sends one after it finishes pumping a
	 * recording.
	 */
	static void sendHeartbeat() {
		Packet packet = new Packet();
		packet.setType((short) 511);

		packet.updateLength();
		FileCache.getInstance().writePacket(packet);
	}

	/**
	 * Uses the same packet type, 510, as the start-record packet but sets no param. The task id
	 * goes in option 223 only when it is not null.
	 */
	static boolean resumeTask(String taskId) {
		Packet packet = new Packet();

		packet.setType((short) 510);

		if (taskId != null) {
			PacketOption option = new PacketOption();
			option.setString(223, taskId);
			packet.addOption(option);
			Log.i(TAG, "resume task " + taskId);
		}

		packet.updateLength();
		FileCache.getInstance().writePacket(packet);

		return true;
	}

	/* 正在预览时重启预览以应用新参数 */
	private static boolean restartPreview() {
		if (CameraBase.getInstance().isPreviewing()) {
			CameraBase.getInstance().stopPreview();
			CameraBase.getInstance().startPreview();
		}
		return true;
	}

	/*
	 * 取得还可以发送的字节数
	 */
	public static int getCacheRemaining() {
		return FileCache.getInstance().getUnreadBytes();
	}

	/**
	 * 获取录制视频时长 毫秒
	 */
	public static long getRecordDuration() {
		// During PAUSE the open pause is not yet in pausedDuration, so the value keeps rising
		// until resume. For example, start at 0, 2,000 ms already paused and now 10,000 gives
		// 8,000.
		if (recordStatus == RecordStatus.RECORDING
				|| recordStatus == RecordStatus.PAUSE)
			return java.lang.System.currentTimeMillis() - recordStartTime
					- pausedDuration;
		else
			return 0;
	}

	public static int getCurrentFPS() {
		if (recordStatus == RecordStatus.RECORDING)
			return Recorder.currentFPS;
		else
			return 0;
	}

	public static int getUploadingSpeed() {
		return VsConnectionThread.getInstance().getSendRate();
	}
	
	public static long getBytesSent(){
		return VsConnectionThread.getInstance().getTotalBytesSent();
	}

	// 设置要录制并上传的视频的分辨率
	public static boolean setVideoResolution(int videoWidth, int videoHeight) {

		// First looks for an exact match in the list sorted by area.
		boolean supported = false;

		List<Resolution> list = getSupportedVideoResolutions();
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			Resolution r = (Resolution) iterator.next();
			if (r.width == videoWidth && r.height == videoHeight) {
				supported = true;
				Log.i(TAG, "system support the resolution");
				userResolution = null;
				break;
			}
		}

		// Advanced: support the user's specified size
		for (Iterator iterator = list.iterator(); !supported
				&& iterator.hasNext();) {
			Resolution r = (Resolution) iterator.next();
			if (r.width * r.height > videoWidth * videoHeight
					&& r.width * videoHeight == r.height * videoWidth) {
				supported = true;
				userResolution = new Resolution(r.width, r.height);
				Log.i(TAG, "use the user's resolution");
				break;
			}
		}
		if (!supported) {
			Log.w(TAG, String.format("unsupported video resolution %dx%d",
					videoWidth, videoHeight));
			return false;
		}

		// Asking again for the current size returns true without restarting preview.
		if (null != videoResolution) {
			if (videoWidth == videoResolution.width
					&& videoHeight == videoResolution.height) {
				return true;
			}
		}

		if (videoResolution == null)
			videoResolution = new Resolution(videoWidth, videoHeight);
		else {
			videoResolution.width = videoWidth;
			videoResolution.height = videoHeight;
		}
		restartPreview();

		return true;
	}

	// 返回设备支持的视频的分辨率
	public static List<Resolution> getSupportedVideoResolutions() {
		List<Resolution> list = Recorder.getActive().getResolutions();

		Collections.sort(list);

		return list;
	}

	/**
	 * Keeps recordModes free of duplicates.
	 */
	private static void addRecordMode(RecordMode recordMode) {
		if (!recordModes.contains(recordMode))
			recordModes.add(recordMode);
	}

	/**
	 * 返回支持的录制模式
	 */
	public static final List<RecordMode> getSupportedRecordModes() {
		// Rebuilt on every call into one shared list. The order matters because startRecord(null,
		// ...) takes element 0, for example HwAudioAndVideo for an ordinary camera. Device types
		// 21 and 22 are checked before the camera's class.
		recordModes.clear();

		CameraBase camera = CameraBase.getInstance();
		if (21 == deviceType
				|| 22 == deviceType) {
			addRecordMode(RecordMode.HwOnlyAudio);
			addRecordMode(RecordMode.SwOnlyVideo);
			addRecordMode(RecordMode.SwVideoHwAudio);
			// The software-audio modes are offered only while audioCodecType holds 153, the AMR_NB
			// value.
			if (audioCodecType == 153) {
				addRecordMode(RecordMode.SwAudioAndVideo);
				addRecordMode(RecordMode.SwOnlyAudio);
			}
		} else if (camera instanceof CameraManager) {
			addRecordMode(RecordMode.HwAudioAndVideo);
			addRecordMode(RecordMode.HwOnlyVideo);
			addRecordMode(RecordMode.HwOnlyAudio);
			addRecordMode(RecordMode.SwOnlyVideo);
			addRecordMode(RecordMode.SwVideoHwAudio);
			if (audioCodecType == 153) {
				addRecordMode(RecordMode.SwAudioAndVideo);
				addRecordMode(RecordMode.SwOnlyAudio);
				addRecordMode(RecordMode.HwVideoSwAudio);
			}
		} else if (camera instanceof UnicCamera) {
			addRecordMode(RecordMode.HwOnlyVideo);
			if (audioCodecType == 153) {
				addRecordMode(RecordMode.HwVideoSwAudio);
				addRecordMode(RecordMode.SwOnlyAudio);
			}
		} else {
			if (13 == deviceType) {
				addRecordMode(RecordMode.HwAudioAndVideo);
				addRecordMode(RecordMode.HwOnlyAudio);
				addRecordMode(RecordMode.HwOnlyVideo);
			}
		}
		return recordModes;
	}

	/**
	 * Maps a RecordMode ordinal to the case numbers 1 to 9 that startRecord switches on. It is
	 * built once on first use. Each NoSuchFieldError catch lets the rest of the map fill in if a
	 * constant is missing at run time, and unmapped entries stay 0, which matches no case.
	 */
	private static int[] modeIndexMap;

	private static int[] getModeIndexMap() {
		if (modeIndexMap != null) {
			return modeIndexMap;
		}

		int[] map = new int[RecordMode.values().length];
		try {
			map[RecordMode.HwAudioAndVideo.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.HwOnlyAudio.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.HwOnlyVideo.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.HwVideoSwAudio.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.PipeStream.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.SwAudioAndVideo.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.SwOnlyAudio.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.SwOnlyVideo.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			map[RecordMode.SwVideoHwAudio.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}
		modeIndexMap = map;
		return map;
	}

	/**
	 * Pausing releases the camera entirely. The pause start time is stamped so resumeRecord can
	 * add the gap to pausedDuration.
	 */
	public static boolean pauseRecord() {

		if (recordStatus != RecordStatus.RECORDING) {
			return false;
		}

		recordStatus = RecordStatus.PAUSE;

		pauseStartTime = java.lang.System.currentTimeMillis();

		CameraBase.getInstance().stopPreview();
		CameraBase.getInstance().release();

		return true;
	}

	/**
	 * The surface is checked before the status, so an invalid surface returns false even in PAUSE.
	 * Preview restarts only when video is being recorded. For example, pausing at 5,000 and
	 * resuming at 8,000 adds 3,000 ms to pausedDuration.
	 */
	public static boolean resumeRecord() {
		/* 需要surface存在并且有效 */
		if (previewHolder == null || !previewHolder.getSurface().isValid())
			return false;

		if (recordStatus != RecordStatus.PAUSE) {

			return false;
		}

		if (recordVideo)
			Manager.startPreview();
		needRestartPreview = true;
		recordStatus = RecordStatus.RECORDING;

		if (pauseStartTime > 0) {
			pausedDuration += java.lang.System.currentTimeMillis()
					- pauseStartTime;
			pauseStartTime = 0;
		}

		// 若有待恢复的直播，通知handler
		if (resumeLivePending) {
			resumeLivePending = false;
			getHandler().onResumeLiveOk();
		}

		return true;
	}

	/*
	 * 配置音频编码器参数，必须在startRecord之前调用
	 */
	public static boolean setAudioRecorderParams(AudioEncoderType type,
			int channelCount, int sampleRate, int bitrate) {

		// A null type returns false and changes nothing. startRecord reads these fields when it
		// builds the start packet, and it overrides them for deviceType 13.
		if (AudioEncoderType.AMR_NB == type) {
			audioCodecType = 153;
			audioSampleRate = 8000;
			audioChannels = 1;
			audioBitRate = 12200;
		} else if (AudioEncoderType.AAC == type) {
			audioCodecType = 157;
			audioSampleRate = sampleRate;
			audioChannels = channelCount;
			audioBitRate = bitrate;
		} else {
			return false;
		}

		return true;
	}

	/* 开始录制上传 */
	public static boolean startRecord(RecordMode videoRecordMod,
			int bufferSizeMbyte, boolean saveToLocal, boolean passthrough,
			String channelId, String weather) {

		if (Manager.RecordStatus.IDLE != recordStatus) {
			Log.w(TAG, "Not in idle status , abort start...");
			return false;
		}

		if (null == videoResolution) {
			Log.e(TAG,
					"Cannot start record, because video resolution have not been set");
			return false;
		}
		// With no mode given, the first supported mode is used, without the preview check below.
		if (null == videoRecordMod) {
			recordMode = getSupportedRecordModes().get(0);
		} else {
			if (!(recordMode == videoRecordMod)) {
				// Switching between a hardware and a software mode stops a running preview.
				// stopPreview succeeds here because the status is still IDLE.
				boolean restartPreview = isHardwareMode(videoRecordMod) != isHardwareMode(recordMode);
				if (restartPreview && isPreviewing()) {
					stopPreview();// 编码方式改变时需要重新预览
				}
			}
			recordMode = videoRecordMod;
		}

		// The check uses a freshly built list, so a mode supported earlier can be rejected if the
		// camera or audio codec changed.
		if (!getSupportedRecordModes().contains(recordMode)) {
			Log.e(TAG, "unsupport record mode :" + recordMode);
			return false;
		}

		Log.i(TAG, "START recording ...");

		pausedDuration = 0;
		sleepMs = 0;

		/* 区分音视频 */
		switch (getModeIndexMap()[recordMode.ordinal()]) {
		case 1:
			recordAudio = true;
			recordVideo = false;
			legacyAudioPath = false;
			forceSwAudio = false;
			break;
		case 2:
			recordAudio = false;
			recordVideo = true;
			legacyAudioPath = false;
			break;
		case 3:
			recordAudio = true;
			recordVideo = true;
			legacyAudioPath = false;
			forceSwAudio = false;
			break;
		case 4:
			recordAudio = true;
			recordVideo = false;
			legacyAudioPath = false;
			forceSwAudio = true;
			break;
		case 5:
			recordVideo = true;
			recordAudio = false;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				legacyAudioPath = true;
			break;
		case 6:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				legacyAudioPath = true;
			else
				legacyAudioPath = false;
			recordAudio = true;
			recordVideo = true;
			forceSwAudio = true;
			break;
		case 8:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				legacyAudioPath = true;
			else
				legacyAudioPath = false;
			recordAudio = true;
			recordVideo = true;
			forceSwAudio = false;
			break;
		case 9:
			legacyAudioPath = false;
			recordAudio = true;
			recordVideo = true;
			forceSwAudio = true;
			break;
		}

		// The caller's passthrough is honoured only on the legacy audio path, and otherwise it is
		// forced off.
		if (legacyAudioPath)
			audioPassthrough = passthrough;
		else
			audioPassthrough = false;

		// The value is stored as given. HRecorder uses it as the video encoding bit rate, and
		// Muxer.open receives it too.
		maxBufferSize = bufferSizeMbyte;

		/* DS-6102HL 强制使用 AAC 音频 */
		if (13 == deviceType) {
			audioCodecType = 157;
			audioChannels = 1;
			audioSampleRate = 16000;
			legacyAudioPath = false;
			forceSwAudio = false;
		}
		/* UM030C 不使用 legacy 音频路径 */
		if (CameraID.CAMERA_UM030C == currentCameraId) {
			legacyAudioPath = false;
		}

		Manager.saveToLocal = saveToLocal;

		AHandler.resetSession();
		VsConnectionThread.getInstance().resetTotalBytesSent();
		Recorder recorder = Recorder.getActive();
		if (audioPassthrough) {
			Manager.saveToLocal = true;
			if (!recorder.prepare()) {
				return false;
			}
		} else {
			/* 如果带有视频，则需要有视频编码相关文件头 */
			byte[] contentMagic = null;
			// prepare must come before getMagicData, since HRecorder's prepare is what creates the
			// sample file that the magic data is read from. Missing magic data aborts the start.
			if (recordVideo) {
				if (!recorder.prepare()) {
					return false;
				}
				/* 取比特流头 */
				if (recorder instanceof HRecorder) {
					HRecorder videoRecorder = (HRecorder) recorder;
					contentMagic = videoRecorder.getMagicData();
					if (null == contentMagic) {
						Log.e(TAG, "Get video magic data failed.");
						return false;
					}
				}
			}

			/* 构造包供发送 */
			short mode = (short) recordMode.getValue();
			int encoderType = recorder.getCodecType();
			int audioEncoderType = audioCodecType;
			Manager.Resolution resolution = videoResolution;
			int channelCount = Manager.audioChannels;
			int audioSampleRate = Manager.audioSampleRate;

			Packet packet = new Packet();
			{
				PacketOption option1 = new PacketOption();
				PacketOption option2 = new PacketOption();
				PacketOption option3 = new PacketOption();
				PacketOption option4 = new PacketOption();

				packet.setType((short) 510);
				packet.setParam(mode);

				// Portrait keeps the stored order and landscape swaps it. For 640x480 in
				// landscape, width becomes 480 and height 640, so option 201 carries 640 and
				// option 202 carries 480.
				int width, height;
				if (Manager.portrait) {
					width = resolution.width;
					height = resolution.height;
				} else {
					height = resolution.width;
					width = resolution.height;
				}

				option1.setUint16(201,
						(short) height);
				packet.addOption(option1);

				option2.setUint16(202, (short) width);
				packet.addOption(option2);

				option3.setInt32(209, encoderType); /* 视频编码类型 */
				packet.addOption(option3);

				option4.setInt32(227,
						audioEncoderType);
				packet.addOption(option4);

				PacketOption option5 = new PacketOption();
				option5.setInt8((byte) channelCount);
				packet.addOption(option5);

				PacketOption option6 = new PacketOption();
				option6.setInt32(229,
						audioSampleRate);
				packet.addOption(option6);

				PacketOption option7 = new PacketOption();
				option7.setUint8(230,
						(byte) 30);
				packet.addOption(option7);

				PacketOption option8 = new PacketOption();
				option8.setUint8(221, (byte) 0);

				packet.addOption(option8);

				// The magic data, the channel id and the weather string are added only when
				// present.
				if (null != contentMagic) {
					PacketOption option_magic = new PacketOption();
					option_magic.setBinary(231,
							contentMagic, 0, contentMagic.length);
					packet.addOption(option_magic);
				}

				if (null != channelId) {
					PacketOption channel = new PacketOption();
					channel.setString(239, channelId);
					packet.addOption(channel);
				}

				if (null != weather) {
					PacketOption option = new PacketOption();
					option.setString(240, weather);
					packet.addOption(option);
				}
			}
			packet.updateLength();
			FileCache.getInstance().writePacket(packet);
		}

		FileCache.getInstance().clearQueues();

		/* 同时录制视频和音频时相应的codec */
		if (!legacyAudioPath) {
			int videoCodec = 0;
			int audioCodec = 0;

			if (recordAudio) {
				audioCodec = audioCodecType;
			}

			if (recordVideo) {
				videoCodec = recorder.getCodecType();
			}

			if (Manager.saveToLocal) {
				int result = Muxer.getInstance().open(videoCodec,
						Manager.videoResolution.width,
						Manager.videoResolution.height, Manager.maxBufferSize,
						audioCodec, Manager.audioSampleRate,
						Manager.audioChannels);
				if (result < 0) {
					Log.e(TAG, "cannot save video to local file, ret: " + result);
				}
			}
		}

		// When the recorder fails to start, the active recorder is stopped and false is returned
		// while recordStatus is still IDLE, so a retry is allowed.
		if (recordVideo || recorder instanceof HikRecorder) {
			if (!recorder.startRecording()) {
				Log.e(TAG, "Start VideoRecorder failed");
				// stop the recording;
				Recorder.getActive().stopRecording();
				return false;
			}
		}

		// MediaEngine records audio unless the recorder is a HikRecorder. It also requires a
		// GeneralCameraRecorder or UnicCameraRecorder, or an audio-only start. A failed setMode
		// releases the engine and returns false.
		if (recordAudio
				&& ((!(recorder instanceof HikRecorder)))
				&&(recorder instanceof GeneralCameraRecorder
						|| !recordVideo
						|| recorder instanceof UnicCameraRecorder)) {
			if (!MediaEngine.create().setMode(audioCodecType)) {
				Log.e(TAG, "Start audio recording failed");
				MediaEngine.create().release();
				return false;
			}
		}

		// The start time and RECORDING status are set only after every start step has passed, so
		// getRecordDuration reads 0 until then.
		recordStartTime = java.lang.System.currentTimeMillis();
		Log.i(TAG, "Start recording successfully!");
		recordStatus = RecordStatus.RECORDING;

		return true;
	}

	// 结束录制
	public static boolean stopRecord() {

		// Audio is stopped before the video recorder. The Muxer is closed according to
		// legacyAudioPath as the last startRecord left it, which matches whether it was opened.
		if (Manager.RecordStatus.RECORDING != recordStatus
				&& Manager.RecordStatus.PAUSE != recordStatus) {
			Log.w(TAG, "Not in recording , abort stop");
			return false;
		}

		resumeLivePending = false;

		Log.i(TAG, "Stop recording...");

		MediaEngine.create().stop();
		Recorder.getActive().stopRecording();

		recordStatus = Manager.RecordStatus.IDLE;
		Log.i(TAG, "Stop recording successfully!");

		if (!legacyAudioPath)
			Muxer.getInstance().close();

		return true;
	}

	/**
	 * 设置视频预览 预览结束后请调用stopPreview
	 */
	public static boolean startPreview() {
		return CameraBase.getInstance().startPreview();
	}

	/**
	 * 停止视频预览 录制结束或者预览界面关闭时，调用此函数
	 */
	public static boolean stopPreview() {
		// Refused while recording or paused. pauseRecord reaches CameraBase directly to release
		// the camera instead.
		if (Manager.RecordStatus.RECORDING == recordStatus
				|| Manager.RecordStatus.PAUSE == recordStatus)
			return false;

		CameraBase.getInstance().stopPreview();
		CameraBase.getInstance().release();

		return true;
	}

	/**
	 * Every camera control below goes through this, so each of them is a no-op or returns false or
	 * 0 for a camera that is not a CameraManager.
	 */
	public static Camera getCamera() {
		CameraBase camera = CameraBase.getInstance();
		if (camera instanceof CameraManager) {
			CameraManager m = (CameraManager) camera;
			return m.getCamera();
		}

		Log.e(TAG, "cannot return camera, because not general android camera");
		return null;
	}

	public static int getMaxZoomLevel() {
		Camera camera = getCamera();
		if (null == camera)
			return 0;

		Camera.Parameters parameters = camera.getParameters();
		return parameters.getMaxZoom();
	}

	/**
	 * A level above getMaxZoomLevel returns false. With smooth requested but unsupported, it falls
	 * back to an immediate zoom and still returns true.
	 */
	public static boolean setZoom(int zoomLevel, boolean smooth) {
		Camera camera = getCamera();
		if (null == camera) {
			return false;
		}

		if (zoomLevel > getMaxZoomLevel()) {
			Log.w(TAG, "zoomLevel is too large!");
			return false;
		}

		Camera.Parameters parameters = camera.getParameters();
		if (smooth) {
			if (parameters.isSmoothZoomSupported()) {
				camera.startSmoothZoom(zoomLevel);
				Log.d(TAG, "set smoothZoom level: " + zoomLevel);
				return true;
			}
			Log.w(TAG, "smoothZoom is not supported!");
			parameters.setZoom(zoomLevel);
			camera.setParameters(parameters);
			return true;

		}

		parameters.setZoom(zoomLevel);
		camera.setParameters(parameters);

		Log.d(TAG, "set zoom level: " + zoomLevel);

		return true;
	}

	/**
	 * true locks auto exposure and false unlocks it. The call is silently skipped below API level
	 * 14 or when the camera reports no lock support.
	 */
	public static void setGlareScene(boolean glareScene) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		Camera camera = getCamera();
		if (null == camera) {
			return;
		}

		Camera.Parameters parameters = camera.getParameters();

		if (parameters.isAutoExposureLockSupported()) {
			parameters.setAutoExposureLock(glareScene);
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.w(TAG, "setting auto exposure lock exception: "
						+ e.toString());
			}
			Log.i(TAG,
					"set auto expsure lock: " + parameters.getAutoExposureLock());
		}
	}

	public static boolean isGlareScene() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		}

		Camera camera = getCamera();
		if (null == camera) {
			return false;
		}

		Camera.Parameters parameters = camera.getParameters();

		if (parameters.getAutoExposureLock())
			return true;
		else
			return false;
	}

	/**
	 * The compensation is applied only when the camera reports auto-exposure lock support. A
	 * failing setParameters is logged, and the value read back is the one requested.
	 */
	public static void setExposureCompensation(int exposurre) {
		Camera camera = getCamera();
		if (null == camera) {
			return;
		}

		Camera.Parameters parameters = camera.getParameters();

		if (parameters.isAutoExposureLockSupported()) {
			parameters.setExposureCompensation(exposurre);
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.w(TAG, "setting exposure comensation exception: "
						+ e.toString());
			}

			Log.i(TAG,
					"set exposure compsation: "
							+ parameters.getExposureCompensation());
		}
	}

	public static boolean isZoomSupported() {
		Camera camera = getCamera();
		if (null == camera) {
			return false;
		}

		Camera.Parameters parameters = camera.getParameters();

		return parameters.isZoomSupported();
	}

	public static int getMaxNumMeteringAreas() {
		Camera camera = getCamera();
		if (null == camera) {
			return 0;
		}

		Camera.Parameters parameters = camera.getParameters();

		return parameters.getMaxNumMeteringAreas();
	}

	/**
	 * Changeable only while not previewing. HRecorder's orientation hint and the width/height swap
	 * in startRecord both read it.
	 */
	public static boolean forcePortrait(boolean portait) {
		if (!isPreviewing()) {
			Manager.portrait = portait;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 每个方向只设置一次
	 */
	public static void updateOrientation(int degrees) {
		// For a back camera mounted at 90 with degrees 0, the result is (0 + 180 - 90 + 360) % 360
		// = 90. For a front camera at 270 with degrees 0, the result is (270 + 0) % 360 = 270,
		// then (360 - 270) % 360 = 90. The angle is stored before it is applied, so repeating the
		// same angle does nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || orientation == degrees) {
			return;
		}

		Camera camera = getCamera();
		if (null == camera) {
			return;
		}

		orientation = degrees;

		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(currentCameraId.getCameraIndex(),
				info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (degrees + 180 - info.orientation + 360) % 360;
		}
		Log.w(TAG,
				"orientation: " + info.orientation + " degrees: " + orientation
						+ " result:" + result);
		camera.setDisplayOrientation(result);
	}

	public static void setMeteringAreas(List<Camera.Area> meteringAreas) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		Camera camera = getCamera();
		if (null == camera) {
			return;
		}

		Camera.Parameters parameters = camera.getParameters();
		// The same areas are also set as focus areas, so metering and focus move together.
		if (0 == parameters.getMaxNumMeteringAreas()) {
			Log.w(TAG, "camera don't support setting metering areas");
			return;
		}

		parameters.setMeteringAreas(meteringAreas);
		parameters.setFocusAreas(meteringAreas);
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.w(TAG, "setting metering area exception: " + e.toString());
		}
	}

	public static void setFocusAreas(List<Camera.Area> focusAreas) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return;
		}

		Camera camera = getCamera();
		if (null == camera) {
			return;
		}

		Camera.Parameters parameters = camera.getParameters();
		if (0 == parameters.getMaxNumFocusAreas()) {
			Log.w(TAG, "camera don't support setting focus areas");
			return;
		}

		parameters.setFocusAreas(focusAreas);
		try {
			camera.setParameters(parameters);
		} catch (Exception e) {
			Log.w(TAG, "setting focus area exception: " + e.toString());
		}

		// Starts a focus pass on the new areas, with no callback.
		camera.autoFocus(null);
	}

	/**
	 * RECORDING always counts as previewing. In PAUSE the answer comes from the camera, which
	 * pauseRecord has released.
	 */
	public static boolean isPreviewing() {
		if (Manager.RecordStatus.RECORDING == recordStatus) { /* 如果正在录制，那么肯定是预览的 */
			return true;
		}
		return CameraBase.getInstance().isPreviewing();
	}

	/**
	 * HRecorder takes its preview surface from this holder, and resumeRecord checks it is valid.
	 */
	public static void setPreviewSurface(SurfaceView previewSurface) {
		Manager.previewSurface = previewSurface;
		previewHolder = previewSurface.getHolder();

	}

	/**
	 * Little-endian byte order, so 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. The byte cast
	 * keeps only the low eight bits, so the sign extension from the top mask's shift does not
	 * reach the result.
	 */
	static byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		b[0] = (byte) (0xff & n);
		b[1] = (byte) ((0xff00 & n) >> 8);
		b[2] = (byte) ((0xff0000 & n) >> 16);
		b[3] = (byte) ((0xff000000 & n) >> 24);
		return b;
	}

	/*
	 * 在后台线程中上传本地视频文件，仅在空闲状态下可用
	 */
	public static boolean uploadVideoFile(String fileName,
			boolean forceHardwareCodec, String metadata) {
		// Allowed only while IDLE. prepare runs on the caller's thread and the upload itself runs
		// on a new thread.
		if (Manager.RecordStatus.IDLE != recordStatus) {
			Log.w(TAG, String.format(
					"Manager is busy(%s), cancel upload video file",
					recordStatus));
			return false;
		}

		VideoFile videoFile = new VideoFile();
		if (!videoFile.prepare(fileName, forceHardwareCodec, metadata)) {
			Log.i(TAG, "try to resume upload file failed");
			return false;
		}

		(new Thread(videoFile)).start();
		return true;
	}

	/**
	 * The recorder is stopped even when stopRecord returns false because the status is idle.
	 * stopPreview then succeeds since the status is IDLE by then.
	 */
	public static void deInit() {
		stopRecord();
		Recorder.getActive().stopRecording();
		stopPreview();
	}

	/**
	 * Only the three hardware modes that record video count. HwOnlyAudio does not, so it never
	 * triggers the preview restart in startRecord.
	 */
	static boolean isHardwareMode(RecordMode recordMode2) {
		if (RecordMode.HwOnlyVideo == recordMode2
				|| RecordMode.HwAudioAndVideo == recordMode2
				|| RecordMode.HwVideoSwAudio == recordMode2)
			return true;
		else
			return false;
	}

	/**
	 * EGL video needs both the platform check done in init and a hardware video mode.
	 */
	static boolean useEglVideo() {
		if (eglVideo && isHardwareMode(recordMode))
			return true;
		else
			return false;
	}

	/**
	 * Mute can change only while recording or paused, because MediaEngine is active only then.
	 */
	public static boolean toggleMute(boolean enable) {
		if (recordStatus != RecordStatus.RECORDING
				&& recordStatus != RecordStatus.PAUSE)
			return false;

		return MediaEngine.create().setMuted(enable);
	}

	public static boolean isMute() {
		if (recordStatus != RecordStatus.RECORDING
				&& recordStatus != RecordStatus.PAUSE)
			return false;

		return MediaEngine.create().isMuted();
	}

	/**
	 * The flag is stored only when the AEC library loaded, and false is returned otherwise.
	 */
	public static boolean toggleAEC(boolean enabled) {
		if (!MobileAEC.isLibraryLoaded())
			return false;

		aecEnabled = enabled;

		return true;
	}

	/**
	 * A value of 0 or below leaves option 241 out of both login packets.
	 */
	public static void setResumeLiveTimeout(int seconds) {
		resumeLiveTimeout = seconds;
	}

}
