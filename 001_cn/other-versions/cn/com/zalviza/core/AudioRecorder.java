/*
 * Captures microphone audio with MediaRecorder and forwards each encoded frame to FileCache as
 * AMR-NB (type 153) or AAC in ADTS framing (type 157). setMode configures and starts the recorder,
 * which writes into RecorderOutput's descriptor. It then launches a pump thread that reads the
 * encoded stream back from RecorderOutput's input stream, splits it into frames and stamps their
 * times. The pump runs while state is STARTED; stop() changes state and joins the thread, and the
 * thread itself stops and releases the recorder and output on its way out. Frames are dropped
 * while Manager reports PAUSE, and muting substitutes filler frames instead of stopping the
 * stream.
 */
package cn.com.zalviza.core;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;

final class AudioRecorder extends MediaEngine {
	private static AudioRecorder instance=null;
	private Thread pumpThread;
	
	MediaRecorder recorder = null;
	RecorderOutput output = null;
	
	int encoderType = MediaRecorder.AudioEncoder.AMR_NB;
	int outputFormat = MediaRecorder.OutputFormat.DEFAULT;

	/**
	 * Running AMR timestamp in milliseconds; it is advanced 20 ms before each written frame and
	 * zeroed when setMode starts a recording.
	 */
	int timestamp = 0;
	
	/**
	 * Whether the six-byte AMR file magic has been consumed; setMode clears it so each new
	 * recording checks the magic exactly once.
	 */
	boolean headerRead = false;
	int frameLength = 0;
	byte[] sampleBuffer = new byte[32];

	// 音频序包序号
	int sequence = 0; 
	
	final static byte[] amrMagic = new byte[]{'#','!','A','M','R','\n'};
	
	/**
	 * Holds one AMR frame, header byte plus payload, which is at most 32 bytes for the 12.2 kbit/s
	 * mode.
	 */
	byte[] frameBuffer = new byte[33];	
	
	private Runnable pumpTask = new Runnable(){
		long totalAudioFrames = 0;
		// Working buffer for one ADTS frame; it is replaced by a larger array when a frame
		// declares more than it holds, and the larger array is kept.
		byte[]data=new byte[256];
		@Override
		public void run() {	
			Thread.currentThread().setName("HARecorder");			
			DataInputStream dataInput = RecorderOutput.getInputStream();			
			totalAudioFrames = 0;			
			try{
				// Runs until another thread moves state off STARTED. stop() does that and then
				// joins this thread.
				while (State.STARTED == state) {		
					switch(outputFormat){
					case MediaRecorder.OutputFormat.AMR_NB:
						{
							DataInputStream input = dataInput;
							if (!headerRead) {
								input.readFully(frameBuffer, 0, amrMagic.length);
								for (int i = 0; i < amrMagic.length; ++i) {
									if (frameBuffer[i] != amrMagic[i]) {
										throw new Exception("invalid amr headed");
									}
								}
								headerRead = true;
								Log.i("HARecorder", "amr headed readed");
							}
							
							// Each AMR frame starts with a header byte whose value selects the
							// mode and so the frame's total size: 0x3C means 12.2 kbit/s and 32
							// bytes, so 31 more are read below.
							input.readFully(frameBuffer, 0, 1);
							
							switch (frameBuffer[0]) {
							case 0x04: frameLength = 13; break; // AMR 4.75kbit/s
							case 0x0C: frameLength = 14; break; // AMR 5.15kbit/s
							case 0x14: frameLength = 16; break; // AMR 5.90kbit/s
							case 0x1C: frameLength = 18; break; // AMR 6.70kbit/s
							case 0x24: frameLength = 20; break; // AMR 7.40kbit/s
							case 0x2C: frameLength = 21; break; // AMR 7.95kbit/s
							case 0x34: frameLength = 27; break; // AMR 10.2kbit/s
							case 0x3C: frameLength = 32; break; // AMR 12.2kbit/s
							case 0x44: frameLength = 6; break; // AMR SID
							case (byte) 0x7C: frameLength = 1; break; // AMR Null Frame
							default:
								throw new Exception(String.format("Unknown amr audio frame type: %x", frameBuffer[0]));
							}
							
							if(frameLength <= 0 || frameBuffer[0] == 0x00){
								break;
							}
							
							input.readFully(frameBuffer, 1, frameLength - 1);							
							
							// muted: replace the frame with an AMR null frame
							if(muted){
								frameBuffer[0] = 0x7C;
								frameLength = 1;
							}
							// timestamp only advances for frames that are written, so a pause
							// leaves no gap in AMR timestamps.
							if(Manager.RecordStatus.PAUSE!= Manager.getRecordStatus()){
								// 153: AMR-NB audio
								FileCache.getInstance().writeAudio(153, frameBuffer, 0, frameLength, timestamp += 20);
							}
						}
						break;
					case MediaRecorder.OutputFormat.AAC_ADTS:
						{
							DataInputStream input = dataInput;
							// Reads the 7-byte ADTS header and checks the sync word, whose first
							// 12 bits are all ones.
							input.readFully(data, 0, 7);
							if (data[0] == (byte)0xff && (byte)(data[1] & 0xf0) == (byte)0xf0) {
								int aacFrameLength = 0;
								// The 13-bit frame length spans bytes 3 to 5 and includes the
								// header: data[3]&3 = 0, data[4] = 0x20, data[5] = 0x60 gives
								// (0x20<<3) + 3 = 259, so 252 more bytes are read.
								aacFrameLength = ((data[3] & 0x3) << 11) + ((data[4] & 0xff) << 3) + ((data[5] & 0xe0) >> 5);
								if (data.length < aacFrameLength) {
									byte[] temp = new byte[aacFrameLength];
									System.arraycopy(data, 0, temp, 0, 7);
									data = temp;
								}
								input.readFully(data, 7, aacFrameLength-7);
								// The first frame of each recording is kept so it can stand in for
								// live audio while muted.
								if(firstFrame){
		                			firstFrameData = new byte[aacFrameLength];
		                			firstFrameSize = aacFrameLength;
		                			System.arraycopy(data, 0, firstFrameData, 0, aacFrameLength);
		                			firstFrame = false;
		                		}
								
								if(Manager.RecordStatus.PAUSE != Manager.getRecordStatus()){	
									totalAudioFrames++;
									// Each AAC frame carries 1024 samples, so the time is the
									// frames before this one times 1024 over the sample rate; at
									// 44100 Hz the second frame gets 1024000 / 44100 = 23 ms after
									// integer division.
									int timeMs = (int)(1000*1024 * (totalAudioFrames-1) / Manager.audioSampleRate);
									// 157: AAC audio; while muted the first frame is sent again
									if(!muted){
										FileCache.getInstance().writeAudio(157, data, 0, aacFrameLength, timeMs);
									}else{
										FileCache.getInstance().writeAudio(157, firstFrameData, 0, firstFrameSize, timeMs);
									}
								}
								
							} else {
								throw new Exception("Cannot find aac header sync flag");
							}
						}
						break;					
					default:
						// Any other format ends the loop at once.
						state = State.STOPED;
						break;
					}					
				}
			}catch(Exception e){
				e.printStackTrace();
				Log.e("HARecorder", "pump audio data exception: "+e.toString());
			}
			// Teardown runs here whether the loop ended through stop() or through an exception, so
			// the recorder is stopped and released on this thread, not in stop().
			totalAudioFrames = 0;			
			Log.i("HARecorder", "Stop Audio MR...");
			try{
				// MediaRecorder.stop can throw, for example when no data was produced, so its
				// failure is only logged and release still runs.
				recorder.stop();
			}catch (Exception e) {
				Log.e("HARecorder", "stop audio recorder exception: "+e.toString());
			}
			recorder.release();	
			Log.i("HARecorder", "Released Audio MR.");
			recorder=null;
			if(output != null)output.release();
			if(!Manager.recordVideo) Manager.sendHeartbeat();
		}		
	};
	
	static AudioRecorder getInstance(){
		if(instance==null)instance=new AudioRecorder();
		return instance;
	}
	private AudioRecorder() {
		output = new RecorderOutput();
	}
	static boolean firstFrame=true;
	static byte[]firstFrameData;
	static int firstFrameSize;
	@Override
	boolean setMode(int type) {
		// 153 selects AMR-NB and 157 selects AAC; any other code is rejected before anything
		// starts.
		switch(type){
		case 153: // AMR-NB
			outputFormat = MediaRecorder.OutputFormat.AMR_NB;
			encoderType = MediaRecorder.AudioEncoder.AMR_NB;
			break;
		case 157: // AAC
			outputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
			encoderType = MediaRecorder.AudioEncoder.AAC;
			break;
		default:
			Log.e("HARecorder", "unsupport audio encode type: "+type);
			return (false);
		}
				
		// Only a stopped or released engine is started; when it is already running the call
		// reports success and leaves the current recorder alone.
		if(state==State.RELEASED || state==State.STOPED){
			Log.i("HARecorder", "start AudioRecorder.");
		}else{				
			return true;
		}
		
		try{
			
			// recorder is nulled by the pump thread's teardown, so a leftover instance means
			// teardown has not finished; it is reset and the start is refused.
			if(recorder != null){
				recorder.reset();
				return false;
			}
			
			if(!output.prepare(false)) return false;
			
			if(output.getFileDescriptor2()==null){
				Log.e("HARecorder", "Can't get output fd"); return false;
			}
			
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);			
			recorder.setOutputFormat(outputFormat);
			recorder.setAudioEncoder(encoderType);
			// These three setters exist only from API level 8; older devices use the recorder
			// defaults.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
				recorder.setAudioSamplingRate(Manager.audioSampleRate);
				recorder.setAudioChannels(Manager.audioChannels);
				recorder.setAudioEncodingBitRate(Manager.audioBitRate);				
			}
			recorder.setOutputFile(output.getFileDescriptor2());
			recorder.prepare();			
			recorder.start();
			
			// Per-recording parse state is cleared so the pump checks a fresh AMR magic and AAC
			// keeps a new first frame.
			headerRead = false;
			timestamp=0;
			headerRead = false;
			sequence = 0;
			frameLength = 0;
			frameBuffer[0] = 0x00;
			firstFrame=true;
		}catch (Exception e) {
			Log.e("HARecorder", "Start audio recorder fail:"+e.getMessage());			
			// The half-configured recorder is released so the next setMode finds recorder null.
			if(recorder != null){
				recorder.release();
				recorder = null;
			}
			return false;
		}
		
		timestamp=0;
		// state must be STARTED before the thread starts, or the pump loop would exit on its first
		// check.
		state = State.STARTED;
		headerRead = false;
		pumpThread=new Thread(pumpTask);
		pumpThread.start();	
		return true;
	}	
	

	@Override
	void stop() {
		// Only a started engine has a pump thread to wait for; join returns once that thread has
		// finished the frame it was reading and released the recorder.
		if(State.STARTED != state) return;
		state = State.STOPED;
		try{
			pumpThread.join();
		}catch(Exception e){
			// ignored
		}
	}
       
	@Override
	void release() {
		Log.i("HARecorder","start release AudioRecorder resource...");
		// The recorder itself is freed by the pump thread, which stop() waits for.
		if(State.STARTED == state) stop();
		state = State.RELEASED;
		Log.i("HARecorder","Release AudioRecorder resource ok.");
	}
	@Override
	boolean setMuted(boolean muted) {
		this.muted = muted;
		return this.muted;
	}
	@Override
	boolean isMuted() {
		return muted;
	}

}
