/*
 * Passes raw frames to native encode from the xavc2 library and writes each non-empty result to
 * FileCache as H.264 video with a millisecond timestamp. configure must run first, because it
 * allocates the output buffer and sets startTS.
 */
package cn.com.zalviza.core;

final class H264Encoder extends VideoEncoder2 {
	private int mBufferSize = 0;
	private byte[] mEncodeBuffer = null;

	static {
        System.loadLibrary("xavc2");
    }
	
	final native int init(
	        int frame_w,
	        int frame_h,
	        int pixfmt,
	        int bitrate,
	        int frame_rate);

    final native int encode(byte[] data, int size, byte[] out);
    final native void free();

    @Override
    final int configure(int frame_w, int frame_h, int pixfmt, int bitrate,
			int frame_rate) {
    	startTS = System.currentTimeMillis();
		// The buffer holds eight bytes per pixel, so 640x480 gives 2,457,600 bytes.
		mEncodeBuffer = new byte[frame_w * frame_h * 2 * 4];
		mBufferSize = mEncodeBuffer.length;
		return init(frame_w, frame_h, Recorder2.CODEC_TYPE_H264, bitrate, frame_rate);
	}

	@Override
	final int encodeFrame(byte[] input) {
		int len = 0;
		
		len = encode(input, input.length, mEncodeBuffer);	            
        if (len>0)
        {
        	// The timestamp is time since configure minus paused time: a start at 0, a current
        	// time of 5000 and 1000 paused give 4000.
        	FileCache.getInstance().writeVideo(Recorder2.CODEC_TYPE_H264, mEncodeBuffer, 0, len,
                    (int) (System.currentTimeMillis() - startTS-Manager.pausedDuration));
        }
    	
		return len;
	}

	@Override
	final int getCodecType() {
		return Recorder2.CODEC_TYPE_H264;
	}

	@Override
	final void release() {
		free();				
	}
}
