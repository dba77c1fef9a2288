package cn.com.zalviza.core;

import java.util.List;

abstract class VideoRecorder 
{
    /**
     * Shared by all recorders; the encoder sets it to the frame count of each one-second
     * window.
     */
    static int currentFPS = 0;
    
    static final int CODEC_TYPE_MPEG4 = 106;
    static final int CODEC_TYPE_H264 = 113;
    
    /**
     * The camera type is checked first, so a UmCamera or HikCamera takes precedence over
     * videoFromMediaRecorder.
     */
    static synchronized VideoRecorder getInstance()
    {
        if (ACamera.getInstance() instanceof UmCamera)
        {
            return UmRecorder.getInstance(); 
        }
        else if (ACamera.getInstance() instanceof HikCamera)
        {
            return HikRecorder.getInstance(); 
        }        
        else if (Manager.videoFromMediaRecorder)
        {
            return HRecorder.getInstance();
        }
        else
        {
            return SVRecorder.getInstance();
        }
    }
    
    protected boolean isRecording = false;

    abstract List<Manager.Resolution> getSupportedVideoSizes();
    abstract boolean prepare();
    abstract boolean start();
    abstract boolean stop();
    abstract void release();
    abstract void onConnectionLost();
    abstract int getCodecType();
}
