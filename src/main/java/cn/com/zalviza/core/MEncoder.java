/*
 * Encodes raw YUV frames with the native xavc2 encoder and pushes each non-empty result to
 * FileCache as video. prepare must run first: it sizes the buffers, swaps dimensions for forced
 * portrait and calls init.
 */
package cn.com.zalviza.core;

final class MEncoder extends VideoEncoder{

	static{
		System.loadLibrary("xavc2");
	}
	native final int init(int width, int height, int channels, int outputLen, int fps);
	native final int encode(byte[] rgb24Data, int dataLen, byte[] encodeBuffer);
	native final void free();
	private byte[] mEncodeBuffer=null;
	private int mBufferSize = 0;
	private byte[] rotatedYuv;
	private int width, height;

	@Override
	int prepare(int w, int h, int channels, int bitrate, int fps){
		this.startTS = System.currentTimeMillis();
		// The output buffer is one YUV420 frame in size, e.g. 640x480 gives 460800 bytes.
		mEncodeBuffer = new byte[w * h * 3 / 2];
		mBufferSize = mEncodeBuffer.length;
		if(Manager.forcePortrait){
			rotatedYuv = new byte[w * h * 3 / 2];
			width = h;
			height = w;
		}else{
			width = w;
			height = h;
		}
		return init(width,height,channels,bitrate,fps);
	}
	
	@Override
	int encodeThenWrite(byte[] sourceData){
		byte[] yuvData = sourceData;
		if(Manager.forcePortrait && rotatedYuv != null){
			AndroidEncoder.YUV420spRotate90(rotatedYuv, sourceData, height, width);
			yuvData = rotatedYuv;
		}
		int outSize = encode(yuvData, yuvData.length,mEncodeBuffer); 
	
		if(outSize>0){
			// The timestamp is milliseconds since prepare minus pause time, so a frame 3000 ms in
			// after a 1000 ms pause gets 2000.
			int ts = (int)(System.currentTimeMillis()-this.startTS - Manager.pauseDuration);
			FileCache.getInstance().pushVideoData(getCodecType(), mEncodeBuffer, 0, outSize, ts);
		}
		return outSize;
	}
	
	@Override
	void release(){
		if(mEncodeBuffer!=null){
			this.free();
		}
	}

	@Override
	int getCodecType() {
		return MsgConst.MV_OPT_MPEG4_FRAME;
	}
}
