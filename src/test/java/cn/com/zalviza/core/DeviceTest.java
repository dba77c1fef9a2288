/*
 * Runs Manager on two device setups chosen through ShadowBuild's model: the DS-6102HL-B model,
 * whose preview and recording go through HikSdk and HikRecorder, and the robolectric model with
 * the UM030CCamera driver held in UmCamera.camera. It borrows a ConnectionTest for the server, the
 * login helpers and the handler. init gives Manager a SurfaceView whose canvas logs each drawn
 * frame and face box into drawn. record() logs in, records until the server has counted six
 * packets of one type and waits for the upload, and packets() then reads the kept stream file
 * back. tearDown restores the audio settings, frame rates and driver property that a test may have
 * changed, because this state outlives the test.
 */
package cn.com.zalviza.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.hikvision.hiksdk.HikSdk;
import com.synetec.um030cviewor.UM030CCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSurfaceView;

import stub.server.StreamServer;

/** The Hik capture device and the UM030C camera, through their stand-ins, as an app calls Manager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final ConnectionTest net = new ConnectionTest();
    /**
     * The same TemporaryFolder as net.tmp, registered here so JUnit creates it before net.setUp
     * reads its root.
     */
    @Rule public TemporaryFolder tmp = net.tmp;
    /**
     * Synchronized because tests poll it with waitFor while the preview is adding to it.
     */
    private final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        ManagerTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @After
    public void tearDown() throws Exception {
        Manager.stopRecord();
        Manager.stopPreview();
        Manager.setAudioRecorderParams(Manager.AudioEncoderType.AMR_NB, 0, 0, 0); // the Hik model sets AAC and 24 fps
        // Put back to 30 so that tests in other classes start from that rate.
        Manager.minFps = Manager.maxFps = 30;
        // Cleared so the UM030C driver answers again in later tests.
        System.clearProperty("um030c.unplugged");
        // Disconnects, joins the link thread and stops the server that init started.
        net.tearDown();
    }

    /**
     * Manager.init on a device model with the server stand-in up, and the app's preview view on a
     * display: Robolectric's holder has neither a surface nor a canvas; this one's canvas keeps what
     * is drawn on it.
     */
    private void init(String model) throws Exception {
        // Set before net.setUp, so the Manager.init inside it sees the chosen model.
        ShadowBuild.setModel(model);
        net.setUp();
        Manager.stopPreview(); // lets go of a camera an earlier test left
        final SurfaceHolder display = new ShadowSurfaceView.FakeSurfaceHolder() {
            // Each call returns a new Surface over a fresh SurfaceTexture, so any caller that asks
            // for a surface gets one.
            @Override public Surface getSurface() { return new Surface(new SurfaceTexture(0)); }
            @Override public Canvas lockCanvas() {
                return new Canvas() {
                    // Only the destination rect is kept: where the frame landed inside the 640x480
                    // view.
                    @Override public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) { drawn.add("frame " + dst); }
                    @Override public void drawRect(Rect r, Paint p) { drawn.add("face " + r); }
                };
            }
        };
        SurfaceView view = new SurfaceView(net.activity) {
            @Override public SurfaceHolder getHolder() { return display; }
        };
        // Laid out at 640x480 so frames are scaled to that size; um030cPreviewDraws checks the
        // resulting rects.
        view.layout(0, 0, 640, 480);
        Manager.setPreviewSurface(view);
    }

    /** The packets kept for a stream, each as {type, its first option's app type, that option's data}. */
    private List<Object[]> packets(String stream) throws Exception {
        List<Object[]> list = new ArrayList<Object[]>();
        for (byte[] raw : StreamServer.kept(new File(net.server.dir, stream + ".pl"))) {
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            // For each raw packet, the short at byte 4 is the type, the low 24 bits of the int at
            // 16 are the option's app type, and the data runs from byte 20 up to 12 plus the int
            // at 12; for example, 52 there gives bytes 20..63.
            list.add(new Object[] {(int) b.getShort(4), b.getInt(16) & 0xffffff, Arrays.copyOfRange(raw, 20, 12 + b.getInt(12))});
        }
        return list;
    }

    /** Records in the mode until the server has six packets of the type, then stops; the stream's id. */
    private String record(RecordMode mode, int width, int height, int type) throws Exception {
        net.loggedIn();
        assertTrue(Manager.setVideoResolution(width, height));
        assertTrue(Manager.startRecord(mode, 256000, false, false, null, null));
        String id = net.handler.await("onStreamIdNotify").substring("onStreamIdNotify ".length());
        // More than five, so six packets of the type have been counted before recording stops.
        ConnectionTest.waitFor(() -> net.server.counts.getOrDefault(type, 0) > 5);
        assertTrue(Manager.stopRecord());
        // Waiting for onStreamUploaded means the server's kept file is complete before packets()
        // reads it.
        assertEquals("onStreamUploaded " + id, net.handler.await("onStreamUploaded"));
        return id;
    }

    @Test
    public void hikInitListsItsCamerasAndRecordModes() throws Exception {
        init("DS-6102HL-B");
        assertTrue(Manager.inQuireCameras().containsAll(Arrays.asList(Manager.CameraID.CAMERA_HIK_IN, Manager.CameraID.CAMERA_HIK_EXT)));
        assertEquals(Manager.CameraID.CAMERA_HIK_IN, Manager.getCurrentCameraId());
        // The list's order is checked, not only its contents.
        assertEquals(Arrays.asList(RecordMode.HwAudioAndVideo, RecordMode.HwOnlyAudio, RecordMode.HwOnlyVideo), Manager.getSupportedRecordModes());
    }

    @Test
    public void hikPreviewRunsThroughTheDeviceSdk() throws Exception {
        init("DS-6102HL-B");
        HikSdk.MediaClient client = HikSdk.getInstance(null).getMediaInterface();
        assertTrue(Manager.startPreview());
        assertTrue(Manager.isPreviewing());
        // Manager's preview must be matched by the SDK client previewing at index 0, and must end
        // with it after stopPreview.
        assertTrue(client.isPreviewing(0));
        assertTrue(Manager.stopPreview());
        assertFalse(client.isPreviewing(0));
    }

    @Test
    public void hikRecordingReachesTheServerAsVideoAndAacAudio() throws Exception {
        init("DS-6102HL-B");
        List<Object[]> p = packets(record(RecordMode.HwAudioAndVideo, 640, 480, 516));
        // The device's first frame: a key frame, its parameter sets made at the size the recorder set on it.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67, 66, (byte) 0xc0, 30, 2, (byte) 128, 1, (byte) 224}, Arrays.copyOf((byte[]) p.get(0)[2], 12));
        int video = 0, audio = 0;
        for (Object[] o : p) {
            // Type 515 is counted in video and must carry app type 113; type 516 is counted in
            // audio and must carry 157.
            if (o[0].equals(515)) {
                assertEquals(113, o[1]);
                video++;
            } else if (o[0].equals(516)) {
                assertEquals(157, o[1]);
                assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xf1}, Arrays.copyOf((byte[]) o[2], 2)); // ADTS
                audio++;
            }
        }
        // At least six of each, so both streams flowed and not only the type that record waited
        // on.
        assertTrue(video > 5 && audio > 5);
    }

    @Test
    public void hikTimesPastAnIntOfMicrosecondsStayRight() throws Exception {
        init("DS-6102HL-B");
        net.loggedIn();
        assertTrue(Manager.startRecord(RecordMode.HwOnlyAudio, 256000, false, false, null, null));
        String id = net.handler.await("onStreamIdNotify").substring("onStreamIdNotify ".length());
        // 16 bytes of header come before 7 bytes of audio; the little-endian long at the start is
        // the time, 3000000000 microseconds, which is above Integer.MAX_VALUE.
        byte[] late = new byte[16 + 7]; // audio 50 minutes in
        ByteBuffer.wrap(late).order(ByteOrder.LITTLE_ENDIAN).putLong(3000000000L).put((byte) 2);
        // Fed straight into the recorder in place of a buffer from the device.
        HikRecorder.getInstance().getStreamBuffer(late);
        assertTrue(Manager.stopRecord());
        assertEquals("onStreamUploaded " + id, net.handler.await("onStreamUploaded"));
        List<Integer> times = new ArrayList<Integer>();
        for (byte[] raw : StreamServer.kept(new File(net.server.dir, id + ".pl"))) {
            Map<Integer, byte[]> opts = new HashMap<Integer, byte[]>();
            StreamServer.parse(raw, opts);
            // Only a 7-byte option 157 matches the injected frame; its option 11 holds the time as
            // a little-endian int.
            if (opts.containsKey(157) && opts.get(157).length == 7) {
                times.add(ByteBuffer.wrap(opts.get(11)).order(ByteOrder.LITTLE_ENDIAN).getInt());
            }
        }
        // 3000000000 microseconds becomes 3000000, so the time is stored in milliseconds, which
        // fits in an int.
        assertEquals(Arrays.asList(3000000), times);
    }

    @Test
    public void um030cIsListedWhenItsDriverAnswers() throws Exception {
        init("robolectric");
        assertTrue(Manager.inQuireCameras().contains(Manager.CameraID.CAMERA_UM030C));
        // While this property is set the driver reports itself unplugged, and inQuireCameras asks
        // it again on every call.
        System.setProperty("um030c.unplugged", "1");
        assertFalse(Manager.inQuireCameras().contains(Manager.CameraID.CAMERA_UM030C));
    }

    @Test
    public void um030cPreviewDraws() throws Exception {
        init("robolectric");
        assertTrue(Manager.setCameraId(Manager.CameraID.CAMERA_UM030C));
        assertTrue(Manager.setVideoResolution(320, 240));
        assertTrue(Manager.startPreview());
        ConnectionTest.waitFor(() -> drawn.size() > 1);
        assertTrue(Manager.stopPreview());
        // The 320x192 frame fitted into the 640x480 view, its face box (48 at 0,72) scaled with it.
        assertEquals(Arrays.asList("frame Rect(0, 48 - 640, 432)", "face Rect(0, 192 - 96, 288)"), drawn.subList(0, 2));
    }

    @Test
    public void um030cPreviewStartsAgainAfterItsCaptureEnded() throws Exception {
        init("robolectric");
        assertTrue(Manager.setCameraId(Manager.CameraID.CAMERA_UM030C));
        assertTrue(Manager.startPreview());
        ConnectionTest.waitFor(() -> !drawn.isEmpty());
        Manager.inQuireCameras(); // reopens the camera: its capture ends, and five failed fetches end the thread
        // The preview ends without a stop call once the capture thread quits, and a fresh
        // startPreview must draw again.
        ConnectionTest.waitFor(() -> !Manager.isPreviewing());
        drawn.clear();
        assertTrue(Manager.startPreview());
        ConnectionTest.waitFor(() -> !drawn.isEmpty());
    }

    @Test
    public void um030cPreviewRunsWhenParameterSetsComeInABufferOfTheirOwn() throws Exception {
        init("robolectric");
        assertTrue(Manager.setCameraId(Manager.CameraID.CAMERA_UM030C));
        UM030CCamera driver = UmCamera.camera;
        // The driver is replaced for this test only; the original is put back in finally.
        UmCamera.camera = new UM030CCamera() {
            @Override public int GetVideoBuf(int mode, byte[] raw, int[] lenBuf, int[] info, byte[] img, int[] lenImg, int[] aux) {
                int ret = super.GetVideoBuf(mode, raw, lenBuf, info, img, lenImg, aux);
                if (img[4] == 0x67) { // the key frame's SPS (13 bytes) and PPS (8) alone
                    lenImg[0] = 21;
                    // Zeroing the remainder leaves no frame data after those 21 bytes.
                    Arrays.fill(img, 21, img.length, (byte) 0);
                }
                return ret;
            }
        };
        try {
            // The wrapping driver is a new instance, so it is opened here before the preview uses
            // it.
            assertEquals(0, UmCamera.camera.openCamera());
            assertTrue(Manager.startPreview());
            // More than two draws means frames kept coming after the buffer that held only the
            // parameter sets.
            ConnectionTest.waitFor(() -> drawn.size() > 2);
        } finally {
            Manager.stopPreview();
            UmCamera.camera = driver;
        }
    }

    @Test
    public void um030cRecordingSendsH264WithItsParameterSetsFirst() throws Exception {
        init("robolectric");
        assertTrue(Manager.setCameraId(Manager.CameraID.CAMERA_UM030C));
        List<Object[]> p = packets(record(RecordMode.HwOnlyVideo, 320, 240, 515));
        // The first kept packet must begin with the parameter sets, ahead of any frame.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0x67}, Arrays.copyOf((byte[]) p.get(0)[2], 5));
        for (Object[] o : p) {
            // Every packet carries app type 113, the same as the video packets in the DS-6102HL-B
            // recording.
            assertEquals(113, o[1]);
        }
    }
}
