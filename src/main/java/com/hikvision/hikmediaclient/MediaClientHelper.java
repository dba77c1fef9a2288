/*
 * Declares native bindings for a media client that configures and runs live streams per channel,
 * together with the key and value constants used with them.
 */
package com.hikvision.hikmediaclient;

import cn.com.zalviza.core.HikRecorder;

public class MediaClientHelper {

	/**
	 * Keys for setParameter and getParameter, which address a setting by channel and key. Values
	 * travel as strings in both directions, which is why the package format constants below are
	 * strings.
	 */
	public static final int PARAM_NET_VIDEO_SIZE = 20;
	public static final int PARAM_NET_FRAME_RATE = 21;
	public static final int PARAM_NET_BITRATE = 22;
	public static final int PARAM_NET_BITTYPE = 23;
	public static final int PARAM_NET_IFRAME_INTERVAL = 24;
	public static final int PARAM_NET_STREAM_FORMAT = 25;
	public static final int PARAM_NET_PACKAGE_FORMAT = 26;

	public static final int PARAM_FILE_SAVE_SERIAL_NUM = 61;
	public static final int PARAM_FILE_SAVE_USER = 62;

	// packageformat
	public static final String PACKAGE_FORMAT_HIKPS = "9";
	public static final String PACKAGE_FORMAT_HIKRTP = "10";
	public static final String PACKAGE_FORMAT_ORIGNAL = "11";

	// frametype
	public static final int ORIGNAL_FRAME_TYPE_VIDEO_I = 0;
	public static final int ORIGNAL_FRAME_TYPE_VIDEO_P = 1;
	public static final int ORIGNAL_FRAME_TYPE_AUDIO = 2;

	public native void initial(HikRecorder eventHandler);

	public native int setParameter(int channel, int key, String value);

	public native String getParameter(int channel, int key);

	public native int startLiveStream(int channel, int streamType);

	public native int stopLiveStream(int sessionId);

	public native void release();
}
