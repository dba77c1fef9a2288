package cn.com.zalviza.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import cn.com.zalviza.core.Manager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import stub.server.StreamServer;

/**
 * Brings ExampleActivity up under Robolectric and does the Android host's part: the device's two
 * cameras and their preview frames (25 a second), the microphone's samples (a tone, in real time),
 * the window's surfaces, a clip on the device to play, the main loop in real time. Then it prints
 * the app's log and what the server kept of the stream. Not a test: the example profile runs it.
 * Settings: example.host, example.port (the VS), example.user, example.password,
 * example.serverDir (where the server keeps streams, as its server.dir).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> mics = new ConcurrentHashMap<>();
        ShadowAudioRecord.setSourceProvider(record -> mics.computeIfAbsent(record, r -> microphone(r.getSampleRate() * r.getChannelCount())));
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.wav");
        Files.write(clip.toPath(), wav(8000, 3));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("host", System.getProperty("example.host", "127.0.0.1"))
                .putExtra("port", Integer.parseInt(System.getProperty("example.port", "9505")))
                .putExtra("user", System.getProperty("example.user", "demo"))
                .putExtra("password", System.getProperty("example.password", "demo"))
                .putExtra("url", clip.getPath());
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity app = controller.get();
        createSurfaces(app.getWindow().getDecorView());

        byte[] frame = null;
        long start = System.currentTimeMillis(), clock = start;
        for (int n = 0; !app.isFinishing() && clock - start < 30000; n++) {
            Camera camera = Manager.getCamera(); // the camera the SDK has open
            if (camera != null && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                if (frame == null || frame.length != size.width * size.height * 3 / 2) {
                    frame = new byte[size.width * size.height * 3 / 2];
                }
                Arrays.fill(frame, 0, size.width * size.height, (byte) (n * 4)); // NV21: luma that brightens, then chroma
                Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
                shadowOf(camera).invokePreviewCallback(frame);
            }
            Thread.sleep(Math.max(0, start + (n + 1) * 40 - System.currentTimeMillis()));
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("The example's log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println("  " + item.msg);
        }
        assertTrue("no stream reached the server at " + intent.getStringExtra("host") + ":" + intent.getIntExtra("port", 0), app.streamId != null);
        File kept = new File(System.getProperty("example.serverDir", "target/server"), app.streamId + ".pl");
        System.out.println("The server kept " + kept + ": " + kept.length() + " bytes, packets by type " + packets(kept)
                + " (515 video, 516 audio)");
    }

    /** What the window system does for each SurfaceView: its surface is created at the view's size. */
    private static void createSurfaces(View v) {
        if (v instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) v).getHolder();
            for (SurfaceHolder.Callback c : ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder().getCallbacks()) {
                c.surfaceCreated(holder);
                c.surfaceChanged(holder, PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                createSurfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** The microphone: 16-bit PCM samples of a 440 Hz tone, no faster than real time. */
    private static ShadowAudioRecord.AudioRecordSource microphone(int samplesPerSecond) {
        long start = System.nanoTime();
        long[] given = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
                long wait = start + given[0] * 1000000000L / samplesPerSecond - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    } catch (InterruptedException e) {
                        return 0;
                    }
                }
                ByteBuffer out = ByteBuffer.wrap(b, offset, size).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++, given[0]++) {
                    out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * given[0] / samplesPerSecond)));
                }
                return size;
            }
        };
    }

    /** A clip of the given seconds: 8-bit mono PCM WAV, silent. */
    private static byte[] wav(int rate, int seconds) {
        int n = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        Arrays.fill(b.array(), 44, 44 + n, (byte) 128);
        return b.array();
    }

    /** The packets in a stream the server kept, by type (at 4 in each packet's head). */
    private static Map<Integer, Integer> packets(File f) throws Exception {
        Map<Integer, Integer> count = new TreeMap<Integer, Integer>();
        for (byte[] p : StreamServer.kept(f)) {
            count.merge(ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getShort(4) & 0xffff, 1, Integer::sum);
        }
        return count;
    }
}
