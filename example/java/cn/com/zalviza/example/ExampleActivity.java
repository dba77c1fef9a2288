/*
 * Runs the SDK as a chain of callbacks. Surface creation starts the preview and connects; the
 * handshake leads to login; a successful login leads to record; the upload notice leads to
 * disconnect and finish. Each next step is posted through sdk rather than run inside the callback
 * that triggered it. The first pass without both permissions builds nothing and waits for
 * recreate. The player runs on its own, opening the url and reporting through onPlayerMessage on
 * the main looper.
 */
package cn.com.zalviza.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;

import cn.com.zalviza.core.AHandler;
import cn.com.zalviza.core.Manager;
import cn.com.zalviza.core.RecordMode;

import org.garnebex.player.Player;
import org.garnebex.player.Surface;

/**
 * An app that uses the SDK: it previews the camera on a SurfaceView and, once the preview runs,
 * connects to a VS and logs in on its handshake, streams a few seconds in a software mode with a photo taken on the way, then
 * disconnects; beside it, it plays a URL. The intent's extras name the VS ("host", "port"), the
 * account ("user", "password") and what to play ("url"). Each SDK callback is logged under TAG.
 */
public class ExampleActivity extends Activity {
    static final String TAG = "Example";
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * Stays null until onStreamIdNotify; its package visibility lets a host read it after the run.
     */
    String streamId;
    private Player player;

    /**
     * Every callback returns log's true, and most only log; onConnectFail and a failed login end
     * the activity.
     */
    private final AHandler sdk = new AHandler() {
        @Override public boolean onConnected() { return log("onConnected"); }
        @Override public boolean onConnectFail(int error_no) { post(ExampleActivity.this::finish); return log("onConnectFail " + error_no); }
        @Override public boolean onHandshake() {
            Intent in = getIntent();
            // The intent is captured now, and the login call runs later when the posted task is
            // handled.
            post(() -> Manager.tryLogin(in.getStringExtra("user"), in.getStringExtra("password"), "example"));
            return log("onHandshake");
        }
        @Override public boolean onAuthResponse(boolean success) {
            // true posts record and false posts finish, so login is the only gate before
            // streaming.
            post(success ? ExampleActivity.this::record : ExampleActivity.this::finish);
            return log("onAuthResponse " + success);
        }
        @Override public boolean onStreamIdNotify(String stream_id) { streamId = stream_id; return log("onStreamIdNotify " + stream_id); }
        @Override public boolean onTakePicture(String fname) { return log("onTakePicture " + fname); }
        @Override public boolean onStreamUploaded(String stream_id) {
            // Disconnect and finish run in one posted task, so the activity ends only after the
            // connection is dropped.
            post(() -> { Manager.disconnect(); finish(); });
            return log("onStreamUploaded " + stream_id);
        }
        @Override public boolean onRecvTextMessage(String from, String msg) { return log("onRecvTextMessage " + from + ": " + msg); }
        @Override public boolean onRecvAudioMessage(int data_lengh, String ext) { return log("onRecvAudioMessage " + data_lengh + " " + ext); }
        @Override public boolean onRecordFinished(long begin_ts, int total_size) { return log("onRecordFinished " + begin_ts + " " + total_size); }
        @Override public boolean onLocalFilename(String fname) { return log("onLocalFilename " + fname); }
        @Override public boolean onUploadFileStart(String file_name) { return log("onUploadFileStart " + file_name); }
        @Override public boolean onUploadFileEnd(String file_id, String file_name) { return log("onUploadFileEnd " + file_id + " " + file_name); }
        @Override public boolean onParseVideoFileStart(int duration, int file_size) { return log("onParseVideoFileStart " + duration + " " + file_size); }
        @Override public boolean onParseVideoFileUpdate(int processed_data_size, int file_size) { return log("onParseVideoFileUpdate " + processed_data_size + " " + file_size); }
        @Override public boolean onParseVideoFileEnd(int audio_pkt_cnt, int video_pkt_cnt, int data_size) { return log("onParseVideoFileEnd " + audio_pkt_cnt + " " + video_pkt_cnt + " " + data_size); }
    };

    /**
     * Returns true so each callback can log and return in one expression.
     */
    private static boolean log(String msg) {
        Log.i(TAG, msg);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If either permission is missing, both are requested and onCreate returns before
        // Manager.init, so this pass has no SDK state and no player.
        if (checkSelfPermission(PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(PERMISSIONS, 1);
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                log("startPreview " + Manager.startPreview());
                // Connecting waits for the preview surface, since it happens only here after
                // startPreview; the port falls back to 9505 when the extra is absent.
                log("connectVS " + Manager.connectVS(getIntent().getStringExtra("host"), getIntent().getIntExtra("port", 9505), 20000, "example", 0));
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) { Manager.stopPreview(); }
        });
        player = new Player(this, new Handler(getMainLooper(), this::onPlayerMessage), getIntent().getStringExtra("url"));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(new Surface(this, player), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        Manager.init(this, sdk);
        Manager.setPreviewSurface(preview);
        // Takes the first listed resolution and logs it with setVideoResolution's result.
        Manager.Resolution r = Manager.getSupportedVideoResolutions().get(0);
        log("setVideoResolution " + r.width + "x" + r.height + " " + Manager.setVideoResolution(r.width, r.height));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PERMISSION_GRANTED is 0 and a denial is -1, so the sum is 0 only when both are granted;
        // one grant and one denial give -1 and finish. recreate reruns onCreate, which now passes
        // its check.
        if (grantResults.length == 2 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        } else {
            finish();
        }
    }

    /** Streams four seconds with a photo after one and a half. */
    private void record() {
        log("startRecord " + Manager.startRecord(RecordMode.SwAudioAndVideo, 256000, false, false, null, null));
        // Both delays count from this call: the photo at 1500 ms, the stop at 4000 ms. The photo
        // uses the current video resolution so it matches the stream.
        sdk.postDelayed(() -> {
            Manager.Resolution r = Manager.getCurrentVideoResolution();
            Manager.takePicture(getFilesDir().getPath(), r.width, r.height);
        }, 1500);
        // Stopping does not end the activity; that waits for onStreamUploaded.
        sdk.postDelayed(() -> {
            log("stopRecord " + Manager.stopRecord() + ", " + Manager.getBytesSent() + " bytes sent");
        }, 4000);
    }

    /**
     * Playback starts only after MSG_OPEN_OK, and any other message is just logged; every message
     * counts as handled.
     */
    private boolean onPlayerMessage(Message m) {
        if (m.what == Player.MSG_OPEN_OK) {
            player.play();
            log("player: playing " + getIntent().getStringExtra("url") + ", " + player.getDuration() + " ms");
        } else if (m.what == Player.MSG_PLAYER_STOPPED) {
            log("player: stopped");
        } else {
            log("player: message " + m.what);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // player is null after the early return for permissions, so this guard also skips deInit
        // on a pass where init never ran.
        if (player != null) {
            log("player: at " + player.getCurrentPosition() + " ms");
            player.onDestroy();
            Manager.deInit();
        }
        super.onDestroy();
    }
}
