/*
 * Wraps a native encoder from the "xavc2" library for H.264 frames. prepare records the start
 * time, allocates an output buffer of width*height*8 bytes and initialises the native side with
 * the H.264 constant. encodeThenWrite encodes one frame into that buffer and hands any positive
 * result to FileCache, stamped with milliseconds since prepare, so prepare must run first and
 * release frees the native state.
 */
package cn.com.zalviza.core;

final class H264Encoder extends VideoEncoder {

    static{
        System.loadLibrary("xavc2");
    }

    private int mBufferSize = 0;
    private byte[] mEncodeBuffer = null;

	native int init(int width, int height, int codec_id, int bitrate, int fps);
	native int encode(byte[] srcData, int length, byte[] dst_buffer);
	native void free();

	@Override
    int prepare(int width, int height, int codec_id, int bitrate, int fps)
    {
		startTS = System.currentTimeMillis();
		
		mEncodeBuffer = new byte[width * height * 8];

		mBufferSize = mEncodeBuffer.length;
		
		return init(width, height, Const.H264_FRAME, bitrate, fps);
    }

	@Override
	int encodeThenWrite(byte[] yuv_data)
	{
		int out_size = encode(yuv_data, yuv_data.length, mEncodeBuffer);

		if(out_size > 0)
		{
			// 编码结果直接写入FileCache
			FileCache.getInstance().pushVideoData(
					Const.H264_FRAME,
					mEncodeBuffer,
					0,
					out_size,
					(int) (System.currentTimeMillis() - startTS));
		}

		return out_size;
	}

	@Override
    void release()
    {
		free();
    }

	@Override
	int getCodecType() {
		return Const.H264_FRAME;
	}
}
