/*
 * Records video from the Android camera preview. startRecording makes sure the preview runs,
 * configures a VideoEncoder2 through prepare, and installs a buffered preview callback that feeds
 * each accepted frame to the encoder. The encoder field is shared by prepare, getCodecType, the
 * callback and stopRecording. stopRecording releases it and sets it to null, so the next prepare
 * creates and configures a new one. isRecording gates the callback, and the callback updates
 * currentFPS about once a second.
 */
package cn.com.zalviza.core;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

final class GeneralCameraRecorder extends Recorder
{
    /**
     * Created lazily by prepare or getCodecType, but configured only in prepare.
     */
    private VideoEncoder2 encoder = null;
    private static GeneralCameraRecorder instance = null;
    
    static GeneralCameraRecorder getInstance()
    {
        if (instance == null)
        {
            instance = new GeneralCameraRecorder();
        }        
        return instance;
    }
    
    private GeneralCameraRecorder()
    {
        isRecording = false;
    }
    
    @Override
    final List<Manager.Resolution> getResolutions()
    {
        // Only a CameraManager can report sizes; any other current camera yields null, which
        // callers must handle.
        CameraBase c = CameraBase.getCurrent();
        if (c instanceof CameraManager)
        {
            return ((CameraManager) c).getResolutions();
        }
        else
        {
           Log.e("SVRecorder", "cannot get general camera's parameter");
           return null; 
        }        
    }

    @Override
    final boolean prepare() throws IllegalArgumentException,
            IllegalStateException, RuntimeException
    {
        // Configuration runs only when not recording and no encoder exists. A failed configure
        // drops the encoder, so the next call starts from a fresh one.
        if (!isRecording && null == encoder)
        {
            Log.d("SVRecorder", "Prepare SVRecording...");

            if (null == encoder)
            {
                encoder = VideoEncoder2.create();
            }

            // Size, codec type, buffer limit and minimum frame rate all come from Manager, so they
            // must be set before recording starts.
            if (encoder.configure(Manager.videoResolution.width, Manager.videoResolution.height, this.getCodecType(),
                    Manager.maxBufferSize, Manager.fpsMin) != 0) {
                Log.e("SVRecorder", "Init encoder failed! ");
                encoder = null;
                return false;
            }
            Log.d("SVRecorder", "Prepare SVRecording ok.");
        }
        return true;
    }
    
    @Override
    final boolean startRecording()
    {
        Log.d("SVRecorder", "Start SVRecording...");
        
        // start the preview if it is not running and may be started here
        if (!CameraBase.getCurrent().isPreviewRunning() &&
            (!Manager.useEglVideo() || null != Manager.previewHolder)
            && !CameraBase.getCurrent().startPreview())
        {
            return false;
        }

        if(!prepare())
        {
            return false;
        }

        if (encoder != null)
        {
            // The start time is stamped on the encoder before the callback is installed, so it
            // precedes every frame.
            encoder.startTS = System.currentTimeMillis();
            setupPreviewCallback();
            // isRecording is set last, so the callback ignores frames until both the encoder and
            // the callback are in place.
            isRecording = true;
        }
        Log.d("SVRecorder", "Start SVRecording ok.");
        return true;
    }
    
    @Override
    final void stopRecording()
    {
        Log.v("SVRecorder", "Releasing SVRecorder...");
        Log.d("SVRecorder", "Stop SVRecording...");
        
        // The heartbeat goes out only when a recording was actually running.
        if (isRecording)
        {
            isRecording = false;
            Manager.sendHeartbeat();
        }

        // The encoder is released and cleared even when not recording, so a prepared but unused
        // encoder does not linger.
        if (encoder != null)
        {
            encoder.release();
        }
        
        encoder = null;
        
        Log.v("SVRecorder", "Releasing SVRecorder ok.");       
        return;    
    }
    
    final void setupPreviewCallback()
    {
        Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
        {
            private long lastFrameTime = System.currentTimeMillis();
            private long fpsWindowStart = System.currentTimeMillis();
            // Frames closer than 33 ms to the last counted one are not counted, so the measured
            // rate stays near 30 or below.
            private int frameIntervalMs = 33;
            private int framesInWindow = 0;

            public void onPreviewFrame(byte[] data, Camera camera)
            {
                if (!Manager.recordVideo)
                {
                    return ;
                }
                
                long curTS = System.currentTimeMillis();
                // A frame is encoded only while Manager's status is RECORDING, this recorder is
                // recording and Manager does not ask to throttle.
                if ((Manager.RecordStatus.RECORDING == Manager.getRecordStatus()) &&
                    (data != null) && isRecording && !Manager.shouldThrottle(false))
                {
                    // reset fps time count
                    if (curTS - lastFrameTime >= frameIntervalMs)
                    {
                        // Worked example: with frames every 20 ms, one is counted only when 33 ms
                        // have passed, so every second frame counts and about 25 count per second.
                        // The first counted frame more than 1000 ms after the window start
                        // publishes that count as currentFPS and flushes LocationInfo.
                        if (curTS - fpsWindowStart > 1000)
                        {
                            fpsWindowStart = curTS;
                            currentFPS = framesInWindow;
                            framesInWindow = 0;
                            
                            LocationInfo.flush();
                        }
                        framesInWindow++;
                        lastFrameTime = curTS;
                    }

                    // Every accepted frame is encoded, whether or not it was counted for the rate.
                    encoder.encodeFrame(data);
                }
                // With setPreviewCallbackWithBuffer the camera only delivers into queued buffers,
                // so handing data back keeps frames arriving.
                camera.addCallbackBuffer(data);
            }
        };

        CameraBase c = CameraBase.getCurrent();
        if (c instanceof CameraManager)
        {
            // Under EGL video, no callback or buffers are installed here.
            if (!Manager.useEglVideo())
            {
                CameraManager cm = (CameraManager) c;
                Camera camera = cm.getCamera();
                // Each buffer holds one NV21 preview frame at 12 bits per pixel. A 640x480 preview
                // needs 640*480*12/8 = 460800 bytes.
                int bufferSize;
                Camera.Size size = camera.getParameters().getPreviewSize();
                int width = size.width;
                int height = size.height;
                // about ImageFormat.YV12 and ImageFormat.NV16,else, see the
                // doc
                bufferSize = (width * height * ImageFormat
                        .getBitsPerPixel(ImageFormat.NV21)) / 8;

                if (20 == Manager.deviceType)
                {
                    bufferSize += 16;  
                }
                
                // Two buffers let the camera fill one while the callback works on the other.
                camera.addCallbackBuffer(new byte[bufferSize]);
                camera.addCallbackBuffer(new byte[bufferSize]);
                cm.getCamera().setPreviewCallbackWithBuffer(previewCallback);
            }            
        }
        else
        {
            Log.e("SVRecorder", "camera type is not CameraManager");
        }        
    }

    @Override
    final int getCodecType() {
        // The encoder is created here when absent, so the codec type is known before prepare
        // configures it.
        if (null == encoder)
        {
            encoder = VideoEncoder2.create();
        }
        return encoder.getCodecType();
    }
}
