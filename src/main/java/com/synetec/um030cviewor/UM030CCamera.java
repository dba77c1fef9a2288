/*
 * Wraps a native camera driver and tracks open and capture state in Java, so capture calls made
 * before openCamera return -1 without reaching the driver. The expected order is openCamera,
 * startCapture, repeated fetchBuffer, then stopCapture and shutdownCamera. The constructor
 * allocates the raw, image and info buffers once and passes the same arrays to GetVideoBuf on
 * every fetch. The getters return those arrays themselves, not copies.
 */
package com.synetec.um030cviewor;

import android.util.Log;

import java.lang.ref.WeakReference;

public class UM030CCamera {
	/**
	 * Cleared if the driver library fails to load; isLibraryExist reports it so callers can skip
	 * the native calls.
	 */
	private static boolean libraryLoaded = true;
	static {
		try {
			System.loadLibrary("UM030CCamDrv");
		} catch (Error e) {
			Log.e("UNIC","can't load UM030CCamDrv.so!");
			libraryLoaded = false;
			e.printStackTrace();
		}
	}
	public static boolean isLibraryExist() {
		return libraryLoaded;
	}
	private int flags = 0;
	private boolean cameraOpened = false; // 摄像头是否已经打开
	private boolean capturing = false;		// 摄像头当前是否正在捕获图像
	private int captureType = 0;			// 视频捕获类型
	private int captureWidth = 0;
	private int captureHeight = 0;
	private int captureLength = 0;
	private byte[] rawBuffer = null;
	private byte[] imageBuffer = null;
	private int[] lastSizes = new int[4];
	private int[] lastImageLengths = new int[4];
	private int[] frameInfo = null;
	private int[] auxInfo = null;
	private byte[] auxBuffer = null;
	private int[] spareInfo = new int[4];
	private int spareCount = 0;
	
	private UM030CCamera self;
	
	public UM030CCamera(){
		Log.i("UNIC", "----Constructor---");
		// The native side gets a weak reference, so it can refer back to this object without
		// keeping it alive.
		NativeSetup(new WeakReference<UM030CCamera>(this));
		self = this;
		rawBuffer = new byte[122880];
		imageBuffer = new byte[921600];
		frameInfo = new int[700];
		auxInfo = new int[700];
		auxBuffer = new byte[640*32];		
		cameraOpened = false;
		capturing = false;
		captureType = 0;
		captureWidth = 0;
		captureHeight = 0;
	}
	
	public final void releaseCamera(){
		// Only NativeRelease is called; cameraOpened and capturing keep their values, so
		// shutdownCamera is the method that stops capture and closes the camera.
		Log.i("UNIC", "----release---");
		NativeRelease();
	}
	
	public static int getPreviewWidth(){
		// Fixed at 320x192, independent of the size passed to startCapture.
		return 320;
	}
	
	public static int getPreviewHeight(){
		return 192;
	}
	public final byte[] getRawBuffer() {
		return rawBuffer;
	}
	
	public final byte[] getImageBuffer() {
		return imageBuffer;
	}
	
	public final int[] getFrameInfo() {
		return frameInfo;
	}
	
	public final int openCamera() {
		int ret = 0;
		// If the camera is already open, FindCamera is skipped and 0 is returned, so a repeat call
		// does nothing.
		if (!cameraOpened) {
			ret = FindCamera();
		}
		
		if (ret == 0) {
			cameraOpened = true; // 打开摄像头
		}
		
		return ret;
	}
		
	public final int startCapture(int width, int height) {
		if (!cameraOpened) {
			return -1;
		}
		
		int ret = 0;
		int lenBuf = 480;
		
		// Capture type 2 and length 480 are fixed. The fields below are recorded only when the
		// driver returns 0.
		ret = StartCapture(2, width, height, lenBuf);
				
		if (ret == 0) {
			captureType = 2;
			captureWidth = width;
			captureHeight = height;
			captureLength = lenBuf;
			capturing = true;
		}

		return ret;
	}

	/**
	 * lenBuf and lenImg need at least four elements, because indices 0 to 3 are read after a
	 * successful fetch; shorter arrays throw ArrayIndexOutOfBoundsException.
	 */
	public final int fetchBuffer(int[] lenBuf, int[] lenImg) {
		if (!cameraOpened) {
			return -1;
		}

		int ret = 0;
		ret = GetVideoBuf(1, rawBuffer, lenBuf, frameInfo, imageBuffer, lenImg, auxInfo);
		
		// The last sizes and image lengths change only when GetVideoBuf returns 0.
		if (ret == 0) {
			lastSizes[0] = lenBuf[0];
			lastSizes[1] = lenBuf[1];
			lastSizes[2] = lenBuf[2];
			lastSizes[3] = lenBuf[3];
			lastImageLengths[0] = lenImg[0];
			lastImageLengths[1] = lenImg[1];
			lastImageLengths[2] = lenImg[2];
			lastImageLengths[3] = lenImg[3];
		}
		
		return ret;
	}
		
	public final int stopCapture() {
		if (!cameraOpened) {
			return -1;
		}
		
		int ret = 0;
		// When not capturing, returns 0 without calling the driver. The capturing flag is cleared
		// even if StopCapture reports an error.
		if (capturing) {
			ret = StopCapture();
			capturing = false;
		}
		
		return ret;
	}
	
	public final void shutdownCamera() {
		// The return codes of StopCapture and CloseCamera are ignored and both flags are cleared
		// regardless. Nothing happens if the camera was never opened.
		if (cameraOpened) {
			if (capturing) {
					StopCapture();
					capturing = false;
			}			
			CloseCamera();
			cameraOpened = false; // 关闭摄像头
		}
	}

    public native int  NativeSetup(Object weak_this);
    public native void NativeRelease();
	public native int  FindCamera();
    public native int  StartCapture(int type, int width, int height, int length);
    public native int  GetVideoBuf(
    		int mode, byte[] rawBuf, int[] lenBuf, int[] frameInfo, 
    		byte[] imgBuf, int[] lenImg, int[] auxInfo);
    public native int  StopCapture();
    public native int  CloseCamera();
}
