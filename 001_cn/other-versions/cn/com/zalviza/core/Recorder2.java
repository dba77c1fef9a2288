/*
 * Base for recorders: getRecorder returns the hardware or software singleton according to
 * Manager.useHardwareEncoder, and subclasses supply readiness, start and stop, resolutions and a
 * codec tag.
 */
package cn.com.zalviza.core;

import java.util.List;

abstract class Recorder2
{
	static final int CODEC_TYPE_MPEG4 = 0x6a;
	static final int CODEC_TYPE_H264 = 0x71;

	static int currentFPS = 0;
	protected boolean isRecording = false;
	static synchronized Recorder2 getRecorder()
	{
		if (Manager.useHardwareEncoder)
		{
			
			return HRecorder.getInstance();
			
		}
		else 
		{
			return SoftRecorder.getInstance();
		}
	}
	
	abstract boolean isReady();
	
	abstract boolean start();
	
	abstract void stop();
	
	abstract List<Manager.Resolution> getResolutions();

	abstract int getCodecType();
}
