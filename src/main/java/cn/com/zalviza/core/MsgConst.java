package cn.com.zalviza.core;

/**
 * Message constant indexes
 *
 */
final class MsgConst {

//Videoserver, Player and Reporter client 

//Clients platform types

public final static short MV_CLIENT_ANDROID_PLATFORM=10;

// MV_MESSAGE_PS2C_REJECT param
public final static short MV_PARAM_MSG_SERVER_FULL=0;
/**
 * Parameter values are short, while option and packet codes are int. Values are per message, so 0
 * and 1 repeat across groups with different meanings.
 */
public final static short MV_PARAM_HANDSHAKE_NO_USERNAME=1;

// MV_PARAM_VS2C_MESSAGE_TYPE param
public final static short MV_PARAM_MESSAGE_STRING=0;

//Authorization result codes

public final static short MV_PARAM_AUTH_OK=0;
/**
 * Only 0 means success; 1 and 2 name the cause of rejection.
 */
public final static short MV_PARAM_AUTH_BAD_PASSWORD=1;
public final static short MV_PARAM_AUTH_BAD_CLIENT=2;

// MV_OPT_FILE_TYPE param

public final static short MV_PARAM_UNKNOWN_FILE=0;
/**
 * 0 marks an unknown file, so real file types start at 1.
 */
public final static short MV_PARAM_JPEG_FILE=1;

//Message type constants

public final static int MV_MESSAGE_BAD_PEER=4;


//OPTIONS


//Used for general options

public final static int MV_OPT_CLIENT_PLATFORM=1;

/**
 * General options run 1 to 18, video formats start at 101, audio formats at 151 and chunk options
 * at 201. A new code belongs in its group's range.
 */
public final static int MV_OPT_CLIENT_VERSION=2;

public final static int MV_OPT_VS_PORT=3;
/**
 * Alias of MV_OPT_VS_PORT with the same code 3.
 */
public final static int MV_OPT_PORT=3;

public final static int MV_OPT_PS2C_WELCOME_STR=4;

public final static int MV_OPT_VS_HOSTNAME=5;
/**
 * Alias of MV_OPT_VS_HOSTNAME with the same code 5.
 */
public final static int MV_OPT_HOSTNAME=5;

public final static int MV_OPT_VS_ONLINE_CLIENTS=6;

public final static int MV_OPT_VS_NEED_VERSION=7;

public final static int MV_OPT_CLIENT_UPDATE_URL=8;

public final static int MV_OPT_VS_FINISHED_REQ_CNT=9;

public final static int MV_OPT_VS_UPTIME=10;

public final static int MV_OPT_TIMESTAMP=11;

public final static int MV_OPT_MESSAGE=12;

public final static int MV_OPT_CHALLENGE=13;

public final static int MV_OPT_USERNAME=14;

public final static int MV_OPT_CHALLENGE_RESPONSE=15;

public final static int MV_OPT_SMS_GW_NUMBER=16;

public final static int MV_OPT_CLEAR_PASSWORD=17;

public final static int MV_OPT_SVR_CODE=18;



//Stream formats options

//Raw YUV420P frame

public final static int MV_OPT_YUV_FRAME=101;
/**
 * Video format codes span 101 to 113. getCodecType returns one of these, and it is passed with
 * every pushed video frame.
 */
public final static int MV_OPT_MPEG_FRAME=102;

//Header of the JPEG frame

public final static int MV_OPT_JPEG_HEADER=103;

//Data of the JPEG frame

public final static int MV_OPT_JPEG_DATA=104;

public final static int MV_OPT_YUV_SP_FRAME=105;
public final static int MV_OPT_MPEG4_FRAME=106;
public final static int MV_OPT_WMV9_FRAME=107;
public final static int MV_OPT_VIDEO_CHUNK=108;
public final static int MV_OPT_THEORA_HEADER=109;
public final static int MV_OPT_THEORA_FRAME=110;
public final static int MV_OPT_MPEG2_FRAME=111;
public final static int MV_OPT_H263_FRAME=112;
/**
 * Codec type reported by HikRecorder. MEncoder reports MV_OPT_MPEG4_FRAME instead.
 */
public final static int MV_OPT_H264_FRAME=113;


//Audio formats options

//PCM stream

public final static int MV_OPT_PCM_AUDIO=151;
/**
 * Audio format codes span 151 to 158.
 */
public final static int MV_OPT_MULAW_AUDIO=152;
public final static int MV_OPT_AMRNB_AUDIO=153;
public final static int MV_OPT_GSM_AUDIO=154;
public final static int MV_OPT_MP3_AUDIO=155;
public final static int MV_OPT_AMRWB_AUDIO=156;
/**
 * Codec type HikRecorder passes with audio frames from its stream.
 */
public final static int MV_OPT_AAC_AUDIO=157;
public final static int MV_OPT_AAC_MP4_AUDIO=158;

//Additional options for video chunks

public final static int MV_OPT_IMAGE_WIDTH=201;

/**
 * From 201 on, options describe a chunk or stream rather than carry media.
 */
public final static int MV_OPT_IMAGE_HEIGHT=202;

public final static int MV_OPT_SYNC_FLAG=203;

public final static int MV_OPT_ARCHIVE_FLAG=204;

public final static int MV_OPT_STREAM_TITLE=205;

public final static int MV_OPT_LATITUDE=206;

public final static int MV_OPT_LONGITUDE=207;

public final static int MV_OPT_PRECISION=208;

public final static int MV_OPT_VIDEO_CODEC_TYPE=209;

public final static int MV_OPT_VIDEO_CODEC_EXTRA_DATA=210;

//Used in authorization

public final static int MV_OPT_HASH_BYTES=211;

public final static int MV_OPT_RANDOM_BYTES=212;

/**
 * Separate code from MV_OPT_CLEAR_PASSWORD (17), not an alias of it.
 */
public final static int MV_OPT_CLEAR_PASS=215;

//Used in auth and sms notification

public final static int MV_OPT_PHONE_NUMBER=216;

public final static int MV_OPT_USERID=217;

//Used in HTTP Proxy

public final static int MV_OPT_URL=218;

public final static int MV_OPT_HTTP_DATA=219;

public final static int MV_OPT_POST_DATA=220;

public final static int MV_OPT_PRIVATE_FLAG=221;

public final static int MV_OPT_NICKNAME=222;

public final static int MV_OPT_STREAM_ID=223;

//Used for HTTP file upload

public final static int MV_OPT_FILE_DATA=224;

public final static int MV_OPT_FILE_NAME=225;

public final static int MV_OPT_FILE_ID=226;

//audio codec info

public final static int MV_OPT_AUDIO_CODEC_TYPE=227;

public final static int MV_OPT_AUDIO_CHANNEL_NUM=228;

public final static int MV_OPT_AUDIO_SAMPLE_RATE=229;

//video frame rate

public final static int MV_OPT_VIDEO_FPS=230;

public final static int MV_OPT_VIDEO_MAGIC_DATA=231;

public final static int MV_OPT_STREAM_PATH=232;

public final static int MV_OPT_AUDIO_FRAME_TS=233;

public final static int MV_OPT_VIDEO_FRAME_ID=234;

public final static int MV_OPT_AUDIO_BIT_RATE=235;

/**
 * Option code 236. The matching packet code is MV_C2VS_PIPE_STREAM, 536.
 */
public final static int MV_OPT_PIPE_STREAM=236;

//Used for service packets

public final static int MV_OPT_OUTPUT_TAG=239;


//custom task specific option

public final static int MV_OPT_TASK_OPAQUE=240;


//Custom error pause in seconds

public final static int MV_OPT_RECONNECT_TIMEOUT=241;


//Packets codes


//Videoserver to PS Report

public final static int MV_VS2PS_REPORT=100;

//Client request to PS
public final static int MV_C2PS_REQ=301;

//Response from PS

public final static int MV_PS2C_RSP=302;

//Start MTU measurement

public final static int MV_C2VS_START_MTU_MEASUREMENT=501;

//Stop MTU measurement

public final static int MV_C2VS_STOP_MTU_MEASUREMENT=502;

//Garbage data for the client buffer size measurement

public final static int MV_C2VS_DATA_GARBAGE=503;

//MTU measurement results (client value)

public final static int MV_VS2C_MTU_SIZE=504;

//Server's handshake packet

public final static int MV_VS2C_HANDSHAKE=505;

//Client's authorization packet

public final static int MV_C2VS_AUTH=506;

//Authorization response

public final static int MV_C2VS_AUTH_RESPONSE=507;

//Server's ping packet

public final static int MV_VS2C_PING=508;

//Client's pong packet

public final static int MV_C2VS_PONG=508;

//Server's text message

public final static int MV_VS2C_MESSAGE=509;

//Packet from the client requesting the start of the stream

public final static int MV_C2VS_STREAM_START=510;

//Packet from the client requesting the end of the stream


public final static int MV_C2VS_STREAM_STOP=511;

//Packet with the stream information

public final static int MV_C2VS_STREAM_INFO=512;

//Packet with the client's coordinates
//DEPRECATED

public final static int MV_C2VS_POSITION=513;

//Send video data

public final static int MV_C2VS_VIDEO=515;

//Send audio data

public final static int MV_C2VS_AUDIO=516;

//generic file container (FTP replacement)

public final static int MV_C2VS_VIDEO_FILE=517;

//New user information

public final static int MV_C2VS_INIT_USER_INFO=518;

//New server's user information id

public final static int MV_VS2C_INIT_USER_INFO=519;

//HTTP GET request

public final static int MV_C2VS_HTTP_GET=520;

//Response from http get

public final static int MV_VS2C_HTTP_GET=521;

//HTTP POST request

public final static int MV_C2VS_HTTP_POST=522;

//Response from http post

public final static int MV_VS2C_HTTP_POST=523;

//Updates user information

public final static int MV_C2VS_USER_INFO=524;

//Confirm user information receive

public final static int MV_VS2C_USER_INFO=525;

//Streamid packet

public final static int MV_VS2C_STREAM_ID=527;

//Packet requesting file upload
public final static int MV_C2VS_UPLOAD_FILE_START=528;

//Response from server for the stared upload
public final static int MV_VS2C_UPLOAD_FILE_START=529;

//Packet with file data
public final static int MV_C2VS_FILE_DATA=530;

//Reply from server for the file data packet
public final static int MV_VS2C_FILE_DATA=531;

//Packet to end file upload
public final static int MV_C2VS_UPLOAD_FILE_END=532;

//Server reply for end upload packet
public final static int MV_VS2C_UPLOAD_FILE_END=533;

//Stop stream from server

public final static int MV_VS2C_STREAM_STOP=534;

//Audio message

public final static int MV_VS2C_AUDIO_MSG=535;

//Pipe data stream
public final static int MV_C2VS_PIPE_STREAM=536;

}
