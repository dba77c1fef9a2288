/*
 * Abstract base for audio capture with start, stop, release and mute. getInstance returns the
 * HARecorder or SARecorder singleton according to Manager.audioFromMediaRecorder. The state field
 * is static and therefore shared by both implementations.
 */
package cn.com.zalviza.core;

public abstract class AudioRecorder 
{
	protected static enum STATE 
	{
		RELEASED, 
		STARTED, 
		STOPED
	}
	
	protected static STATE state = STATE.RELEASED;
	
	abstract boolean start(int encode_type);
	
	abstract void stop();
	
	abstract void release();
	
	static AudioRecorder getInstance(){
		
		if(Manager.audioFromMediaRecorder)
			return HARecorder.getSingleton();
		else
			return SARecorder.getSingleton();
	}
	
	abstract boolean toggleMute(boolean is_mute);
	
	abstract boolean isMute();
	
	boolean isMute = false;
	
	final static int ENCODER_TYPE_AMR_NB = 153;
	final static int ENCODER_TYPE_AAC = 157;
	final static int ADTS_HEADER_LENGTH = 7;

}
