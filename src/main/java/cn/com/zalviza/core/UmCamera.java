/*
 * Drives a UM030CCamera device through a static handle, a preview rectangle and a capture thread
 * started by startCapture. startCapture picks the device capture size from Manager.videoResolution
 * and starts the device. Only if that succeeds does it start a thread that polls fetchBuffer,
 * draws raw frames into Manager.previewSurface while previewing, and sends encoded frames once the
 * H.264 parameter header is cached. running and previewing are shared between callers and that
 * thread: stopCapture clears running and joins, stopPreview clears previewing, and the thread
 * clears both when it ends.
 */
package cn.com.zalviza.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.synetec.um030cviewor.UM030CCamera;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * ACamera over a UM030CCamera device. One capture thread fetches frames, draws the preview with
 * face boxes, and passes H.264 data to UmRecorder.
 */
final class UmCamera extends ACamera
{    
    private static String tag = "UmCamera";
    /**
     * Static device handle created once by the constructor and shared with reopenCamera and
     * isExist.
     */
    static UM030CCamera camera = null;
    /**
     * resolutionIndex and captureHeight are read only when the thread restarts the device.
     */
    private int resolutionIndex = 2;
    /**
     * Capture indices passed to the device: 0 for 1280x720, 1 for 640x480, 2 for 320x240.
     */
    final int captureSizeIndex0 = 0;
    final int captureSizeIndex1 = 1;
    final int captureSizeIndex2 = 2;
    private int captureHeight = 480;
    private final int previewSizeIndex0 = 0;
    private final int previewSizeIndex1 = 1;
    private final int previewSizeIndex2 = 2;
    private Thread captureThread = null;
    private boolean running = false;
    /**
     * Header bytes, up to the first start code after both SPS and PPS, from the first frame that
     * carries them. Null until found and reset at each thread start.
     */
    byte[] h264Params = null;
    /**
     * RGB_565 uses two bytes per pixel, and copyPixelsFromBuffer needs the raw buffer to hold at
     * least width*height*2 bytes.
     */
    private Bitmap frameBitmap;
    /**
     * Centered target area on the surface, computed when capture starts with a surface present.
     */
    private Rect previewRect;
    boolean captureFlag = false; 
    private static UmCamera instance = null;
    
    private UmCamera()
    {
        camera = new UM030CCamera();
        frameBitmap = Bitmap.createBitmap(camera.getPreviewWidth(), camera.getPreviewHeight(), Bitmap.Config.RGB_565); 
        // The open result is only logged; a failed open leaves the instance in place, and isExist
        // can retry.
        openCamera();
    }
    
    private static boolean openCamera()
    {
        // Device calls report success as 0.
        if (0 != camera.openCamera())
        {
            Log.w(tag, "open unic camera fail");
            return false;
        }
    
        return true;
    }
    
    static UmCamera getSingleton()
    {
        if (null == instance)
        {
            instance = new UmCamera();
        }
        
        return instance;
    }

    static boolean reopenCamera()
    {
        // The device is shut down first, so the open starts from a closed device.
        camera.shutdownCamera();
        return openCamera();
    }
    
    final boolean startCapture()
    {
        // A call while capture already runs returns true at once, so startPreview during a
        // recording only turns drawing on.
        if (running)
        {
            return true;
        }
        running = true;
        // start preview
        if (null != Manager.previewSurface)
        {
            camera.getPreviewWidth();
            camera.getPreviewHeight();
            int previewW = Manager.previewSurface.getWidth();
            int previewH = Manager.previewSurface.getHeight();
            // fit a 320x192 frame into the preview surface
            float scale = previewW / 320.0f;
            float yScale = previewH / 192.0f;
            // Worked example: a 1280x720 surface gives scale min(4.0, 3.75) = 3.75, a 1200x720
            // frame area, and a rectangle from (40,0) to (1240,720).
            scale = (scale < yScale)?scale:yScale;
            int w = (int)(320.0f*scale);
            int h = (int)(192.0f*scale);
            previewRect = new Rect((previewW-w)/2, (previewH-h)/2, (previewW-w)/2+w, (previewH-h)/2+h);
       Log.i(tag, "Current Preview weight: " + previewW + " height: " + previewH);
        }
       
        // Any other size keeps index 0, so the device captures at 1280x720, as the log line
        // states.
        int resolution = 0;
        if ((1280 == Manager.videoResolution.width) && (720 == Manager.videoResolution.height))
        {
            resolution = captureSizeIndex0;
            Log.i(tag, "capture with 1280x720");
        }
        else if ((640 == Manager.videoResolution.width) && (480 == Manager.videoResolution.height))
        {
            resolution = captureSizeIndex1;
            Log.i(tag, "capture with 640x480");
        }
        else if ((320 == Manager.videoResolution.width) && (240 == Manager.videoResolution.height))
        {
            resolution = captureSizeIndex2;
            Log.i(tag, "capture with 320x240");
        }
        else
        {
            Log.e(tag, String.format("ignore unspport resolution %dx%d with 1280x720", 
                    Manager.videoResolution.width, Manager.videoResolution.height));
        }
        
        
        // The capture thread runs only when the device accepted the capture request; otherwise
        // running is cleared again, so a later call retries.
        if (0 == camera.startCapture(resolution, Manager.maxBufferSize))
        {
            captureThread = new Thread(new Runnable() {
                // Counts consecutive fetch failures; any successful fetch resets it.
                private int failCount = 0;
                @Override
                public void run() {
                    // The recorder is looked up once per thread start; it is null unless the
                    // active recorder is a UmRecorder.
                    VideoRecorder rec = VideoRecorder.getInstance();
                    UmRecorder recorder = null;
                    if (rec instanceof UmRecorder)
                    {
                        recorder = (UmRecorder) rec;
                    }
                    h264Params = null;
                    Log.i(tag, "thread engine start run");
                    while (running)
                    {
                        // check if need restart camera
                        if (5 == failCount)
                        {
                            // try restart
                            camera.stopCapture();
                            camera.shutdownCamera();
                            // Capture is restarted only after a 0 result from reopening. Any
                            // nonzero result waits 100 ms and leaves the loop, which ends the
                            // thread.
                            int restartRet = camera.openCamera();
                            if (0 == restartRet)
                            {
                                restartRet = camera.StartCapture(resolutionIndex, 0, Manager.maxBufferSize, captureHeight);
                            }
                            if (0 != restartRet) // restart fail, finish capture task
                            {
                                try
                                {
                                    Thread.sleep(100);
                                } catch (Exception e) 
                                {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            // A successful restart clears the failure count.
                            failCount = 0;
                        }
                        
                        // Fresh arrays each pass. The code reads hwSize[0] as the raw frame size,
                        // hwSize[3] as the face count and hwLen[0] as the encoded data length.
                        int[] hwSize = new int[4];
                        int[] hwLen = new int[4];
                        int ret;
                        if ((ret = camera.fetchBuffer(hwSize, hwLen)) != 0)
                        {
                            failCount++;
                            // The fifth consecutive failure ends the thread.
                            if (5 == failCount)
                            {
                                Log.e(tag, "try open camera 5 times fail");
                                break;
                            }
                        }
                        else
                        {
                            failCount = 0;
                        }
                        
                        if (0 == ret)
                        {
                            // Drawing needs previewing, a surface and a raw frame; otherwise the
                            // thread sleeps 20 ms, so a pass without drawing takes at least that
                            // long.
                            if (previewing && null != Manager.previewSurface && hwSize[0] > 0)
                            {
                                byte[] data = camera.getRawBuffer();
                                int faceCount = hwSize[3];
                                int[] faceInfo = camera.getFrameInfo(); 
                                ByteBuffer buffer = ByteBuffer.wrap(data);
                                frameBitmap.copyPixelsFromBuffer(buffer);
                                Canvas canvas = null;
                                // A null canvas skips drawing this frame; encoded data below is
                                // still handled.
                                if (null != (canvas = Manager.previewSurface.getHolder().lockCanvas()))
                                {                                     
                                    // A null source rectangle makes drawBitmap scale the whole
                                    // bitmap into previewRect.
                                    canvas.drawBitmap(frameBitmap, null, previewRect, null);
                                    if (faceCount > 0)
                                    {
                                        // mark the detected faces
                                        Paint paint = new Paint();
                                        paint.setColor(Color.RED);
                                        paint.setStyle(Paint.Style.STROKE);
                                        paint.setStrokeWidth(2.0f);
                                        int left = 0;
                                        int top = 0;
                                        int width = 0;
                                        // Worked example: faceInfo holds five ints per face, and
                                        // the first three are read as x, y and size in bitmap
                                        // pixels. With previewRect 1200 wide from left 40 and a
                                        // 320-wide bitmap, scale is 3.75, so x = 40 maps to 40 +
                                        // 150 = 190, and each box is a square of size*3.75 rounded
                                        // by +0.5.
                                        float scale = previewRect.width() / (float)frameBitmap.getWidth();
                                        for (int i = 0; i < faceCount; i++)
                                        {         
                                            left = previewRect.left + (int)(faceInfo[5*i+0] * scale + 0.5f);
                                            top = previewRect.top + (int)(faceInfo[5*i+1] * scale + 0.5f);
                                            width = (int)(faceInfo[5*i+2] * scale + 0.5f);
                                            Rect area = new Rect(left, top, left+width, top+width); 
                                            canvas.drawRect(area, paint);
                                        }
                                    }                                                                           
                                    // Posting pairs with lockCanvas; it shows the frame and
                                    // releases the surface for the next lock.
                                    Manager.previewSurface.getHolder().unlockCanvasAndPost(canvas);
                                }
                            }
                            else
                            {
                                try {
                                    Thread.sleep(20);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            
                            if (hwLen[0] > 0)
                            {
                                byte data[] = camera.getImageBuffer();
                                // 103 and 104 have low five bits 7 and 8, the H.264 SPS and PPS
                                // NAL types. The header search therefore runs on a frame that
                                // opens with a parameter set, and only until a header is cached.
                                if (((103 == data[4]) || (104 == data[4])) && null == h264Params)
                                {
                                    // parse h264 params
                                    int h264Size = 0;
                                    boolean gotSps = false;
                                    boolean gotPps = false;
                                    boolean findHeader = false;
                                    // Worked example: with 00 00 00 01 start codes for SPS at 0,
                                    // PPS at 16 and a slice at 24, the first two set their flags.
                                    // The start code at 24 ends the search, and the first 24 bytes
                                    // are cached.
                                    for (int i = 0; i + 4 < data.length; i++)
                                    {
                                        if ((0 == data[i]) && (0 == data[i+1]) && (0 == data[i+2]) && (1 == data[i+3]))
                                        {
                                            int type = data[i+4]&0x1f;
                                            if (7 == type)
                                            {
                                                gotSps = true;
                                                continue;
                                            }
                                            if (8 == type)
                                            {
                                                gotPps = true;
                                                continue;
                                            }
                                            if (gotSps && gotPps)
                                            {
                                                h264Size = i;
                                                findHeader = true;
                                                h264Params = new byte[i];
                                                System.arraycopy(data, 0, h264Params, 0, i);
                                                Log.i(tag, "h264 param data len:" + i);
                                                // break leaves only the scan loop.
                                                break;
                                            }
                                        }
                                    }
                                    if (!findHeader)
                                    {
                                        Log.e(tag, "parse h264 param fail");
                                    }

                                    // Without a recorder the frame is skipped, and continue begins
                                    // the next capture pass.
                                    if ((h264Size < 0) || (null == recorder))
                                    {
                                        continue;
                                    }
                                    
                                    // The header bytes go out first; because h264Params is now
                                    // set, the check below then sends the whole frame as well.
                                    recorder.sendFrame(data, h264Size);
                                }
                                    
                                // Until a header is cached, encoded frames are not passed on.
                                if ((null != h264Params) && (null != recorder))
                                {
                                    recorder.sendFrame(data, hwLen[0]);
                                }
                            }
                        }
                    }

                    Log.i(tag, "camera thread exit");
                    // previewing and running are cleared whenever the thread ends, including after
                    // five failed fetches, so a later startCapture starts it again.
                    previewing = false;
                    running = false;
                }

            });
            
            captureThread.start();
        }
        else
        {
            running = false;
            return false;
        }
        
        
        return true;
    }
    
    @Override
    final boolean startPreview()
    {
        // A second call returns false. The first sets previewing before startCapture, so an
        // already running thread starts drawing; startCapture's own result is not returned.
        if (previewing)
        {
            Log.i(tag, "preview is alread running");
            return false;
        }
        previewing = true;
        startCapture();           
        return true;
    }
    
    final boolean stopCapture()
    {
        // If the thread already ended on its own, running is false and the device's stopCapture is
        // not called here.
        if (!running)
        {
            return true;
        }
        
        try
        {
            running = false;
            // join waits until the thread finishes its current pass and sees running cleared.
            captureThread.join();
        } catch (Exception e) 
        {
            Log.e(tag, "wait camera thread stop exception: " + e.toString());
        }
        camera.stopCapture();
        return true;
    }
    
    @Override
    final boolean stopPreview()
    {
        if (!previewing)
        {
            Log.i(tag, "preview is alread stop");
            return false;
        }        
               
        previewing = false;
        VideoRecorder rec = VideoRecorder.getInstance();
        // Capture keeps running while the active recorder records. Only drawing stops, because
        // previewing is now false.
        if (!rec.isRecording)
        {
            stopCapture();
        }
            
        return true;
    }
    
    @Override
    final List<Camera.Size> getSupportedPictureSizes()
    {
        // Picture sizes, parameters and still photos are not offered by this camera; these methods
        // return null.
        return null;
    }

    @Override
    final void doRelease() 
    {
        if (null != camera)
        {
            // Releases the device; the static reference itself stays set.
            camera.releaseCamera();
        }
    }
    
    /**
     * Get the list of frame rates for preview of the default camera.
     * @return List of available frame rates.
     */
    @Override
    final List<int[]>  getSupportedFps()
    {
        // A single fixed range whose minimum and maximum are both 25 fps.
        List<int[]> fps = new ArrayList<int[]>();
        int[] f = new int[2];
        f[0] = f[1] = 25;
        
        fps.add(f);
        return fps;
    }

    final String getParameter(String key, int param1, int param2) {
        return null;
    }    

    /**
     * The device exists when its driver finds it again, so the camera reopens.
     */
    final boolean isExist()
    {
        return reopenCamera();
    }

    @Override
    final String takePicture(String path, int photo_width, int photo_height)
    {
        return null;
    }

    @Override
    final void setCameraParameters()
    {
    }
}
