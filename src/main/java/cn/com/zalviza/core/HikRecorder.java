/*
 * Drives a camera through the native MediaClientHelper and feeds its live stream into FileCache.
 * prepare loads the HikMedia library, creates the shared helper once and pushes size, frame rate,
 * bitrate, I-frame interval, packing and stream format from Manager to the camera channel. start
 * opens a live stream session. getStreamBuffer strips each buffer's 16-byte header and routes
 * frames by their type byte, and Manager's pause state and justPaused decide which frames are
 * dropped. stop closes the session and ends the stream in Manager.
 */
package cn.com.zalviza.core;

import android.util.Log;

import com.hikvision.hikmediaclient.MediaClientHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Vector;

public class HikRecorder extends VideoRecorder {

	/**
	 * Static, so creating the helper and calling initial(this) happen once per process and survive
	 * across prepare calls; start uses null here to tell whether prepare has run.
	 */
	static MediaClientHelper mch;
	int sessionId;
	private String packType = "11";	//0x0b
	//"0" for PS, "11" for RTP, "9" for private stream pipe
	
	List<Manager.Resolution> supportedResolutionList = new Vector<Manager.Resolution>();
	
	private static final String TAG="HikRecorder";
	private static HikRecorder instance;
	
	long lastUpdate;
	static HikRecorder getInstance(){
		if(instance==null)
			instance = new HikRecorder();
		return instance;
	}
	private HikRecorder(){
		supportedResolutionList.add(new Manager.Resolution(1920, 1080));
		supportedResolutionList.add(new Manager.Resolution(1280, 720));
		supportedResolutionList.add(new Manager.Resolution(720, 576)); 	//4:3
		supportedResolutionList.add(new Manager.Resolution(640, 480)); 
		supportedResolutionList.add(new Manager.Resolution(320, 240));
	}
	
	List<Manager.Resolution> getSupportedVideoSizes(){
		return supportedResolutionList;
	}
	
	boolean prepare() {
		Log.d(TAG, "loadLibrary HikMedia");
		try{
			System.loadLibrary("HikMedia");
		}catch(Error e){
			Log.e(TAG, "can't load HikMedia.so!");
			e.printStackTrace();
		}
		if(null == mch){
			mch = new MediaClientHelper();
			mch.initial(this);
		}

		if(Manager.hasVideo && !ACamera.getInstance().isPreviewing()){
			ACamera.getInstance().startPreview();
		}
		
		int channel_id = Manager.cameraId.getValue();
		Log.i(TAG, "prepare for Hik camera: "+channel_id);
		// Size is sent as width*height text, e.g. 1280 by 720 gives "1280*720".
		String param_value = Manager.videoResolution.width + 
				"*"+Manager.videoResolution.height;
		int ret = mch.setParameter(channel_id, MediaClientHelper.PARAM_NET_VIDEO_SIZE, param_value);	//设置视频的分辨率
		Log.i(TAG, "set video size(20): "+param_value+" ret:"+ret);
        // Each setParameter is followed by a getParameter read-back that is only logged; a failing
        // ret does not stop prepare.
        param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_NET_VIDEO_SIZE);
        Log.i(TAG, "get video size: "+param_value);
        
        String fps = Integer.toString(Manager.minFps);
        ret = mch.setParameter(channel_id, MediaClientHelper.PARAM_NET_FRAME_RATE, fps);
        Log.i(TAG, "set video fps(21): "+fps+", ret:"+ret);
        param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_NET_FRAME_RATE); 	//获取帧率
        Log.i(TAG, "get video fps: "+param_value);
        
        param_value = Integer.toString(Manager.videoBitRate);
        ret = mch.setParameter(channel_id, MediaClientHelper.PARAM_NET_BITRATE, param_value); 	//设置码率
        Log.i(TAG, "set video bitrate(22): "+param_value+", ret:"+ret);
		param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_NET_BITRATE);
		Log.i(TAG, "get video bitrate: "+param_value);		//获取视频码率
		
		// The I-frame interval reuses the frame-rate string, so a minFps of 25 asks for an
		// interval of 25.
		ret = mch.setParameter(channel_id, MediaClientHelper.PARAM_NET_IFRAME_INTERVAL, fps);
		Log.i(TAG, "set video iframe interval(24): "+fps+", ret:"+ret);
        param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_NET_IFRAME_INTERVAL); 	//I帧间隔
		Log.i(TAG, "I frame interval:"+param_value);
		
		ret = mch.setParameter(channel_id, MediaClientHelper.PARAM_NET_PACKAGE_FORMAT, packType);
		Log.i(TAG, "set package type(26): "+packType+", ret:"+ret);
		String pack_type = mch.getParameter(channel_id, MediaClientHelper.PARAM_NET_PACKAGE_FORMAT); //获取视频封包类型
		Log.i(TAG, "pack type:"+pack_type); 				//0 for PS, 11(0x0b) for RTP, 9 for private stream pipe
		
		ret = mch.setParameter(channel_id, MediaClientHelper.PARAM_NET_STREAM_FORMAT, "1");
		Log.i(TAG, "set stream type(25): 1, ret:"+ret);
		param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_NET_STREAM_FORMAT);//视频流
		Log.i(TAG, "net stream type:"+param_value); 		//获取视频流
		
		param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_FILE_SAVE_SERIAL_NUM);
		Log.i(TAG, "serial num:"+param_value);
		
		param_value = mch.getParameter(channel_id, MediaClientHelper.PARAM_FILE_SAVE_USER);
		Log.i(TAG, "user id:"+param_value);
		 
		return true;
	}
	boolean justPaused = false;
	/**
	 * Expects at least 16 bytes: 8 of little-endian timestamp, then a header whose byte at index 8
	 * holds the frame type, with the payload from offset 16. A buffer of 1 to 7 bytes throws in
	 * wrap and is caught below.
	 */
	public void getStreamBuffer(byte[] dataBuffer) {
		if(dataBuffer.length==0) return;
		try{
			ByteBuffer bb = ByteBuffer.wrap(dataBuffer, 0, 8);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			// The microseconds are divided by 1000 before the cast to int, then reduced by the pause
			// time, e.g. 5000000 becomes 5000 - pauseDuration.
			int ts = (int)(bb.getLong()/1000) - Manager.pauseDuration;
			int off = 16;					//过滤8字节时间+8个字节未知的数据头
    		// Packets are dropped while paused. justPaused makes the video after resuming skip
    		// type 1 frames until a type 0 frame.
    		if(Manager.RecordStatus.PAUSE == Manager.getRecordStatus()){
    			justPaused=true;
    			return;
    		}
    		// packType is set only by its initializer, so with "11" the frame-type switch runs and
    		// the pipe branch is not reached.
    		if(packType=="11"){
    			// len is the payload after the 16-byte header, e.g. a 1016-byte buffer gives 1000
    			// bytes from offset 16.
    			int len = dataBuffer.length - off;
        		switch(dataBuffer[8]){
        			case MediaClientHelper.ORIGNAL_FRAME_TYPE_VIDEO_I:
        			case MediaClientHelper.ORIGNAL_FRAME_TYPE_VIDEO_P:  //video
        				Manager.slowdown(true);
        				// Right after a pause, type 1 frames are dropped until a type 0 frame
        				// is pushed.
        				if(Manager.hasVideo&&(!justPaused||dataBuffer[8]==MediaClientHelper.ORIGNAL_FRAME_TYPE_VIDEO_I)) {
        					FileCache.getInstance().pushVideoData(getCodecType(), dataBuffer, off, len,ts);
        				}
        				break;
        			case MediaClientHelper.ORIGNAL_FRAME_TYPE_AUDIO: //audio
        				if(Manager.hasAudio) {
        					// Audio goes out as AAC with the same timestamp rule as video and is
        					// not held back by justPaused.
        					FileCache.getInstance().pushAudioData(MsgConst.MV_OPT_AAC_AUDIO, dataBuffer, off, len,ts);
        				}
        				break;
        			default:
        				Log.e(this.TAG, "unknown frame type: "+dataBuffer[8]);
        		}
    		}else if(packType=="9"){
				FileCache.getInstance().pushPipeStream(dataBuffer, 0, dataBuffer.length);
    		}
			// Cleared by the first type 0 frame past the pause check.
			if(dataBuffer[8]==MediaClientHelper.ORIGNAL_FRAME_TYPE_VIDEO_I) justPaused = false;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	boolean start() {
		
		int channel_id = Manager.cameraId.getValue();
		Log.i(TAG, "start hik camera: "+channel_id);
		if(null==mch){		//Not preparing, must call prepare
			prepare();
		}
		sessionId = mch.startLiveStream(channel_id,1);
		lastUpdate = startTime = System.currentTimeMillis();
		justPaused = false;
		// The helper reports a session id above 0 on success; otherwise isRecording is left as it
		// was and false is returned.
		if(0 < sessionId) {
			Log.i(TAG, "start live stream ok");
			isRecording = true;
			return true;
		}else {
			Log.e(TAG, "start live stream fail");
		}
		return false;
	}

	boolean stop() {
		// isRecording is cleared before the native stop, so a second stop returns false at once
		// without calling stopLiveStream again.
		if(!isRecording) return false;
		isRecording = false;
		int result =mch.stopLiveStream(sessionId);
		// Manager.endStream runs whatever stopLiveStream returned, and stop returns true even on a
		// negative result.
		Manager.endStream();
		if(0 > result) {
			Log.e(TAG, "stop live stream fail, ret="+result);
		}else {
			Log.i(TAG, "stop live stream ok");
		}
		return true;
	}
	
	void release() {
		stop();
	}

	void onConnectionLost() {
		
	}

	private int nFrame = 0;
	private long startTime = 0;

	@Override
	int getCodecType() {
		return MsgConst.MV_OPT_H264_FRAME;
	}
}
