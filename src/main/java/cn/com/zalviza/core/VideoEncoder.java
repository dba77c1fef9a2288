package cn.com.zalviza.core;

/**
 * Base for video encoders driven by SVRecorder. create() picks the concrete class.
 */
abstract class VideoEncoder
{
    long startTS = 0;
    
    static VideoEncoder create()
    {
        // Decided on every call from the current Manager.recordMode.
        if (Manager.isHwVideoEncoder(Manager.recordMode))
        {
            return new AndroidEncoder();
        }
        else
        {
            return new MEncoder();
        }      
    }
    
    /**
     * Callers treat 0 as success and any other value as failure.
     */
    abstract int prepare(int width, int height, int codecType, int bitrate, int fps);
    abstract void release();
    
    abstract int encodeThenWrite(byte[] data);
    
    abstract int getCodecType();
}
