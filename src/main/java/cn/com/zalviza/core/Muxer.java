/*
 * Writes audio and video frames into an MP4 file through native xavc2 calls. open names the file
 * after the current time under /sdcard/xpai and keeps the native handle. writeAVFrame maps packet
 * codes to native frame types. release closes the file, reports its name to the Manager handler
 * and drops the singleton, so the next getInstance starts fresh.
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

final class Muxer {
	private Muxer(){}
	static final native int nOpen(String outfile,int vCodecType,int width,int height,int fps,int aCodecType,int freq,int channel);
	
	static final native int nWriteFrame(int handle,int type,byte[] stream,int pos,int len,int timeStamp);

	static final native void nRelease(int handle);
	
	static final String TAG = "Muxer"; 

	static {
		System.loadLibrary("xavc2");
	}

	private static Muxer instance;

	static Muxer getInstance() {
		if (instance == null) instance = new Muxer();
		return instance;
	}

	String videoFname=null;
	boolean hasError=false;
	int handle = -1;
	static final int FRAME_TYPE_VIDEO = 1;
	static final int FRAME_TYPE_AUDIO = 0;

	int open(int vCodecType,int width,int height,int fps,int aCodecType,int freq,int channel) {
		File f = new File("/sdcard/xpai/");	
		if(!f.isDirectory()){
			f.mkdir();
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		videoFname = "/sdcard/xpai/"+sdf.format(new Date(System.currentTimeMillis()))+".mp4";
		
		handle = nOpen(videoFname,vCodecType,width,height,fps,aCodecType,freq,channel);
		return handle;
	}

	int writeAVFrame(int frameType, byte[] frameData,int off,int len,int ts) {
		if (instance != null && handle >= 0) {
			// Once a write fails, hasError stays set and each later call returns 1 without writing
			// until release drops this instance.
			if(hasError) return 1;
			
			int ret=0;
			if(MsgConst.MV_C2VS_AUDIO == frameType){
				ret = Muxer.nWriteFrame(handle,FRAME_TYPE_AUDIO,frameData,off,len,ts);
			}else if(MsgConst.MV_C2VS_VIDEO == frameType){
				ret = Muxer.nWriteFrame(handle,FRAME_TYPE_VIDEO,frameData,off,len,ts);
			}
			// Codes other than the audio and video packet codes leave ret at 0, so they are
			// skipped without error.
			if(ret!=0){
				Log.e(TAG, String.format("write frame error %d, I'll igonre all next frame",ret));
				hasError=true;
			}
			return ret;
		}else{
			return 0;
		}
	}

	void release() {
		if (instance != null && handle >= 0) {
			Log.i(TAG, "release");
			Manager.getHandler().onFileRelease(videoFname);
			Muxer.nRelease(handle);
			handle = -1;
			instance = null;
		}
	}

}
