/*
 * Uploads a local video file as a stream. run claims the idle manager state and hands the file to
 * native parse. onOpen, onVideoData, onAudioData and onClose take the file's header, its packets
 * and its totals. onOpen opens a new stream on the connection, and when the file name carried a
 * stream id it reads resume offsets so that packets before them are skipped. Each packet is pushed
 * into FileCache once the cache backlog has drained below a limit. Progress goes to the handler as
 * packet bytes parsed against the file size.
 */
package cn.com.zalviza.core;

import android.util.Log;

/**
 * Uploads a local video file through FileCache and Connection. The on* methods return 0 to continue and a
 * negative value on error.
 */
final class VideoFile implements Runnable {

    static {
        System.loadLibrary("xavc2");
    }


    final native int parse(final String fileName);

    private String fileName = null;
    private String sourceTag = null;
    private String streamId = null;
    private String streamPath = null;
    private int resumeAudioTs = 0;
    private int resumeFrameId = 0;
    private int videoCodecId, audioCodecType;
    private int videoFrameCount = 0;
    private int fileSize = 0;
    private int reserved = 0;
    private int bytesWritten = 0;

    /**
     * Polls every 100 ms while FileCache holds more than 524288 bytes (512 KiB), so a fast parse
     * cannot grow the cache without bound; it returns at once when the cache holds that much or
     * less.
     */
    private static void waitForCacheDrain() {
        while (true) {
            if (FileCache.getInstance().remaining() > 524288) {
                try {
                    Thread.currentThread().sleep(100);
                    Log.d("VideoFile", "waiting write data to cache file");
                } catch (Exception e) {
                }
            } else
                break;
        }
    }

    final boolean setSource(String fileName, boolean isLiveFile, String sourcetag) {
        this.fileName = fileName;
        this.sourceTag = sourcetag;

        if (!isLiveFile) {
            streamId = null;
            streamPath = null;
            return true;
        }

        /* the file name holds "_" followed by the base64 of stream path and stream id */
        String stream_info = this.fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
        if (stream_info.charAt(0) != '_') {
            Log.e("VideoFile", String.format("Cannot got stream info from file name(%s), this file cannot be resume upload", fileName));
            return false;
        }
        stream_info = stream_info.substring(1);

        // The decoded text is the stream path followed by the stream id, the same order AHandler
        // encodes when it renames a live file.
        byte[] decodeResult = android.util.Base64.decode(stream_info, android.util.Base64.URL_SAFE);
        String stream_s = new String(decodeResult);
        // Everything after the last '/' is the id, and everything up to and including it is the
        // path; with no '/' the path is empty and the whole text is the id.
        streamId = stream_s.substring(stream_s.lastIndexOf('/') + 1);
        streamPath = stream_s.substring(0, stream_s.lastIndexOf('/') + 1);
        Log.i("VideoFile", "Got stream id:" + streamId + " and stream path:" + streamPath);
        return true;
    }

    final public int onOpen(final int video_codec_id, final int audio_codec_type, final int fps,
                            final int width, final int height, final byte[] extra_data,
                            final int audio_channel_num, final int audio_sample_rate, final int duration, final int f_size) {
        Log.i("VideoFile", "file was opened " +
                "video_codec_id=" + video_codec_id +
                " audio_codec_type=" + audio_codec_type + " \n" +
                "fps=" + fps + " width=" + width + " height=" + height +
                " audio_channel_num=" + audio_channel_num +
                " audio_sample_rate=" + audio_sample_rate +
                " duration=" + duration + " file_size=" + f_size);

        fileSize = f_size;

        // A video codec id of -1 rejects the file with -1; an id of 0 is only logged and the
        // upload goes on.
        if (video_codec_id == 0)
            Log.i("VideoFile", "not support video codec type");
        else if (video_codec_id == -1) {
            Log.e("VideoFile", "not support video codec type");
            return -1;
        }

        if (audio_codec_type == 0)
            Log.i("VideoFile", "the file don't contain audio stream");
        else if (audio_codec_type == -1) {
            Log.e("VideoFile", "not support audio codec type");
            return -1;
        }

        if (video_codec_id == -1) {
            Log.e("VideoFile", "there no video stream");
            return -2;
        }

        int streamType;
        // An audio codec type of 0 means no audio track, so a video-only stream is opened.
        if (audio_codec_type == 0) {
            /* no audio*/
            Log.i("VideoFile", "there no audio stream");
            streamType = RecordMode.STREAM_TYPE_VIDEO_ONLY_FRAME;
        } else {
            streamType = RecordMode.STREAM_TYPE_AUDIO_VIDEO_FRAME;
        }


        // Resets the handler's resume state before newStream, so the stream info that arrives
        // next fills it in fresh.
        Manager.getHandler().parseVideoFileStart(duration, f_size);
        this.audioCodecType = audio_codec_type;
        this.videoCodecId = video_codec_id;

        // With no connection onOpen returns -1 before any stream is opened.
        if (Connection.getInstance().isConnected()) {
            Manager.newStream((short) streamType, null,
                    sourceTag, null, true, true,
                    video_codec_id, audio_codec_type, new Manager.Resolution(width, height),
                    fps, extra_data, audio_channel_num, audio_sample_rate, streamId, streamPath);

            if (streamId != null) {
                // Only for a resumed file: element 0 becomes the audio timestamp to resume from
                // and element 1 the video frame id.
                int[] resumeInfo = AHandler.checkStreamInfo();
                resumeAudioTs = resumeInfo[0];
                resumeFrameId = resumeInfo[1];
                Log.i("VideoFile", String.format("resume info %d, %d", resumeFrameId, resumeAudioTs));
            }

            Connection.getInstance().notifyWrite();

        } else {
            Log.w("VideoFile", "Connection losed, so return error");
            return -1;
        }

        return 0;
    }

    final public int onVideoData(final int timestamp, final byte[] data, final int len) {
        // Skipped packets still count toward progress, so the reported bytes show how far parsing
        // has got, not how much was sent.
        bytesWritten += len;
        Manager.getHandler().parseVideoFileUpdate(bytesWritten, fileSize);
        videoFrameCount++;
        // The count goes up first. With resumeFrameId 100, frames 1 to 99 are skipped and the
        // 100th is the first one pushed; with 0, nothing is skipped.
        if (videoFrameCount < resumeFrameId)
            return 0;

        if (Connection.getInstance().isConnected()) {
            waitForCacheDrain();

            FileCache.getInstance().pushVideoData(videoCodecId, data, 0, len, timestamp);

        } else {
            Log.w("VideoFile", "Connection losed, so return error");
            return -1;
        }

        return 0;
    }

    final public int onAudioData(final int timestamp, final byte[] data, final int len) {
        bytesWritten += len;
        Manager.getHandler().parseVideoFileUpdate(bytesWritten, fileSize);

        // Audio resumes by timestamp rather than by count: packets earlier than resumeAudioTs are
        // dropped.
        if (timestamp < resumeAudioTs)
            return 0;

        if (Connection.getInstance().isConnected()) {
            waitForCacheDrain();

            FileCache.getInstance().pushAudioData(audioCodecType, data, 0, len, timestamp);

        } else {
            Log.w("VideoFile", "Connection losed, so return error");
            return -1;
        }

        return 0;
    }

    final public void onClose(final int total_v_pkt_count, final int total_a_pkt_count, final int total_pkt_count) {
        Log.i("VideoFile", "Close file, v_pkt_cnt=" + total_v_pkt_count +
                " a_pkt_cnt=" + total_a_pkt_count + " total_size=" + total_pkt_count);
        // Sets the final progress to the full file size, whatever the packet lengths added up to.
        bytesWritten = fileSize;
        Manager.getHandler().parseVideoFileEnd(total_a_pkt_count, total_v_pkt_count, total_pkt_count);
        Manager.endStream();
    }

    @Override
    public final void run() {
        int ret = 0;
        // Only one upload or recording can hold the manager; if it is busy, the upload is
        // cancelled without changing the state.
        if (Manager.RecordStatus.IDLE != Manager.recordStatus) {
            Log.w("VideoFile", "Manager is busy, cancle upload video file");
            return;
        }
        Manager.recordStatus = Manager.RecordStatus.UPLOADING;

        if (fileName == null) {
            Log.w("VideoFile", "Not assign video file name");
            // Each return after the state is set to UPLOADING puts it back to IDLE.
            Manager.recordStatus = Manager.RecordStatus.IDLE;
            return;
        }

        if ((ret = this.parse(fileName)) < 0) {
            Log.w("VideoFile", "There is error when parse file, error code: " + ret);
        }
        // Called whether or not parse failed.
        Manager.getHandler().onFileRelease(fileName);

        Log.i("VideoFile", "Parse work finished");
        Manager.recordStatus = Manager.RecordStatus.IDLE;
    }
}
