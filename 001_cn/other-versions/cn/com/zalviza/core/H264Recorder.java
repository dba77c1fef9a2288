/*
 * Records H.264 video by writing each frame it is given to the FileCache singleton, stamped with
 * the milliseconds elapsed since start(). Frames that arrive while not recording are dropped but
 * still return true. isReady reflects the camera-provided encoder, and stop notifies Manager
 * before stopping that encoder.
 */
package cn.com.zalviza.core;

import java.util.List;
import java.util.Vector;

final class H264Recorder extends Recorder2
{
	int resolutionIndex = 2;
	int defaultHeight = 480;	
	/**
	 * Ordered from largest to smallest; getResolutions returns this same list object, so callers
	 * that modify it change this recorder's list.
	 */
	List<Manager.Resolution> resolutions = new Vector<Manager.Resolution>();
	Encoder encoder;
	long startTime = 0;
	private H264Recorder()
	{
		resolutions.add(new Manager.Resolution(1280, 720));
		resolutions.add(new Manager.Resolution(640, 480));
		resolutions.add(new Manager.Resolution(320, 240));
		isRecording = false;
		encoder = (Encoder) CameraProvider.getCamera();
	}

	@Override
	List<Manager.Resolution> getResolutions() {
		return resolutions;
	}

	@Override
	boolean isReady() {
		return encoder.isReady();
	}
	@Override
	boolean start() {
		// A repeated start keeps the first startTime, so timestamps stay relative to the first
		// start.
		if(isRecording) return true;
		startTime = System.currentTimeMillis();
		isRecording = true;
		return true;
	}
	@Override
	void stop() {
		if(isRecording == false) return;
		Manager.onRecordStopped();
		isRecording = false;
		if(!encoder.isStopped()){
			encoder.stop();
		}
	}
	boolean sendFrame(final byte[] buffer, final int size){
		if(isRecording == false) return true;
		Manager.setVideoFrameReceived(true);
		// The elapsed time is cast to int; for example, a frame arriving 2500 ms after start() is
		// written with timestamp 2500.
		FileCache.getInstance().writeVideo(CODEC_TYPE_H264,  buffer, 0, size, (int)(System.currentTimeMillis() - startTime));
		return true;
	};
	@Override
	int getCodecType() {
		return CODEC_TYPE_H264;
	}

}
