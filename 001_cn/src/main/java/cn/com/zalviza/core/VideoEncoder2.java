package cn.com.zalviza.core;

/**
 * Base for video encoders driven by GeneralCameraRecorder. create() picks the concrete class.
 */
abstract class VideoEncoder2
{
    long startTS = 0;
    
    static VideoEncoder2 create()
    {
        // Decided on every call from the current Manager.recordMode.
        if (Manager.isHardwareMode(Manager.recordMode))
        {
            return new VideoEncoder();
        }
        else
        {
            return new MEncoder();
        }      
    }
    
    /**
     * Callers treat 0 as success and any other value as failure.
     */
    abstract int configure(int width, int height, int codecType, int frameSize, int fps);
    abstract void release();
    
    abstract int encodeFrame(byte[] data);
    
    abstract int getCodecType();
}
