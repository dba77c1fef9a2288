/*
 * Records each AHandler callback as a line of text and lets a test block until one appears. Every
 * callback calls add, which formats the line, appends it and wakes any waiter. await scans the
 * whole list under the same lock, so a callback that came before the wait is found at once.
 * Because events are never removed here, a test clears the list before a new wait for a name it
 * has seen.
 */
package cn.com.zalviza.core;

import java.util.ArrayList;
import java.util.List;

/** An app's AHandler for the tests: keeps each callback as "name arg,arg" and lets a test wait for one. */
public class RecordingHandler extends AHandler {
    /**
     * Read and cleared by tests, which must hold the handler's lock while doing so, as add and
     * await do.
     */
    public final List<String> events = new ArrayList<String>();

    /**
     * Formats the name and its arguments as "name a,b": add("onRecordFinished", 5, 7) gives
     * "onRecordFinished 5,7". It returns true, which every callback passes back.
     */
    private synchronized boolean add(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name);
        for (int i = 0; i < args.length; i++) {
            sb.append(i == 0 ? " " : ",").append(args[i]);
        }
        events.add(sb.toString());
        notifyAll();
        return true;
    }

    /** The first callback that starts with prefix, waiting up to ten seconds for it; null if none came. */
    public synchronized String await(String prefix) throws InterruptedException {
        // A fixed deadline, so wakeups for other events do not extend the ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each wakeup rescans from the first event, so the same event can be returned to a
            // later await as well.
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    return e;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            // wait releases the lock so add can run. The loop recomputes the time left after any
            // wakeup, spurious ones included.
            wait(left);
        }
    }

    @Override public boolean onHandshake() { return add("onHandshake"); }
    @Override public boolean onAuthResponse(boolean success) { return add("onAuthResponse", success); }
    @Override public boolean onRecvTextMessage(String from, String msg) { return add("onRecvTextMessage", from, msg); }
    @Override public boolean onConnected() { return add("onConnected"); }
    @Override public boolean onConnectFail(int error_no) { return add("onConnectFail", error_no); }
    @Override public boolean onUploadFileStart(String file_name) { return add("onUploadFileStart", file_name); }
    @Override public boolean onUploadFileEnd(String file_id, String file_name) { return add("onUploadFileEnd", file_id, file_name); }
    @Override public boolean onStreamIdNotify(String stream_id) { return add("onStreamIdNotify", stream_id); }
    @Override public boolean onTakePicture(String fname) { return add("onTakePicture", fname); }
    @Override public boolean onRecordFinished(long begin_ts, int total_size) { return add("onRecordFinished", begin_ts, total_size); }
    @Override public boolean onRecvAudioMessage(int data_lengh, String ext) { return add("onRecvAudioMessage", data_lengh, ext); }
    @Override public boolean onStreamUploaded(String stream_id) { return add("onStreamUploaded", stream_id); }
    @Override public boolean onLocalFilename(String fname) { return add("onLocalFilename", fname); }
    @Override public boolean onParseVideoFileStart(int duration, int file_size) { return add("onParseVideoFileStart", duration, file_size); }
    @Override public boolean onParseVideoFileEnd(int audio_pkt_cnt, int video_pkt_cnt, int data_size) { return add("onParseVideoFileEnd", audio_pkt_cnt, video_pkt_cnt, data_size); }
    @Override public boolean onParseVideoFileUpdate(int processed_data_size, int file_size) { return add("onParseVideoFileUpdate", processed_data_size, file_size); }
}
