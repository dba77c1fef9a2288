/*
 * Manager is a static front end that keeps the SDK's shared settings and drives recording, camera
 * control and the network connection. init must run first: it stores the Activity and handler,
 * picks a model code from Build.MODEL, chooses a default camera and decides whether EGL may be
 * used. Protocol packets are built here and queued in FileCache, which the Connection thread
 * drains to the server: authentication, stream start and stream stop. The connect calls only fill
 * in Connection's fields and start its thread, and results come back through the handler.
 * Recording needs a supported video resolution and IDLE status, then moves between IDLE, RECORDING
 * and PAUSE.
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
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * 	公共类
 *
 */
public class Manager
{
    private static final String TAG = "Manager";

    /**
     * 录像状态.
     */
    public enum RecordStatus
    {
        /**
         * This class assigns only IDLE, RECORDING and PAUSE. startRecord and uploadVideoFile both
         * require IDLE, while stopRecord, toggleMute and isMute require RECORDING or PAUSE.
         */
        IDLE,
        RECORDING,
        PAUSE,
        UPLOADING,
    }

    /**
     * 音频编码方式.
     */
    public enum AudioEncoderType
    {
        /**
         * AMR_NB selects a fixed preset of 8000 Hz, mono and 12200 bps, and the caller's values
         * are ignored. AAC takes the channels, sample rate and bitrate as given.
         */
        AMR_NB,
        AAC,
    }

    /**
     * 摄像头的ID.
     */
    public enum CameraID
    {
        CAMERA_BACK,
        CAMERA_FRONT,
        CAMERA_HIK_IN,
        CAMERA_HIK_EXT,
        CAMERA_UM030C;

        /**
         * Gives the numeric camera index that updateOrientation passes to Camera.getCameraInfo.
         * CAMERA_BACK and CAMERA_HIK_IN both map to 0, CAMERA_FRONT and CAMERA_HIK_EXT both map to
         * 1, and CAMERA_UM030C maps to 16.
         */
        int getValue()
        {
            switch (this) {
            case CAMERA_BACK:
                return CAMERA_VALUE_IN;
            case CAMERA_FRONT:
                return CAMERA_OUT;
            case CAMERA_HIK_IN:
                return 0;
            case CAMERA_HIK_EXT:
                return 1;
            case CAMERA_UM030C:
                return CAMERA_VALUE_UM030C;
            default:
                return -1;
            }
        }
    }

    /**
     * Set by init and returned by getHandler. Connection reports onConnected, onConnectFail and
     * doConnectFail through it, so init must come before any connect call, or those callbacks
     * dereference null.
     */
    private static AHandler aHandler = null;
    private static Activity context = null;
    /**
     * One shared Vector is returned to every caller of inQuireCameras, and each call clears and
     * refills it. A list obtained earlier therefore changes under the caller.
     */
    private static List<CameraID> cameraIdList = new Vector<CameraID>();

    /**
     * Replaced by the bitrate argument of startRecord and then passed to Muxer.open when a local
     * file is written.
     */
    static int videoBitRate = 1024000;
    /**
     * These four audio defaults equal the AMR_NB preset of setAudioRecorderParams. Both that
     * method and the MODEL_HIK branch of startRecord overwrite them.
     */
    static int audioCodecType = MsgConst.MV_OPT_AMRNB_AUDIO;
    static int audioSampleRate = 8000;
    static int audioChannels = 1;
    static int audioBitrate = 12200;

    /**
     * startRecord sets both flags from the chosen record mode. They decide whether video is
     * prepared, whether AudioRecorder starts, and which codec types go to the muxer.
     */
    static boolean hasAudio = true;
    static boolean hasVideo = true;

    static RecordStatus recordStatus = RecordStatus.IDLE;
    static RecordMode recordMode;
    /**
     * Set to true by init on Jelly Bean MR2 or later for all but two model codes. withEGL() also
     * requires that portrait is not forced and that the record mode uses a hardware video encoder.
     */
    private static boolean withEGL = false;

    /**
     * Stays null until setVideoResolution accepts a size, and startRecord refuses to run while it
     * is null. The same object is later mutated in place.
     */
    static Resolution videoResolution;
    static Resolution picutreResolution;

    /**
     * Start time of the current recording. getRecordDuration subtracts it together with
     * pauseDuration.
     */
    private static long recordingTS = 0;
    static int previewWidth = 0;
    static int previewHeight = 0;

    static String username = null;
    static String password = null;
    static String serviceCode = null;

    static SurfaceHolder surfaceHolder;
    static SurfaceView previewSurface;

    static LocationListener locationListener = null;

    /**
     * 0 by default. tryLogin has no branch for 0, so no login packet is queued until
     * forceAuthenMode sets 2 or 3.
     */
    static int authType = 0;
    /**
     * Challenge input for MD5 authentication. If it is null, getChallengHash throws,
     * doChallengeAuth catches the exception and returns false, and no packet is queued.
     */
    static byte[] authChallengeBytes = null;
    public final static int HANDSHAKE_CLEAR_PASSWORD = 2;
    public final static int HANDSHAKE_MD5_CHALLENGE = 3;

    /**
     * True only when startRecord ran with is_offline and video comes from the media recorder. In
     * that case no stream-start packet is sent.
     */
    static boolean offline = false;
    /**
     * pauseDuration adds up closed pauses in milliseconds. lastPauseTS holds the start of an open
     * pause, and 0 means no pause is open.
     */
    static int pauseDuration = 0;
    static long lastPauseTS = 0;
    static boolean saveVideoFile;

    /**
     * -1 matches no nonnegative degree value, so the first updateOrientation call that finds a
     * camera always applies a rotation.
     */
    static int orientation = -1;
    /**
     * When true, newStream swaps width and height in the stream-start packet, and withEGL()
     * returns false.
     */
    static boolean forcePortrait = false;

    /**
     * Index constants returned by CameraID.getValue for the back, front and UM030C cameras.
     */
    final static int CAMERA_VALUE_IN = 0;
    final static int CAMERA_OUT = 1;
    final static int CAMERA_VALUE_UM030C = 16;

    /**
     * Replaced in init by the first entry of inQuireCameras. setCameraId changes it only while the
     * camera is neither previewing nor recording.
     */
    static CameraID cameraId = CameraID.CAMERA_BACK ;
    static ContentResolver contentResolver = null;

    /**
     * init picks one of these codes. The code then decides the camera list for MODEL_HIK, the fps
     * range, whether EGL is allowed, which record modes are offered and the audio preset forced
     * during startRecord.
     */
    final static int MODEL_GENERAL = 0;
    final static int MODEL_SS_NOTE2 = 11;
    final static int MODEL_HTC = 12;
    final static int MODEL_HIK           = 13;
    final static int MODEL_I9008        = 14;
    final static int MODEL_MI2           = 15;
    final static int MODEL_RG220        = 16;
    final static int MODEL_GIANT         = 17;
    final static int MODEL_EK_GC110      = 18;
    final static int MODEL_GLASS_1      = 19;
    final static int MODEL_BOARD_SERIAL = 20;
    final static int MODEL_SS_TAB2       = 21;
    final static int MODEL_SS_TAB3       = 22;
    final static int MODEL_MI2_SC        = 23;
    final static int MODEL_SS_NOTE3     = 24;
    final static int MODEL_SS_SMC101    = 25;
    final static int MODEL_EK_GC100      = 26;
    final static int MODEL_G610 = 27;
    static int model = MODEL_GENERAL;

    /**
     * A fixed range of 30 fps by default. init lowers both ends to 24 for MODEL_HIK, and
     * setVideoFpsRange can replace them.
     */
    static int minFps = 30;
    static int maxFps = 30;

    /**
     * The record mode in startRecord sets these flags. When video comes from the media recorder,
     * the muxer is neither opened nor released, and only then can offline be true.
     */
    static boolean videoFromMediaRecorder = false;
    static boolean audioFromMediaRecorder = false;

    /**
     * When false, slowdown returns false at once, so frames are neither delayed nor skipped
     * because of the send cache.
     */
    static boolean isNetWorkingAdaptive = true;

    /**
     * Sleep time in milliseconds that slowdownSleep carries from one call to the next. startRecord
     * resets it to 0.
     */
    private static int slowDownSleep = 0;
    private static int skipTime = 0;

    /**
     * Rebuilt on each call to getSupportedRecordModes. The order of insertion matters because
     * startRecord takes element 0 when no mode is given.
     */
    private static List<RecordMode> supportedRecordMode = new Vector<RecordMode>();

    /**
     * 获取SDK版本号.
     */
    public static final int getSdkVersion()
    {
        // The same value goes into the client-version option of both login packets and into
        // Connection's HTTP query string.
        return Const.CLIENT_VERSION;
    }

    /**
     * 强制使用的认证
     * @param auth_type 认证方式
     * @return 成功或者失败
     */
    public static boolean forceAuthenMode(int auth_type)
    {
        // Accepts 1 to 3 and stores the value; anything else returns false and leaves authType as
        // it was. tryLogin handles only 2 (clear password) and 3 (MD5 challenge), so a stored 1
        // makes it send nothing.
        if ((auth_type <= Manager.HANDSHAKE_MD5_CHALLENGE) &&
                (auth_type >= 1))
            authType = auth_type;
        else
            return false;

        return true;
    }

    /**
     * 查询系统支持的摄像头.
     * @return 返回一个CameraID 链表
     */
    public static List<CameraID> inQuireCameras()
    {
        // The shared list is cleared first, so each call reports only cameras found now.
        cameraIdList.clear();
        switch (model) {
            // For MODEL_HIK both ids are listed without querying the Camera API.
            case MODEL_HIK:
                {
                    cameraIdList.add(CameraID.CAMERA_HIK_IN);
                    cameraIdList.add(CameraID.CAMERA_HIK_EXT);
                }
                break;
            default:
                {
                    // Camera.getNumberOfCameras and getCameraInfo need Gingerbread. Older systems
                    // are assumed to have one back camera.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        int camera_num = Camera.getNumberOfCameras();
                        // One entry is added per physical camera by its facing. Two back-facing
                        // cameras therefore add CAMERA_BACK twice.
                        for (int i = 0; i < camera_num; i++) {
                            Camera.CameraInfo info = new Camera.CameraInfo();
                            Camera.getCameraInfo(i, info);
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                                cameraIdList.add(CameraID.CAMERA_BACK);
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                                cameraIdList.add(CameraID.CAMERA_FRONT);
                        }
                    } else {
                        cameraIdList.add(CameraID.CAMERA_BACK);
                    }
                }
                break;
            }

        // The UM030C camera is appended for any model when both its library and the device are
        // present, so it never becomes the first entry unless no other camera was found.
        if (UM030CCamera.isLibraryExist() && UmCamera.getInstance().isExist()) {
            cameraIdList.add(CameraID.CAMERA_UM030C);
        }

        return cameraIdList;
    }

    /**
     * 获取当前支持的分辨率.
     * @return 返回一个ResolutionS链表
     */
    public static List<Resolution> getSupportedVideoResolutions()
    {
        return VideoRecorder.getInstance().getSupportedVideoSizes();
    }

    /**
     * 初始化Manager,该函数必须最先被调用.
     * @param activity 上下文，通常由Android系统回调引用提供.
     * @param h Handler实例.
     * @return 0 for success
     */
    public static int init(Activity activity, AHandler h)
    {
        // Context, handler and content resolver are stored before detection, because
        // inQuireCameras and the later connect calls depend on them.
        contentResolver = activity.getContentResolver();
        context = activity;
        aHandler = h;

        Log.i(TAG, "cpu:" + android.os.Build.CPU_ABI);
        Log.i(TAG, "model: " + android.os.Build.MODEL);
        Log.i (TAG, "device: " + android.os.Build.DEVICE);

        // Conditions are checked in order, and the first match sets the model. Most compare the
        // whole model string ignoring case. One tests an uppercase prefix with Locale.ENGLISH, and
        // the last accepts any model containing its text.
        if (Build.MODEL.compareToIgnoreCase("GT-N7102") == 0)
            model = MODEL_SS_NOTE2;
        else if (Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("DS-6102HL")) {
            // Besides the model code, this branch narrows the fps range to 24 to 24.
            model = MODEL_HIK;
            minFps = 24;
            maxFps = 24;
        } else if (Build.MODEL.compareToIgnoreCase("I9008?") == 0)
            model = MODEL_I9008;
        else if (Build.MODEL.compareToIgnoreCase("MI 2") == 0 )
            model = MODEL_MI2;
        else if (Build.MODEL.compareToIgnoreCase("RG220") == 0)
            model = MODEL_RG220;
        else if (Build.MODEL.compareToIgnoreCase("Giant") == 0)
            model = MODEL_GIANT;
        else if (Build.MODEL.compareToIgnoreCase("EK-GC110") == 0)
            model = MODEL_EK_GC110;
        else if (Build.MODEL.compareToIgnoreCase("EK-GC100") == 0)
            model = MODEL_EK_GC100;
        else if (Build.MODEL.compareToIgnoreCase("Glass 1") == 0)
            model = MODEL_GLASS_1;
        else if (Build.MODEL.compareToIgnoreCase("\"Board Serials\"") == 0)
            model = MODEL_BOARD_SERIAL;
        else if (Build.MODEL.compareToIgnoreCase("GT-P3100") == 0)
            model = MODEL_SS_TAB2;
        else if (Build.MODEL.compareToIgnoreCase("SM-T211") == 0)
            model = MODEL_SS_TAB3;
        else if (Build.MODEL.compareToIgnoreCase("SM-N7508V") == 0)
            model = MODEL_SS_NOTE3;
        else if (Build.MODEL.compareToIgnoreCase("MI-2SC") == 0)
            model = MODEL_MI2_SC;
        else if (Build.MODEL.compareToIgnoreCase("SM-C101") == 0)
            model = MODEL_SS_SMC101;
        else if (Build.MODEL.contains("G610"))
            model = MODEL_G610;
        else
            model = MODEL_GENERAL;

        // The first camera found becomes the default. With an empty list cameraId keeps its
        // previous value, which is CAMERA_BACK on a first init.
        List<CameraID> cameraIdList = inQuireCameras();
        if (cameraIdList.size() > 0)
            cameraId = cameraIdList.get(0);

        // The log line runs on every qualifying API level, even for the two models that keep EGL
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            Log.i(TAG, "With egl video process");
            if ((MODEL_SS_NOTE3 != model) && (MODEL_MI2_SC != model))
                withEGL = true;
        }

        // Every path returns 0, including when no camera is found.
        return 0;
    }

    /**
     * Only stores the size. Nothing is applied to a running preview here.
     */
    public static void setPreviewSize(int width, int height)
    {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Creates a new Resolution each call rather than changing an existing object.
     */
    public static void setPictureSize(int width, int height)
    {
        picutreResolution = new Resolution(width, height);
    }

    /**
     * 设置使用的摄像头，仅在预览和录像都停止的状态下有效
     * @param id Camera ID
     * @return 成功或者失败
     */
    public static boolean setCameraId(CameraID id)
    {
        // Choosing the current camera succeeds at once without releasing anything.
        if (id == cameraId) {
            return true;
        }

        // The recorder and camera must be idle, because the release below would cut off a running
        // preview or recording.
        if (ACamera.getInstance().previewing) {
            Log.e(TAG, "cannot switch camera because previewing");
            return false;
        }

        if (VideoRecorder.getInstance().isRecording) {
            Log.e(TAG, "cannot switch camera because recording");
            return false;
        }

        // Both are released so the next preview or recording opens the camera for the new id.
        VideoRecorder.getInstance().release();
        ACamera.getInstance().release();
        cameraId = id;
        return true;
    }

    public static CameraID getCurrentCameraId()
    {
        return cameraId;
    }

    /**
     * 设置Fps
     * @param min_fps 范围最小值
     * @param max_fps 范围最大值
     */
    public static void setVideoFpsRange(int min_fps, int max_fps)
    {
        // applySetting runs only when one end of the range changes. It restarts a running preview
        // so the new range takes effect, and the values are not checked against each other.
        if (min_fps != minFps || max_fps != maxFps)
        {
            minFps = min_fps;
            maxFps = max_fps;
            applySetting();
        }
    }

    /**
     * Read by slowdown, which returns false at once when this is false.
     */
    public static void setNetWorkingAdaptive(boolean enable) {
        isNetWorkingAdaptive = enable;
    }

    /**
     * Adds the change in cache size, in KB, to the sleep time, which is capped at 300 ms. For
     * example, a delta of 20480 bytes adds 20 ms. An empty cache or a non-positive total resets
     * the sleep to 0. Every path returns false, so blocking mode never asks the caller to drop a
     * frame.
     */
    private static boolean slowdownSleep(int delta)
    {
        if (FileCache.getInstance().remaining() == 0)
            slowDownSleep = 0;
        else
            slowDownSleep += delta / 1024;

        if (slowDownSleep > 0) {
            if (slowDownSleep > 300)
                slowDownSleep = 300;

            Log.i(TAG, "delta: " + delta + " sleep:" + slowDownSleep);
            try {
                Thread.sleep(slowDownSleep);
            } catch (Exception e) {
            }
        } else {
            slowDownSleep = 0;
        }

        return false;
    }

    private final static boolean skipFrame1(int delta)
    {
        if (skipTime > 0) {
            skipTime--;
            if (skipTime % 2 > 0) {
                return true;
            } else
                return false;
        } else if (delta > 0) {
            skipTime = delta / 1024;
            return true;
        } else
            return false;
    }

    /**
     * Decides from the current cache fill whether to drop a frame. skip_p counts 20 KB units, so
     * 102400 bytes gives 5, and since 30 % 5 == 0 the frame is kept. 143360 bytes gives 7, 30 % 7
     * == 2, and the frame is dropped. Below 40960 bytes a frame is dropped whenever the cache grew
     * (delta > 0).
     */
    private final static boolean skipFrame(int delta)
    {
        int remaining = FileCache.getInstance().remaining();
        int skip_p = remaining / (20 * 1024);
        if (skip_p > 1) {
            if (30 % skip_p > 0)
                return true;
            else
                return false;
        } else if (delta > 0)
            return true;
        else
            return false;
    }

    /**
     * Blocking callers are put to sleep and always get false. Non-blocking callers get the drop
     * decision from skipFrame. delta comes from FileCache.remainingDelta.
     */
    static boolean slowdown(boolean block)
    {
        if ((FileCache.getInstance() == null) || !isNetWorkingAdaptive)
            return false;

        int delta = FileCache.getInstance().remainingDelta();
        if (block) {
            return slowdownSleep(delta);
        } else {
            return skipFrame(delta);
        }
    }

    /**
     * Builds an AUTH packet with param 2. The password goes into a clear-text option, and the
     * service code is added only when set. The finished packet is queued in FileCache for the
     * connection thread to send, and the method always returns true.
     */
    private static boolean doClearPassAuth()
    {
        Log.d(TAG, "do Clear Password auth");

        Pkt pkt = new Pkt();
        PktOpt opt_username = new PktOpt(),
                opt_password = new PktOpt(),
                opt_service_code = new PktOpt(),
                opt_client_type = new PktOpt(),
                opt_client_version = new PktOpt();

        // login packet
        pkt.setType((short)MsgConst.MV_C2VS_AUTH);
        pkt.setParam((short)HANDSHAKE_CLEAR_PASSWORD);
        // username
        opt_username.setOptString(MsgConst.MV_OPT_USERNAME, username);
        pkt.addOpt(opt_username);

        // password
        opt_password.setOptString (MsgConst.MV_OPT_CLEAR_PASSWORD, password);
        pkt.addOpt(opt_password);

        if (serviceCode != null) {
            // service code
            opt_service_code.setOptString(MsgConst.MV_OPT_SVR_CODE, serviceCode);
            pkt.addOpt(opt_service_code);
        }

        // client type
        opt_client_type.setOptUint16(MsgConst.MV_OPT_CLIENT_PLATFORM, MsgConst.MV_CLIENT_ANDROID_PLATFORM);
        pkt.addOpt(opt_client_type);

        // client version
        opt_client_version.setOptUint32(MsgConst.MV_OPT_CLIENT_VERSION, getSdkVersion());
        pkt.addOpt(opt_client_version);

        pkt.finish();
        FileCache.getInstance().writePacket(pkt);

        return true;
    }

    /**
     * Builds an AUTH packet with param 3, sending the 16-byte MD5 response instead of the
     * password. A failed hash returns false before anything is queued.
     */
    private static boolean doChallengeAuth()
    {
        byte []passwordHash = null;
        try {
            passwordHash = getChallengHash(Manager.password, authChallengeBytes);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Pkt pkt = new Pkt();
        PktOpt opt_username = new PktOpt(), opt_password = new PktOpt(),
                opt_client_type = new PktOpt(), opt_client_version =
                new PktOpt();

        // login packet
        pkt.setType((short) MsgConst.MV_C2VS_AUTH);
        pkt.setParam((short) HANDSHAKE_MD5_CHALLENGE);
        // username
        opt_username.setOptString(MsgConst.MV_OPT_USERNAME, username);
        pkt.addOpt(opt_username);

        // encrypted password
        opt_password.setOptBin(MsgConst.MV_OPT_CHALLENGE_RESPONSE, passwordHash,
                0, passwordHash.length);
        pkt.addOpt(opt_password);

        // client type
        opt_client_type.setOptUint16(MsgConst.MV_OPT_CLIENT_PLATFORM, MsgConst.MV_CLIENT_ANDROID_PLATFORM);
        pkt.addOpt(opt_client_type);

        // client version
        opt_client_version.setOptUint32(MsgConst.MV_OPT_CLIENT_VERSION, getSdkVersion());
        pkt.addOpt(opt_client_version);

        // Here the service-code option comes after platform and version, while doClearPassAuth
        // adds it before them.
        if (serviceCode != null) {
            PktOpt opt_service_code = new PktOpt();
            // service code
            opt_service_code.setOptString(MsgConst.MV_OPT_SVR_CODE, serviceCode);
            pkt.addOpt(opt_service_code);
        }

        pkt.finish();
        FileCache.getInstance().writePacket(pkt);

        return true;
    }

    /**
     * Computes MD5(MD5(password) followed by challenge), a 16-byte result. The password bytes come
     * from the platform default charset. The earlier assignments to passwordHash are replaced
     * before use.
     */
    private static byte[] getChallengHash(String password,
                                          byte[] challenge_bytes) throws NoSuchAlgorithmException
    {
        byte[] passwordHash = new byte[16];

        Log.v(TAG, "challenge word:" +
                CustomTools.bytesToHexString(challenge_bytes));

        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();

        passwordHash = password.getBytes();
        md5.update(password.getBytes(), 0, password.length());
        // clone keeps the inner digest as a separate array before reset starts the outer hash over
        // it.
        passwordHash = (byte[])md5.digest().clone();

        md5.reset();
        // The outer digest covers the 16-byte inner hash, then the full challenge array.
        md5.update(passwordHash, 0, passwordHash.length);
        md5.update(challenge_bytes, 0, challenge_bytes.length);
        passwordHash = md5.digest();

        Log.v(TAG, "encrypted str generated");
        return passwordHash;
    }

    /**
     * 登陆sms 
     */
    public static void tryLogin(String user_name, String pass, String service_code)
    {
        // Credentials are stored first so the chosen auth routine reads them from these fields.
        // With authType 0 or 1 they are stored but no packet is sent.
        username = user_name;
        password = pass;
        serviceCode = service_code;

        switch (authType) {
        case HANDSHAKE_CLEAR_PASSWORD:
            doClearPassAuth();
            break;
        case HANDSHAKE_MD5_CHALLENGE:
            doChallengeAuth();
            break;
        }
    }

    /**
     * 拍照
     * @param file_name 图片保存的位置
     * @param photo_width 照片的宽度
     * @param photo_height 照片的高度
     */
    public static void takePicture(String file_name, int photo_width, int photo_height)
    {
        // Forwards to the active ACamera implementation, which handles the size and file path.
        ACamera.getInstance().takePicture(file_name, photo_width, photo_height);
    }

    /**
     * 获取图片支持的分辨率
     * @return 返回一个Size链表
     */
    public static List<Camera.Size> getSupportedPictureSizes()
    {
        return ACamera.getInstance().getSupportedPictureSizes();
    }

    /**
     * 获取支持的帧率范围
     * @return 返回一个FPS链表
     */
    public static List<int[]> getSupportedFps()
    {
        return ACamera.getInstance().getSupportedFps();
    }

    public static boolean uploadFile(String file_name)
    {
        // Returns true without checking what pushFileData did.
        FileCache.getInstance().pushFileData(file_name);
        return true;
    }

    public static RecordStatus getRecordStatus()
    {
        return recordStatus;
    }

    public static boolean isConnected()
    {
        return Connection.getInstance().isConnected();
    }

    public static AHandler getHandler()
    {
        return aHandler;
    }

    static Activity getContext()
    {
        return context;
    }

    /**
     * 获取当前视频的分辨率
     * @return 返回一个Resolution实例
     */
    public static Resolution getCurrentVideoResolution()
    {
        return videoResolution;
    }

    /**
     * 设置超时，该时间适用于网络连接或者发送数据
     * @param timeout 超时时间
     */
    public static void setNetTimeout(int timeout)
    {
        // Connection.open raises values from 1 to 11999 to 12000 ms, and 0 turns off the
        // idle-timeout check. The value is static, so it applies to whichever connection runs
        // next.
        Connection.timeout = timeout;
    }

    /**
     * 连接SMS 
     */
    public static boolean connectCloud(String http_api_url, int timeout,
                                       String service_code, int buff_size)
    {
        // A running or connected Connection is reused as a singleton, so a second start is refused
        // rather than starting a second thread on it.
        if (Connection.getInstance().isConnected() || Connection.getInstance().isRunning()) {
            Log.w(TAG, "Connection is already exists.");
            return false;
        }

        // Reset drops whatever was queued for a previous connection. A non-null httpApiUrl then
        // makes Connection.run take the HTTP lookup path, and the timeout argument only sets the
        // idle timeout.
        FileCache.getInstance().reset();
        Connection.getInstance().psAddress = null;
        Connection.getInstance().psPort = 0;
        Connection.getInstance().httpApiUrl = http_api_url;
        Connection.getInstance().serviceCode = service_code;
        Connection.getInstance().buffSize = buff_size;
        setNetTimeout(timeout);
        (new Thread(Connection.getInstance())).start();

        // true means only that the thread started. Success or failure arrives later through the
        // handler's onConnected or onConnectFail.
        return true;
    }

    /**
     * 连接VS服务器
     * @param vs_host VS服务器的Ip地址
     * @param vs_port VS服务器的端口
     * @param timeout 超时时间
     * @param service_code 服务码
     * @param buff_size Buff大小
     */
    public static boolean connectVS(String vs_host, int vs_port,
                                    int timeout, String service_code,
                                    int buff_size)
    {
        // Both psAddress and httpApiUrl are cleared, so run calls queryVSInfo with a null PS
        // address. With vsAddress already set it returns true at once, and the thread connects
        // straight to vs_host:vs_port.
        if (Connection.getInstance().isConnected() || Connection.getInstance().isRunning()) {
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
        setNetTimeout(timeout);
        (new Thread(Connection.getInstance())).start();

        return true;
    }

    public static boolean initNet(String ps_host, int ps_port, int timeout, String service_code, int buff_size)
    {
        if (Connection.getInstance().isConnected() || Connection.getInstance().isRunning()) {
            Log.w(TAG, "Connection is already exists.");
            return false;
        }

        // Takes the UDP PS query path, which tries up to ten times at one second each. vsAddress
        // is not cleared, and a later call with a null ps_host would reuse the VS from this
        // lookup.
        FileCache.getInstance().reset();
        Connection.getInstance().httpApiUrl = null;
        Connection.getInstance().psAddress = ps_host;
        Connection.getInstance().psPort = ps_port;
        Connection.getInstance().serviceCode = service_code;
        Connection.getInstance().buffSize = buff_size;
        setNetTimeout(timeout);
        (new Thread(Connection.getInstance())).start();

        return true;
    }

    /**
     * 断开上云连接
     * @return 成功或者失败
     */
    public static boolean disconnect()
    {
        // close() clears running and connected, closes the channel and selector, and reports
        // doConnectFail with the last error code. It returns at once when no channel is open, and
        // this method returns true either way.
        Connection.getInstance().close();
        return true;
    }

    public static boolean updateLocationInfo(double latitude, double longitude, double accuracy)
    {
        // The location is stamped with the current time rather than a fix time, and the method
        // always returns true.
        LocationInfo.push(latitude, longitude, accuracy, System.currentTimeMillis());
        return true;
    }

    /**
     * 进行位置使能更新操作.
     * @param lm Location Manager实例
     * @param flag true-启动更新
     * @param interval 更新时间间隔
     * @return 是否操作成功
     */
    public static boolean toggleLocationUpdate(LocationManager lm, boolean flag, int interval)
    {
        // Without a LocationManager nothing can be registered or removed, so false is returned.
        if (lm == null) {
            Log.w(TAG, "LocationManager instance is null");
            return false;
        }

        // With flag false, updates are removed if a listener exists, but the listener object is
        // kept and reused when updates are turned on again.
        if (null == locationListener && !flag)
            return true;
        else if (null != locationListener && !flag) {
            lm.removeUpdates(locationListener);
            return true;
        } else if (null == locationListener) {
            // Created once and kept in a static field. Each fix with a non-null location is pushed
            // into LocationInfo with the current time.
            locationListener = new LocationListener()
            {
                @Override
                public void onLocationChanged(Location loc)
                {
                    if (loc != null) {
                        Log.i(TAG, String.format("Location changed : Lat: %f Lng: %f Ac: %f",
                                loc.getLatitude(), loc.getLongitude(), loc.getAccuracy()));

                        LocationInfo.push(loc.getLatitude(), loc.getLongitude(),
                                loc.getAccuracy(), System.currentTimeMillis());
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

        // Register the listener with the Location Manager to receive location updates
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, locationListener);
        // Updates are requested with the given interval and a minimum distance of 0, so any
        // movement can report.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, interval, 0, locationListener);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, locationListener);

        return true;
    }

    /**
     * Queues a bare STREAM_STOP packet with no options behind any data already in FileCache.
     */
    static void endStream()
    {
        Pkt pkt = new Pkt();
        // stream end packet
        pkt.setType((short)MsgConst.MV_C2VS_STREAM_STOP);
        pkt.finish();
        FileCache.getInstance().writePacket(pkt);
    }

    /**
     * Builds the stream-start packet and queues it in FileCache, always returning true. Width and
     * height are cast to short for 16-bit options, and fps and channel count to byte.
     */
    static boolean newStream(short stream_type, String output_tag, String task_opaque,
                             String title, boolean is_save, boolean is_public, int video_codec_type,
                             int audio_codec_type, Resolution resolution, int frame_rate,
                             byte[] magic_data, int audio_channel_num, int audio_sample_rate,
                             String stream_id, String stream_path)
    {
        int width, height ;

        Pkt pkt = new Pkt();
        // stream begin packet
        pkt.setType((short)MsgConst.MV_C2VS_STREAM_START);
        pkt.setParam(stream_type);

        PktOpt opt_width = new PktOpt();
        // Forced portrait sends the height as width and the width as height, so a 640x480 stream
        // is announced as 480x640.
        if (forcePortrait) {
            width = resolution.height;
            height = resolution.width;
        } else {
            width = resolution.width;
            height = resolution.height;
        }
        opt_width.setOptUint16(MsgConst.MV_OPT_IMAGE_WIDTH, (short)width);
        pkt.addOpt(opt_width);

        PktOpt opt_height = new PktOpt();
        opt_height.setOptUint16(MsgConst.MV_OPT_IMAGE_HEIGHT, (short)height);
        pkt.addOpt(opt_height);

        if (title != null) {
            PktOpt opt_title = new PktOpt();
            opt_title.setOptString(MsgConst.MV_OPT_STREAM_TITLE, title);
            pkt.addOpt(opt_title);
        }

        // The archive flag is written only as 0 and only when saving is off, so the packet omits
        // it when is_save is true.
        if (!is_save) {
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

        // The stream id and path are sent only as a pair. If either one is null, both are left
        // out.
        if (stream_id != null && stream_path != null) {
            PktOpt opt_stream_id = new PktOpt();
            opt_stream_id.setOptString(MsgConst.MV_OPT_STREAM_ID, stream_id);
            pkt.addOpt(opt_stream_id);

            PktOpt opt_stream_path = new PktOpt();
            opt_stream_path.setOptString(MsgConst.MV_OPT_STREAM_PATH, stream_path);
            pkt.addOpt(opt_stream_path);
        }

        PktOpt opt_private = new PktOpt();
        // The private flag is the inverse of is_public: public streams send 0 and private ones
        // send 1.
        if (is_public) {
            opt_private.setOptUint8 (MsgConst.MV_OPT_PRIVATE_FLAG, (byte)0);
        } else {
            opt_private.setOptUint8(MsgConst.MV_OPT_PRIVATE_FLAG, (byte)1);
        }
        pkt.addOpt(opt_private);

        if (magic_data != null) {
            PktOpt opt_md = new PktOpt();
            opt_md.setOptBin(MsgConst.MV_OPT_VIDEO_MAGIC_DATA, magic_data, 0, magic_data.length);
            pkt.addOpt(opt_md);
        }

        if (output_tag != null) {
            PktOpt opt_output_tag = new PktOpt();
            opt_output_tag.setOptString(MsgConst.MV_OPT_OUTPUT_TAG, output_tag);
            pkt.addOpt(opt_output_tag);
        }

        if (task_opaque != null) {
            PktOpt opt_task_opaque = new PktOpt();
            opt_task_opaque.setOptString(MsgConst.MV_OPT_TASK_OPAQUE, task_opaque);
            pkt.addOpt(opt_task_opaque);
        }

        pkt.finish();
        FileCache.getInstance().writePacket(pkt);

        return true;
    }

    /**
     * Stopping and restarting a running preview makes the new fps or resolution take effect. When
     * no preview is running, nothing happens, and the method returns true.
     */
    static boolean applySetting()
    {
        if (ACamera.getInstance().isPreviewing()) {
            ACamera.getInstance().stopPreview();
            ACamera.getInstance().startPreview();
        }
        return true;
    }

    /**
     * 获取网络剩余数据
     * @return 返回缓存剩余大小
     */
    public static int getCacheRemaining()
    {
        return FileCache.getInstance().remaining();
    }

    /**
     * 获取当前录像时长
     * @return 返回当前时长，以毫秒为单位
     */
    public static long getRecordDuration()
    {
        // Example: start at 10000 ms, 2000 ms of closed pauses, now 15000 ms gives 3000 ms. An
        // open pause is not yet in pauseDuration, so the value keeps rising while paused until
        // resumeRecord adds it.
        if ((RecordStatus.RECORDING != recordStatus) && (RecordStatus.PAUSE != recordStatus))
            return 0;
        else
            return System.currentTimeMillis() - recordingTS - pauseDuration;
    }

    /**
     * 获取当前帧率（实时）
     * @return 返回帧率
     */
    public static int getCurrentFPS()
    {
        // Reports 0 while paused, because only RECORDING reads VideoRecorder.currentFPS.
        if (recordStatus == Manager.RecordStatus.RECORDING)
            return VideoRecorder.currentFPS;
        else
            return 0;
    }

    /**
     * 获取当前上传速度（实时）
     * @return 返回上传速度
     */
    public static int getUploadingSpeed()
    {
        return Connection.getInstance().getSendSpeed();
    }

    /**
     * 获取当前上传数据总量
     * @return 返回上传总量，以字节为单位
     */
    public static int getBytesSent()
    {
        return Connection.getInstance().getBytesSent();
    }

    /**
     * 设置视频分辨率
     * @param width 宽度
     * @param height 高度
     * @return 是否设置成功
     */
    public static boolean setVideoResolution(int width, int height)
    {
        // The size must exactly match an entry of the recorder's supported list, or false is
        // returned and nothing changes.
        List<Resolution> res_list = getSupportedVideoResolutions();
        boolean support = false;
        Iterator<Resolution> it = res_list.iterator();
        while (it.hasNext()) {
            Resolution res = it.next();
            if (res.width == width && res.height == height) {
                support = true;
                break;
            }
        }

        if (!support) {
            Log.w(TAG, String.format("unsupported video resolution %dx%d", width, height));
            return false;
        }

        if (videoResolution == null
                || width != videoResolution.width
                || height != videoResolution.height) {
            // An existing Resolution is changed in place, so any reference from
            // getCurrentVideoResolution sees the new size. The preview restarts only when the size
            // differs.
            if (videoResolution == null)
                videoResolution = new Resolution(width, height);
            else {
                videoResolution.width = width;
                videoResolution.height = height;
            }

            applySetting();
        }

        return true;
    }

    /**
     * Skips duplicates so each mode appears once in the list.
     */
    private static void addStreamType(RecordMode st)
    {
        if (!supportedRecordMode.contains(st))
            supportedRecordMode.add(st);
    }

    /**
     * 获取当前支持的录像模式
     * @return 返回一个RecordMode链表
     */
    public static final List<RecordMode> getSupportedRecordModes()
    {
        // The order below decides the default mode for startRecord. Software audio modes are
        // offered only while the codec is AMR-NB. A camera of another type on a non-HIK model
        // yields an empty list.
        supportedRecordMode.clear();
        ACamera camera = ACamera.getInstance();
        // These two tablet model codes get no hardware video modes, whatever the camera type.
        if ((MODEL_SS_TAB2 == model) || (MODEL_SS_TAB3 == model)) {
            addStreamType(RecordMode.HwOnlyAudio);
            addStreamType(RecordMode.SwOnlyVideo);
            addStreamType(RecordMode.SwVideoHwAudio);
            if (audioCodecType == MsgConst.MV_OPT_AMRNB_AUDIO) {
                addStreamType(RecordMode.SwAudioAndVideo);
                addStreamType(RecordMode.SwOnlyAudio);
            }
        } else {
            if (camera instanceof AndroidCamera) {
                addStreamType(RecordMode.HwAudioAndVideo);
                addStreamType(RecordMode.HwOnlyVideo);
                addStreamType(RecordMode.HwOnlyAudio);
                addStreamType(RecordMode.SwOnlyVideo);
                addStreamType(RecordMode.SwVideoHwAudio);
                if (audioCodecType == MsgConst.MV_OPT_AMRNB_AUDIO) {
                    addStreamType(RecordMode.SwAudioAndVideo);
                    addStreamType(RecordMode.SwOnlyAudio);
                    addStreamType(RecordMode.HwVideoSwAudio);
                }
            } else if (camera instanceof UmCamera) {
                addStreamType(RecordMode.HwOnlyVideo);
                if (audioCodecType == MsgConst.MV_OPT_AMRNB_AUDIO) {
                    addStreamType(RecordMode.HwVideoSwAudio);
                    addStreamType(RecordMode.SwOnlyAudio);
                }
            } else if (model == MODEL_HIK) {
                addStreamType(RecordMode.HwAudioAndVideo);
                addStreamType(RecordMode.HwOnlyAudio);
                addStreamType(RecordMode.HwOnlyVideo);
            }
        }

        return supportedRecordMode;
    }

    /**
     * 暂停录像
     * @return 成功或者失败
     */
    public static boolean pauseRecord()
    {
        // Only RECORDING can pause. The start time is kept so resumeRecord can add the paused
        // span.
        if (recordStatus != Manager.RecordStatus.RECORDING)
            return false;

        recordStatus = Manager.RecordStatus.PAUSE;
        lastPauseTS = System.currentTimeMillis();
        return true;
    }

    /**
     * 恢复录像
     * @return 成功或者失败
     */
    public static boolean resumeRecord()
    {
        // Example: pause at 20000 ms, resume at 23500 ms adds 3500 ms to pauseDuration. A
        // lastPauseTS of 0 adds nothing.
        if (recordStatus != Manager.RecordStatus.PAUSE)
            return false;

        recordStatus = Manager.RecordStatus.RECORDING;
        if (lastPauseTS > 0) {
            pauseDuration += (int)((System.currentTimeMillis() - lastPauseTS));
            lastPauseTS = 0;
        }

        return true;
    }

    public static boolean setAudioRecorderParams(AudioEncoderType audio_encode_type,
            int channels, int sample_rate, int bit_rate)
    {
        // Changing the codec also changes which modes getSupportedRecordModes lists. A null type
        // returns false and leaves the settings as they were.
        if (AudioEncoderType.AMR_NB == audio_encode_type) {
            audioCodecType = MsgConst.MV_OPT_AMRNB_AUDIO;
            audioSampleRate = 8000;
            audioChannels = 1;
            audioBitrate = 12200;
        } else if (AudioEncoderType.AAC == audio_encode_type) {
            audioCodecType = MsgConst.MV_OPT_AAC_AUDIO;
            audioSampleRate = sample_rate;
            audioChannels = channels;
            audioBitrate = bit_rate;
        } else
            return false;

        return true;
    }

    /**
     * The modes whose video comes from a hardware encoder. A null mode gives false.
     */
    static boolean isHwVideoEncoder(RecordMode record_mode)
    {
        if ((RecordMode.HwOnlyVideo == record_mode) ||
                (RecordMode.HwAudioAndVideo == record_mode) ||
                (RecordMode.HwVideoSwAudio == record_mode)) {
            return true;
        }
        return false;
    }

    static boolean withEGL()
    {
        if (withEGL && !forcePortrait && isHwVideoEncoder(recordMode))
            return true;
        else
            return false;
    }

    /**
     * 启动录像
     * @param record_mode 录像模式
     * @param bitrate 比特率
     * @param force_really_file 强制录制本地文件
     * @param is_offline 离线录像
     * @param output_tag 标签
     * @param task_opaque 任务不透明数据
     * @return 成功或者失败
     */
    public static boolean startRecord(RecordMode record_mode, int bitrate,
                                      boolean force_really_file, boolean is_offline,
                                      String output_tag, String task_opaque)
    {
        // Runs only from IDLE with a video resolution set. A failure before the final status
        // change leaves the status at IDLE.
        if (recordStatus != Manager.RecordStatus.IDLE) {
            Log.w(TAG, "Not in idle status , abort start...");
            return false;
        }

        if (videoResolution == null) {
            Log.e(TAG, "Cannot start record, because video resolution have not been set");
            return false;
        }

        // With no mode given, the first supported mode is used.
        if (record_mode == null) {
            recordMode = getSupportedRecordModes().get(0);
        } else {
            // When switching between hardware and software video encoding during an idle preview,
            // the preview is stopped and its camera released so the recorder can set it up again.
            if (recordMode != record_mode) {
                if (isHwVideoEncoder(record_mode) != isHwVideoEncoder(recordMode)
                        && isPreviewing()) {
                    stopPreview();
                }
            }
            recordMode = record_mode;
        }

        if (!getSupportedRecordModes().contains(recordMode)) {
            Log.e(TAG, "unsupport record mode :" + recordMode);
            return false;
        }

        Log.i(TAG, "START recording ...");
        // A new recording starts with no pause time and no carried slowdown sleep.
        pauseDuration = 0;
        slowDownSleep = 0 ;

        // Each mode sets the track flags and where audio and video come from. SwOnlyVideo and
        // HwOnlyVideo leave audioFromMediaRecorder unchanged, and HwOnlyVideo on Jelly Bean or
        // later leaves videoFromMediaRecorder unchanged.
        switch (recordMode) {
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
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    videoFromMediaRecorder = true;
                break;
            case HwAudioAndVideo:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    videoFromMediaRecorder = true;
                else
                    videoFromMediaRecorder = false;

                hasAudio = true;
                hasVideo = true;
                audioFromMediaRecorder = true;
                break;
            case HwVideoSwAudio:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    videoFromMediaRecorder = true;
                else
                    videoFromMediaRecorder = false;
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

        // Offline recording needs media-recorder video. Otherwise the stream always goes to the
        // server.
        if (videoFromMediaRecorder)
            offline = is_offline;
        else
            offline = false;

        videoBitRate = bitrate;

        // MODEL_HIK forces AAC at 16 kHz mono and turns off both media-recorder sources,
        // overriding setAudioRecorderParams and the mode switch.
        if (MODEL_HIK == model) {
            audioCodecType = MsgConst.MV_OPT_AAC_AUDIO;
            audioChannels = 1;
            audioSampleRate = 16000;
            videoFromMediaRecorder = false;
            audioFromMediaRecorder = false;
        }

        // The UM030C camera never records video through the media recorder.
        if (CameraID.CAMERA_UM030C == cameraId)
            videoFromMediaRecorder = false;

        saveVideoFile = force_really_file;

        AHandler.resetStreamInfo();
        Connection.getInstance().resetSendedBytes();

        VideoRecorder vr = VideoRecorder.getInstance();

        // Offline: the file is saved locally, and the recorder is prepared without announcing a
        // stream.
        if (offline) {
            saveVideoFile = true;
            if (!vr.prepare())
                return false;
        } else {
            byte[] md = null;
            if (hasVideo) {
                if (!vr.prepare())
                    return false;

                // An HRecorder must supply magic data for the stream-start packet. Without it
                // recording is refused.
                if (vr instanceof HRecorder) {
                    HRecorder hr = (HRecorder) vr;
                    md = hr.getMagicData();
                    if (md == null) {
                        Log.e(TAG, "Get video magic data failed.");
                        return false;
                    }
                }
            }

            // Sends a fixed 30 fps with no title, saving on, public, and no stream id or path. The
            // magic data is null unless the recorder is an HRecorder.
            if (!newStream((short)recordMode.toStreamType(), 
                            output_tag,
                            task_opaque,
                            null, true, true, vr.getCodecType(),
                            audioCodecType, videoResolution, 30, md,
                            audioChannels, audioSampleRate, null, null)) {
                return false;
            }
        }

        FileCache.getInstance().clear();

        if (!videoFromMediaRecorder) {
            // A codec type of 0 marks an absent track for the muxer, so an audio-only recording
            // passes 0 for video.
            int aud_codec_type = 0, vid_codec_type = 0;
            if (hasAudio)
                aud_codec_type = audioCodecType;
            if (hasVideo)
                vid_codec_type = vr.getCodecType();

            if (saveVideoFile) {
                int ret = Muxer.getInstance().open(vid_codec_type,
                                                   videoResolution.width, videoResolution.height,
                                                   videoBitRate, aud_codec_type, audioSampleRate,
                                                   audioChannels);
                // A muxer open failure is only logged, and recording continues without the local
                // file.
                if (ret < 0)
                    Log.e(TAG, "cannot save video to local file, ret: " + ret);
            }
        }

        // Audio-only recording skips vr.start unless the recorder is a HikRecorder. In every other
        // case the video recorder must start.
        if ((!hasVideo && !(vr instanceof HikRecorder)) ||
                vr.start()) {
            if (hasAudio) {
                // A separate AudioRecorder starts only when there is no video or the recorder is
                // an SVRecorder or UmRecorder. A HikRecorder, or any other recorder with video,
                // handles audio itself.
                if ((vr instanceof HikRecorder) ||
                    (!(vr instanceof SVRecorder) && hasVideo && !(vr instanceof UmRecorder))) {
                    // Audio is handled by the video recorder itself
                } else if (!AudioRecorder.getInstance().start(audioCodecType)) {
                    // If audio fails, what was started is released: audio, video, and the muxer
                    // when it was used. The status stays IDLE.
                    Log.e(TAG, "Start audio recording failed");
                    AudioRecorder.getInstance().release();
                    VideoRecorder.getInstance().release();
                    if (!videoFromMediaRecorder)
                        Muxer.getInstance().release();
                    return false;
                }
            }
        } else {
            Log.e(TAG, "Start VideoRecorder failed");
            VideoRecorder.getInstance().release();
            return false;
        }

        // The clock starts only after every part has started, so setup time is not counted in
        // getRecordDuration.
        recordingTS = System.currentTimeMillis();
        Log.i(TAG, "Start recording successfully!");
        recordStatus = Manager.RecordStatus.RECORDING;
        return true;
    }

    /**
     * 停止录像
     * @return 成功或者失败
     */
    public static boolean stopRecord()
    {
        // Stops audio before releasing video, then sets IDLE, then releases the muxer when it was
        // used. pauseDuration is reset by the next startRecord.
        if (RecordStatus.RECORDING != recordStatus
            && RecordStatus.PAUSE != recordStatus) {
            Log.w(TAG, "Not in recording , abort stop");
            return false;
        }

        Log.i(TAG, "Stop recording...");
        AudioRecorder.getInstance().stop();
        VideoRecorder.getInstance().release();
        recordStatus = Manager.RecordStatus.IDLE;
        Log.i(TAG, "Stop recording successfully!");

        if (!videoFromMediaRecorder)
            Muxer.getInstance().release();
        return true;
    }

    /**
     * 开始预览.
     * @return boolean for success
     */
    public static boolean startPreview()
    {
        // Forwards to the active ACamera. The preview size and surface come from the static fields
        // set earlier.
        return ACamera.getInstance().startPreview();
    }

    /**
     * 停止预览.
     * @return boolean for success
     */
    public static boolean stopPreview()
    {
        // Can not stop preview, when recording has started.
        if ((RecordStatus.RECORDING == recordStatus) || (RecordStatus.PAUSE == recordStatus))
            return false;

        // Releasing the camera means the next startPreview opens it again.
        ACamera.getInstance().stopPreview();
        ACamera.getInstance().release();
        return true;
    }

    /**
     * Returns 0 when no Android Camera is available, so setZoom then accepts only levels up to 0.
     */
    public static int getMaxZoomLevel()
    {
        Camera camera = getCamera();
        if (camera == null)
            return 0;
        else
            return camera.getParameters().getMaxZoom();
    }

    public static boolean setZoom(int level, boolean isSmoothZoom)
    {
        Camera camera = getCamera();
        if (camera == null)
            return false;

        if (level > getMaxZoomLevel()) {
            Log.w(TAG, "zoomLevel is too large!");
            return false;
        }

        Camera.Parameters params = camera.getParameters();
        // If smooth zoom is requested but unsupported, the zoom is set directly, and true is still
        // returned.
        if (isSmoothZoom) {
            if (params.isSmoothZoomSupported()) {
                camera.startSmoothZoom(level);
                Log.d(TAG, "set smoothZoom level: " + level);
                return true;
            } else {
                Log.w(TAG, "smoothZoom is not supported!");
                params.setZoom(level);
                camera.setParameters(params);
                return true;
            }
        } else {
            params.setZoom(level);
            camera.setParameters(params);
            Log.d(TAG, "set zoom level: " + level);
            return true;
        }
    }

    /**
     * Uses auto-exposure lock, which needs Ice Cream Sandwich. A failure in setParameters is
     * logged, and the log then prints the requested value.
     */
    public static void setGlareScene(boolean stat)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        Camera camera = getCamera();
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();
        if (params.isAutoExposureLockSupported()) {
            params.setAutoExposureLock(stat);
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                Log.w(TAG, "setting auto exposure lock exception: " + e.toString());
            }
            Log.i(TAG, "set auto expsure lock: " + params.getAutoExposureLock());
        }
    }

    public static boolean isGlareScene()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return false;

        Camera camera = getCamera();
        if (camera == null)
            return false;

        Camera.Parameters params = camera.getParameters();
        return params.getAutoExposureLock();
    }

    /**
     * Applied only when auto-exposure lock is supported.
     */
    public static void setExposureCompensation(int comp)
    {
        Camera camera = getCamera();
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();
        if (params.isAutoExposureLockSupported()) {
            params.setExposureCompensation(comp);
            try {
                camera.setParameters(params);
            } catch (Exception e) {
                Log.w(TAG, "setting exposure comensation exception: " + e.toString());
            }
            Log.i(TAG, "set exposure compsation: " + params.getExposureCompensation());
        }
    }

    public static boolean isZoomSupported()
    {
        Camera camera = getCamera();
        if (camera == null)
            return false;
        else
            return camera.getParameters().isZoomSupported();
    }

    public static int getMaxNumMeteringAreas()
    {
        Camera camera = getCamera();
        if (null == camera)
            return 0;

        Camera.Parameters params = camera.getParameters();
        return params.getMaxNumMeteringAreas();
    }

    /**
     * Takes effect only when no preview or recording is running, because isPreviewing also counts
     * RECORDING and PAUSE.
     */
    public static boolean forcePortrait(boolean portrait)
    {
        if (!isPreviewing()) {
            forcePortrait = portrait;
            return true;
        } else {
            return false;
        }
    }

    /**
     * orientation is stored only once a camera exists, so calls made without a camera are retried
     * next time.
     */
    public static void updateOrientation(int degrees)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        if (orientation == degrees)
            return;

        Camera camera = getCamera();
        if (camera == null)
            return;

        orientation = degrees;

        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId.getValue(), info);
        // Front camera example: sensor 270 and degrees 90 give (270+90)%360 = 0, then (360-0)%360
        // = 0. Back camera example: sensor 90 and degrees 0 give (0-90+180+360)%360 = 90. The +360
        // keeps the sum positive before %.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (degrees - info.orientation + 180 + 360) % 360;
        }

        Log.w(TAG, "orientation: " + info.orientation + " degrees: " +
                orientation + " result:" + result);
        camera.setDisplayOrientation(result);
    }

    /**
     * The same list sets both metering and focus areas. A camera reporting 0 metering areas gets
     * neither.
     */
    public static void setMeteringAreas(List<Camera.Area> list)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return ;

        Camera camera = getCamera();
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumMeteringAreas() == 0) {
            Log.w(TAG, "camera don't support setting metering areas");
            return;
        }

        params.setMeteringAreas(list);
        params.setFocusAreas(list);
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            Log.w(TAG, "setting metering area exception: " + e.toString());
        }
    }

    /**
     * After the areas are set, autoFocus starts a focus pass with no callback.
     */
    public static void setFocusAreas(List<Camera.Area> list)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return ;

        Camera camera = getCamera();
        if (camera == null)
            return;

        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() == 0) {
            Log.w(TAG, "camera don't support setting focus areas");
            return;
        }

        params.setFocusAreas(list);
        try {
            camera.setParameters(params);
        } catch (Exception e) {
            Log.w(TAG, "setting focus area exception: " + e.toString());
        }

        camera.autoFocus(null);
    }

    /**
     * RECORDING and PAUSE count as previewing even if the camera state says otherwise.
     */
    public static boolean isPreviewing()
    {
        if ((RecordStatus.RECORDING == recordStatus)
                || (RecordStatus.PAUSE == recordStatus)) {
            return true;
        }

        return ACamera.getInstance().isPreviewing();
    }

    /**
     * Stores both the view and its holder for later preview setup.
     */
    public static void setPreviewSurface(SurfaceView view)
    {
        previewSurface = view;
        surfaceHolder = view.getHolder();
    }

    /**
     * Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}. The byte cast keeps only the low
     * 8 bits of each shifted value.
     */
    static byte[] int2bytes(int value)
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value & 0xff);
        bytes[1] = (byte)((value & 0xff00) >> 8);
        bytes[2] = (byte)((value & 0xff0000) >> 16);
        bytes[3] = (byte)((value & 0xff000000) >> 24);
        return bytes;
    }

    /**
     * Big-endian into the caller's array, which needs at least 4 bytes: 0x12345678 becomes {0x12,
     * 0x34, 0x56, 0x78}.
     */
    static void int2bytes_be(int value, byte[] bytes)
    {
        bytes[3] = (byte)(value & 0xff);
        bytes[2] = (byte)((value & 0xff00) >> 8);
        bytes[1] = (byte)((value & 0xff0000) >> 16);
        bytes[0] = (byte)((value & 0xff000000) >> 24);
    }

    /**
     * 上传视频文件
     * @param file_name 文件名字
     * @param is_resume resume属性
     * @return 成功或者失败
     */
    public static boolean uploadVideoFile(String file_name, boolean is_resume)
    {

        // Refused unless IDLE. doIt runs on the caller's thread, and only when it succeeds does
        // the upload run on a new thread.
        if (RecordStatus.IDLE != recordStatus) {
            Log.w(TAG, String.format("Manager is busy(%s), cancel upload video file", recordStatus));
            return false;
        }

        VideoFile vf = new VideoFile();
        if (!vf.doIt(file_name, is_resume)) {
            Log.i(TAG, "try to resume upload file failed");
            return false;
        }

        (new Thread(vf)).start();
        return true;
    }

    /**
     * 获取Camera实例
     * @return 返回一个Camera Object
     */
    public static Camera getCamera()
    {
        // Returns null for any ACamera that is not an AndroidCamera. The camera-parameter methods
        // above check for this.
        Camera a_camera = null;
        ACamera acamera = ACamera.getInstance();
        if (acamera instanceof AndroidCamera)
            a_camera = ((AndroidCamera)acamera).getCamera();
        else {
            Log.e(TAG, "cannot return camera, because not general android camera");
            return null;
        }
        return a_camera;
    }

    /**
     * 反初始化.
     */
    public static void deInit()
    {
        // stopRecord returns false quietly when idle, so deInit can be called in any state. The
        // recorder is released again before the preview stops.
        stopRecord();
        VideoRecorder.getInstance().release();
        stopPreview();
    }

    /**
     * Reads bytes[7] down to bytes[0], so bytes[0] is the least significant byte. The array needs
     * 8 bytes: {1,0,0,0,0,0,0,0} gives 1.
     */
    static long le_bytes2long(byte[] bytes)
    {
        long res = 0;
        for (int i = 7; i >= 0; i--) {
            res = res << 8;
            res = res | (bytes[i] & 0xff);
        }
        return res;
    }

    /**
     * 视频分辨率
     *
     */
    public static class Resolution
    {
        /**
         * 宽度
         */
        public int width;

        /**
         * 高度
         */
        public int height;
        /**
         * The fields are public and mutable. setVideoResolution changes them in place.
         */
        Resolution(int x, int y)
        {
            width = x;
            height = y;
        }
    }

    /**
     * 设置录像时是否静音
     * @param is_mute 开为true，关为false
     * @return 是否设置成功
     */
    public static boolean toggleMute(boolean is_mute)
    {
        // Muting applies only while a recording is RECORDING or PAUSE, and it is delegated to
        // AudioRecorder.
        if (RecordStatus.RECORDING != recordStatus && RecordStatus.PAUSE != recordStatus) {
            return false;
        }

        return AudioRecorder.getInstance().toggleMute(is_mute);
    }

    /**
     * 是否是安静状态。
     * @return 是否是安静状态。
     */
    public static boolean isMute()
    {
        if (RecordStatus.RECORDING != recordStatus && RecordStatus.PAUSE != recordStatus) {
            return false;
        }

        return AudioRecorder.getInstance().isMute();
    }
}
