package cn.com.zalviza.core;

import java.util.List;

abstract class Recorder 
{
    /**
     * Shared by all recorders; GeneralCameraRecorder sets it to the frame count of each one-second
     * window.
     */
    static int currentFPS = 0;
    
    static final int CODEC_TYPE_MPEG4 = 106;
    static final int CODEC_TYPE_H264 = 113;
    
    /**
     * The camera type is checked first, so a UnicCamera or CameraHik takes precedence over
     * legacyAudioPath.
     */
    static synchronized Recorder getActive()
    {
        if (CameraBase.getCurrent() instanceof UnicCamera)
        {
            return UnicCameraRecorder.getInstance(); 
        }
        else if (CameraBase.getCurrent() instanceof CameraHik)
        {
            return HikRecorder.getInstance(); 
        }        
        else if (Manager.legacyAudioPath)
        {
            return HRecorder.getInstance();
        }
        else
        {
            return GeneralCameraRecorder.getInstance();
        }
    }
    
    protected boolean isRecording = false;

    abstract List<Manager.Resolution> getResolutions();
    abstract boolean prepare();
    abstract boolean startRecording();
    abstract void stopRecording();    
    abstract int getCodecType();
}
