/*
 * Dispatches incoming server packets by type to private handlers that read the packet's options,
 * update stream state and then call the abstract callbacks a subclass implements. The stream state
 * (id, path, resume positions, local video file name) is static, so all handler instances share
 * it. checkStreamInfo() blocks on lock until doStreamId() has stored a stream id and woken the
 * waiters. The local recording is renamed through finalFilename() when a file is released, a
 * stream stops or a connection fails. It is renamed only once the state shows no active stream or
 * no connection.
 */
package cn.com.zalviza.core;

import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

public abstract class AHandler extends Handler {
    private static String TAG = "AHandler";
    
    /**
     * A null value means no stream is assigned yet; checkStreamInfo() waits for it to become
     * non-null.
     */
    static String streamID = null;
    static int resumeVideoFrameID=0;
    static int resumeAudioTS=0;
    private static String streamPath=null;
    private static String localVideoFname=null;
    
    /**
     * Monitor shared by doStreamId(), which calls notifyAll, and checkStreamInfo(), which waits on
     * it.
     */
    static Object lock = new Object();
    
    static void resetStreamInfo(){
    	streamID = null;
    	resumeVideoFrameID=0;
    	resumeAudioTS=0;
    	localVideoFname=null;
    }
    
    /*blocks until a stream id has been received*/
    static int[] checkStreamInfo(){
    	synchronized (lock) {
			while (streamID == null) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
    	}
    	int[] ret = new int[2];
    	ret[0] = resumeAudioTS;
    	ret[1] = resumeVideoFrameID;
    	return ret;
    }

    /**
     * Returns false, after logging a warning, only for packet types with no case here, and true
     * for every handled type.
     */
    final boolean handlePacket(Pkt pkt) {
        switch (pkt.getType()) {
            case MsgConst.MV_VS2C_HANDSHAKE:
                doHandshake(pkt);
                break;
            case MsgConst.MV_C2VS_AUTH_RESPONSE:
                doAuthResponse(pkt);
                break;
            case MsgConst.MV_VS2C_PING:
                doPing();
                break;
            case MsgConst.MV_VS2C_MESSAGE:
                doRecvTextMessage(pkt);
            	break;
            case MsgConst.MV_VS2C_AUDIO_MSG:
                doAudioMsg(pkt);  
                break;
            case MsgConst.MV_VS2C_STREAM_ID:
                doStreamId(pkt);                
                break;
            case MsgConst.MV_VS2C_STREAM_STOP:
            	doStreamStop(pkt);
            	break;
            case MsgConst.MV_VS2C_UPLOAD_FILE_START:
                doUploadFileStart(pkt);
                break;
            case MsgConst.MV_VS2C_UPLOAD_FILE_END:
                doUploadFileEnd(pkt);
                break;
            default:
                Log.w(TAG,
                        "Message have not been processed. " + pkt.getType());
                return false;
        }
        return true;
    }

    /**
     * streamID is cleared before finalFilename(), so its condition streamID == null holds and a
     * pending local file is renamed now.
     */
    private void doStreamStop(Pkt pkt) {
    	PktOpt opt = pkt.getOptByAppType(MsgConst.MV_OPT_STREAM_ID);
    	String stream_id;
    	
    	stream_id = opt.getDataAstring();
    	
    	Log.d(TAG,"Stream : "+stream_id+" uploading finished");
    	
        onStreamUploaded(stream_id);
        streamID=null;
        finalFilename();
    }
    
    /**
     * Optional options that are missing leave the earlier path and resume values in place. The
     * resume values are stored before streamID is set and waiters are woken, so checkStreamInfo()
     * returns after them.
     */
    private void doStreamId(Pkt pkt) {
        PktOpt opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_STREAM_ID);
        String stream_id = opt.getDataAstring();
        
        opt = pkt.getOptByAppType(MsgConst.MV_OPT_STREAM_PATH);        
        if (opt!=null)
        	streamPath = opt.getDataAstring();
        
        opt = pkt.getOptByAppType(MsgConst.MV_OPT_AUDIO_FRAME_TS);
        if (opt!=null){
        	resumeAudioTS = opt.getDataUint();
        }
        
        opt = pkt.getOptByAppType(MsgConst.MV_OPT_VIDEO_FRAME_ID);
        if (opt!=null){
        	resumeVideoFrameID = opt.getDataUint();
        }
        
        Log.d(TAG, "do Stream ID: "+stream_id+" resume auido ts:"+resumeAudioTS+" resume video frame id:"+resumeVideoFrameID);

        streamID = stream_id;
        synchronized (lock) {
			lock.notifyAll();
		}
        onStreamIdNotify(stream_id);
    }

    private void doUploadFileStart(Pkt pkt) {
        PktOpt opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_FILE_NAME);
        String file_name = opt.getDataAstring();
        Log.d(TAG, "do Upload File Start, file_name: "
                + file_name);
        onUploadFileStart(file_name);
    }

    private void doUploadFileEnd(Pkt pkt) {
        PktOpt opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_FILE_NAME);
        String file_name = opt.getDataAstring();
        opt = pkt.getOptByAppType(MsgConst.MV_OPT_FILE_ID);
        int file_id = opt.getDataUint();
        Log.d(TAG, "do Upload File End, file_name: "
                + file_name + " , file id:" + file_id);
        // The numeric file id is passed to the callback as a decimal string.
        onUploadFileEnd(Integer.toString(file_id),file_name);
    }

    private void doAuthResponse(Pkt pkt) {
        Log.d(TAG, "do Auth response");
        switch (pkt.getParam()) {
            case MsgConst.MV_PARAM_AUTH_OK:
                Log.v(TAG, "Auth success!");
                onAuthResponse(true);
                break;
            case MsgConst.MV_PARAM_AUTH_BAD_PASSWORD:
                Log.e(TAG, "Wrong password!");
                onAuthResponse(false);
                break;
            // Any other parameter only logs; no callback is made, so the subclass hears nothing.
            default:
                Log.w(TAG, "Unknow auth response");
                break;
        }
    }

    private boolean doHandshake(Pkt hs_pkt) {
        // The packet's auth type is used only while Manager.authType is still 0; a nonzero value
        // set earlier is kept.
        if (Manager.authType == 0)
            Manager.authType = hs_pkt.getParam();
        switch (Manager.authType) {
            case Manager.HANDSHAKE_CLEAR_PASSWORD:
                Log.i(TAG, "Get clear password auth mode");
                break;
            case Manager.HANDSHAKE_MD5_CHALLENGE:
                Log.i(TAG, "Get Challenge auth mode");
                PktOpt opt = hs_pkt
                        .getOptByAppType(MsgConst.MV_OPT_CHALLENGE);
                if (opt == null)
                    Log.e(TAG,
                            "Could not found challenge option with type:13");
                else
                    Manager.authChallengeBytes = opt.getDataBin();
                break;
            default:
                Log.e(TAG, "unsupporting auth type: "
                        + hs_pkt.getParam());
                break;
        }

        // onHandshake() is called for every auth type, including unsupported ones and a challenge
        // option that is missing.
        onHandshake();
        return true;
    }

    private boolean doRecvTextMessage(Pkt pkt) {
        PktOpt opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_USERNAME);
        String from = opt.getDataAstring();
        opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_MESSAGE);
        String msg = opt.getDataAstring();
        onRecvTextMessage(from, msg);
        Log.i(TAG, String.format("Recv text msg from %s: %s", from, msg));
        return true;
    }

    /**
     * Answers a ping with an empty PONG packet, queued through FileCache.
     */
    private static void doPing() {
        Log.d(TAG, "do ping");
        Pkt pkt = new Pkt();

        pkt.setType((short) MsgConst.MV_C2VS_PONG);
        pkt.finish();
        FileCache.getInstance().writePacket(pkt);
    }

    private boolean doAudioMsg(Pkt pkt) {
        String ext = null;
        PktOpt opt = null;
        // Codecs are tried in a fixed order: AMR-NB, AAC, MP3, AAC-in-MP4. If none matches, the
        // first option is used and ext stays null.
        if ((opt = pkt.getOptByAppType(MsgConst.MV_OPT_AMRNB_AUDIO)) != null)
            ext = "amr";
        else if ((opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_AAC_AUDIO)) != null)
            ext = "aac";
        else if ((opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_MP3_AUDIO)) != null)
            ext = "mp3";
        else if ((opt = pkt
                .getOptByAppType(MsgConst.MV_OPT_AAC_MP4_AUDIO)) != null)
            ext = "mp4";
        else {
            opt = pkt.getOpt(1);
            Log.w(TAG, "Get Audio Msg but don't know its format");
        }

        byte[] audio_data = opt.getDataBin();

        Log.i(TAG, String.format("Recv audio data msg length %d",
                audio_data.length));

        AudioMsgManager.getInstance().pushMessage(audio_data, ext);
        return true;
    }
    
    /**
     * A null name is ignored. Otherwise the name is remembered, so a later stream stop or
     * connection failure can still rename it if it is not renamed now.
     */
    void onFileRelease(String fname){
    	if (fname == null){
    		return;
    	}
    	
    	localVideoFname = fname;
    	
    	finalFilename();
    	
    }
    
    boolean doConnectFail(int error_no) {
    	finalFilename();
    	return onConnectFail(error_no);
    }
    
    /**
     * Renames only if a local file is known and either there is no connection or no stream id.
     * While a stream is active and connected, the rename waits for doStreamStop().
     */
    private void finalFilename(){
    	if (localVideoFname!=null && (!Manager.isConnected()||streamID==null)){
    		renameFileName(null,localVideoFname);
    	}
    }
    
    /**
     * With both a stream id and path, the file gets "_" plus the unpadded URL-safe Base64 of
     * path+id, plus ".mp4", in the same directory. For example, path "a/" and id "1" give "a/1",
     * which becomes "_YS8x.mp4". With only a path, names starting "_Li" get a yyyyMMddHHmmss
     * timestamp name. In every other case nf stays null and the name is left unchanged.
     */
    private boolean  renameFileName(String dir,String fname){
    	File f = new File(dir,fname);
    	File nf=null;
    	if (streamID!=null && streamPath!=null) {
    		String tmp_str = streamPath+streamID;
    		tmp_str = "_"+Base64.encodeToString(tmp_str.getBytes(),Base64.NO_PADDING|Base64.NO_WRAP|Base64.URL_SAFE);
    		fname = tmp_str+".mp4";
    		nf = new File(f.getParent(), fname);
    		fname = nf.getPath();
    	}else if (streamID==null && streamPath!=null){
    		Log.i(TAG, "Stream id is null");
    		if (f.getName().startsWith("_Li")){
    			//offline record file gets a timestamp name
    	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    			fname = sdf.format(new Date(System.currentTimeMillis()))+".mp4";
    			nf = new File(f.getParent(), fname);
        		fname = nf.getPath();
    		}
    	}
    	// An existing target is never overwritten; the original file keeps its name in that case.
    	if (nf!=null && !nf.exists()){
    		f.renameTo(nf);
    	}else if (nf!=null && nf.exists()){
    		Log.w(TAG, String.format("File %s has exists", streamID));
    	} else {
    		Log.i(TAG,"offline record file name: "+fname);
    	}
    	
    	// The callback receives the computed name even when the rename was skipped because the
    	// target already exists.
    	onLocalFilename(fname);
    	return true;
    }
    
    /**
     * Clears all stream state, including streamPath (which resetStreamInfo() keeps), before a file
     * is parsed for upload.
     */
    boolean parseVideoFileStart(int duration, int file_size){
    	streamPath = null;
    	resumeAudioTS=0;
    	resumeVideoFrameID=0;
    	streamID = null;
    	
    	return onParseVideoFileStart(duration, file_size);
    }
    
	boolean parseVideoFileEnd(int audio_pkt_cnt, int video_pkt_cnt, int data_size){
    	return onParseVideoFileEnd(audio_pkt_cnt, video_pkt_cnt, data_size);
    }
    
	boolean parseVideoFileUpdate(int processed_data_size, int file_size){        
    	return onParseVideoFileUpdate(processed_data_size, file_size);
    }
           
    public abstract boolean onHandshake();

    public abstract boolean onAuthResponse(boolean success);

    public abstract boolean onRecvTextMessage(String from, String msg);

    public abstract boolean onConnected();
    
    public abstract boolean onConnectFail(int error_no);

    public abstract boolean onUploadFileStart(String file_name);

    public abstract boolean onUploadFileEnd(String file_id, String file_name);

    public abstract boolean onStreamIdNotify(String stream_id);

    public abstract boolean onTakePicture(String fname);

    public abstract boolean onRecordFinished(long begin_ts, int total_size);

    public abstract boolean onRecvAudioMessage(int data_lengh, String ext);
    
    public abstract boolean onStreamUploaded(String stream_id);

    public abstract boolean onLocalFilename(String fname);
    
    public abstract boolean onParseVideoFileStart(int duration, int file_size);

	public abstract boolean onParseVideoFileEnd(int audio_pkt_cnt, int video_pkt_cnt, int data_size);
	
	public abstract boolean onParseVideoFileUpdate(int processed_data_size, int file_size);
}
