/*
 * Records camera video with Android MediaRecorder as 3GP with H.264 and, when enabled, AMR-NB
 * audio, writing into the file descriptor of a RecorderOutput. One shared instance is used in the
 * order prepare, startRecording, stopRecording. prepare first records a sample file for the
 * current resolution and orientation, so that native readMagicData can read from it. While
 * connected and not in audio passthrough, a reader thread copies the growing output into
 * FileCache. isRecording, connecting and recordSession are shared between the caller and that
 * thread.
 */
package cn.com.zalviza.core;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.util.List;

final class HRecorder extends Recorder implements MediaRecorder.OnErrorListener,
        MediaRecorder.OnInfoListener {

    /**
     * Taken from CameraManager in prepare; it is unlocked for each recorder setup and reconnected
     * after each release.
     */
    Camera camera;
    
    private MediaRecorder mMediaRecorder=null;    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HRecorder instance;
    private static final String TAG="HRecorder";
            
    private static final int ENCODER_ID=MediaRecorder.VideoEncoder.H264;
    
    /**
     * Created by prepare; it is released and set to null by the reader thread when that thread
     * ends, or by releaseRecorder when no reader thread runs.
     */
    RecorderOutput recordSession = null;
    /**
     * Each read copies at most 51,200 bytes before passing them on.
     */
    byte [] buffer = new byte[50*1024];    
    /**
     * Counts the bytes forwarded to FileCache in the current recording; the total goes to
     * onRecordFinished.
     */
    private int pumpedDataSize=0;
    private long startTS=0;
    private Thread thread=null;
    private String sampleFilename;
    /**
     * The connection state is read once at startRecording; the reader loop runs only while it is
     * true.
     */
    boolean connecting=true;
    
    static {
       System.loadLibrary("xavc2");
    }
    
    private HRecorder() {
        isRecording = false;
    }

    static HRecorder getInstance() {
        if (instance == null) {
            instance = new HRecorder();
        }
        
        return instance;
    }
    
    @Override
    final List<Manager.Resolution> getResolutions()
    {
        CameraBase cameraBase = CameraBase.getInstance();
        if (cameraBase instanceof CameraManager) { 
            return ((CameraManager)cameraBase).getSupportedResolutions();
        } else {
            Log.e(TAG, "cannot get general camera's parameter");
            return null;
        }        
    }
    
    /**
     * Native helper that takes the sample file path and returns bytes read from that file.
     */
    final native static  byte[] readMagicData(String filename);
    		
    @Override
    final boolean prepare() 
    {
        try {
            CameraBase cameraBase = CameraBase.getInstance();
            if (cameraBase instanceof CameraManager) {
                // general camera
                
                if (CameraBase.getInstance().isOpened()==false)
                {
                    CameraBase.getInstance().open();                    
                }
                
                camera = ((CameraManager)cameraBase).getCamera();
                
                // The sample name is width, height and then p or l: 640x480 in portrait gives
                // 640480_p in the app's private files folder.
                File ff = Manager.getActivity().getFileStreamPath(
                        String.format("%s%s_%s", 
                                Manager.videoResolution.width,
                                Manager.videoResolution.height,
                                Manager.portrait?"p":"l"));
                
                sampleFilename = ff.getAbsolutePath();
                    
                // A sample is recorded only when none exists for these settings, so later prepares
                // skip this step.
                if (ff.isFile()==false)
                {
                    // prepare magic sample file, 
                    // start recorder to make sf
                    
                    try {
                        if (configureRecorder(null, sampleFilename)==false) return false;
                        
                        try {
                            // Portrait sets a 90 degree hint, the same as startRecording does, so
                            // the sample matches real recordings.
                            if (Manager.portrait) {
                                mMediaRecorder.setOrientationHint(90);
                            }
                            mMediaRecorder.prepare();
                            mMediaRecorder.start();
                        }  catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "try to make sample data fail: "+e.toString());
                            releaseRecorder();
                            isRecording = false;
                            return false;
                        }
                        
                        // check its size
                        boolean sampleOK = false;
                        // Polls up to 200 times at 100 ms, about 20 seconds, until the sample
                        // grows past 20,480 bytes.
                        for (int i=0; i<20*10; i++) {
                            Thread.sleep(100);
                            File sampleFile = new File(sampleFilename); 
                            if (sampleFile.isFile() && sampleFile.exists()) {
                                long size = sampleFile.length();
                                if (size>20*1024) {
                                    Log.i(TAG, "create sf ok!");
                                    sampleOK = true;
                                    break;
                                } 
                            }                                                                
                        }
                        
                        try {
                            // stop can throw when too little was recorded; the recorder is reset
                            // and released either way.
                            mMediaRecorder.stop();
                        } catch (RuntimeException e) {
                            Log.e(TAG, "stop fail: "+e.getMessage());
                        }
                        mMediaRecorder.reset();
                        mMediaRecorder.release();
                        mMediaRecorder = null;
                        
                        try {
                            // reconnect takes the camera back after configureRecorder unlocked it
                            // for MediaRecorder.
                            camera.reconnect();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception reconnect comera when prepare sample file");                            
                        }
                        
                        // This failure is returned only after cleanup, so the camera is already
                        // reconnected.
                        if (sampleOK==false) {
                            Log.e(TAG, "cannot create sf!");
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Can't prepare sample data "+e.getMessage());
                        return false;
                    }
                }                                    
                
            } else {
                Log.e(TAG, "prepare fail, because not genera camera");
                return false;
            }
        
        } catch (Exception e) {
            Log.e(TAG, "Error when prepare sample directory "+e.getMessage());
            return false;
        }
        
        // Reached only once the sample exists; the result is that of RecorderOutput.prepare with
        // the save-to-local setting.
        recordSession = new RecorderOutput();
        
        return recordSession.prepare(Manager.saveToLocal);
    }
    
    /**
     * Resets and reuses the recorder or makes a new one, then applies settings in the order the
     * MediaRecorder state machine needs: camera and sources, output format, size and encoders,
     * preview, output. filename wins over fd. Returns false only when there is no preview surface.
     */
    private boolean configureRecorder(FileDescriptor fd, String filename) 
    {
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        } else {
            mMediaRecorder.reset();
        }
        
        // The camera must be unlocked before setCamera so MediaRecorder can take it;
        // camera.reconnect undoes this after release.
        camera.unlock();
        mMediaRecorder.setCamera(camera);
        
        // Set sources
        if (Manager.recordAudio) {
                mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setVideoSize(Manager.videoResolution.width, Manager.videoResolution.height);
        mMediaRecorder.setMaxDuration(0);
        
        // The sampling rate, channel count and bit rate setters exist from API 8; audio is 8 kHz
        // mono at 12,200 bit/s.
        if (Manager.recordAudio && Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
            mMediaRecorder.setAudioSamplingRate(8000);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioEncodingBitRate(12200);
        }  
        
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
            mMediaRecorder.setVideoEncodingBitRate(Manager.maxBufferSize);            
        }           
               
        try {
            Log.i(TAG, "FPS: "+Manager.fpsMin);
        } catch (Exception e) {
            Log.w(TAG, "Exception when set fps,  "+e.toString());
        }
        
        try {
            mMediaRecorder.setVideoSize(Manager.videoResolution.width, Manager.videoResolution.height);
        } catch (Exception e) {
            Log.w(TAG, "Exception when set video size: "+e.toString());
        }
        
        try {
            // A failure here is only logged, and the setup goes on.
            mMediaRecorder.setVideoEncoder(ENCODER_ID);
         } catch (Exception e) {
            Log.w(TAG, "Exception when set encoder: "+e.toString());
         }
        
        
        if (Manager.recordAudio) {
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        
        // MediaRecorder needs a preview surface when recording from the camera, so setup stops
        // here without one.
        if (Manager.previewHolder!=null) {
            mMediaRecorder.setPreviewDisplay(Manager.previewHolder.getSurface());
        } else {
            Log.e(TAG, "surface holder is null! cannot set preview display");
            return false;
        }

        
        if (filename!=null) {
            mMediaRecorder.setOutputFile(filename);
        } else {
            mMediaRecorder.setOutputFile(fd);
        }
        
        // The listeners are attached last; releaseRecorder detaches them before stop.
        mMediaRecorder.setOnInfoListener(this);
        mMediaRecorder.setOnErrorListener(this);
        
        return true;
    }
    
    @Override
    final boolean startRecording() {
        Log.i(TAG, "Start HRecoding...");
        
        // A set thread means the last reader has not finished; thread is cleared only at the end
        // of its run.
        if (thread!=null) {
            Log.e(TAG, "last recorder thread have not exit");
            return false;
        }
        
        // Needs recordSession from a successful prepare; the recorder writes into its descriptor.
        if (configureRecorder(recordSession.getFileDescriptor2(), null)==false) return false;
        
        try {            
            // The orientation hint must be set before prepare.
            if (Manager.portrait) {
                mMediaRecorder.setOrientationHint(90);
            }
            mMediaRecorder.prepare();
            mMediaRecorder.start();                        
            pumpedDataSize=0;
            
            try {
                startTS = System.currentTimeMillis();
            } catch (Exception e) {
                // ignore
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Start recorder fail: "+e.toString());
            // On failure the recorder is released and the camera reconnected before false is
            // returned.
            releaseRecorder();
            isRecording = false;
            return false;
        }
            
        isRecording = true;        
        Log.i(TAG, "Start HRecoding ok.");
                
        // With passthrough or no connection, no reader thread starts, and releaseRecorder reports
        // completion instead.
        connecting = VsConnectionThread.getInstance().isConnected();
        // The reader thread takes over recordSession here: when its loop ends, it releases the
        // session and reports onRecordFinished.
        if (Manager.audioPassthrough==false && connecting) {                                    
            thread = new Thread(new Runnable() {                                       
                            @Override
                            public final void run() {
                                if (recordSession==null) {
                                    return;
                                }
                                
                                FileCache fc = FileCache.getInstance();
                                RecorderOutput handle = recordSession;
                                DataInputStream is = handle.getInputStream();
                                if (is==null)
                                    return;
                                
                                try {                                    
                                    while (connecting) 
                                    {                                                                          
                                        // No data yet: if recording has stopped this is end of
                                        // file, otherwise the loop checks again at once.
                                        int available = is.available();                                                                               
                                        if (available<=0) 
                                        {
                                            // no data available now
                                            
                                            if (isRecording==false)
                                            {
                                                // no data can be read, EOF  
                                                Log.i(TAG, "video file eof");
                                                break;
                                            }
                                            
                                            continue;
                                        }
                                        
                                    
                                        // Reads are capped at the buffer size: with 80,000 bytes
                                        // available, 51,200 are read now and the rest on the next
                                        // pass.
                                        if (available>=buffer.length) available=buffer.length;
                                       
                                        int count;
                                        count = is.read(buffer, 0, available);
                                                                                                                                                                                  
                                        if (count>0) {                                            
                                            pumpedDataSize+=count;
                                            fc.writeFileData(buffer, count);
                                        } else {
                                            // A read of zero or fewer bytes ends the loop, as end
                                            // of file does.
                                            Log.i(TAG, "read video file error");
                                            break;     
                                        }
                                    }                                                                        
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception when read recorder's stream:"+e.getMessage());
                                    e.printStackTrace();
                                }
                                
                                Log.i(TAG, "video file reading stop");                                
                                // After the loop the session is released, and the byte count and
                                // elapsed milliseconds go to onRecordFinished. thread is then
                                // cleared so a new recording may start.
                                recordSession.release();    
                                recordSession = null;
                                
                                Manager.getHandler().onRecordFinished(pumpedDataSize, 
                                        (int)(System.currentTimeMillis()-startTS));                                                
                                thread = null;
                                
                                // A heartbeat is sent only if the connection flag still holds.
                                if (connecting)
                                    Manager.sendHeartbeat();
                                
                                return;
                           
                               
                            }
                    });
            
            thread.start();
        }
        
        return true;
    }
    
    /**
     * Returns readMagicData for the sample file chosen in prepare.
     */
    final byte[] getMagicData()
    {
        return readMagicData(sampleFilename);
    }
    
    /**
     * Returns false when no recorder exists. The listeners are detached before stop so no
     * callbacks arrive while it stops. Setting isRecording to false lets the reader thread end on
     * its next empty read.
     */
    private boolean releaseRecorder() 
    {
        if (mMediaRecorder != null) {
            Log.v(TAG, "Releasing HRecorder...");
            if (isRecording)
            {
                try {
                    mMediaRecorder.setOnErrorListener(null);
                    mMediaRecorder.setOnInfoListener(null);
                    mMediaRecorder.stop();  
                } catch (RuntimeException e) {
                    Log.e(TAG, "stop fail: "+e.getMessage());
                }
                isRecording = false;
            }
            
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            Log.v(TAG, "Releasing HRecorder ok.");
                                    
            try {
                // Gives the camera back after MediaRecorder used it.
                camera.reconnect();
            } catch (Exception e) {
                Log.w(TAG, "Exception when reconnect camera");
            }
            
            // Tests the same flags that startRecording used to decide on the reader thread;
            // elapsed time is counted from the start of recording.
            if (recordSession != null && (Manager.audioPassthrough || connecting==false))
            {
                Manager.getHandler().onRecordFinished(recordSession.getFileSize(), 
                        (int)(System.currentTimeMillis()-startTS));                                        
                recordSession.release();  
                recordSession = null;
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    final void stopRecording() 
    {
        releaseRecorder();
    }

    
    /**
     * Info events are only logged and change no state.
     */
    public final void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case  MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
                Log.d(TAG, "MEDIA_RECORDER_INFO_UNKNOWN");
                break;
            case  MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                break;
            case  MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                Log.d(TAG, "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                
                break;
                        
            default:
                break;
        }
    }
    
    
    public final void onError(MediaRecorder mr, int what, int extra) {
        switch (what) {
            case  MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                Log.d(TAG, "MEDIA_RECORDER_ERROR_UNKNOWN");
                // An unknown error marks recording as stopped, so the reader thread ends on its
                // next empty read.
                isRecording = false;
                break;
            default:
                break;
        }
        
    }

    @Override
    final int getCodecType() {
		return 113;
	}  
    
    
    
}
