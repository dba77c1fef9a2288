/*
 * Wraps a native H.264 encoder loaded from the xavc2 library. prepare records the start time,
 * allocates the output buffer and initialises the codec, and it must run before encodeThenWrite.
 * Each encoded frame is pushed into FileCache with a timestamp, and release frees the native
 * state.
 */
package cn.com.zalviza.core;

final class H264Encoder extends VideoEncoder {

	static {
         System.loadLibrary("xavc2");
     }
     
     native int init(int w,int h,int c,int bitrate,int fps);
     native int encode(byte[] buff,int buff_len,byte[] out);
     native void free();

     private int mBufferSize = 0;    
     private byte[] mEncodeBuffer = null;
     
     int prepare(int w, int h, int c, int bitrate, int fps) {
	     startTS = System.currentTimeMillis();
    	 // The output buffer holds w*h*8 bytes, for example 614,400 bytes at 320x240.
    	 mEncodeBuffer = new byte[w*h*8];
    	 mBufferSize = mEncodeBuffer.length;
         return init(w, h, Const.H264_FRAME, bitrate,fps);
     }

     int encodeThenWrite(byte[] data) {
		int out_size = encode(data, data.length, mEncodeBuffer);
		if(out_size>0) {
			FileCache.getInstance().pushVideoData(
					Const.H264_FRAME, mEncodeBuffer, 0, out_size,
					(int)(System.currentTimeMillis() - startTS - Manager.pauseDuration));
		}
		return out_size;
     }

     void release() {
     	free();
     }
 
     int getCodecType() {
     	return Const.H264_FRAME;
     }
}
