/*
 * Keeps recording state and a start time for video that UmCamera's capture thread pushes through
 * sendFrame into FileCache. prepare only starts device capture. start and stop toggle isRecording,
 * and stop also ends the Manager stream and stops capture when no preview is shown.
 */
package cn.com.zalviza.core;

import java.util.List;
import java.util.Vector;

/**
 * VideoRecorder paired with UmCamera. Frames arrive from the capture thread through sendFrame(), not
 * from prepare().
 */
final class UmRecorder extends VideoRecorder 
{
    UmCamera camera;
    /**
     * Order matches UmCamera's capture indices 0, 1 and 2.
     */
    List<Manager.Resolution> resolutions = new Vector<Manager.Resolution>();
    static UmRecorder instance = null;
    int defaultResolutionIndex = 2; // default -- 320*240
    int defaultHeight = 480;
    long startTime = 0;
    
    static UmRecorder getInstance()
    {
        if (instance == null)
        {
            instance = new UmRecorder();
        }        
        return instance;
    }
    
    private UmRecorder()
    {
        resolutions.add(new Manager.Resolution(1280, 720));
        resolutions.add(new Manager.Resolution(640, 480));
        resolutions.add(new Manager.Resolution(320, 240));
        
        isRecording = false;
        // VideoRecorder.getInstance() returns this recorder only when the current camera is a UmCamera.
        camera = (UmCamera)ACamera.getInstance();
    }
    
    @Override
    final List<Manager.Resolution> getSupportedVideoSizes()
    {
        return resolutions;
    }

    @Override
    final boolean prepare()
    {
        return camera.startCapture();
    }
    
    @Override
    final boolean start()
    {
        // A repeated start keeps the first startTime, so timestamps do not restart.
        if (isRecording)
        {
            return true;
        }
        startTime = System.currentTimeMillis();
        isRecording = true;
        return true;
    }
    
    @Override
    final boolean stop()
    {
        if (isRecording)
        {
            Manager.endStream();
            isRecording = false;
            // Capture stays on while a preview is showing, since it also feeds the drawing.
            if (!camera.isPreviewing())
            {
                camera.stopCapture();
            }
        }
        return true;
    }
    
    @Override
    final void release()
    {
        stop();
    }

    @Override
    final void onConnectionLost()
    {
    }

    final boolean sendFrame(byte[] data, int len)
    {
        // Frames outside a recording are dropped but still reported as handled.
        if (!isRecording)
        {           
            return true;
        }        
        Manager.slowdown(true);
        
        // For example, a frame pushed 1500 ms after start() gets timestamp 1500.
        FileCache fc = FileCache.getInstance();
        // Timestamps are milliseconds since start(), not taken from the device.
        fc.pushVideoData(VideoRecorder.CODEC_TYPE_H264, data, 0, len, (int)(System.currentTimeMillis() - startTime));
        
        return true;
    }
    
    @Override
    final int getCodecType()
    {
        return VideoRecorder.CODEC_TYPE_H264;
    }
}
