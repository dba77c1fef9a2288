/*
 * Writes encoded audio and video frames into a timestamp-named MP4 through a native library loaded
 * once per process. open creates the file and keeps the native handle, and writeFrame routes each
 * frame by packet type. release closes the handle, reports the file path to the handler and drops
 * the singleton, so the next getInstance starts fresh.
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

final class Muxer {

    static private Muxer instance = null;
    /**
     * -1 means no native file is open; open sets it from nOpen and release sets it back to -1.
     */
    int handle = -1;
    /**
     * Once set, every later frame on this instance is skipped; only the fresh instance made after
     * release starts clear.
     */
    boolean writeFailed = false;

    String outputPath = null;

    private Muxer() {
    }

    static {
        System.loadLibrary("xavc2");
    }

    static final native int nOpen(String path, int video_w, int video_h, int fps, int audio_sample_rate, int audio_chn, int asc, int profile);

    static final native int nWriteFrame(int handle, int streamindex, byte[] data, int size, int quanity, int timestamps);

    static final native void nRelease(int handle);

    static Muxer getInstance() {
        if (instance == null)
            instance = new Muxer();

        return instance;
    }

    final int open(int w, int h, int fps, int audio_sample_rate, int audio_chn, int asc, int profile) {
        File outputdir = new File(Manager.outputDir);
        if (!outputdir.isDirectory())
            outputdir.mkdirs();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date = new Date(System.currentTimeMillis());
        // Directory and timestamp are joined with no separator, so outputDir is expected to end in
        // one.
        outputPath = Manager.outputDir + dateFormat.format(date) + ".mp4";

        handle = nOpen(outputPath, w, h, fps, audio_sample_rate, audio_chn, asc, profile);
        return handle;
    }

    final int writeFrame(int type, byte[] data, int size, int timestamps, int duration) {

        if (instance == null || handle < 0)
            return 0;
        // Returns 1, not 0, so callers still see a failure for each frame dropped after the first
        // error.
        if (writeFailed)
            return 1;

        int r = 0;
        /* packet type 516 goes to stream 0, 515 to stream 1 */
        if (516 == type) {
            r = nWriteFrame(handle, 0, data, size, timestamps, duration);
        } else if (515 == type) {
            r = nWriteFrame(handle, 1, data, size, timestamps, duration);
        }
        if (r != 0) {
            Log.e("Muxer", String.format("write frame error %d, I'll igonre all next frame", r));
            writeFailed = true;
        }


        return r;
    }

    final void release() {
        if (instance == null || handle < 0)
            return;

        Log.i("Muxer", "release");

        // The path goes to the handler before the native file is released.
        Manager.getHandler().setOfflineFileName(outputPath);
        nRelease(handle);
        handle = -1;

        instance = null;
    }

}
