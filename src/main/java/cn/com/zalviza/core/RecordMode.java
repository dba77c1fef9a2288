/*
 * Lists nine recording modes, each with the numeric code 1 to 9 passed to its constructor, and
 * converts between these modes and plain ints. toStreamType picks the STREAM_TYPE code for a mode,
 * next steps through the modes in declaration order, cast turns a code back into a mode, and
 * toString gives a Chinese label.
 */
package cn.com.zalviza.core;

public enum RecordMode {
    SwOnlyAudio(1),
    SwOnlyVideo(2),
    SwAudioAndVideo(3),

    HwOnlyAudio(4),
    HwOnlyVideo(5),
    HwAudioAndVideo(6),

    PipeStream(7),
    HwVideoSwAudio(8),
    SwVideoHwAudio(9),
    ;

    static final int SW_ONLY_AUDIO = 1;     //软编仅音频,
    static final int SW_ONLY_VIDEO = 2;     //软编仅视频
    static final int SW_AUDIO_AND_VIDEO = 3;    //软编视频和音频
    static final int HW_ONLY_AUDIO = 4;     //硬编仅音频
    static final int HW_ONLY_VIDEO = 5;     //硬编仅视频
    static final int HW_AUDIO_AND_VIDEO = 6;    //硬编视频和音频
    static final int PIPE_STREAM = 7;    //管道编码
    static final int HW_VIDEO_SW_AUDIO = 8;    //硬编视频软编音频
    static final int SW_VIDEO_HW_AUDIO = 9;    //软编视频硬编音频
    /**
     * Codes returned by toStreamType.
     */
    static final int STREAM_TYPE_NONE                = 0;
    static final int STREAM_TYPE_AUDIO_ONLY_FRAME    = (1);
    static final int STREAM_TYPE_VIDEO_ONLY_FRAME    = (2);
    static final int STREAM_TYPE_AUDIO_VIDEO_FRAME   = (3);
    static final int STREAM_TYPE_AUDIO_ONLY_FILE     = (4);
    static final int STREAM_TYPE_VIDEO_ONLY_FILE     = (5);
    static final int STREAM_TYPE_AUDIO_VIDEO_FILE    = (6);
    static final int STREAM_TYPE_PIPE=(20);

    /**
     * Numeric code given in the declaration; returned by value and matched by next.
     */
    private int _value;
    RecordMode(int i){
        _value=i;
    }

    /**
     * Most modes map straight to a FRAME code. For HwOnlyVideo and HwAudioAndVideo the answer
     * depends on the VideoRecorder instance at call time: an HRecorder gives the FILE code,
     * anything else the FRAME code. PipeStream and HwVideoSwAudio take the default, the
     * audio-and-video frame code.
     */
    int toStreamType() {
        switch (this) {
        case SwOnlyAudio:
            return STREAM_TYPE_AUDIO_ONLY_FRAME;
        case SwOnlyVideo:
            return STREAM_TYPE_VIDEO_ONLY_FRAME;
        case SwAudioAndVideo:
            return STREAM_TYPE_AUDIO_VIDEO_FRAME;
        case HwOnlyAudio:
            return STREAM_TYPE_AUDIO_ONLY_FRAME;
        case HwOnlyVideo:
            if (VideoRecorder.getInstance() instanceof HRecorder)
                return STREAM_TYPE_VIDEO_ONLY_FILE;
            else
                return STREAM_TYPE_VIDEO_ONLY_FRAME;
        case HwAudioAndVideo:
            if (VideoRecorder.getInstance() instanceof HRecorder)
                return STREAM_TYPE_AUDIO_VIDEO_FILE;
            else
                return STREAM_TYPE_AUDIO_VIDEO_FRAME;
        case SwVideoHwAudio:
            return STREAM_TYPE_AUDIO_VIDEO_FRAME;
         default:
             return STREAM_TYPE_AUDIO_VIDEO_FRAME;
        }
    }
    public int value(){
        return _value;
    }

    /**
     * Finds this mode's position by matching value, then returns the next constant, wrapping from
     * the last to the first: PipeStream (7) gives HwVideoSwAudio, and SwVideoHwAudio gives
     * SwOnlyAudio.
     */
    public RecordMode next(){
        RecordMode[] rm = RecordMode.values();
        int i=0;
        for(;i<rm.length&&value()!=rm[i].value();i++);
        return rm[(i+1)%rm.length];
    }

    /**
     * Inverse of value for the listed codes; 7 and any other int give null.
     */
    public static RecordMode cast(int i){
    	switch(i){
    	case SW_ONLY_AUDIO :
    		return SwOnlyAudio;
    	case SW_ONLY_VIDEO :
    		return SwOnlyVideo;
    	case SW_AUDIO_AND_VIDEO :
    		return SwAudioAndVideo;
    	case HW_ONLY_AUDIO :
    		return HwOnlyAudio;
    	case HW_ONLY_VIDEO :
    		return HwOnlyVideo;
    	case HW_AUDIO_AND_VIDEO :
    		return HwAudioAndVideo;
    	case HW_VIDEO_SW_AUDIO :
    		return HwVideoSwAudio;
    	case SW_VIDEO_HW_AUDIO :
    		return SwVideoHwAudio;
    	default:
    		return null;
    	}
    }

    /**
     * PipeStream falls through to the default label.
     */
    @Override
    public String toString() {
        switch (this) {
        case SwOnlyAudio:
            return "软编仅音频";
        case SwOnlyVideo:
            return "软编仅视频";
        case SwAudioAndVideo:
            return "软编音视频";
        case HwOnlyAudio:
            return "硬编仅音频";
        case HwOnlyVideo:
            return "硬编仅视频";
        case HwAudioAndVideo:
            return "硬编音视频";
        case HwVideoSwAudio:
            return "硬编视频软编音频";
        case SwVideoHwAudio:
            return "软编视频硬编音频";
        default:
            return "未知类型";
        }
    }
};
