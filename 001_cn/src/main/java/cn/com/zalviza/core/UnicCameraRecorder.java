package cn.com.zalviza.core;

import java.util.List;
import java.util.Vector;

/**
 * Recorder paired with UnicCamera. Frames arrive from the capture thread through sendFrame(), not
 * from prepare().
 */
final class UnicCameraRecorder extends Recorder 
{
    UnicCamera camera;
    List<Manager.Resolution> resolutions = new Vector<Manager.Resolution>();
    static UnicCameraRecorder instance = null;
    int defaultResolutionIndex = 2; // default -- 320*240
    int defaultHeight = 480;
    long startTime = 0;
    
    static UnicCameraRecorder getInstance()
    {
        if (instance == null)
        {
            instance = new UnicCameraRecorder();
        }        
        return instance;
    }
    
    private UnicCameraRecorder()
    {
        resolutions.add(new Manager.Resolution(1280, 720));
        resolutions.add(new Manager.Resolution(640, 480));
        resolutions.add(new Manager.Resolution(320, 240));
        
        isRecording = false;
        // Recorder.getActive() returns this recorder only when the current camera is a UnicCamera.
        camera = (UnicCamera)CameraBase.getCurrent();
    }
    
    @Override
    final List<Manager.Resolution> getResolutions()
    {
        return resolutions;
    }

    @Override
    final boolean prepare()
    {
        return camera.startCapture();
    }
    
    @Override
    final boolean startRecording()
    {
        if (isRecording)
        {
            return true;
        }
        startTime = System.currentTimeMillis();
        isRecording = true;
        return true;
    }
    
    @Override
    final void stopRecording()
    {
        if (isRecording)
        {
            Manager.sendHeartbeat();
            isRecording = false;
            // Capture stops only when no preview still needs it.
            if (!camera.isPreviewRunning())
            {
                camera.stopCapture();
            }
        }
    }
    
    final boolean sendFrame(byte[] data, int len)
    {
        // Frames are dropped while not recording, but true is still returned.
        if (!isRecording)
        {           
            return true;
        }        
        Manager.shouldThrottle(true);
        
        FileCache fc = FileCache.getInstance();
        // Timestamps are milliseconds since startRecording(), not taken from the device.
        fc.writeVideo(Recorder.CODEC_TYPE_H264, data, 0, len, (int)(System.currentTimeMillis() - startTime));
        
        return true;
    }
    
    @Override
    final int getCodecType()
    {
        return Recorder.CODEC_TYPE_H264;
    }
}
