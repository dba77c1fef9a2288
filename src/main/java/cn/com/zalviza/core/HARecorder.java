/*
 * Captures microphone audio with a MediaRecorder that writes AMR-NB or AAC ADTS output into a
 * RecorderFile, while a worker thread reads that output back through the file's DataInputStream,
 * splits it into frames and pushes each frame to the FileCache with a timestamp. start configures
 * and launches both the recorder and the worker. stop flips the shared state to STOPED and joins
 * the worker, which then stops and releases the MediaRecorder and the file, and ends the stream
 * when Manager has no video. AMR parsing state lives in instance fields, so a frame split across
 * reads resumes on the next pass.
 */
package cn.com.zalviza.core;

import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.DataInputStream;

final class HARecorder extends AudioRecorder {
	
	
	private static final String TAG = "HARecorder";

	private MediaRecorder mediaRecorder = null;
	private RecorderFile recorderFile = null;
	/**
	 * Running AMR timestamp in milliseconds, advanced by 20 for each pushed frame and reset to 0
	 * on every start.
	 */
	int timestamp = 0;
	boolean headerReaded = false;
	/**
	 * Total length of the AMR frame being assembled, including its header byte; 0 means the next
	 * byte read is a frame header.
	 */
	int frameLength = 0;
	byte headerBuffer[] = new byte[32];
	int headerBufferIdx = 0;
	/**
	 * Holds the current AMR frame with its header byte at index 0; 32 bytes fits the longest
	 * length assigned in pumpAmrData.
	 */
	byte frameBuffer[] = new byte[32];
	
	private static HARecorder instance = null;
	
	private Thread thread;
	int encodeType = MediaRecorder.AudioEncoder.AMR_NB;
	int formatType = MediaRecorder.OutputFormat.DEFAULT;
	
	/**
	 * Lazily creates the one shared instance on first call.
	 */
	static HARecorder getSingleton() {
		if (HARecorder.instance == null) {
			HARecorder.instance = new HARecorder();
		}
		return HARecorder.instance;
	}
	
	private HARecorder() {
		recorderFile = new RecorderFile();
	}
	
	private Runnable worker = new Runnable() {

		@Override
		public void run() {
			Thread.currentThread().setName(TAG);
			
			DataInputStream dis = recorderFile.getDataInputStream();
			// state is written by stop from another thread, so the loop ends on the pass after
			// stop sets STOPED; an unsupported format or a failed AAC read ends it at once.
			while (STATE.STARTED==state) {
				switch (formatType) {
				case MediaRecorder.OutputFormat.AMR_NB:
					pumpAmrData(dis);
					break;
				case MediaRecorder.OutputFormat.AAC_ADTS:
					if (!pumpAACData(dis)) {
						state = STATE.STOPED;
					}
					break;
				default:
					state = STATE.STOPED;
					break;
				}
			}
			Log.i(TAG, "Stop Audio MR...");
			// Cleanup runs on the worker thread, so stop's join returns only after the recorder
			// and file are released.
			try {
				mediaRecorder.stop();
			} catch (Exception e) {
				Log.e(TAG, "stop audio recorder exception: "+e.toString());
			}
			mediaRecorder.release();
			Log.i(TAG, "Released Audio MR.");
			mediaRecorder = null;
			
			if (null != recorderFile) {
				recorderFile.release();
			}
			
			if (!Manager.hasVideo) {
				Manager.endStream();
			}
		}
		
		byte[] adtsBuf = new byte[256];
		// Wall-clock time of the first AAC pump; AAC timestamps are measured from it.
		private long startTS = 0;
		private final boolean pumpAACData(DataInputStream dis) {
			if (0 == startTS) {
				startTS = System.currentTimeMillis();
			}
			
			try {
			while (dis.available()>=ADTS_HEADER_LENGTH) {
				if (ADTS_HEADER_LENGTH != dis.read(adtsBuf, 0, ADTS_HEADER_LENGTH)) {
					return false;
				}
				// Only data starting with the ADTS sync bits is forwarded; otherwise the
				// header-length bytes just read are discarded and scanning resumes after them.
				if (adtsBuf[0]==(byte)0xFF && (adtsBuf[1]&0xF0)==0xF0) {
					// 13-bit ADTS frame length spread over header bytes 3..5
					int len = (adtsBuf[3]&0x03)<<11;
					len += (adtsBuf[4]&0xFF)<<3;
					len += (adtsBuf[5]&0xE0)>>5;
					
					// Grows the buffer when a frame exceeds it, keeping the header already read;
					// len 369 against 256 bytes makes a 369-byte buffer that is kept for later
					// frames.
					if (adtsBuf.length<len) {
						byte tmp[] = new byte[len];
						System.arraycopy(adtsBuf, 0, tmp, 0, ADTS_HEADER_LENGTH);
						adtsBuf = tmp;
					}
					
					// The ADTS length includes the 7-byte header, so only len-7 more bytes follow.
					// For example, len 369 means 362 body bytes. They may not all be written yet, so
					// they are waited for while recording.
					while (dis.available()<len-ADTS_HEADER_LENGTH && STATE.STARTED==state) {
						Thread.sleep(2);
					}
					dis.readFully(adtsBuf, ADTS_HEADER_LENGTH, len-ADTS_HEADER_LENGTH);
					// While paused, the frame is still consumed from the stream but dropped.
					if (Manager.RecordStatus.PAUSE==Manager.getRecordStatus()) {
						continue;
					}
					long ts = System.currentTimeMillis();
					// The timestamp is the time elapsed since startTS minus total pause time, so
					// 5000 ms elapsed with 1200 ms paused gives 3800.
					FileCache.getInstance().pushAudioData(ENCODER_TYPE_AAC, adtsBuf, 0, len, (int)(ts-startTS-Manager.pauseDuration));
				} else {
					Log.w(TAG, "Cannot find aac header sync flag");
				}
			}
			} catch (Exception e) {
				// Any read error, including end of stream in readFully, makes the worker stop.
				return false;
			}
			
			return true;
		}
		
		private final void pumpAmrData(DataInputStream dis) {
			dis = recorderFile.getDataInputStream();
			
			try {
				// Skips the file header once per start by discarding bytes through the first
				// newline; if no newline is available yet, the skip continues on the next pass.
				if (!headerReaded) {
					do {
						if (dis.available()<=0) {
							break;
						}
						byte b = dis.readByte();
						if (b == '\n') {
							headerReaded = true;
							Log.i(TAG, "skiped ARM headed");
							break;
						}
					} while (true);
				}
				int avialable = 0;
				while ((avialable=dis.available())>=frameLength) {
					// Reads a header byte and maps it to the full frame length including that
					// byte; an unknown byte logs and returns, leaving frameLength 0 so the next
					// pass treats another byte as a header.
					if (frameLength==0 && avialable>0) {
						byte type = dis.readByte();
						switch (type) {
						case 0x04:
							frameLength = 13;
							break;
						case 0x0C:
							frameLength = 14;
							break;
						case 0x014:
							frameLength = 16;
							break;
						case 0x01C:
							frameLength = 18;
							break;
						case 0x24:
							frameLength = 20;
							break;
						case 0x2C:
							frameLength = 21;
							break;
						case 0x34:
							frameLength = 27;
							break;
						case 0x3C:
							frameLength = 32;
							break;
						case 0x44:
							frameLength = 6;
							break;
						case 0x7C:
							frameLength = 1;
							break;
						default:
							Log.e(TAG, String.format("Unknown amr audio frame type: %x", type));
							return;
						}
						frameBuffer[0] = type;
					} else if (avialable == 0) {
						Thread.sleep(2);
						break;
					}
					
					// resetFlags zeroes frameBuffer[0], so a frame is completed only after a
					// header byte has been read in this run.
					if (frameLength>0 && 0!=frameBuffer[0]) {
						// If the rest of the frame is not written yet, frameLength and the header
						// stay set, so the next pass reads just the body.
						if (dis.available() >= frameLength-1) {
							dis.read(frameBuffer, 1, frameLength-1);
						} else {
							break;
						}
						if (Manager.RecordStatus.PAUSE!=Manager.getRecordStatus()) {
							// The third frame after start carries timestamp 60; paused frames do
							// not advance it.
							FileCache.getInstance().pushAudioData(ENCODER_TYPE_AMR_NB, frameBuffer, 0, frameLength, timestamp+=20);
						}
						frameLength = 0;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Exception when pumpData "+e.getMessage());
			}
		}
	};
	
	@Override
	final boolean start(int encode_type) {
		switch (encode_type) {
		case ENCODER_TYPE_AMR_NB:
			formatType = MediaRecorder.OutputFormat.AMR_NB;
			encodeType = MediaRecorder.AudioEncoder.AMR_NB;
			break;
		case ENCODER_TYPE_AAC:
			formatType = MediaRecorder.OutputFormat.AAC_ADTS;
			encodeType = MediaRecorder.AudioEncoder.AAC;
			break;
		default:
			Log.e(TAG, "unsupport audio encode type: "+encode_type);
			return false;
		}
		
		if (STATE.RELEASED==state || STATE.STOPED==state) {
			Log.i(TAG, "start AudioRecorder.");
			try {
				// A leftover recorder is reset and the start is refused.
				if (null != mediaRecorder) {
					mediaRecorder.reset();
					return false;
				}
				if (!recorderFile.prepare(false)) {
					return false;
				}
				if (null==recorderFile.getFD()) {
					Log.e(TAG, "Can't get output fd");
					return false;
				}
				
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
				mediaRecorder.setOutputFormat(this.formatType);
				mediaRecorder.setAudioEncoder(this.encodeType);
				// The sample rate, channel and bitrate setters need API level 8 (FROYO) or later.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
					mediaRecorder.setAudioSamplingRate(Manager.audioSampleRate);
					mediaRecorder.setAudioChannels(Manager.audioChannels);
					mediaRecorder.setAudioEncodingBitRate(Manager.audioBitrate);
				}
				mediaRecorder.setOutputFile(recorderFile.getFD());
				mediaRecorder.prepare();
				mediaRecorder.start();
				
				resetFlags();
			} catch (Exception e) {
				Log.e(TAG, "Start audio recorder fail:"+e.getMessage());
				if (null != mediaRecorder) {
					mediaRecorder.release();
					mediaRecorder = null;
				}
				recorderFile.release();
				return false;
			}
			
			this.timestamp = 0;
			state = STATE.STARTED;
			headerReaded = false;
			thread = new Thread(worker);
			thread.start();
		}
		return true;
	}
	
	/**
	 * Clears AMR parsing state so a new recording begins with header skipping and an empty frame.
	 */
	private void resetFlags() {
		headerReaded = false;
		this.timestamp = 0;
		headerReaded = false;
		headerBufferIdx = 0;
		frameLength = 0;
		frameBuffer[0] = 0;
	}

	@Override
	final void stop() {
		if (state == STATE.STARTED) {
			// Joining makes the call wait until the worker has finished its cleanup.
			state = STATE.STOPED;
			try {
				thread.join();
			} catch (Exception ex) {}
		}
	}

	@Override
	void release() {
		Log.i(TAG, "start release AudioRecorder resource...");
		if (state == STATE.STARTED) {
			this.stop();
		}
		state = STATE.RELEASED;
		Log.i(TAG, "Release AudioRecorder resource ok.");
	}

	@Override
	boolean toggleMute(boolean onoff) {
		return this.isMute;
	}

	@Override
	final boolean isMute() {
		return this.isMute;
	}
	
	static AudioRecorder getInstance() {
		return HARecorder.getSingleton();
	}
}
