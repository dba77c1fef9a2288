/*
 * Constants shared by capture, caching and file writing: frame type codes, file and directory
 * names, buffer and segment sizes, default video settings, message codes and log tags.
 */
package cn.com.zalviza.core;

/**
 * 常量类:
 * 		常量类只声明常量
 */
public final class Const {
	
	/**
	 * The three frame codes are plain ints, so they must stay distinct from each other.
	 */
	static final int MPEG2_FRAME = 0x6F;
	static final int MPEG4_FRAME = 0x6A;
	static final int H264_FRAME = 0x71;
	
	static final String MV_CACHE_NAME = "mv_cache.";
	static final String MV_PHOTO_NAME = "mv_photo.jpg";
	
	/** Writing video file to this directory. */
	static final String VIDEO_DIR = "/sdcard/xpai/";
	static final String VIDEO_FNAME = "xpai.3gp";
	
	/**
	 * Same path as VIDEO_DIR, so cache files and the video file go to one directory.
	 */
	static final String CACHE_DIR = "/sdcard/xpai/";
	/**
	 * 4*1024 gives 4096 bytes per read buffer.
	 */
	static final int READ_BUFFER_SIZE = 4*1024;
	
	/** Audio data buffer length. */
	static final int MV_AUDIO_BUFFER_LENGTH = 1024;
	
	/** Amr音频的头部信息(6 bytes). */
	static final byte[] AMR_HEADER = new byte[] {0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A};
	static final int AMR_PKT_LENGTH = 32;
		
	/**
	 * Together these give a 320x240 frame at 30 frames per second.
	 */
	public static final int DEFUALT_FPS = 30;
	public static final int DEFUALT_VIDEO_WIDTH = 320;
	public static final int DEFUALT_VIDEO_HEIGHT = 240;
	
	/** 缓存文件的分段容量(1M). */
	static final int CACHE_SEGMENT_SIZE = 1024000;
	
	static final String VIDEO_FILE_EXTENSION = ".mp4";
	
	/** 客户端版本号. */
	static final int CLIENT_VERSION = 453;
	
	/** 消息类型码. */
	public static class MSG_TYPES
	{
		/**
		 * Camera data is 10001, and the video, audio and file codes follow in order from 10011.
		 */
		public static final int MV_RECEIVED_CAMERA_DATA = 10001;
		public static final int MV_RECEIVED_VIDEO_DATA = 10011;
		public static final int MV_RECEIVED_AUDIO_DATA = 10012;
		public static final int MV_RECEIVED_FILE_DATA = 10013;
	}
	
	public static class LOG_TAGS
	{
		public static final String MV_FILE_CACHE_WRITER_TAG = "MV_FILE_CACHE_WRITER";
	}
}
