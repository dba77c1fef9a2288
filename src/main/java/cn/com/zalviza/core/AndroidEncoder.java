/*
 * Encodes camera frames to H.264 with the platform MediaCodec and hands each encoded packet to
 * FileCache with a millisecond time stamp. prepare picks the encoder, a color format and vendor
 * quirks, configures and starts the codec, and in EGL mode gives AndroidCamera the codec's input
 * surface and starts a thread that drains output. encodeThenWrite takes byte-array frames, rotates
 * them for portrait, rearranges the chroma bytes to match colorFormat, queues them, then drains
 * output either inline or through that same thread, depending on the API level. drainOutput keeps
 * the first SPS/PPS packet and puts it ahead of every IDR frame. release stops the drain thread,
 * and the thread then stops and releases the codec.
 */
package cn.com.zalviza.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hardware H.264 encoder on MediaCodec. Frames come in through encodeThenWrite as byte arrays or, in
 * EGL mode, through an input surface.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class AndroidEncoder extends VideoEncoder {

	MediaCodec codec = null;
	ByteBuffer[] inputBuffers;
	ByteBuffer[] outputBuffers;
	MediaCodec.BufferInfo bufferInfo;
	/**
	 * Longest wait, 300 ms, that drainOutput blocks for one output buffer.
	 */
	final int TIMEOUT_US = 300000;
	final int startOffset = 0;
	/**
	 * Reused output copy, grown when a packet plus the cached SPS/PPS no longer fits; the first
	 * spsPpsConfig.length bytes are kept free for that prefix.
	 */
	byte[] outputData;
	/**
	 * First packet whose leading NAL is type 7 or 8; it is copied ahead of each IDR, and cleared
	 * when the drain thread exits.
	 */
	byte[] spsPpsConfig;
	Thread encodeThread = null;
	int width;
	int height;
	boolean running = false;
	long lastFpsTime = 0;
	int frameCount = 0;
	/**
	 * Luma bytes of one frame (width * height); chroma follows as frameSize / 2 interleaved bytes.
	 */
	int frameSize = 0;
	/**
	 * Where chroma starts in the codec's input; it differs from frameSize only after QCOM rounding
	 * in prepare.
	 */
	int alignedSize = 0;
	/**
	 * Chooses the chroma rearrangement in encodeThenWrite; it may differ from the format the codec
	 * was configured with.
	 */
	int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	static String CODEC_NAME_QCOM = "OMX.qcom";
	static String CODEC_NAME_MTK = "OMX.MTK";
	static String samsungCodecName = "OMX.SEC.avc.enc";
	static String tiCodecName = "OMX.TI.DUCATI1.VIDEO.H264E";
	/**
	 * Target of the portrait rotations, sized in prepare to hold one aligned frame.
	 */
	byte[] rotateBuffer;
	String codecName;
	int timestampOffset = 0;
	// 按推荐顺序排列
	private final int[] preferredColorFormats = { MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar, MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar };

	private MediaCodecInfo codecInfo;
	private byte[] chromaBuffer;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static MediaCodecInfo selectCodec(String mime) {
		int count = MediaCodecList.getCodecCount();
		for (int cnt = 0; cnt < count; cnt++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(cnt);
			if (info.isEncoder()) {
				String[] names = info.getSupportedTypes();
				for (int i = 0; i < names.length; i++) {
					if (names[i].equalsIgnoreCase(mime)) {
						Log.i("AndroidEncoder", "codec name: " + info.getName());
						return info;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns 0 once started, -1 with no AVC encoder or no usable color format, -2 when configure
	 * throws, -3 in EGL mode when the camera is neither opened nor previewing while a surface
	 * holder is set.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	final int prepare(int width, int height, int codecType, int bitrate, int fps) {
		// try find AVC type encoder
		codecInfo = selectCodec("video/avc");
		if (codecInfo == null) {
			Log.e("AndroidEncoder", "cannot find codec info for video/avc");
			return -1; // cannot find codec
		}

		frameSize = width * height;
		alignedSize = frameSize;
		// find color format which we can support
		int foundColorFormat = 0;
		MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType("video/avc");
		String formats = "[";
		for (int i = 0; i < codecCapabilities.colorFormats.length; i++) {
			formats += codecCapabilities.colorFormats[i];
			formats += ",";
		}
		formats += "]";
		Log.i("AndroidEncoder", "Codec support color format: " + formats);
		// 优先尝试encode的顺序
		for (int i = 0; i < preferredColorFormats.length; i++) {
			// The outer loop runs in preference order, so the first preferred format the codec
			// lists wins whatever the codec's own order; a codec listing [Planar, SemiPlanar] gets
			// SemiPlanar.
			for (int j = 0; j < codecCapabilities.colorFormats.length; j++) {
				int c = codecCapabilities.colorFormats[j];
				if (c == preferredColorFormats[i]) {
					foundColorFormat = c;
					break;
				}
			}
			if (foundColorFormat != 0)
				break;
		}
		if (foundColorFormat == 0) {
			Log.e("AndroidEncoder", "cannot found supported color format");
			return -1;
		}
		Log.i("AndroidEncoder", "select color format: " + foundColorFormat);
		try {
			codec = MediaCodec.createEncoderByType("video/avc");
		} catch (IOException e) {
			Log.e("AndroidEncoder", "Exception when create media codec, exp: " + e.toString());
		}

		MediaFormat format = null;
		// 横屏和竖屏分别设置视频分辨率
		if (Manager.forcePortrait) {
			// Width and height are swapped because encodeThenWrite rotates portrait frames by 90 or
			// 270 degrees before queueing them.
			format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, height, width);
		} else {
			format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		}

		format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 20);

		codecName = codecInfo.getName();
		Log.i("AndroidEncoder", "codec name is " + codecName);
		if (codecName.contains(CODEC_NAME_MTK)) // for mtk device
		{
			colorFormat = foundColorFormat;
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		} else if (codecName.contains(CODEC_NAME_QCOM)) // for qcom device
		{
			// Rounds the luma size up to a multiple of 2048: 320x240 gives 76800, which becomes
			// 77824, so copyWithPadding is used; 640x480 (307200) is already aligned.
			alignedSize = (alignedSize + 2047) & ~2047;
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar;
			// The codec is told plain semi-planar, while colorFormat keeps the QCOM value so
			// encodeThenWrite takes the padding/swap branch.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		} else if (codecName.contains(tiCodecName)) // for ti device
		{
			colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		} else {
			colorFormat = foundColorFormat;
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
		}
		// One key frame each second.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

		// Surface input replaces any color format chosen above, since frames then arrive through
		// the input surface.
		if (Manager.withEGL()) {
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		}

		try {
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			Log.i("AndroidEncoder", "configure format: " + format);
		} catch (Exception e) {
			Log.e("AndroidEncoder", "exception when configure codec: " + e.toString());
			return -2;
		}

		if (Manager.withEGL()) {
			if (!AndroidCamera.getSingleton().isOpened() && !AndroidCamera.getSingleton().isPreviewing() && Manager.surfaceHolder != null) {
				return -3;
			}

			// createInputSurface needs API 18; below it no input surface is handed to the camera.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				AndroidCamera.getSingleton().setEncoderInputSurface(codec.createInputSurface());
			}
		}

		codec.start();
		this.width = width;
		this.height = height;
		running = true;

		// Pre-Lollipop code indexes these arrays by buffer index; later levels ask the codec per
		// index.
		outputBuffers = codec.getOutputBuffers();
		inputBuffers = codec.getInputBuffers();
		bufferInfo = new MediaCodec.BufferInfo();
		lastFpsTime = 0;
		frameCount = 0;

		rotateBuffer = new byte[alignedSize * 3 / 2];

		if (Manager.withEGL()) {
			// With surface input encodeThenWrite is never called, so only this thread drains output.
			startOutputThread();
		}
		Log.i("AndroidEncoder", "prepared");

		return 0;
	}

	// pad the Y plane to alignedSize and swap U/V bytes
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private byte[] copyWithPadding(byte[] data) {
		// Copies luma, leaves zeros up to alignedSize, then writes chroma with each byte pair
		// swapped; for 320x240 chroma starts at 77824 and the buffer is 116224 bytes.
		byte[] newbuf = new byte[alignedSize + frameSize / 2];
		System.arraycopy(data, 0, newbuf, 0, frameSize);
		int uv = frameSize;
		for (int i = 0; i < frameSize / 2; i += 2) {
			newbuf[alignedSize + i] = data[uv + i + 1];
			newbuf[alignedSize + i + 1] = data[uv + i];
		}
		return newbuf;
	}

	// swap byte of u & v
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private final void swapChromaBytes(byte[] data) {
		// Swaps every chroma byte pair in place, so whatever array is passed, possibly the
		// caller's frame, is changed.
		for (int i = width * height; i < data.length; i += 2) {
			byte b = data[i];
			data[i] = data[i + 1];
			data[i + 1] = b;
		}
	}

	/**
	 * Walks 4-byte big-endian length prefixes from offset, overwrites each with 00 00 00 01 and
	 * jumps by length + 4; a prefix of 00 00 01 2C (300) puts the next at dp + 304. It stops at a
	 * length of 0 or 1 or when fewer than five bytes remain.
	 */
	private static void convertLengthToStartCode(byte[] nals, int offset, int size) {
		int dp;
		int nal_len = 0;

		for (dp = offset; (dp + 4) < size;) {
			nal_len = ((0 + (nals[dp + 0] & 0xff)) << 24) + ((0 + (nals[dp + 1] & 0xff)) << 16) + ((0 + (nals[dp + 2] & 0xff)) << 8) + ((0 + (nals[dp + 3] & 0xff)));
			if (nal_len > 1) {
				nals[dp] = nals[dp + 1] = nals[dp + 2] = 0;
				nals[dp + 3] = 1;
				dp += nal_len + 4;
			} else {
				break;
			}
		}
	}

	/**
	 * Drains at most one output buffer per call; a pending Manager.switchCamera first clears the
	 * flag, then stops, releases and re-prepares the codec at Manager.videoResolution.
	 */
	@SuppressLint("NewApi")
	private final void drainOutput() {
		int index;
		if (Manager.switchCamera) {
			Manager.switchCamera = false;
			codec.stop();
			codec.release();
			prepare(Manager.videoResolution.width, Manager.videoResolution.height, VideoRecorder.CODEC_TYPE_H264, Manager.maxBufferSize, Manager.minFps);
		}
		// Apart from the two info codes handled below, a negative index such as a timeout is only
		// logged.
		index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
		if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				outputBuffers = codec.getOutputBuffers();
			}
		}

		else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			MediaFormat fmt = codec.getOutputFormat();
			Log.w("AndroidEncoder", "media format changed " + fmt);
		} else if (index < 0) {
			Log.d("AndroidEncoder", "dequeue output buffer failed: " + index);
		} else {
			ByteBuffer outputBuffer = null;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				outputBuffer = outputBuffers[index];
			} else {
				outputBuffer = codec.getOutputBuffer(index);
			}
			int sizeWritten = bufferInfo.size;
			int configLen = (spsPpsConfig == null) ? 0 : spsPpsConfig.length;
			// encoded data is placed after room for the cached sps/pps
			int offset = configLen;
			if (outputData == null || outputData.length < bufferInfo.size + configLen) {
				outputData = new byte[bufferInfo.size + configLen];
			}
			outputBuffer.position(bufferInfo.offset);
			outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
			outputBuffer.get(outputData, configLen, bufferInfo.size);

			// Reads the NAL type from the byte after the first 4-byte prefix. With a 30-byte
			// cached config and a 5000-byte IDR (type 5), 5030 bytes are pushed from offset 0;
			// other packets are pushed from offset configLen.
			switch (outputData[configLen + 4] & 0x1f) {
			case 5:
				if (null != spsPpsConfig) {
					System.arraycopy(spsPpsConfig, 0, outputData, 0, spsPpsConfig.length);
					sizeWritten += spsPpsConfig.length;
					offset = 0;
				}
				break;
			case 7:
			case 8:
				if (null == spsPpsConfig) {
					spsPpsConfig = new byte[bufferInfo.size];
					System.arraycopy(outputData, configLen, spsPpsConfig, 0, bufferInfo.size);
				}
				break;
			default:
				break;
			}
			long current = System.currentTimeMillis();
			// Publishes the count of output buffers, config packets included, once more than a
			// second has passed since the last publish.
			if ((current - lastFpsTime) > 1000) {
				VideoRecorder.currentFPS = frameCount; // 获取实时帧率
				frameCount = 0;
				lastFpsTime = current;
			}
			frameCount++;
			// Milliseconds since startTS, less the time spent paused, cut to int.
			int videoTimeStamp = (int) ((current - startTS - Manager.pauseDuration));
			convertLengthToStartCode(outputData, offset, sizeWritten); // convert to start code

			FileCache.getInstance().pushVideoData(VideoRecorder.CODEC_TYPE_H264, outputData, offset, sizeWritten, videoTimeStamp);
			// Released only after the copy into outputData, so the codec can reuse the buffer.
			codec.releaseOutputBuffer(index, false);
		}
	}

	/**
	 * Starts at most one drain thread; it owns the codec from then on and stops and releases it
	 * when running turns false, which is why release joins it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void startOutputThread() {
		if (encodeThread != null)
			return;

		encodeThread = new Thread(new Runnable() {
			@Override
			public final void run() {
				Thread.currentThread().setName("EncoderOutput");
				startTS = System.currentTimeMillis();
				while (running) {
					drainOutput();
				}

				spsPpsConfig = null;
				Log.i("AndroidEncoder", "android encode thread exit");
				codec.stop();
				codec.release();
			}
		});
		encodeThread.start();
	}

	/**
	 * Destination row i is source column width-1-i read top to bottom, giving a height-wide,
	 * width-tall frame; chroma pairs are taken the same way over height/2 rows, each pair kept in
	 * its byte order.
	 */
	public static void YUV420spRotate90(byte[] yuv_dst, byte[] yuv_src, int src_width, int src_height) {
		int offset_dst = 0;
		int offset_src = 0;

		int start_src_uv = 0;
		int uv_size = 0;

		if (src_width != 0 || src_height != 0) {
			start_src_uv = src_width * src_height;
			uv_size = src_height >> 1;
		}

		for (int i = 0; i < src_width; i++) {
			offset_src = src_width - 1;
			for (int j = 0; j < src_height; j++) {
				yuv_dst[offset_dst++] = yuv_src[offset_src - i];
				offset_src += src_width;
			}
		}

		for (int step = 0; step < src_width; step += 2) {
			offset_src = start_src_uv + src_width - 1;
			for (int q = 0; q < uv_size; q++) {
				yuv_dst[offset_dst] = yuv_src[offset_src - step - 1];
				yuv_dst[offset_dst + 1] = yuv_src[offset_src - step];
				offset_dst += 2;

				offset_src += src_width;
			}
		}
	}

	/**
	 * Destination row k is source column k read bottom to top; chroma pairs from each even column
	 * are read bottom to top, pair byte order kept.
	 */
	public static void rotateYuv270(byte[] yuv_dst, byte[] yuv_src, int src_width, int src_height) {
		int offset_dst = 0;

		int start_src_uv = 0;

		int uv_size = src_height / 2;

		for (int step = 0; step < src_width; step++) {
			for (int i = (src_height - 1); i >= 0; i--) {
				yuv_dst[offset_dst++] = yuv_src[i * src_width + step];
			}
		}

		start_src_uv = src_width * src_height;

		for (int step = 0; step < src_width; step += 2) {
			for (int i = (uv_size - 1); i >= 0; i--) {
				yuv_dst[offset_dst++] = yuv_src[start_src_uv + i * src_width + step];
				yuv_dst[offset_dst++] = yuv_src[start_src_uv + i * src_width + step + 1];
			}
		}
	}

	/**
	 * Waits for no input buffer: if none is free the frame is dropped, but output is still
	 * drained.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	final int encodeThenWrite(byte[] data) {
		int inputBufIndex = codec.dequeueInputBuffer(0);
		if (inputBufIndex >= 0) {

			ByteBuffer inputBuffer;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				inputBuffer = codec.getInputBuffer(inputBufIndex);
			} else {
				inputBuffer = inputBuffers[inputBufIndex];
			}

			inputBuffer.clear();

			// Back camera frames get rotateYuv270 and front ones YUV420spRotate90; after either,
			// later swaps change rotateBuffer rather than the caller's array.
			if (Manager.forcePortrait) {
				Manager.CameraID cameraId = Manager.getCurrentCameraId();
				if (cameraId == Manager.CameraID.CAMERA_BACK) {
					rotateYuv270(rotateBuffer, data, width, height);
					data = rotateBuffer;
				} else if (cameraId == Manager.CameraID.CAMERA_FRONT) {
					YUV420spRotate90(rotateBuffer, data, width, height);
					data = rotateBuffer;
				}
			}

			// On the Samsung encoder this replaces the colorFormat switch entirely.
			if (codecName.contains(samsungCodecName)) { // for samsung device
				if (alignedSize != frameSize)
					data = copyWithPadding(data);
				else if (Manager.MODEL_EK_GC100 != Manager.model) {
					swapChromaBytes(data);
				}
			} else {
				switch (colorFormat) {
				case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
					swapChromaBytes(data);
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: {
					if (chromaBuffer == null) {
						chromaBuffer = new byte[frameSize / 2];
					}
					// Odd bytes of the interleaved chroma fill the first quarter-frame plane and
					// even bytes the second; for 640x480 each plane is 76800 bytes.
					for (int i = 0; i < frameSize / 4; i++) {
						chromaBuffer[frameSize / 4 + i] = data[frameSize + i * 2];
						chromaBuffer[i] = data[frameSize + i * 2 + 1];
					}
					System.arraycopy(chromaBuffer, 0, data, frameSize, frameSize / 2);
				}
					break;
				case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar: {
					if (alignedSize != frameSize) {
						data = copyWithPadding(data);
					} else {
						swapChromaBytes(data);
					}
				}
					break;
				default:
					break;
				}
			}

			// Listed models get one more pair swap after the vendor step, so on those models a
			// swap above is undone.
			if ((Manager.MODEL_SS_NOTE2 == Manager.model || Manager.MODEL_SS_SMC101 == Manager.model || Manager.MODEL_P7_L09 == Manager.model) && !Manager.withEGL()) { // for specific device types
				swapChromaBytes(data);
			}

			inputBuffer.put(data);
			// Presentation time is wall-clock microseconds.
			codec.queueInputBuffer(inputBufIndex, 0, data.length, System.currentTimeMillis() * 1000, 0);
		}

		// Lollipop and later drain inline after each frame; API 18 to 20 start the drain thread on
		// the first frame; older levels drain inline.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			drainOutput();
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (encodeThread == null) {
					startOutputThread();
				}
			} else {
				drainOutput();
			}
		}
		return 0;
	}

	/**
	 * Detaches the input surface from the camera before stopping the drain thread, then waits for
	 * the thread to stop and release the codec.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	final void release() {
		if (null != codec) {
			Log.i("AndroidEncoder", "release");
			AndroidCamera.getSingleton().unsetEncoderInputSurface();

			if (encodeThread != null) {
				running = false;
				try {
					encodeThread.join();
				} catch (InterruptedException e) {
					Log.w("AndroidEncoder", "exception when join encoder thread");
				}
				encodeThread = null;
			}
			inputBuffers = null;
			outputBuffers = null;
		}
	}

	@Override
	final int getCodecType() {
		return VideoRecorder.CODEC_TYPE_H264;
	}
}
