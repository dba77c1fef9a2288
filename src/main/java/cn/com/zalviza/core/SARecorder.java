/*
 * Captures microphone audio at 8000 Hz mono 16-bit, encodes it to AMR-NB and pushes each frame to
 * FileCache on a worker thread. start launches the worker while the shared state is STARTED, and
 * stop sets another state and joins it. Muting releases the microphone and substitutes one-byte
 * 0x7c frames spaced 20 ms apart. Unmuting reopens the microphone and back-fills frames for the
 * time that took, so timestamps keep advancing. Frames are dropped, not queued, while Manager
 * reports PAUSE.
 */
package cn.com.zalviza.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

final class SARecorder extends AudioRecorder {	

	private static final String TAG = "SARecorder";
	
	private static final int RECORDER_BPP = 16;
	
	private static final int RECORDER_SAMPLERATE = 8000;
	
	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
	
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	private int bufferSize = 0;
	
	private Thread thread;

	/**
	 * 320 bytes is 160 16-bit samples, which is 20 ms at 8000 Hz, so each frame adds 20 to
	 * timestamp.
	 */
	private static final int FRAME_SIZE = 320;// 160*2
	
	private byte[] pcm_data = new byte[FRAME_SIZE];
	
	int timestamp = 0;
	
	private static SARecorder instance = null;
	
	private AmrNbCodec amrCodec = null;
	
	private byte[] encoded_data = new byte[500];
	
	private Runnable worker = new Runnable() {
		@Override
		public void run() {
			Thread.currentThread().setName("SARecorder");
			bufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
			AudioRecord recorder = null;
			timestamp = 0;
			FileCache fc = FileCache.getInstance();
			int encoded_frame_len = 0;
			long start_mute_ts = System.currentTimeMillis();
			int mute_frame_cnt = 0;
			long mute_timestamp = 0;
		    while(AudioRecorder.state == STATE.STARTED) {
		    	encoded_frame_len = 0;
				if(isMute) {
					// Only on the first muted pass: remember when muting began and the timestamp
					// reached, then drop the recorder.
					if (recorder != null) {
						start_mute_ts = System.currentTimeMillis();
						mute_timestamp = timestamp;
						recorder.stop();
						recorder.release();
						recorder = null;
						mute_frame_cnt = 0;
					}
					long now = System.currentTimeMillis();
					// Frame n goes out once 20*n ms of muted time have passed, stamped with the
					// real elapsed time, e.g. at 41 ms the third frame gets mute_timestamp+41.
					if( (now - start_mute_ts) >= 20*mute_frame_cnt ) {
						mute_frame_cnt++;
						encoded_data[0] = (byte)0x7c;
						encoded_frame_len = 1;
						timestamp = (int) (mute_timestamp+(now - start_mute_ts));
					} else {
						try {
							// The push below still runs on this pass, with a length of 0.
							Thread.sleep(1,0);
						} catch (Exception e) {							
						}
					}
				} else {
					if (recorder == null) {
						long bs = System.currentTimeMillis();
						recorder = startSystemRecorder();
						// Fills the time startSystemRecorder took: tx steps down by 20 while it is
						// at least 0, e.g. 45 ms gives 45, 25, 5, so three frames and 60 added to
						// timestamp, and even 0 ms gives one.
						for (long tx = System.currentTimeMillis()-bs;tx>=0;tx-=20) {
							encoded_data[0] = (byte)0x7c;
							encoded_frame_len = 1;
							timestamp +=20;
							if(Manager.RecordStatus.PAUSE != Manager.getRecordStatus()){
								fc.pushAudioData(ENCODER_TYPE_AMR_NB, encoded_data, 0, encoded_frame_len, timestamp);
							}
						}
					}
					int readed = recorder.read(pcm_data, 0, FRAME_SIZE);
					if (readed <= 0) {
						Log.i(TAG, "read audio data error");
						// Leaving the loop ends the stream and releases the recorder below.
						state = STATE.STOPED;
						break;
					}
					encoded_frame_len = amrCodec.encode(pcm_data, 0, FRAME_SIZE, encoded_data);
					timestamp += 20;
				}	
				// Pushed only outside PAUSE, while timestamp keeps advancing during a pause.
				if(Manager.RecordStatus.PAUSE != Manager.getRecordStatus()){
					fc.pushAudioData(ENCODER_TYPE_AMR_NB, encoded_data, 0, encoded_frame_len, timestamp);
				}
			}
			// An audio-only stream is ended here once the loop exits.
			if(!Manager.hasVideo) {
				Manager.endStream();
			}
			if( recorder != null ) {
				recorder.stop();
				recorder.release();
				recorder = null;
			}
		}
	};
	
	static SARecorder getSingleton(){
		if (instance == null) {
			instance = new SARecorder();
		}
		return instance;
	}
	
	private SARecorder() {
		super();
		amrCodec = new AmrNbCodec();
		amrCodec.init(1, 8000, AmrNbCodec.MODE_MR122, 0);
	}

	@Override
	boolean start(int encode_type) {
		// A second start while running does nothing and still returns true.
		if(state != STATE.STARTED) {
			state = STATE.STARTED;
			thread = new Thread(worker);
			thread.start();
		}
		return true;
	}
	
	@Override
	final void stop(){
		if(state == STATE.STARTED && thread != null){
			Log.i(TAG, "Stop Audio Recorder...");
			// Any state but STARTED ends the worker loop, and join waits until the worker has
			// released the recorder.
			state = STATE.RELEASED;
			try {
				thread.join();
			} catch (Exception e) {
				
			}
		}
	}
	
	@Override
	final boolean toggleMute(boolean onoff){
		isMute = onoff;
		return isMute;
	}

	@Override
	final boolean isMute() {
		return isMute;
	}
	
	@Override
	void release(){
		stop();
	}
	
	private AudioRecord startSystemRecorder() {
		 AudioRecord recorder = 
			new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS, 
				RECORDER_AUDIO_ENCODING, bufferSize);
		 recorder.startRecording();
		 return recorder;
	}
	
	public void finalize() {
		amrCodec.exit();
	};
	
	static AudioRecorder getInstance(){	
		return getSingleton();
	}
}
