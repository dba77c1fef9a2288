/*
 * Captures microphone audio on a background thread as 20 ms AMR-NB frames and passes them to the
 * shared FileCache. setMode starts the thread; stop sets state to RELEASED and joins it, which
 * ends the loop at its next check. muted, Manager.aecEnabled and Manager.playerAudioData are read
 * on every pass, so they can change while recording. Muting releases the AudioRecord and emits
 * one-byte silent frames paced by the wall clock; unmuting recreates it and first fills the
 * startup gap with silent frames. While Manager reports PAUSE, writes and the 20 ms timestamp
 * steps tied to them are skipped.
 */
package cn.com.zalviza.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.milalix.webrtc.audio.MobileAEC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records 8 kHz mono 16-bit PCM from the microphone, optionally cancels echo, encodes AMR-NB and
 * writes frames to FileCache with timestamps stepping by 20 ms. setMode() launches the thread and
 * stop() ends it.
 */
final class AudioRecorder2 extends MediaEngine 
{
    /**
     * Set on the first thread start and cleared by stop() only when the native canceller is
     * destroyed.
     */
    private MobileAEC aec;
    private AmrNbCodec amrEncoder = null;
    /**
     * 320 bytes hold 160 16-bit samples, which at 8 kHz is one 20 ms frame, matching the 20 ms
     * timestamp step.
     */
    private byte pcmBuffer[] = new byte[160 * 2];
    /**
     * Holds one encoded frame; its first byte is also overwritten for silent frames, which are
     * written with length 1.
     */
    private byte amrBuffer[] = new byte[500];
    /**
     * Frame timestamp in milliseconds. It is reset to 0 at each thread start and pre-incremented
     * by 20 on each write, so the first written frame carries 20.
     */
    int timestamp = 0;
    private int minBufferSize = 0;
    private Thread recordThread;
    private Runnable recordTask = new Runnable()
    {
        @Override
        public void run()
        {
            Thread.currentThread().setName("SARecorder");
            long lastRestartTS = 0;
            long lastAecTS = 0;
            int aecPreUsageCount = 0;
            AudioRecord recorderAudioRecord = null;
            minBufferSize = AudioRecord.getMinBufferSize(8000, 
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            timestamp = 0;
            FileCache fc = FileCache.getInstance();
            int processLen = 0;
            if (aec == null)
            {
                aec = new MobileAEC();
            }
            // The native canceller is created only when the library loaded; otherwise the flag
            // cleared below keeps the cancel step from running at all.
            if (MobileAEC.isLibraryLoaded())
            {
                MobileAEC.webrtc_aec_create(16000, 1, 160, 40); 
            }
            else
            {
                // Without the native library, echo cancellation is switched off globally until
                // stop() turns it back on.
                Manager.aecEnabled = false;
            }            

            // Runs until stop() changes state; a failed read can end the thread earlier.
            while (state == State.STARTED)
            {
                processLen = 0;
                // muted is the flag set by setMuted(), so false here means live capture.
                if (!muted)
                {
                    if (recorderAudioRecord == null)
                    {
                        // not muted, (re)start recording
                        long curTS = System.currentTimeMillis();
                        // A null recorder means this is the first pass or muting released the
                        // previous one, so unmuting always starts from a fresh AudioRecord.
                        recorderAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
                                8000, AudioFormat.CHANNEL_IN_MONO, 
                                AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                        recorderAudioRecord.startRecording();
                        long tmp = System.currentTimeMillis() - curTS;
                        // Worked example: if creating and starting the recorder took 45 ms, tmp
                        // runs 45, 25, 5 and three silent frames are written, advancing timestamp
                        // by 60. A 0 ms start still writes one frame.
                        while (tmp >= 0)
                        {
                            // Create silent frames for the startup time
                            amrBuffer[0] = 124;
                            if (Manager.RecordStatus.PAUSE != Manager.getRecordStatus())
                            {
                                fc.writeAudio(153, amrBuffer, 0, 1, timestamp += 20);
                            }
                            tmp -= 20;
                        }
                    }
                    
                    // In blocking mode read waits for samples, which paces live capture at about
                    // one frame per 20 ms.
                    int bufferReadResult = recorderAudioRecord.read(pcmBuffer, 0, pcmBuffer.length);
    
                    // A zero or negative read stops and releases the recorder and ends the thread at
                    // once, skipping the heartbeat after the loop.
                    if (bufferReadResult <= 0)
                    {
                        Log.i("SARecorder", "read audio data error");
                        recorderAudioRecord.stop();
                        recorderAudioRecord.release();
                        return;
                    }

                    // Use aec to remove echo
                    if (Manager.playerAudioData != null && Manager.aecEnabled)
                    {       
                        // Manager.playerAudioData serves as the far-end reference. The cleaned 160
                        // samples are written back as bytes into this fresh 320-byte buffer, and
                        // that buffer is encoded instead of pcmBuffer.
                        byte[] aecPlaySilence = new byte[320];
                        
                        // pcmBuffer holds 16-bit little-endian PCM, so both conversions must use
                        // the same byte order, or the canceller and encoder would see swapped
                        // bytes.
                        short[] aecRec = new short[pcmBuffer.length / 2];
                        
                        // byte array to shorts                        
                        ByteBuffer.wrap(pcmBuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(aecRec);
    
                        // cancel the echo of the played audio                        
                        MobileAEC.webrtc_aec_cancel_echo(aecRec, 
                            Manager.playerAudioData);
    
                        // back to bytes                    
                        ByteBuffer.wrap(aecPlaySilence).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(aecRec);
                        
                        // Get frame payload
                        processLen = amrEncoder.encode(aecPlaySilence, 0, 320, amrBuffer);
                    }
                    else
                    {
                        // Get frame payload
                        processLen = amrEncoder.encode(pcmBuffer, 0, 320, amrBuffer);
                    }
                }
                else
                {
                    if (recorderAudioRecord != null)
                    {
                        // muted now, stop recording and send silent frames instead
                        lastRestartTS = System.currentTimeMillis();
                        // The moment of muting is kept both as wall-clock time and as stream
                        // timestamp, so silent frames continue the timeline from where live audio
                        // stopped.
                        lastAecTS = timestamp;
                        aecPreUsageCount = 0;
                        recorderAudioRecord.stop();
                        recorderAudioRecord.release();
                        recorderAudioRecord = null;
                    }

                    long curTS = System.currentTimeMillis();
                    // Worked example: muted at timestamp 1000, the pass at 0 ms writes 1020. Once
                    // 20 ms have passed, the next pass writes 1000 + 20 + 20 = 1040. Passes before
                    // a slot is due sleep 1 ms and loop again.
                    if (curTS - lastRestartTS >= 20 * aecPreUsageCount)
                    {
                        aecPreUsageCount++;
                        // Create silent frames                
                        amrBuffer[0] = 124;
                        processLen = 1;                
                        // The timestamp is rebuilt from elapsed time instead of incremented, so a
                        // late pass jumps ahead rather than falling behind the clock.
                        timestamp = (int) (lastAecTS + (curTS - lastRestartTS));
                    }
                    else
                    {
                        try
                        {
                            Thread.currentThread().sleep(1, 0);
                        } catch (Exception e)
                        {
                        }
                        // continue skips the write, so nothing is produced until the next 20 ms
                        // slot is due.
                        continue;
                    }
                    
                }                
                // Write frame
                if (Manager.RecordStatus.PAUSE != Manager.getRecordStatus())
                {
                    // processLen is 1 for a silent frame and the encoder's payload length for a
                    // live one.
                    fc.writeAudio(153, amrBuffer, 0, processLen, timestamp += 20);  
                }
            }
            
            // Reached only when the loop ends through a state change, not after a failed read; the
            // heartbeat is sent only when video is not being recorded.
            if (!Manager.recordVideo)
            {
                Manager.sendHeartbeat();
            }
            
            // Releases a recorder still open at exit; after muting it is already null.
            if (recorderAudioRecord != null)
            {
                recorderAudioRecord.stop();
                recorderAudioRecord.release();
            }
        }
    };

    private static AudioRecorder2 instance = null;
    /**
     * Lazy singleton; the constructor creates the one AMR encoder that the instance keeps for its
     * lifetime.
     */
    static AudioRecorder2 getInstance()
    {
        if (instance == null)
        {
            instance = new AudioRecorder2();
        }
        return instance;
    }
    
    private AudioRecorder2()
    {
        amrEncoder = new AmrNbCodec();
        // init runs once per instance, and finalize calls exit on this same encoder.
        amrEncoder.init(1, 8000, 7, 0);
    }

    @Override
    final boolean setMode(int mode)
    {
        // A second call while started returns true without a second thread; the mode argument is
        // not read.
        if (state == State.STARTED)
        {
            return true;
        }
        state = State.STARTED;
        recordThread = new Thread(recordTask);
        recordThread.start();
        return true;
    }

    @Override
    final void stop()
    {
        if (state != State.STARTED || recordThread == null)
        {
            return;
        }
        Log.i("SARecorder", "Stop Audio Recorder...");
        // The state change ends the loop at its next check, and join waits for that, so the native
        // canceller is not destroyed while the thread may still call it.
        state = State.RELEASED;
        try
        {
            recordThread.join();
        } catch (Exception e)
        {
        }  
        // The canceller is destroyed only while the flag is still true, because a missing library
        // cleared it without creating one. The flag is then reset so the next start decides again.
        if (aec != null && Manager.aecEnabled)
        {
            MobileAEC.webrtc_aec_destroy();
            aec = null;
        }
        Manager.aecEnabled = true;
    }

    @Override
    final boolean setMuted(boolean mute)
    {
        // The recording thread reads this on each pass, so the change takes effect on the next 20
        // ms frame.
        muted = mute;
        return muted;
    }
    
    @Override
    final boolean isMuted()
    {
        return muted;
    }

    @Override
    final void release()
    {
        // Release only stops the thread; the encoder itself is freed in finalize.
        stop();        
    }
    
    @Override
    public final void finalize()
    {
        amrEncoder.exit();
    }
}
