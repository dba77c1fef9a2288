/*
 * Static control point that holds all SDK state and drives the camera, the recorders, the network
 * connection and the outgoing FileCache. init must run first: it keeps the activity and handler,
 * turns the device model into a model code and picks the first camera. Callers then set a
 * resolution and preview surface, connect through connectCloud, connectVS or initNet, log in with
 * tryLogin, and start recording. startRecord turns the record mode into audio, video and
 * MediaRecorder flags, queues a stream-start packet and starts the recorders. Every packet and
 * media byte leaves through FileCache, and recordStatus decides which calls are allowed.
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

import com.synetec.um030cviewor.UM030CCamera;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * SDK核心控制类
 */
public class Manager 
{
    private final static String TAG = "Manager";
    
    public final static int getSdkVersion() {return Const.CLIENT_VERSION; }
    
    /**
     * Only 1 to 3 are accepted, and any other value leaves authType unchanged. doAuth acts only on
     * 2 and 3, so 1 or the initial 0 sends nothing.
     */
    public static boolean forceAuthenMode(int authenType)
    {
        if (authenType > 3 || authenType < 1)
        {
            return false;
        }
        
        authType = authenType;
        return true;
    }
    
    /**
     * 查询有多少个摄像头可用于录制音视频
     * @return 摄像头集合
     */
    public static List<CameraID> inQuireCameras()
    {
        // The same shared list is cleared and rebuilt on every call, so a list returned earlier
        // shows the new contents.
        cameraIdList.clear();

        // MODEL_HIK devices get two fixed ids instead of a platform query.
        switch (model)
        {
        case MODEL_HIK:
            cameraIdList.add(CameraID.CAMERA_HIK_IN);
            cameraIdList.add(CameraID.CAMERA_HIK_EXT);
            break;
        default:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                // One entry is added per platform camera according to its facing, so two back
                // cameras add CAMERA_BACK twice.
                int camera_num = Camera.getNumberOfCameras();
                for (int i = 0; i < camera_num; i++)
                {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    {
                        cameraIdList.add(CameraID.CAMERA_BACK);
                    }
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    {
                        cameraIdList.add(CameraID.CAMERA_FRONT);
                    }
                }
            }
            else
            {
                // Before GINGERBREAD a single back camera is assumed.
                cameraIdList.add(CameraID.CAMERA_BACK);
            }
            break;
        }
        
        // CAMERA_UM030C is added only when both its library and its device are present.
        if (UM030CCamera.isLibraryExist() && UmCamera.getSingleton().isExist())
        {
            cameraIdList.add(CameraID.CAMERA_UM030C);
        }

        return cameraIdList;
    }   
    
    /**
     * 列出所有支持的分辨率
     * @return 分辨率集合
     */
    public static List<Resolution> getSupportedVideoResolutions()
    {
        // Sorted ascending by pixel area through Resolution.compareTo.
        List<Resolution> list = VideoRecorder.getInstance().getSupportedVideoSizes();
        Collections.sort(list);
        return list;
    }

    /**
     * 录像管理器初始化
     * @param activity 是启动SDK的Activity
     * @param aHandler 处理SDK传入通知
     * @return 0
     */
    public static int init(Activity activity, AHandler aHandler)
    {
        contentResolver = activity.getContentResolver();
        context = activity;
        Manager.aHandler = aHandler;
        
        Log.i(TAG, "cpu:" + android.os.Build.CPU_ABI);
        Log.i(TAG, "model: " + android.os.Build.MODEL);
        Log.i(TAG, "device: " + android.os.Build.DEVICE);
        // Build.MODEL is compared against fixed names, mostly ignoring case. The first match wins
        // and anything else becomes MODEL_GENERAL.
        if (android.os.Build.MODEL.compareToIgnoreCase("GT-N7102") == 0)
             model =  MODEL_SS_NOTE2;
        else if (Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("DS-6102HL"))
        {
            // This model also fixes both fps bounds at 24.
            model = MODEL_HIK;
            minFps = maxFps = 24;
        }
        else if (android.os.Build.MODEL.compareToIgnoreCase("I9008?") == 0)
            model = MODEL_I9008;
        else if (android.os.Build.MODEL.compareToIgnoreCase("MI 2") == 0)
            model = MODEL_MI2;
        else if (android.os.Build.MODEL.compareToIgnoreCase("RG220") == 0)
            model = MODEL_RG220;
        else if (android.os.Build.MODEL.compareToIgnoreCase("Giant") == 0)
            model = MODEL_GIANT;
        else if (android.os.Build.MODEL.compareToIgnoreCase("EK-GC110") == 0)
            model = MODEL_EK_GC110;
        else if (android.os.Build.MODEL.compareToIgnoreCase("EK-GC100") == 0)
            model = MODEL_EK_GC100;
        else if (android.os.Build.MODEL.compareToIgnoreCase("Glass 1") == 0)
            model = MODEL_GLASS_1;
        else if (android.os.Build.MODEL.compareToIgnoreCase("\"Board Serials\"") == 0)
            model = MODEL_BOARD_SERIAL;
        else if (android.os.Build.MODEL.compareToIgnoreCase("GT-P3100") == 0)
            model = MODEL_SS_TAB2;
        else if (android.os.Build.MODEL.compareToIgnoreCase("SM-T211") == 0)
            model = MODEL_SS_TAB3;
        else if (android.os.Build.MODEL.compareToIgnoreCase("SM-N7508V") == 0)
            model = MODEL_SS_NOTE3;
        else if (android.os.Build.MODEL.compareToIgnoreCase("MI-2SC") == 0)
            model = MODEL_MI2_SC;
        else if (android.os.Build.MODEL.compareToIgnoreCase("SM-C101") == 0)
            model = MODEL_SS_SMC101;
        else if (android.os.Build.MODEL.contains("G610"))
            model = MODEL_G610;
        else if (android.os.Build.MODEL.compareToIgnoreCase("HUAWEI P7-L09") == 0)
            model = MODEL_P7_L09;
        else 
            model = MODEL_GENERAL;
        
        // The first discovered camera becomes current. When none is found, cameraId keeps its
        // earlier value, which is CAMERA_BACK at start.
        inQuireCameras();
        if (cameraIdList.size() > 0)
        {
            cameraId = cameraIdList.get(0);
        }
        
        // EGL processing is turned on from JELLY_BEAN_MR2, except on MODEL_SS_NOTE3 and
        // MODEL_MI2_SC. withEGL() also requires a hardware video mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            Log.i(TAG, "With egl video process");
            if ( (MODEL_SS_NOTE3 != model) && (MODEL_MI2_SC != model))
                withEGL = true;
        }
        // Always returns 0.
        return 0;
    }
    
    /**
     * 设置预览窗口尺寸
     * @param width 宽度
     * @param height 高度
     */
    public static void setPreviewSize(int width, int height)
    {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * 设置照片尺寸
     * @param width 宽度
     * @param height 高度
     */
    public static void setPictureSize(int width, int height)
    {
        // The size is only stored here and is not applied to the camera.
        Manager.picutreResolution = new Resolution(width, height);
    }

    /**
     * 设置摄像头ID，预览或录像中不能切换
     * @see CameraID
     * @return 是否设置成功
     */
    public static boolean setCameraId(CameraID id)
    {
        // Asking for the current id returns true without releasing anything.
        if (id == cameraId)
        {
            return true;
        }

        // Switching is refused while previewing or recording. Otherwise the recorder and camera
        // are released before cameraId changes.
        if (ACamera.getInstance().isPreviewing())
        {
            Log.e(TAG, "cannot switch camera because previewing");
            return false;
        }
        if (VideoRecorder.getInstance().isRecording)
        {
            Log.e(TAG, "cannot switch camera because recording");
            return false;
        }
        
        VideoRecorder.getInstance().release();
        ACamera.getInstance().release();
        Manager.cameraId = id;
        return true;
    }
    
    /**
     * Unlike setCameraId, this also works while previewing: it stops and releases the camera, then
     * starts preview on the new id.
     */
    public static boolean switchCamera(CameraID id)
    {
    	// Returns false for the current id, for a non-AndroidCamera, when no cameras are listed,
    	// or when the only listed camera is the current one.
    	if (id == getCurrentCameraId())
        {
    		return false;
        }
    	
    	if (!(ACamera.getInstance() instanceof AndroidCamera))
    	{
    		return false;
    	}

    	final List<CameraID> ids = inQuireCameras();
    	if ((ids.size() == 0) || (ids.size() == 1 && ids.get(0) == getCurrentCameraId()))
    	{
    		return false;
    	}
    	
    	if (Manager.isPreviewing())
    	{
    		ACamera.getInstance().stopPreview();
    		ACamera.getInstance().release();
    	}
    	
    	// If the id is not listed, preview stays stopped and false is returned.
    	if (ids.contains(id))
    	{
    		Manager.cameraId = id;
    		Manager.startPreview();
    		// Marks that the camera changed. resumeRecord sets the same flag.
    		switchCamera = true;
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * 获取当摄像头ID
     * @return 当前 摄像头ID
     */
    public static CameraID getCurrentCameraId()
    {
        return cameraId;
    }
    
    /**
     * 设置录像帧帧率范围
     * 最小帧率必须小于等于最大帧率（注意：如果用硬依编码, 可能不受影响)
     * @param min_fps 最小帧率
     * @param max_fps 最大帧率
     */
    public static void setVideoFpsRange(int min_fps, int max_fps)
    {
        // Preview restarts only when a bound really changes. For example, setting 30 and 30 over
        // the initial 30 and 30 does nothing.
        if ((min_fps != minFps) || (max_fps != maxFps))
        {
            minFps = min_fps;
            maxFps = max_fps;
            applySetting();
        }
    }
    
    public static void setNetWorkingAdaptive(boolean is_adaptive)
    {
    	isNetWorkingAdaptive = is_adaptive;
    }
    
    /**
     * Accumulated audio sleep in milliseconds, capped at 300. startRecord resets it, and so does
     * an empty cache.
     */
    private static int slowDownSleep = 0;
    
    /**
     * Adds one millisecond per KiB of cache growth and sleeps that long. For example, delta 51200
     * adds 50, and from 280 that gives 330, which is clamped to 300. A negative delta shrinks the
     * total. A total of zero or less is reset to 0 with no sleep. Always returns false, so audio
     * frames are never dropped.
     */
    private static boolean slowdownSleep(int delta)
    {
    	// An empty cache drops the accumulated sleep even when delta is positive.
    	if (FileCache.getInstance().remaining() == 0)
    	{
    		slowDownSleep = 0;
    	}
    	else
    	{
    		// Integer division means changes under 1024 bytes add nothing. For example, -500 /
    		// 1024 is 0.
    		slowDownSleep += (delta / 1024);
    	}
        
    	if (slowDownSleep > 0)
        {
    		if (slowDownSleep > 300)
    			slowDownSleep = 300;
    		
    		Log.i(TAG, "delta: " + delta + " sleep:" + slowDownSleep);
    		
        	try
        	{
        		Thread.sleep(slowDownSleep);
        	}
        	catch (Exception e)
        	{
        		;
        	}
        }
        else
        {
        	slowDownSleep = 0;
        }
    	
    	return false;
    }
    
    /**
     * Countdown used by skipFrame1.
     */
    private static int skipTime = 0;
    
    /**
     * A positive delta skips this frame and sets skipTime to delta / 1024. Each later call counts
     * down and skips when the remaining count is odd. For example, delta 4096 sets 4, and the next
     * four calls skip, keep, skip, keep.
     */
    private final static boolean skipFrame1(int delta)
    {
        if (skipTime > 0)
        {
            skipTime--;
            
            if (skipTime % 2 > 0)
            {
            	return true;
            }
            else
            {
            	return false;
            }
        }
        else if (delta > 0)
        {
            skipTime = delta / 1024;
            return true;
        }
        else
        {
        	return false;
        }
    }
    
    /**
     * Works from the cache backlog in 20 KiB units. Above one unit, a frame is dropped when 30 is
     * not a multiple of skip_p. For example, 60 KiB gives 3 and keeps the frame, while 80 KiB
     * gives 4 and drops it. At one unit or less, any cache growth drops the frame.
     */
    private final static boolean skipFrame(int delta)
    {
    	final int remaining = FileCache.getInstance().remaining();
    	int skip_p = remaining/ (20*1024);
    	if (skip_p > 1)
    	{
    		if (30%skip_p > 0)
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else if (delta > 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Does nothing when adaptation is off or FileCache is absent. Audio is throttled by sleeping,
     * and video uses skipFrame's result, which the caller receives as the return value.
     */
    static boolean slowdown(boolean is_audio)
    {
    	if ((null == FileCache.getInstance()) || (!isNetWorkingAdaptive))
    	{
    		return false;
    	}
    	
    	// remainingDelta is read once here and handed to whichever path runs.
    	final int delta = FileCache.getInstance().remainingDelta();
    	if (is_audio)
    	{
    		return slowdownSleep(delta);
    	}
    	else
    	{
    		return skipFrame(delta);
    	}
    }

    /**
     * Sends the password in plain form. The service code and reconnect timeout are added only when
     * set, the timeout only when above 0. The packet is queued in FileCache and the method always
     * returns true.
     */
    private static boolean doClearPassAuth()
    {
        Log.d(TAG, "do Clear Password auth");

        Pkt pkt = new Pkt();
        PktOpt opt_username = new PktOpt();
        PktOpt opt_password = new PktOpt();
        PktOpt opt_service_code =  new PktOpt();
        PktOpt opt_client_type = new PktOpt();
        PktOpt opt_client_version = new PktOpt();
        
        pkt.setType((short)MsgConst.MV_C2VS_AUTH);
        pkt.setParam((short)HANDSHAKE_CLEAR_PASSWORD);
        opt_username.setOptString(MsgConst.MV_OPT_USERNAME, username);
        pkt.addOpt(opt_username);
        opt_password.setOptString(MsgConst.MV_OPT_CLEAR_PASSWORD, password);
        pkt.addOpt(opt_password);
        if (serviceCode != null)
        {
            opt_service_code.setOptString(MsgConst.MV_OPT_SVR_CODE, serviceCode);
            pkt.addOpt(opt_service_code);
        }
        opt_client_type.setOptUint16(MsgConst.MV_OPT_CLIENT_PLATFORM, MsgConst.MV_CLIENT_ANDROID_PLATFORM);
        pkt.addOpt(opt_client_type);
        opt_client_version.setOptUint32(MsgConst.MV_OPT_CLIENT_VERSION, Manager.getSdkVersion());
        pkt.addOpt(opt_client_version);
        if (resumeLiveTimeout > 0)
        {
            PktOpt opt_reconnect_timeout = new PktOpt();
            opt_reconnect_timeout.setOptUint32(MsgConst.MV_OPT_RECONNECT_TIMEOUT, resumeLiveTimeout);
            pkt.addOpt(opt_reconnect_timeout);
        }
        pkt.finish();
        FileCache.getInstance().writePacket(pkt);
        return true;
    }
    
	/**
	 * Sends the username together with a 16-byte MD5 response built from the password and
	 * authChallengeBytes, which must be set before this runs. If hashing fails, false is returned
	 * and nothing is queued.
	 */
	private static boolean doChallengeAuth()
	{
		byte[] passwordHash = null; 
		try 
		{
			passwordHash = getChallengHash(password, authChallengeBytes);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return false;
		}
		
		Pkt pkt = new Pkt();
		PktOpt opt_username = new PktOpt();
		PktOpt opt_password = new PktOpt();
		PktOpt opt_client_type = new PktOpt();
		PktOpt opt_client_version = new PktOpt();
		
		pkt.setType((short)MsgConst.MV_C2VS_AUTH);
		pkt.setParam((short)HANDSHAKE_MD5_CHALLENGE);
		opt_username.setOptString(MsgConst.MV_OPT_USERNAME, username);
		pkt.addOpt(opt_username);
		opt_password.setOptBin(MsgConst.MV_OPT_CHALLENGE_RESPONSE, passwordHash, 0, passwordHash.length);
		pkt.addOpt(opt_password);
		opt_client_type.setOptUint16(MsgConst.MV_OPT_CLIENT_PLATFORM, MsgConst.MV_CLIENT_ANDROID_PLATFORM);
		pkt.addOpt(opt_client_type);
		opt_client_version.setOptUint32(MsgConst.MV_OPT_CLIENT_VERSION, Manager.getSdkVersion());
		pkt.addOpt(opt_client_version);
		if (serviceCode != null)
		{
		    PktOpt opt_service_code =  new PktOpt();
	        opt_service_code.setOptString(MsgConst.MV_OPT_SVR_CODE, serviceCode);
	        pkt.addOpt(opt_service_code);
		}
		if (resumeLiveTimeout > 0)
        {
            PktOpt opt_reconnect_timeout = new PktOpt();
            opt_reconnect_timeout.setOptUint32(MsgConst.MV_OPT_RECONNECT_TIMEOUT, resumeLiveTimeout);
            pkt.addOpt(opt_reconnect_timeout);
        }
		pkt.finish();
		FileCache.getInstance().writePacket(pkt);
		return true;
	}

	/**
	 * Computes MD5 of the first password digest followed by every challenge byte. The first digest
	 * covers the password's bytes.
	 */
	private static byte[] getChallengHash(String password, byte[] challenge_bytes) throws NoSuchAlgorithmException
	{
		MessageDigest md;
		byte[] passwordHash = new byte[16];

		Log.v(TAG, "challenge word:" + CustomTools.bytesToHexString(challenge_bytes));

		md = MessageDigest.getInstance("MD5");
		md.reset();
		passwordHash = password.getBytes();
		md.update(password.getBytes(), 0, password.length());
		// clone keeps the first digest before reset reuses the same MessageDigest.
		passwordHash = md.digest().clone();
		md.reset();
		md.update(passwordHash, 0, 16);
		md.update(challenge_bytes, 0, challenge_bytes.length);
		passwordHash = md.digest();

		return passwordHash;
	}
	
	/**
	 * Any authType other than 2 or 3 sends nothing.
	 */
	static void doAuth()
	{
		switch (authType)
		{
		case HANDSHAKE_CLEAR_PASSWORD:
			doClearPassAuth();
			break;
		case HANDSHAKE_MD5_CHALLENGE:
			doChallengeAuth();
			break;
		}
    }

    /**
     *  尝试登录视频服务器
     * @param usrname 用户名
     * @param pass 密码
     * @param service_code 服务代码
     */
    public static void tryLogin(String usrname, String pass, String service_code)
    {
        // Credentials are kept in static fields, so a later doAuth call reuses them.
        Manager.username = usrname;
        Manager.password = pass;
        Manager.serviceCode = service_code;
        doAuth();
    }

    /**
     * 拍摄照片
     * @param path 照片在sd卡上的路径
     * @param photo_width 照片的宽
     * @param photo_height 照片的高
     */
    public static void takePicture(String path, int photo_width, int photo_height)
    {
        ACamera.getInstance().takePicture(path, photo_width, photo_height);
    }
    
    /**
     * 列出相机支持的照片尺寸
     */
    public static List<android.hardware.Camera.Size> getSupportedPictureSizes()
    {
        return ACamera.getInstance().getSupportedPictureSizes();
    }
    
    /**
     * 获取相机支持的帧率范围
     */
    public static List<int[]> getSupportedFps()
    {
        return ACamera.getInstance().getSupportedFps();
    }
    
    /**
     * 从本地文件上传
     */
    public static boolean uploadFile(String file_name)
    {
		// The name goes to FileCache as given, and the method always reports true.
		FileCache.getInstance().pushFileData(file_name);
        return true;
    }
    
    /**
     * 获取当前录像状态
     */
    public static RecordStatus getRecordStatus()
    {
        return recordStatus;
    }
    
    /**
     * 是否连接对端
     */
    public static boolean isConnected()
    {
        return Connection.getInstance().isConnected();
    }
    
    public static AHandler getHandler()
    {
        return Manager.aHandler;
    }
    
    static Activity getContext()
    {
        return Manager.context;
    }
    
    /**
     * 获取当前设置分辨率
     */
    public static Resolution getCurrentVideoResolution()
    {
        return videoResolution;
    }
    
    /**
     * 设置网络连接的超时时长
     * @param timeout 超时时长
     */
    public static void setNetTimeout(int timeout)
    {
        Connection.timeout = timeout;
    }
    
    /**
     * 连接云服务器
     * @param http_api_url HTTP API地址 如：http://203.0.113.1:80/api.php
     * @param timeout 网络超时时长
     * @param service_code 服务代码
     * @param buff_size 设置的Socket缓冲区大小
     */
    public static boolean connectCloud(String http_api_url, int timeout, String service_code, int buff_size)
    {
    	// Refused while a connection is open or its thread is running. The cache is reset, the ps
    	// fields are cleared and the HTTP API address is stored. isVSInfoGot is false here, while
    	// connectVS sets it true. Connection then runs on a new thread.
    	if (Connection.getInstance().isConnected() || Connection.getInstance().isRunning())
		{
    		Log.w(TAG, "Connection is already exists.");
			return false;
		}
		
        FileCache.getInstance().reset();
        Connection.getInstance().psAddress = null;
        Connection.getInstance().psPort = 0;
        Connection.getInstance().httpApiUrl = http_api_url;
        Connection.getInstance().serviceCode = service_code;
        Connection.getInstance().buffSize = buff_size;
        Connection.getInstance().isVSInfoGot = false;
        Manager.setNetTimeout(timeout);
        new Thread(Connection.getInstance()).start();
        return true;
    }
    
    /**
     * 连接视频服务器
     * @param vs_host 视频服务器地址，IP或主机名 如：203.0.113.1或者sip1.stream.example
     * @param vs_port 视频服务器端口
     * @param timeout 网络超时时长
     * @param service_code 服务代码
     * @param buff_size 设置的Socket缓冲区大小
     */
    public static boolean connectVS(String vs_host, int vs_port, int timeout, String service_code, int buff_size)
    {
    	// Same guard and reset as connectCloud, but it supplies the video server host and port
    	// directly and marks isVSInfoGot true.
    	if (Connection.getInstance().isConnected() || Connection.getInstance().isRunning())
		{
    		Log.w(TAG, "Connection is already exists.");
			return false;
		}
    	
        FileCache.getInstance().reset();
        Connection.getInstance().psAddress = null;
        Connection.getInstance().psPort = 0;
        Connection.getInstance().httpApiUrl = null;
        Connection.getInstance().vsAddress = vs_host;
        Connection.getInstance().vsPort = vs_port;
        Connection.getInstance().serviceCode = service_code;
        Connection.getInstance().buffSize = buff_size;
        Connection.getInstance().isVSInfoGot = true;
        Manager.setNetTimeout(timeout);
        new Thread(Connection.getInstance()).start();
        return true;
    }
    
    /**
     * 连接直播流媒体服务器
     * @param ps_host 直播服务器地址，IP或主机名 如：203.0.113.1或者sip1.stream.example
     * @param ps_port 流媒体服务器端口
     * @param timeout 网络超时时长
     * @param service_code 服务代码
     * @param buff_size 设置的Socket缓冲区大小
     */
    public static boolean initNet(String ps_host, int ps_port, int timeout, String service_code, int buff_size)
    {
    	// Sets the ps host and port instead. vsAddress and vsPort keep whatever values they had.
    	if (Connection.getInstance().isConnected() || Connection.getInstance().isRunning())
		{
    		Log.w(TAG, "Connection is already exists.");
			return false;
		}
    	
        FileCache.getInstance().reset();
        Connection.getInstance().httpApiUrl = null;
        Connection.getInstance().psAddress = ps_host;
        Connection.getInstance().psPort = ps_port;
        Connection.getInstance().serviceCode = service_code;
        Connection.getInstance().buffSize = buff_size;
        Connection.getInstance().isVSInfoGot = false;
        Manager.setNetTimeout(timeout);
        new Thread(Connection.getInstance()).start();
        return true;
    }
    
    public static boolean disconnect()
    {
        // Always returns true, whatever close does.
        Connection.getInstance().close();
        return true;
    }
    
    /**
     * 更新地理位置坐标(经度、纬度，精度)
     * @param latitude 纬度
     * @param longitude 经度
     * @param accuracy 精度
     */
    public static boolean updateLocationInfo(double latitude, double longitude, double accuracy)
    {
        // Replaces any queued fix. LocationInfo.pumpData sends it later.
        LocationInfo.push(latitude, longitude, accuracy, System.currentTimeMillis());
        return true;
    }
    
    /**
     * 是否开启位置信息更新
     * @param location_manager 如果是null,则返回false
     * @param isOpen 开启或关闭
     * @param update_interval 更新间隔 单位: 毫秒
     */
    public static boolean toggleLocationUpdate(LocationManager location_manager, boolean isOpen, int update_interval)
    {
        if (location_manager == null)
        {
            Log.w(TAG, "LocationManager instance is null");
            return false;
        }
        
        // Closing without a listener succeeds at once. Closing with one only unregisters it, so a
        // later open reuses the same object.
        if (locationListener == null && (!isOpen))
        {
            return true;
        }
        
        if (locationListener != null && (!isOpen))
        {
            location_manager.removeUpdates(locationListener);
            return true;
        }
        
        if (locationListener == null)
        {
            // Each fix replaces the queued LocationInfo and is stamped with the local clock, not
            // the fix time.
            locationListener = new LocationListener()
            {
                @Override
                public void onLocationChanged(Location loc)  
                {
                    if (loc != null) 
                    {  
                        Log.i(TAG, String.format("Location changed : Lat: %f Lng: %f Ac: %f", loc.getLatitude(), loc.getLongitude(), loc.getAccuracy()));          
                        LocationInfo.push(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), System.currentTimeMillis());  
                    }  
                }  
                
                @Override
                public void onProviderDisabled(String provider) 
                {  
                    Log.i(TAG, String.format("%s is disabled", provider));  
                }  
          
                @Override
                public void onProviderEnabled(String provider) 
                {  
                    Log.i(TAG, String.format("%s is enabled", provider));  
                }  
                
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) 
                {  
                    Log.i(TAG, String.format("%s status changed", provider));  
                }
            };
        }
        
        // request GPS location  
        location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, update_interval, 0, locationListener);  
          
        // request network location  
        location_manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, update_interval, 0, locationListener);  
          
        location_manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, update_interval, 0, locationListener);
        // Returns true once updates have been requested.
        return true;
    }
    
    /**
     * Queues a stream-start packet. A non-null stream id is carried as an option, and without one
     * the packet has no options.
     */
    static boolean resumeStream(String stream_id)
    {
        Pkt pkt = new Pkt();
        pkt.setType((short)MsgConst.MV_C2VS_STREAM_START);
        if (stream_id != null)
        {
            PktOpt opt_stream_id = new PktOpt();
            opt_stream_id.setOptString(MsgConst.MV_OPT_STREAM_ID, stream_id);
            pkt.addOpt(opt_stream_id);
            Log.i(TAG, "resume task " + stream_id);
        }
        pkt.finish();
        FileCache.getInstance().writePacket(pkt);
        return true;
    }
    
    /**
     * Queues an empty stream-stop packet. HRecorder's reader thread calls this when recording ends
     * while still connected.
     */
    static void endStream()
    {
        final Pkt pkt = new Pkt();
        pkt.setType((short)MsgConst.MV_C2VS_STREAM_STOP);
        pkt.finish();
        FileCache.getInstance().writePacket(pkt);
    }
    
    /**
     * Describes the whole stream in one start packet. Width and height are narrowed to 16 bits and
     * fps to 8 bits. The archive flag is sent only when is_save is false, the private flag is
     * always sent, and the id and path are sent only as a pair.
     */
    static boolean newStream(short stream_type, String output_tag, String task_opaque, String title, boolean is_save,  boolean is_public, int video_codec_type, int audio_codec_type, Resolution resolution, int frame_rate, byte[] magic_data, int audio_channel_num, int audio_sample_rate, String stream_id, String stream_path)
    {
        Pkt pkt = new Pkt();
        pkt.setType((short)MsgConst.MV_C2VS_STREAM_START);
        pkt.setParam(stream_type);
        
        final int w, h;
        // Portrait swaps the announced size. For example, 640x480 is announced as width 480 and
        // height 640.
        if (forcePortrait)
        {
            w = resolution.height; 
            h = resolution.width;
        }
        else
        {
            h = resolution.height; 
            w = resolution.width;
        }
        
        PktOpt opt_width = new PktOpt();
        opt_width.setOptUint16(MsgConst.MV_OPT_IMAGE_WIDTH, (short)w);
        pkt.addOpt(opt_width);
        PktOpt opt_height = new PktOpt();
        opt_height.setOptUint16(MsgConst.MV_OPT_IMAGE_HEIGHT, (short)h);
        pkt.addOpt(opt_height);
        
        if (title != null)
        {
            PktOpt opt_title = new PktOpt();
            opt_title.setOptString(MsgConst.MV_OPT_STREAM_TITLE, title);
            pkt.addOpt(opt_title);
        }
        if (!is_save)
        {
            PktOpt opt_save = new PktOpt();
            opt_save.setOptUint8(MsgConst.MV_OPT_ARCHIVE_FLAG, (byte)0);
            pkt.addOpt(opt_save);
        }
        PktOpt opt_video_type = new PktOpt();
        opt_video_type.setOptInt32(MsgConst.MV_OPT_VIDEO_CODEC_TYPE, video_codec_type);
        pkt.addOpt(opt_video_type);
        PktOpt opt_audio_type = new PktOpt();
        opt_audio_type.setOptInt32(MsgConst.MV_OPT_AUDIO_CODEC_TYPE, audio_codec_type);
        pkt.addOpt(opt_audio_type);
        PktOpt opt_audio_channel_num = new PktOpt();
        opt_audio_channel_num.setOptInt8(MsgConst.MV_OPT_AUDIO_CHANNEL_NUM, (byte)audio_channel_num);
        pkt.addOpt(opt_audio_channel_num);
        PktOpt opt_audio_sample_rate = new PktOpt();
        opt_audio_sample_rate.setOptInt32(MsgConst.MV_OPT_AUDIO_SAMPLE_RATE, audio_sample_rate);
        pkt.addOpt(opt_audio_sample_rate);
        
        PktOpt opt_fps = new PktOpt();
        opt_fps.setOptUint8(MsgConst.MV_OPT_VIDEO_FPS, (byte)frame_rate);
        pkt.addOpt(opt_fps);
        
        if (stream_id != null && stream_path != null)
        {
            PktOpt opt_stream_id = new PktOpt();
            opt_stream_id.setOptString(MsgConst.MV_OPT_STREAM_ID, stream_id);
            pkt.addOpt(opt_stream_id);
            PktOpt opt_stream_path = new PktOpt();
            opt_stream_path.setOptString(MsgConst.MV_OPT_STREAM_PATH, stream_path);
            pkt.addOpt(opt_stream_path);
        }
        
        PktOpt opt_private = new PktOpt();
        // The flag is the inverse of is_public: 0 for public and 1 for private.
        if (is_public)
            opt_private.setOptUint8(MsgConst.MV_OPT_PRIVATE_FLAG, (byte)0);
        else
            opt_private.setOptUint8(MsgConst.MV_OPT_PRIVATE_FLAG, (byte)1);
        pkt.addOpt(opt_private);
        
        if (magic_data != null)
        {
            PktOpt opt_md = new PktOpt();
            opt_md.setOptBin(MsgConst.MV_OPT_VIDEO_MAGIC_DATA, magic_data, 0, magic_data.length);
            pkt.addOpt(opt_md);
        }
        
        if (output_tag != null)
        {
            PktOpt opt_output_tag = new PktOpt();
            opt_output_tag.setOptString(MsgConst.MV_OPT_OUTPUT_TAG, output_tag);
            pkt.addOpt(opt_output_tag);
        }
        
        if (task_opaque != null)
        {
            PktOpt opt_task_opaque = new PktOpt();
            opt_task_opaque.setOptString(MsgConst.MV_OPT_TASK_OPAQUE, task_opaque);
            pkt.addOpt(opt_task_opaque);
        }
        
        pkt.finish();
        FileCache.getInstance().writePacket(pkt);
        return true;
    }

    /**
     * Settings take effect by restarting preview. When not previewing, nothing restarts and the
     * method still returns true.
     */
    static boolean applySetting()
    {
        if (ACamera.getInstance().isPreviewing())
        {
       		ACamera.getInstance().stopPreview();
            ACamera.getInstance().startPreview();
        }
        return true;
    }

    /**
     * 获取本地缓冲区剩余待发送字节数
     * @return 字节数
     */
    public static int getCacheRemaining()
    {
        return FileCache.getInstance().remaining();
    }

    /**
     * 获取当前录像的长度, 精确到毫秒
     * @return 当前录像的长度，单位：毫秒
     */
    public static long getRecordDuration()
    {
        // Elapsed time minus paused time. During PAUSE the current pause is not yet in
        // pauseDuration, so the value keeps growing until resumeRecord adds it. For example, start
        // at 0, pause from 10 s to 15 s and read at 20 s: 20000 - 5000 = 15000 ms.
        if (recordStatus == RecordStatus.RECORDING || recordStatus == RecordStatus.PAUSE)
        {
            return System.currentTimeMillis() - recordingTS - pauseDuration;
        }

        return 0;
    }

    /**
     * 获取真实的FPS
     * @return FPS
     */
    public static int getCurrentFPS()
    {
        if (recordStatus == RecordStatus.RECORDING)
        {
            return VideoRecorder.currentFPS;
        }
        return 0;
    }
    
    /**
     * 获取当前上传速度
     */
    public static int getUploadingSpeed()
    {
        return Connection.getInstance().getSendSpeed();
    }
    
    /**
     * 获取总共发送出去的数据量
     */
    public static long getBytesSent()
    {
    	return Connection.getInstance().getBytesSent();
    }

    /**
     * 更新生效的视频分辨率
     * @return true 更新成功 false 不支持该分辨率
     */
    public static boolean setVideoResolution(int width, int height)
    {
    	    // The list comes sorted by area, so both loops find the smallest matching size first.
    	    List<Resolution> res_list = Manager.getSupportedVideoResolutions();
    	    boolean support = false;
    	    for (Resolution res : res_list)
    	    {
    	    	// An exact match clears cameraResolution.
    	    	if (res.width == width && res.height == height)
    	    	{
    	    		support = true;
    	    		Log.i(TAG, "system support the resolution");
    	    		Manager.cameraResolution = null;
    	    		break;
    	    	}
    	    }
    	    
    	    if (!support)
    	    {
    	    	for (Resolution res: res_list)
    	    	{
    	    		// Otherwise the first larger size with the same aspect ratio is kept in
    	    		// cameraResolution. For example, asking for 640x360 with 1280x720 supported
    	    		// gives 1280*360 == 720*640 = 460800.
    	    		if ((res.width*res.height > width*height) && (res.width*height == res.height*width))
    	    		{
    	    			support = true;
    	    			Manager.cameraResolution = new Resolution(res.width, res.height);
    	    			Log.i(TAG, "use the user's resolution");
    	    			break;
    	    		}
    	    	}
    	    }
    	    
    	    if (!support)
    	    {
    	    	Log.w(TAG, String.format("unsupported video resolution %dx%d", width, height));
    	    	return false;
    	    }
    	    
            // videoResolution always holds the requested size. The object is changed in place, and
            // preview restarts only when the size differs.
            if (videoResolution == null || (width != videoResolution.width || height != videoResolution.height))
            {
                if (videoResolution == null)
                    videoResolution = new Resolution(width, height);
                else
                {
                    videoResolution.width = width;
                    videoResolution.height = height;
                }
                applySetting();
            }
            return true;
    }
    
    private static void addStreamType(RecordMode st)
    {
    	// Keeps the shared list free of duplicates.
    	if (!supportedRecordMode.contains(st))
        {
        	supportedRecordMode.add(st);
        }
    }

    public final static List<RecordMode> getSupportedRecordModes()
    {
        // Rebuilt on every call. Software-audio modes appear only while audioCodecType is AMR-NB.
        // The MODEL_HIK branch is reached only for a camera that is neither AndroidCamera nor
        // UmCamera, and other cases leave the list empty.
        supportedRecordMode.clear();

        final ACamera camera = ACamera.getInstance();
        // MODEL_SS_TAB2 and MODEL_SS_TAB3 are checked before the camera type and never get
        // hardware video modes.
        if (MODEL_SS_TAB2 == model || MODEL_SS_TAB3 == model)
        {
        	addStreamType(RecordMode.HwOnlyAudio);
        	addStreamType(RecordMode.SwOnlyVideo);
        	addStreamType(RecordMode.SwVideoHwAudio);
        	if (audioCodecType == MsgConst.MV_OPT_AMRNB_AUDIO)
            {
            	addStreamType(RecordMode.SwAudioAndVideo);
            	addStreamType(RecordMode.SwOnlyAudio);
            }
        }
        else if (camera instanceof AndroidCamera)
        {
        	addStreamType(RecordMode.HwAudioAndVideo);
        	addStreamType(RecordMode.HwOnlyVideo);
        	addStreamType(RecordMode.HwOnlyAudio);
        	
        	addStreamType(RecordMode.SwOnlyVideo);
        	addStreamType(RecordMode.SwVideoHwAudio);
        	if (audioCodecType == MsgConst.MV_OPT_AMRNB_AUDIO)
            {
            	addStreamType(RecordMode.SwAudioAndVideo);
            	addStreamType(RecordMode.SwOnlyAudio);
            	addStreamType(RecordMode.HwVideoSwAudio);
            }
        }
        else if (camera instanceof UmCamera)
        {
        	addStreamType(RecordMode.HwOnlyVideo);
        	if (audioCodecType == MsgConst.MV_OPT_AMRNB_AUDIO)
            {
        		addStreamType(RecordMode.HwVideoSwAudio);
        		addStreamType(RecordMode.SwOnlyAudio);
            }
        }
        else if (MODEL_HIK == model)
        {
        	addStreamType(RecordMode.HwAudioAndVideo);
        	addStreamType(RecordMode.HwOnlyAudio);
        	addStreamType(RecordMode.HwOnlyVideo);
        }

        return supportedRecordMode;
    }
    
    public static boolean pauseRecord()
    {
        if (recordStatus != RecordStatus.RECORDING)
        {
            return false;
        }
            
        // The camera is stopped and released. lastPauseTS marks when the pause began.
        recordStatus = RecordStatus.PAUSE;
        lastPauseTS = System.currentTimeMillis();
        ACamera.getInstance().stopPreview();
        ACamera.getInstance().release();
        return true;
    }
    
    public static boolean resumeRecord()
    {
        if (recordStatus != RecordStatus.PAUSE)
        {
            return false;
        }
        
        // Preview restarts only for modes with video.
        if (hasVideo)
        {
            startPreview();
        }
        
        switchCamera = true;
        recordStatus = RecordStatus.RECORDING;
        // The paused span goes into pauseDuration, so getRecordDuration leaves it out.
        if (lastPauseTS > 0)
        {
            pauseDuration += (System.currentTimeMillis() - lastPauseTS);
            lastPauseTS = 0;
        }
        
        return true;
    }
    
    public enum AudioEncoderType
    {
        AMR_NB,
        AAC;
    }
    
    public static boolean setAudioRecorderParams(AudioEncoderType audio_encode_type, int channels, int sample_rate, int bit_rate)
    {
        // AMR-NB ignores the passed values and forces 8000 Hz mono at 12200 bps, while AAC takes
        // them as given. A null type matches neither case and returns false.
        if (AudioEncoderType.AMR_NB == audio_encode_type)
        {
            audioCodecType = MsgConst.MV_OPT_AMRNB_AUDIO;
            audioSampleRate = 8000;
            audioChannels = 1;
            audioBitrate = 12200;
        }
        else if (AudioEncoderType.AAC == audio_encode_type)
        {
            audioCodecType = MsgConst.MV_OPT_AAC_AUDIO;
            audioSampleRate = sample_rate;
            audioChannels = channels;
            audioBitrate = bit_rate;
        }
        else
        {
            return false;
        }
        
        return true;
    }

    /**
     * 开始录像
     * @param force_really_file 是否强制录像保存到本地sd卡中
     */
    public static boolean startRecord(RecordMode record_mode, int bitrate, boolean force_really_file, boolean is_offline, String output_tag, String task_opaque)
    {
    	// Runs only from IDLE and needs a video resolution. In order it picks and checks the mode,
    	// derives the audio, video and MediaRecorder flags, prepares the recorder, queues the
    	// start packet unless offline, opens the Muxer when saving locally, then starts video and
    	// audio. Any failure returns false and leaves the status IDLE.
    	if (recordStatus != RecordStatus.IDLE)
        {
            Log.w(TAG, "Not in idle status , abort start...");
            return false;
        }

        if (videoResolution == null)
        {
        	Log.e(TAG, "Cannot start record, because video resolution have not been set");
        	return false;
        }
        
        if (record_mode == null)
        {
        	// A null mode takes the first supported mode.
        	recordMode = getSupportedRecordModes().get(0);
        }
        else
        {
        	// Moving between hardware and software video encoding while previewing restarts
        	// preview. recordMode is switched in between, so startPreview sees the new mode.
        	if ((recordMode != record_mode) && (isHwVideoEncoder(record_mode) != isHwVideoEncoder(recordMode)) && isPreviewing())
            {
            	stopPreview();
            	recordMode = record_mode;
            	startPreview();
            }
            recordMode = record_mode;
        }
        
        if (!getSupportedRecordModes().contains(recordMode)) 
        {
        	Log.e(TAG, "unsupport record mode :" + recordMode);
        	return false;
        }

        Log.i(TAG, "START recording ...");

        // Per-recording counters are reset before the mode is applied.
        pauseDuration = 0;
        slowDownSleep = 0;

        // Flags a case does not assign keep their earlier values. For example, SwOnlyVideo leaves
        // audioFromMediaRecorder alone, and HwOnlyVideo from JELLY_BEAN on leaves
        // videoFromMediaRecorder alone.
        switch (recordMode)
        {
        case SwOnlyAudio:
            hasAudio = true;
            hasVideo = false;
            videoFromMediaRecorder = false;
            audioFromMediaRecorder = false;
            break;
        case SwOnlyVideo:
            hasAudio = false;
            hasVideo = true;
            videoFromMediaRecorder = false;
            break;
        case SwAudioAndVideo:
        	hasAudio = true;
            hasVideo = true;
            videoFromMediaRecorder = false;
            audioFromMediaRecorder = false;
        	break;
        case HwOnlyAudio:
            hasAudio = true;
            hasVideo = false;
            videoFromMediaRecorder = false;
            audioFromMediaRecorder = true;
            break;
        case HwOnlyVideo:
        	hasVideo = true;
            hasAudio = false;
        	// Only below JELLY_BEAN does hardware video come from MediaRecorder.
        	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                videoFromMediaRecorder = true;
            }
            break;
        case HwAudioAndVideo:
        	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                videoFromMediaRecorder = true;
            }
            else
            {
                videoFromMediaRecorder = false;
            }
            
            hasAudio = true;
            hasVideo = true;
            audioFromMediaRecorder = true;
        	break;
        case HwVideoSwAudio:
        	if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                videoFromMediaRecorder = true;
            }
            else
            {
                videoFromMediaRecorder = false;
            }
        	hasAudio = true;
            hasVideo = true;
            audioFromMediaRecorder = false;
        	break;
        case SwVideoHwAudio:
        	videoFromMediaRecorder = false;
        	hasAudio = true;
            hasVideo = true;
            audioFromMediaRecorder = true;
        	break;
        default:
        	break;
        }
        
        // is_offline is used only when video comes from MediaRecorder. Other paths always stream.
        if (videoFromMediaRecorder)
        {
            offline =  is_offline;
        }
        else
        {
        	offline = false;
        }
        
        Manager.videoBitRate = bitrate;
        
        // MODEL_HIK overrides the audio settings with AAC at 16000 Hz mono and turns off
        // MediaRecorder for both tracks.
        if (MODEL_HIK == model)
        {
            audioCodecType = MsgConst.MV_OPT_AAC_AUDIO;
            audioChannels = 1;
        	audioSampleRate = 16000;
        	videoFromMediaRecorder = false;
        	audioFromMediaRecorder = false;
        }

        // The UM030C camera never takes video from MediaRecorder.
        if (CameraID.CAMERA_UM030C == cameraId)
        {
        	videoFromMediaRecorder = false;
        }

        Manager.saveVideoFile = force_really_file;
        
        AHandler.resetStreamInfo();
        Connection.getInstance().resetSendedBytes();
        
        final VideoRecorder vr = VideoRecorder.getInstance();
        // Offline forces saving to a file and queues no start packet.
        if (offline)
        {
        	saveVideoFile = true;
        	if (!vr.prepare())
        		return false;
        }
        else
        {
        	byte[] md = null;
        	if (hasVideo)
        	{
        		if (!vr.prepare())
        		{
        			return false;
        		}
        		
        		// For HRecorder, the start packet carries codec bytes read from its sample file.
        		// Without them the stream is not started.
        		if (vr instanceof HRecorder)
        		{
        			HRecorder hr = (HRecorder)vr;
        			md = hr.getMagicData();
        			if (md == null)
        			{
        				Log.e(TAG, "Get video magic data failed.");
        				return false;
        			}
        		}
        	}
        	
        	// The packet always announces 30 fps with the archive and public flags set, whatever
        	// minFps is.
        	if (!newStream((short)recordMode.toStreamType(), output_tag, task_opaque, null, true, true, vr.getCodecType(), audioCodecType, videoResolution, 30, md, audioChannels, audioSampleRate, null, null))
        	{
    			return false;
        	}
        }
    
		FileCache.getInstance().clear();
	
		// When MediaRecorder does not write the file, the Muxer writes the local copy, and a
		// missing track passes codec type 0. An open failure is only logged and recording goes on.
		if (!videoFromMediaRecorder)
		{
			int aud_codec_type = 0, vid_codec_type = 0;
			if (hasAudio)
			{
				aud_codec_type = audioCodecType;
			}
			
			if (hasVideo)
			{
				vid_codec_type = vr.getCodecType();
			}

			if (saveVideoFile)
			{
				int ret = Muxer.getInstance().open(vid_codec_type, videoResolution.width, videoResolution.height, videoBitRate, aud_codec_type, audioSampleRate, audioChannels); 
				if (ret <  0)
				{
					Log.e(TAG, "cannot save video to local file, ret: " + ret);
				}
			}
		}
	
		// Audio-only with a recorder other than HikRecorder skips vr.start. Otherwise vr.start
		// must succeed.
		if ((!hasVideo) && (!(vr instanceof HikRecorder)) || vr.start())
		{
			// AudioRecorder is started only for recorders other than HikRecorder, and only when
			// there is no video or the recorder is SVRecorder or UmRecorder. If it fails,
			// everything started is released.
			if (hasAudio && (!(vr instanceof HikRecorder)) && (((vr instanceof SVRecorder) || (!hasVideo)) || (vr instanceof UmRecorder)))
			{
				if (!AudioRecorder.getInstance().start(audioCodecType))
				{
					Log.e(TAG, "Start audio recording failed");
					AudioRecorder.getInstance().release();
					VideoRecorder.getInstance().release();
					if (!videoFromMediaRecorder)
					{
						Muxer.getInstance().release();
					}
					return false;
				}
			}
			// Base time for getRecordDuration.
			recordingTS = System.currentTimeMillis();
		}
		else
		{
			Log.e(TAG, "Start VideoRecorder failed");
			VideoRecorder.getInstance().release();
			if (!videoFromMediaRecorder)
			{
				Muxer.getInstance().release();
			}
			return false;
		}
		
        Log.i(TAG, "Start recording successfully!");
        recordStatus = RecordStatus.RECORDING;
        return true;
    }
    
    public static boolean stopRecord()
    {
        // Accepts RECORDING or PAUSE. Audio stops before the video recorder is released.
        if (RecordStatus.RECORDING != recordStatus && RecordStatus.PAUSE != recordStatus)
        {
            Log.w(TAG, "Not in recording , abort stop");
            return false;
        }

        isResuming = false;
        Log.i(TAG, "Stop recording...");
        
        AudioRecorder.getInstance().stop();
        VideoRecorder.getInstance().release();
        recordStatus = RecordStatus.IDLE;
        
        Log.i(TAG, "Stop recording successfully!");
        
        // The Muxer is released only on the paths where startRecord may have opened it.
        if (!videoFromMediaRecorder)
        {
            Muxer.getInstance().release();
        }
        
        return true;
    }

    /**
     * 开始预览
     *
     */
    public static boolean startPreview()
    {
        return ACamera.getInstance().startPreview();
    }

    /**
     * 停止预览
     *
     */
    public static boolean stopPreview()
    {
        // Refused during RECORDING or PAUSE. Otherwise the camera is released as well.
        if (RecordStatus.RECORDING != recordStatus && RecordStatus.PAUSE != recordStatus)
        {
            ACamera.getInstance().stopPreview();
            ACamera.getInstance().release();
            return true;
        }
        return false;
    }
    
    /* get the max zoom level. */
    public static int getMaxZoomLevel()
    {
    	// Returns 0 when there is no AndroidCamera.
    	Camera camera = Manager.getCamera();
    	if (camera == null)
    	{
    		return 0;
    	}
    	
    	return camera.getParameters().getMaxZoom();
    }
    
    public static boolean setZoom(int level, boolean isSmoothZoom)
    {
    	Camera camera = Manager.getCamera();
    	if (camera == null)
    	{
    		return false;
    	}
    	
        // Levels above the camera maximum are rejected.
        if (level > getMaxZoomLevel())
        {
            Log.w(TAG, "zoomLevel is too large!");
            return false;
        }
    	
    	Camera.Parameters params = camera.getParameters();
    	if (isSmoothZoom)
    	{
    		// Without smooth zoom support, a smooth request falls back to an immediate zoom and
    		// still returns true.
    		if (params.isSmoothZoomSupported())
        	{
    			camera.startSmoothZoom(level);
    			Log.d(TAG, "set smoothZoom level: " + level);
    			return true;
        	}
    		else
    		{
    			Log.w(TAG, "smoothZoom is not supported!");
    			params.setZoom(level);
            	camera.setParameters(params);
            	return true;
    		}
    	}
    	
    	params.setZoom(level);
    	camera.setParameters(params);
    	Log.d(TAG, "set zoom level: " + level);
    	return true;
    }
    
    /*设置是否有玻璃反光的场景*/
    public static void setGlareScene(boolean flag)
    {
    	// Turns auto exposure lock on or off. This needs ICE_CREAM_SANDWICH and camera support.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		return;
    	}
    	
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return;
    	}
    	
    	Camera.Parameters params = camera.getParameters();
    	if (!params.isAutoExposureLockSupported())
    	{
    		return;
    	}
    	
    	params.setAutoExposureLock(flag);
    	try
    	{
    		camera.setParameters(params);
    	}
    	catch (Exception ex)
    	{
    		Log.w(TAG, "setting auto exposure lock exception: " + ex.toString());
    	}
    	// The logged value is read back from params, the requested setting, not from the camera.
    	Log.i(TAG, "set auto expsure lock: " + params.getAutoExposureLock());
    }
    
    public static boolean isGlareScene()
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		return false;
    	}
    	
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return false;
    	}
    	
    	Camera.Parameters params = camera.getParameters();
    	return params.getAutoExposureLock();
    }
    
    public static void setExposureCompensation(int value)
    {
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return;
    	}
    	
    	Camera.Parameters params = camera.getParameters();
    	// Applied only where auto exposure lock is supported. If setParameters rejects the value,
    	// the exception is logged.
    	if (!params.isAutoExposureLockSupported())
    	{
    		return;
    	}
    	
    	params.setExposureCompensation(value);
    	try
    	{
    		camera.setParameters(params);
    	}
    	catch (Exception ex)
    	{
    		Log.w(TAG, "setting exposure comensation exception: " + ex.toString());
    	}
    	Log.i(TAG, "set exposure compsation: " + params.getExposureCompensation());
    }
    
    public static boolean isZoomSupported()
    {
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return false;
    	}
    	
    	return camera.getParameters().isZoomSupported();
    }
    
    public static int getMaxNumMeteringAreas()
    {
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return 0;
    	}
    	
    	Camera.Parameters params = camera.getParameters();
    	return params.getMaxNumMeteringAreas();
    }
    
    /**
     * isPreviewing also counts RECORDING, so orientation can change only while idle. HRecorder's
     * sample name and newStream's width and height swap both depend on this flag.
     */
    public static boolean forcePortrait(boolean force_portrait)
    {
    	if (!isPreviewing())
    	{
    		forcePortrait = force_portrait;
    		return true;
    	}
    	
    	return false;
    }
    
    public static void updateOrientation(int degrees)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		return;
    	}
    	
    	// Unchanged degrees or a missing camera return early. orientation is stored only once a
    	// camera exists.
    	if (orientation == degrees)
    	{
    		return;
    	}
    	
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return;
    	}
    	
    	orientation = degrees;

    	final Camera.CameraInfo info = new Camera.CameraInfo();
        // getValue gives 0 for CAMERA_BACK and CAMERA_HIK_IN, and 1 for CAMERA_FRONT and
        // CAMERA_HIK_EXT.
        Camera.getCameraInfo(cameraId.getValue(), info);
        int result;
        
        // Front: sensor 270 and degrees 90 give (270+90)%360 = 0, and mirroring gives (360-0)%360
        // = 0. Back: sensor 90 and degrees 0 give (0-90+180+360)%360 = 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) 
        {
        	result = (((info.orientation + degrees) % 360));
            result = (360 - result) % 360;  // compensate the mirror
        } 
        else 
        {  
            // back-facing
            result = (degrees - info.orientation + 180 + 360) % 360;
        }
        
        Log.w(TAG, "orientation: " + info.orientation + " degrees: " + orientation + " result:" + result);

        camera.setDisplayOrientation(result);
    }
    
    public static void setMeteringAreas(List<Camera.Area> list)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		return;
    	}
    	
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return;
    	}
    	
    	Camera.Parameters params = camera.getParameters();
    	if (params.getMaxNumMeteringAreas() == 0)
    	{
    		Log.w(TAG, "camera don't support setting metering areas");
    		return;
    	}
    	
    	// The same list is applied as focus areas as well as metering areas.
    	params.setMeteringAreas(list);
    	params.setFocusAreas(list);
    	try
    	{
    		camera.setParameters(params);
    	}
    	catch (Exception ex)
    	{
    		Log.w(TAG, "setting metering area exception: " + ex.toString());
    	}
    }
    
    public static void setFocusAreas(List<Camera.Area> list)
    {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    	{
    		return;
    	}
    	
    	Camera camera = getCamera();
    	if (camera == null)
    	{
    		return;
    	}
    	
    	Camera.Parameters params = camera.getParameters();
    	if (params.getMaxNumFocusAreas() == 0)
    	{
    		Log.w(TAG, "camera don't support setting focus areas");
    		return;
    	}
    	
    	params.setFocusAreas(list);
    	try
    	{
    		camera.setParameters(params);
    	}
    	catch (Exception ex)
    	{
    		Log.w(TAG, "setting focus area exception: " + ex.toString());
    	}
    	// autoFocus starts one focus pass with no callback, even when setParameters failed.
    	camera.autoFocus(null);
    }
    
    public static boolean isPreviewing()
    {
    	// RECORDING always counts as previewing whatever the camera reports. PAUSE does not.
    	if (RecordStatus.RECORDING == Manager.recordStatus)
    	{
    		return true;
    	}
    	
    	return ACamera.getInstance().isPreviewing();
    }
    
    public static void setPreviewSurface(SurfaceView view)
    {
    	Manager.previewSurface = view;
    	// HRecorder.resetParameters needs this holder. Without it, recording through MediaRecorder
    	// fails.
    	Manager.surfaceHolder = view.getHolder();
    }
    

    public static void setResumeLiveTimeout(int timeout)
    {
        Manager.resumeLiveTimeout = timeout;
    }

    /**
     * Reads the first 8 bytes as little-endian: b[7] is shifted in first and ends up highest. For
     * example, {1,0,0,0,0,0,0,0} gives 1.
     */
    static long le_bytes2long(byte[] b)
    {
        long res = 0;
        for (int i = 7; i >= 0; i--)
        {
            res <<= 8;
            res |= b[i] & 0xff;
        }
        return res;
    }
    
    /**
     * Little-endian. For example, 0x12345678 gives {0x78,0x56,0x34,0x12}.
     */
    static byte[] int2bytes(final int value)
    {
    	byte[] bytes = new byte[4];
        bytes[0] = (byte) (0xFF&value);
        bytes[1] = (byte) ((0xFF00&value)>>8);
        bytes[2] = (byte) ((0xFF0000&value)>>16);
        bytes[3] = (byte) ((0xFF000000&value)>>24);
        return bytes;
    }
    
    /**
     * Writes big-endian into the caller's array, which needs at least 4 bytes. For example,
     * 0x12345678 gives {0x12,0x34,0x56,0x78}.
     */
    static void int2bytes_be(final int value, byte[] bytes)
    {
        bytes[3] = (byte) (0xFF&value);
        bytes[2] = (byte) ((0xFF00&value)>>8);
        bytes[1] = (byte) ((0xFF0000&value)>>16);
        bytes[0] = (byte) ((0xFF000000&value)>>24);
    }
    
    static boolean isHwVideoEncoder(RecordMode record_mode)
    {
    	if ((RecordMode.HwOnlyVideo == record_mode) || (RecordMode.HwAudioAndVideo == record_mode) || (RecordMode.HwVideoSwAudio == record_mode))
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    static boolean withEGL()
    {
    	// EGL is used only when init enabled it and the current mode encodes video in hardware.
    	if (withEGL && isHwVideoEncoder(recordMode))
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * 上传录像文件
     * @param file_name 录像的文件全路径，如：/sdcard/a.mp4 
     */
	public static boolean uploadVideoFile(String file_name, boolean is_resume, String task_opaque)
    {
        // Runs only from IDLE. recordStatus is not changed here. The VideoFile runs on its own
        // thread once setSource accepts the file.
        if (RecordStatus.IDLE != recordStatus)
        {
            Log.w(TAG, String.format("Manager is busy(%s), cancel upload video file" ,recordStatus));
            return false;
        }

		VideoFile vf = new VideoFile();
		if (!vf.setSource(file_name, is_resume, task_opaque))
        {
            Log.i(TAG, "try to resume upload file failed");
            return false;
        }

		new Thread(vf).start();

        return true;
    }
	
	/**
	 * Returns null for any camera that is not an AndroidCamera. The zoom and exposure helpers then
	 * return early.
	 */
	public static Camera getCamera()
    {
    	final ACamera a_camera = ACamera.getInstance(); 
    	if ((a_camera instanceof AndroidCamera))
    	{
    		return ((AndroidCamera)a_camera).getCamera();
    	}
    	else
    	{
    		Log.e(TAG, "cannot return camera, because not general android camera");
    		return null;
    	}
    }
	
	/**
	 * 反初始化
	 */
	public static void deInit()
	{
		// stopRecord does nothing unless recording or paused. The recorder is released either way
		// and preview then stops.
		stopRecord();
		VideoRecorder.getInstance().release();
		stopPreview();
	}
	
	public static boolean toggleMute(boolean is_mute)
	{
		// Outside RECORDING and PAUSE, returns false without touching AudioRecorder.
		if (recordStatus != RecordStatus.RECORDING && recordStatus != RecordStatus.PAUSE)
		{
			return false;
		}
		return AudioRecorder.getInstance().toggleMute(is_mute);
	}
	
	public static boolean isMute()
	{
		if (recordStatus != RecordStatus.RECORDING && recordStatus != RecordStatus.PAUSE)
		{
			return false;
		}
		return AudioRecorder.getInstance().isMute();
	}
	
	/************************************************************************/
    /**
     * inner class define
     */
    /************************************************************************/

	/**
     * 录像状态
     *
     */
    public static enum RecordStatus
    {
        /**
         * 闲置状态 未预览 未录像 未上传
         */
        IDLE,

        /**
         * 录像中
         */
        RECORDING,
        
        /**
         * 已暂停的录像
         */
        PAUSE,

        /**
         * 上传中...
         */
        UPLOADING
    }
    
    /**
     * 摄像头ID
     *
     */
    public static enum CameraID
    {
        /**
         * 后置
         */
        CAMERA_BACK,

        /**
         * 前置
         */
        CAMERA_FRONT,
        
        
        /**
         * HIK设备的主摄像头
         */
        CAMERA_HIK_IN,
        
        /**
         * HIK设备的扩展摄像头
         */
        CAMERA_HIK_EXT,
        
        
        /**
         * UM030C摄像头
         */
        CAMERA_UM030C;
        
        
        /**
        *
        * @return CAMERA_VALUE_IN = 0 , CAMERA_OUT = 1 , CAMERA_VALUE_UM030C = 0x10
        */
       int getValue()
       {
           // Both back ids map to 0 and both extension or front ids map to 1.
           switch (this)
           {
           case CAMERA_BACK:
               return CAMERA_VALUE_IN;
           case CAMERA_FRONT:
               return CAMERA_OUT;
           case CAMERA_HIK_IN:
               return CAMERA_VALUE_IN;
           case CAMERA_HIK_EXT:
               return CAMERA_OUT;
           case CAMERA_UM030C:
        	   return CAMERA_VALUE_UM030C;
           }
           return -1;
       }
    }

    /**
     * 最小分辨率单位
     *
     */
    public static class Resolution implements Comparable<Resolution>
    {
        /**
         * Public and mutable: setVideoResolution changes videoResolution in place.
         */
        public int width, height;

        Resolution(int width, int height)
        {
            this.width = width;
            this.height = height;
        }

        /**
         * Orders by pixel area. For example, 640x480 against 800x600 gives -1. Equal areas also
         * give -1.
         */
        @Override
        public int compareTo(Resolution another)
        {
            if (this.width * this.height > another.width * another.height)
                return +1;

            return -1;
        }
    }
    
    /************************************************************************/
    /**
     * members define
     */
    /************************************************************************/

    private static Activity context = null;

    /**
     * Shared by inQuireCameras, init and switchCamera, and rebuilt on each inquiry.
     */
    private static List<CameraID> cameraIdList = new Vector<CameraID>();

    /**
     * Bits per second. startRecord replaces it with the caller's bitrate.
     */
    static int videoBitRate = 1024000;
    
    private static AHandler aHandler = null;
    
    /**
     * Defaults match the AMR-NB values that setAudioRecorderParams forces.
     */
    static int audioCodecType  = MsgConst.MV_OPT_AMRNB_AUDIO;
    static int audioSampleRate = 8000;
    static int audioChannels   = 1;
    static int audioBitrate    = 12200;
    
    static boolean hasAudio = true;
    static boolean hasVideo = true;
    
    /**
     * startRecord sets RECORDING, pauseRecord PAUSE, and stopRecord IDLE. Most public calls check
     * it first.
     */
    static RecordStatus recordStatus = RecordStatus.IDLE;
    static RecordMode recordMode;
    
    private static boolean withEGL = false;

    static Resolution videoResolution;
    
    /**
     * Non-null only when setVideoResolution picked a larger camera size with the same aspect ratio
     * for the requested one.
     */
    static Resolution cameraResolution = null;
    
    static Resolution picutreResolution;
    
    /**
     * Set when recording starts and used as the base of getRecordDuration.
     */
    private static long recordingTS = 0;

    static int previewWidth = 0, previewHeight = 0;
    
	static String username = null;
    static String password = null;
    static String serviceCode = null;
    
    static SurfaceHolder surfaceHolder;
    static SurfaceView previewSurface;
    
    static LocationListener locationListener = null;
    
    /**
     * 0 until forceAuthenMode stores a value from 1 to 3.
     */
    static int authType = 0;
    
    /**
     * doChallengeAuth hashes it and needs it set.
     */
    static byte[] authChallengeBytes = null;
    
    static boolean offline = false;
    
    /**
     * Total paused milliseconds of the current recording. startRecord resets it.
     */
    static int pauseDuration = 0;
    
    /**
     * Start of the current pause, or 0 when not paused.
     */
    static long lastPauseTS = 0;
    
    static boolean saveVideoFile;
    
    /**
     * Starts at -1, so the first updateOrientation with a real angle always applies.
     */
    static int orientation = -1;
    
    static boolean forcePortrait = false;

    static boolean isResuming = false;
    
    final static int CAMERA_VALUE_IN = 0;
	final static int CAMERA_OUT		 = 1;
	final static int CAMERA_VALUE_UM030C = 0x10;
    /**
     * Platform index through getValue. It changes only through init, setCameraId and switchCamera.
     */
    static CameraID cameraId		= CameraID.CAMERA_BACK;

    static ContentResolver contentResolver = null;
        
	final static int MODEL_GENERAL 		= 0;
	final static int MODEL_SS_NOTE2		= 11;
	final static int MODEL_HTC			= 12;
	final static int MODEL_HIK			= 13;
	final static int MODEL_I9008		= 14;
	final static int MODEL_MI2			= 15;
	final static int MODEL_RG220		= 16;
	final static int MODEL_GIANT		= 17;
	final static int MODEL_EK_GC110		= 18;
	final static int MODEL_GLASS_1		= 19;
	final static int MODEL_BOARD_SERIAL	= 20;
	final static int MODEL_SS_TAB2		= 21;
	final static int MODEL_SS_TAB3		= 22;
	final static int MODEL_MI2_SC		= 23;
	final static int MODEL_SS_NOTE3		= 24;
	final static int MODEL_SS_SMC101	= 25;
	final static int MODEL_EK_GC100		= 26;
	final static int MODEL_G610		= 27;
	final static int MODEL_P7_L09 = 28;
	
	/**
	 * Chosen by init from Build.MODEL. It drives camera discovery, EGL use, record modes and the
	 * fps and audio overrides.
	 */
	static int model = MODEL_GENERAL;
	
	/**
	 * The two authType values that doAuth acts on.
	 */
	public final static int HANDSHAKE_CLEAR_PASSWORD = 2;
	public final static int HANDSHAKE_MD5_CHALLENGE  = 3;
	
	static boolean switchCamera = false;
	
	static int minFps = 30;
	static int maxFps = 30;
	static int maxBufferSize = 1024000;
	
	/**
	 * True when MediaRecorder writes the file itself. The Muxer is then neither opened nor
	 * released.
	 */
	static boolean videoFromMediaRecorder = false;
	static boolean audioFromMediaRecorder = false;
	

	/**
	 * When false, slowdown never sleeps or drops frames.
	 */
	static boolean isNetWorkingAdaptive	= true;

    private static List<RecordMode> supportedRecordMode = new Vector<RecordMode>();
    
    /**
     * Sent in auth packets while above 0, and 30 by default.
     */
    static int resumeLiveTimeout = 30;
}
