/*
 * Loads the aecm native library when the class is first used and exposes static echo-cancellation
 * calls on 16-bit sample arrays.
 */
package com.milalix.webrtc.audio;

public class MobileAEC {
	private static boolean libraryLoaded = true;
	
	static {
		// A load failure is recorded and printed rather than thrown, so callers check
		// isLibraryLoaded first.
		try {
			System.loadLibrary("aecm");
		} catch (Error e) {
			libraryLoaded = false;
			e.printStackTrace();
		}
	}
	
	public static boolean isLibraryLoaded() {
		return libraryLoaded;
	}

	public static native int webrtc_aec_create(int freq, int samples, int delay, int echo_mode);
	public static native int webrtc_aec_destroy();
	public static native int webrtc_aec_cancel_echo(short[] mic, short[] ref);
}
