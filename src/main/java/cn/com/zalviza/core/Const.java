/*
 * Holds shared constants: public callback message codes and a log tag, package-private frame type
 * codes, cache and video file names and directories, buffer and packet sizes, default capture
 * settings and a client version number.
 */
package cn.com.zalviza.core;

public final class Const {
	//回调函数中的消息类型
	public static class MSG_TYPES {
		public static final int MV_RECEIVED_CAMERA_DATA   = 10001;
		public static final int MV_RECEIVED_VIDEO_DATA   = 10011;
		public static final int MV_RECEIVED_AUDIO_DATA   = 10012;
		public static final int MV_RECEIVED_FILE_DATA = 10013;
	}
	
	public static class LOG_TAGS {
		public static final String MV_FILE_CACHE_WRITER_TAG = "MV_FILE_CACHE_WRITER";
	}
	
      // 帧类型
      static final int MPEG2_FRAME = 111;
      static final int MPEG4_FRAME = 106;
      static final int H264_FRAME = 113;
      
      static final String MV_CACHE_NAME = "mv_cache.";
      static final String MV_PHOTO_NAME = "mv_photo.jpg";
      static final String VIDEO_DIR = "/sdcard/xpai/";
      static final String VIDEO_FNAME = "xpai.3gp";
      static final String CACHE_DIR = "/sdcard/xpai/"; // 缓存文件时使用
      static final int READ_BUFFER_SIZE = 4096;
      static final int MV_AUDIO_BUFFER_LENGTH = 1024;
      
      /**
       * Magic header bytes written at the start of an AMR audio file.
       */
      static final byte[] AMR_HEADER = {'#','!','A','M','R','\n'};

      static final int AMR_PKT_LENGTH = 32;
      
      public static final int DEFUALT_FPS = 30;
       public static final int DEFUALT_VIDEO_WIDTH = 320;
       public static final int DEFUALT_VIDEO_HEIGHT = 240;

	   // 每个缓存文件段约为1000K
	   static final int CACHE_SEGMENT_SIZE = 1024*1000;
	   static final String VIDEO_FILE_EXTENSION = ".mp4";

       static final int CLIENT_VERSION = 462;

}
