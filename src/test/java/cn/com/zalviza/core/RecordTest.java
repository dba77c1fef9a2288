/*
 * Drives whole recordings through Manager's static API and checks what the server keeps. setUp
 * registers an AVC encoder and the microphone, then sets up the connection, the camera preview and
 * the login. Each test starts a stream, which clears the handler's events and waits for the stream
 * id, and feeds preview frames or recorder output. It then stops the stream, which waits for the
 * upload to end and reads back the start packet followed by the packets in the id's .pl file.
 * Manager, the recorder singletons and the busy flag are static, so tests that change them restore
 * them in finally blocks and tearDown calls deInit.
 */
package cn.com.zalviza.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StreamServer;

/**
 * Live recording through Manager against the server stand-in. Robolectric is the device: the test
 * gives its camera's preview frames, its microphone's samples, its AVC encoder and its MediaRecorder's output.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Supplies the connection, the server, the handler and the activity that every test here uses,
     * through ConnectionTest's own setUp and tearDown.
     */
    private final ConnectionTest net = new ConnectionTest();
    /**
     * Exposes net's TemporaryFolder as a rule, so JUnit creates and removes it around each test.
     */
    @Rule public final TemporaryFolder tmp = net.tmp;

    /** A packet the server kept: its type, param and options. */
    record Packet(int type, int param, Map<Integer, byte[]> opts) {
        int num(int opt) {
            // Reads the option's first 4 bytes as a little-endian int. copyOf pads a shorter value
            // with zeros, so a single byte 0x7c reads as 124. A longer value is cut to 4 bytes,
            // and a missing option throws on the null.
            return ByteBuffer.wrap(Arrays.copyOf(opts.get(opt), 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        String str(int opt) {
            // Decodes the option's bytes with the platform's default charset.
            return new String(opts.get(opt));
        }
    }

    @Before
    public void setUp() throws Exception {
        // The device: an AVC encoder and a microphone.
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480);
        // Lists an encoder that takes 640x480 AVC in semi-planar YUV 4:2:0, the frame layout that
        // frames() builds.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // Both buffer sizes are one 640x480 YUV 4:2:0 frame: 307200 luma bytes plus 153600 chroma
        // bytes make 460800. The encoder copies its input to its output unchanged, so each encoded
        // frame is the preview frame's own bytes.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(460800, 460800, (in, out) -> out.put(in)));
        ManagerTest.addMicrophone();
        net.setUp();
        CameraTest.preview(net.handler);
        net.loggedIn();
    }

    @After
    public void tearDown() throws Exception {
        Manager.deInit();
        net.tearDown();
    }

    /** Gives n preview frames to the camera, 30 a second. */
    private static void frames(int n) throws InterruptedException {
        // Holds 640 * 480 * 3 / 2 = 460800 bytes, one YUV 4:2:0 frame.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < n; i++) {
            // Only the 307200 luma bytes change, to i * 8, so consecutive frames differ. The
            // chroma stays zero, and the byte value wraps after 32 frames.
            Arrays.fill(frame, 0, 640 * 480, (byte) (i * 8));
            CameraTest.camera().invokePreviewCallback(frame);
            // A 33 ms pause gives about 30 frames a second. frames(45) therefore lasts about 1.5
            // s, which the 1400 ms duration bound below relies on.
            Thread.sleep(33);
        }
    }

    /** While the device's MediaRecorder records audio, it writes n AMR 12.2 frames after the file's header. */
    private static void amr(int n) throws Exception {
        // Reads HARecorder's private mediaRecorder field. When it is null nothing is written,
        // which lets eachOtherModeStartsAndStops call amr in every mode.
        MediaRecorder recorder = ReflectionHelpers.getField(HARecorder.getSingleton(), "mediaRecorder");
        if (recorder != null) {
            ShadowMediaRecorder mr = Shadow.extract(recorder);
            // Writes to the descriptor the MediaRecorder was given for its output, so the code
            // reading that output sees these bytes.
            FileOutputStream out = new FileOutputStream(mr.getOutputFileDescriptor());
            // "#!AMR\n" is the standard AMR file header.
            out.write("#!AMR\n".getBytes());
            for (int i = 0; i < n; i++) {
                byte[] frame = new byte[32];
                // Each frame is 32 bytes with first byte 0x3c and the rest zero. 32 is the length
                // the audio assertions count as a full frame.
                frame[0] = 0x3c;
                out.write(frame);
            }
        }
    }

    private String start(RecordMode mode, boolean local) throws Exception {
        synchronized (net.handler) {
            // Clearing under the handler's lock, which add and await also take, leaves only this
            // stream's callbacks. await then cannot return an earlier stream's onStreamIdNotify.
            net.handler.events.clear();
        }
        // The local flag is passed through; only the local-save tests set it true.
        assertTrue(Manager.startRecord(mode, 256000, local, false, null, null));
        // Strips the "onStreamIdNotify " prefix, leaving the id. If await times out it returns
        // null and substring throws, which fails the test.
        return net.handler.await("onStreamIdNotify").substring("onStreamIdNotify ".length());
    }

    /** Stops, waits for the server to end the stream and returns its 510, then the packets the server kept of it. */
    private List<Packet> stop(String id) throws Exception {
        // The server ending the stream shows up as onStreamUploaded with the same id, and only
        // then is its .pl file read.
        assertTrue(Manager.stopRecord());
        assertEquals("onStreamUploaded " + id, net.handler.await("onStreamUploaded"));
        // The first packet kept is the stream's start, taken from server.starts. The tests read
        // its param and resolution and codec options through kept.get(0).
        List<Packet> kept = new ArrayList<Packet>(Arrays.asList(packet(net.server.starts.get(id))));
        for (byte[] raw : StreamServer.kept(new File(net.server.dir, id + ".pl"))) {
            kept.add(packet(raw));
        }
        return kept;
    }

    private static Packet packet(byte[] raw) throws Exception {
        Map<Integer, byte[]> opts = new HashMap<Integer, byte[]>();
        // parse fills opts and returns the header, with the type at index 0 and the param at index
        // 1.
        int[] head = StreamServer.parse(raw, opts);
        return new Packet(head[0], head[1], opts);
    }

    private static List<Packet> of(List<Packet> kept, int type) {
        // Keeps the packets of one type in the order they were kept.
        return kept.stream().filter(p -> p.type == type).toList();
    }

    private int media() {
        // Counts the 515 and 516 packets the server has received so far, across all streams.
        // getOrDefault gives 0 before any arrive.
        return net.server.counts.getOrDefault(515, 0) + net.server.counts.getOrDefault(516, 0);
    }

    @Test
    public void startRecordIsRefusedWithoutAResolutionOrInAnUnsupportedMode() {
        // Without a resolution, start is refused.
        Manager.videoResolution = null; // as before the app sets one
        assertFalse(Manager.startRecord(RecordMode.SwAudioAndVideo, 256000, false, false, null, null));
        assertTrue(Manager.setVideoResolution(640, 480));
        // With a resolution set, PipeStream is still refused and the status stays IDLE.
        assertFalse(Manager.startRecord(RecordMode.PipeStream, 256000, false, false, null, null));
        assertEquals(Manager.RecordStatus.IDLE, Manager.getRecordStatus());
        // No start packet reached the server, so the count has no 510 key at all.
        assertNull(net.server.counts.get(510));
    }

    @Test
    public void softwareVideoAndAudioReachTheServerAsAStream() throws Exception {
        long begin = System.currentTimeMillis();
        String id = start(RecordMode.SwAudioAndVideo, false);
        frames(45);
        assertEquals(Manager.RecordStatus.RECORDING, Manager.getRecordStatus());
        long duration = Manager.getRecordDuration();
        // 45 frames take about 1485 ms plus start-up, so the duration is at least 1400 and can be
        // no more than the wall time since begin.
        assertTrue(duration >= 1400 && duration <= System.currentTimeMillis() - begin);
        // 31 leaves room above the 30 a second that frames() gives.
        assertTrue(Manager.getCurrentFPS() > 0 && Manager.getCurrentFPS() <= 31);
        assertTrue(Manager.getUploadingSpeed() > 0);

        List<Packet> kept = stop(id);
        Packet s = kept.get(0);
        // In order: the start's param, the 640x480 resolution in 201 and 202, the codecs in 209
        // and 227, and the microphone's 8000 rate in 229. Param 3 is also what
        // eachOtherModeStartsAndStops expects of every mode that sends both video and audio.
        assertEquals(Arrays.asList(3, 640, 480, 106, 153, 8000), Arrays.asList(s.param, s.num(201), s.num(202), s.num(209), s.num(227), s.num(229)));
        List<Packet> video = of(kept, 515), audio = of(kept, 516);
        // More than 30 of the 45 frames must arrive, each carrying its bytes in option 106.
        assertTrue(video.size() > 30 && video.stream().allMatch(p -> p.opts.containsKey(106)));
        assertTrue(audio.stream().filter(p -> p.opts.get(153).length == 32).count() > 30); // AMR 12.2, after a frame or so of the start's filler
        assertTrue(Manager.getBytesSent() > new File(net.server.dir, id + ".pl").length());
        // The status is checked only once the cache has drained.
        ConnectionTest.waitFor(() -> Manager.getCacheRemaining() == 0);
        assertEquals(Manager.RecordStatus.IDLE, Manager.getRecordStatus());
    }

    @Test
    public void pauseStopsTheFlowAndResumeRestartsIt() throws Exception {
        long begin = System.currentTimeMillis();
        start(RecordMode.SwAudioAndVideo, false);
        frames(10);
        assertTrue(Manager.pauseRecord());
        assertEquals(Manager.RecordStatus.PAUSE, Manager.getRecordStatus());
        // A paused recording holds no camera.
        assertNull(Manager.getCamera());
        Thread.sleep(200);
        // After a 200 ms settle, the media count must not grow over the next 400 ms.
        int sent = media();
        Thread.sleep(400);
        assertEquals(sent, media());

        assertTrue(Manager.resumeRecord());
        assertEquals(Manager.RecordStatus.RECORDING, Manager.getRecordStatus());
        frames(10);
        // After resume and ten more frames, new media packets must reach the server.
        ConnectionTest.waitFor(() -> media() > sent);
        // The 600 ms spent paused is not counted in the duration.
        assertTrue(Manager.getRecordDuration() <= System.currentTimeMillis() - begin - 600);
    }

    @Test
    public void mutedAudioGoesAsEmptyFrames() throws Exception {
        // toggleMute returns the mute state after the call, and false when nothing is recording,
        // as the calls below show.
        assertFalse(Manager.toggleMute(true)); // only while recording
        String id = start(RecordMode.SwAudioAndVideo, false);
        frames(5);
        assertTrue(Manager.toggleMute(true));
        assertTrue(Manager.isMute());
        frames(15);
        assertFalse(Manager.toggleMute(false));
        assertFalse(Manager.isMute());
        frames(10);
        List<Packet> audio = of(stop(id), 516);
        // Frames sent while muted are the single byte 0x7c. 15 frames at 33 ms keep the mute on
        // for about 500 ms, which gives at least 10 such frames.
        assertTrue(audio.stream().filter(p -> Arrays.equals(p.opts.get(153), new byte[] {0x7c})).count() >= 10);
        // After unmuting, the last audio frame is a full 32-byte one again.
        assertTrue(audio.get(audio.size() - 1).opts.get(153).length == 32);
    }

    @Test
    public void aRecordingStartedMutedSendsAnEmptyFrameEach20ms() throws Exception {
        // Mute is set on the SARecorder singleton directly, before any start.
        SARecorder.getSingleton().toggleMute(true); // as an earlier recording left it
        String id = start(RecordMode.SwOnlyAudio, false);
        Thread.sleep(1000);
        assertFalse(Manager.toggleMute(false));
        List<Packet> empty = of(stop(id), 516).stream().filter(p -> p.opts.get(153).length == 1).toList();
        // About 1 s at one empty frame each 20 ms gives roughly 50, so fewer than 80 are allowed.
        // The last one's option 11, which carries the frame time as the local-save test shows,
        // must be under 2000.
        assertTrue(empty.size() < 80 && empty.get(empty.size() - 1).num(11) < 2000);
    }

    @Test
    public void aMicrophoneThatFailsEndsAnAudioStream() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Every read fails with AudioRecord.ERROR. The stream then ends on its own, with no
            // stopRecord, and onStreamUploaded still arrives.
            @Override public int readInByteArray(byte[] buf, int off, int len, boolean blocking) { return AudioRecord.ERROR; }
        });
        String id = start(RecordMode.SwOnlyAudio, false);
        assertEquals("onStreamUploaded " + id, net.handler.await("onStreamUploaded"));
    }

    @Test
    public void aacFramesGoWholeThoughTheirBodyComesLater() throws Exception {
        Manager.setAudioRecorderParams(Manager.AudioEncoderType.AAC, 1, 16000, 32000);
        try {
            String id = start(RecordMode.HwOnlyAudio, false);
            MediaRecorder recorder = ReflectionHelpers.getField(HARecorder.getSingleton(), "mediaRecorder");
            FileOutputStream out = new FileOutputStream(Shadow.<ShadowMediaRecorder>extract(recorder).getOutputFileDescriptor());
            // A 7-byte ADTS header with a 9-byte body.
            byte[] frame = {(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 2, 0, (byte) 0xfc, 1, 2, 3, 4, 5, 6, 7, 8, 9}; // ADTS, 16 bytes
            // The first frame arrives as 10 bytes and then, 100 ms later, its last 6, followed by
            // a second whole frame. Each must still be kept as one 16-byte packet in option 157.
            out.write(frame, 0, 10);
            Thread.sleep(100);
            out.write(frame, 10, 6);
            out.write(frame);
            Thread.sleep(100);
            List<Packet> audio = of(stop(id), 516);
            assertEquals(2, audio.size());
            assertArrayEquals(frame, audio.get(0).opts.get(157));
            assertArrayEquals(frame, audio.get(1).opts.get(157));
        } finally {
            // The encoder settings are static, so AMR_NB is restored for the tests that follow in
            // the same sandbox.
            Manager.setAudioRecorderParams(Manager.AudioEncoderType.AMR_NB, 0, 0, 0);
        }
    }

    @Test
    public void hRecorderKeepsNoSampleItCouldNotMake() throws Exception {
        HRecorder hr = HRecorder.getHRecorderInstance();
        // The sample file prepare waits for, in the activity's files directory.
        File sample = net.activity.getFileStreamPath("640480_l");
        // The device's MediaRecorder writes 1 KiB of the sample, short of the 20 KiB the 20 s wait asks for.
        new Thread(() -> {
            try {
                Thread.sleep(500);
                Files.write(sample.toPath(), new byte[1024]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        assertFalse(hr.prepare());
        // The short sample is removed when prepare fails.
        assertFalse(sample.exists());
        Thread.currentThread().interrupt(); // the wait for the sample fails
        // With the thread interrupted, the wait inside prepare fails and prepare returns false
        // again.
        assertFalse(hr.prepare());
        // After both failed prepares, the camera is left locked.
        assertTrue(CameraTest.camera().isLocked());
    }

    @Test
    public void withoutNetworkAdaptionEveryFrameIsSent() throws Exception {
        Manager.setNetWorkingAdaptive(false);
        try {
            String id = start(RecordMode.SwOnlyVideo, false);
            frames(20);
            // With adaptation off, none of the 20 frames is dropped.
            assertEquals(20, of(stop(id), 515).size());
        } finally {
            // Adaptation is restored for the tests that follow in the same sandbox.
            Manager.setNetWorkingAdaptive(true);
        }
    }

    @Test
    public void eachOtherModeStartsAndStops() throws Exception {
        // Stream type, video codec, video and audio sent. Hardware video goes through EGL, whose frames
        // the host does not draw, and audio waits for a first video frame, so those modes go first.
        assertTrue(Manager.startPreview()); // hardware video encodes what the running preview draws
        // Each entry lists the mode, the start's param, its option 209, and whether any 515 and
        // any 516 packets were kept, in that order.
        String[] expected = {"HwOnlyVideo 2 113 false false", "HwAudioAndVideo 3 113 false false", "HwVideoSwAudio 3 113 false false",
            "HwOnlyAudio 1 106 false true", "SwOnlyAudio 1 106 false true", "SwOnlyVideo 2 106 true false", "SwVideoHwAudio 3 106 true true"};
        for (String e : expected) {
            // The mode's name is the text before the first space.
            RecordMode mode = RecordMode.valueOf(e.substring(0, e.indexOf(' ')));
            String id = start(mode, false);
            frames(5);
            // Between the two runs of frames, ten AMR frames go to the hardware audio recorder in
            // the modes where it holds a MediaRecorder.
            amr(10);
            frames(10);
            List<Packet> kept = stop(id);
            // Builds the same line from what was kept, so a mismatch shows the mode and the field
            // that differ.
            assertEquals(e, mode.name() + " " + kept.get(0).param + " " + kept.get(0).num(209) + " "
                    + !of(kept, 515).isEmpty() + " " + !of(kept, 516).isEmpty());
        }
    }

    @Test
    public void aFailedAudioStartReleasesTheVideoRecorderAndTheLocalFile() throws Exception {
        new File("/sdcard/xpai").mkdirs();
        // busy makes ShadowBusyMediaRecorder.start throw, so the hardware audio half of the start
        // fails. The flag is static, hence the reset in finally.
        ShadowBusyMediaRecorder.busy = true;
        try {
            assertFalse(Manager.startRecord(RecordMode.SwVideoHwAudio, 256000, true, false, null, null));
        } finally {
            ShadowBusyMediaRecorder.busy = false;
        }
        // The software video recorder that had started must not be left recording.
        assertFalse(SVRecorder.getSingleton().isRecording);
        // The local file was still announced by name, and the test removes it.
        new File(net.handler.await("onLocalFilename ").substring("onLocalFilename ".length())).delete();
    }

    @Test
    public void hardwareAudioLetsGoOfItsPipeAtStop() throws Exception {
        String id = start(RecordMode.HwOnlyAudio, false);
        // The HARecorder's pipe descriptors are taken before stop, since they are checked after
        // it.
        ParcelFileDescriptor[] pipe = ((RecorderFile) ReflectionHelpers.getField(HARecorder.getSingleton(), "recorderFile")).pfds;
        stop(id);
        // After stop, neither end of the pipe is valid.
        assertFalse(pipe[0].getFileDescriptor().valid() || pipe[1].getFileDescriptor().valid());
    }

    @Test
    public void aStartFailedByABusyMicrophoneLeavesTheRecordersReadyForTheNext() throws Exception {
        ShadowBusyMediaRecorder.busy = true;
        try {
            assertFalse(Manager.startRecord(RecordMode.HwOnlyAudio, 256000, false, false, null, null));
        } finally {
            ShadowBusyMediaRecorder.busy = false;
        }
        net.handler.await("onStreamIdNotify"); // of the stream that failed start opened
        assertTrue(Manager.startPreview()); // hardware video encodes what the running preview draws
        String id = start(RecordMode.HwAudioAndVideo, false);
        assertEquals(113, stop(id).get(0).num(209)); // H.264, the hardware encoder's
    }

    @Test
    public void aLocalSaveKeepsWhatIsSentInTheMuxersFile() throws Exception {
        new File("/sdcard/xpai").mkdirs();
        String id = start(RecordMode.SwAudioAndVideo, true);
        frames(15);
        List<Packet> kept = stop(id);
        String got = net.handler.await("onLocalFilename ");
        File file = new File(got.substring("onLocalFilename ".length()));
        // The stand-in's container: "XAVC", 7 numbers, then each frame as type (1 video), time, length, bytes.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        file.delete();
        // From the header: 209's codec, the width and height, and 227's codec at offset 20; the
        // int at offset 16 is skipped.
        assertEquals(Arrays.asList(106, 640, 480, 153), Arrays.asList(b.getInt(4), b.getInt(8), b.getInt(12), b.getInt(20)));
        List<String> saved = new ArrayList<String>(), sent = new ArrayList<String>();
        // Starts after the 32-byte header. Each pass reads type, time and length, then skips the
        // body by the length just read, which sits 4 bytes before the position. A 5-byte frame at
        // 32 leaves the position at 44 after the reads, and the loop moves it to 49.
        for (b.position(32); b.hasRemaining(); b.position(b.position() + b.getInt(b.position() - 4))) {
            saved.add(b.getInt() + " " + b.getInt() + " " + b.getInt());
        }
        for (Packet p : kept) {
            if (p.type == 515 || p.type == 516) {
                // The sent frames in the same form: 1 for 515 and 0 otherwise, the time from
                // option 11, and the length of the body option.
                sent.add((p.type == 515 ? 1 : 0) + " " + p.num(11) + " " + p.opts.get(p.type == 515 ? 106 : 153).length);
            }
        }
        // Every saved frame matches a sent one, in the same order.
        assertEquals(sent, saved);
    }

    @Test
    public void locationIsSentWithTheStream() throws Exception {
        String id = start(RecordMode.SwAudioAndVideo, false);
        // The first location is given directly rather than through a listener.
        assertTrue(Manager.updateLocationInfo(31.25, 121.5, 8));
        frames(35);
        LocationManager lm = net.activity.getSystemService(LocationManager.class);
        // Manager now listens for fixes from the LocationManager, with 1000 passed as the
        // interval.
        assertTrue(Manager.toggleLocationUpdate(lm, true, 1000));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setAccuracy(5);
        shadowOf(lm).simulateLocation(fix);
        // Running the main looper delivers the simulated fix to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        frames(35);
        assertTrue(Manager.toggleLocationUpdate(lm, false, 0));
        List<String> sent = new ArrayList<String>();
        for (Packet p : of(stop(id), 513)) {
            sent.add(p.str(206) + " " + p.str(207) + " " + p.str(208));
        }
        // Exactly two 513 packets are sent, each carrying latitude, longitude and accuracy as
        // text.
        assertEquals(Arrays.asList("31.25 121.5 8.0", "30.5 114.25 5.0"), sent);
        assertEquals(1, ((List<?>) ReflectionHelpers.getStaticField(LocationInfo.class, "list")).size()); // the newest fix alone is kept
    }

    @Test
    public void deInitEndsTheRecordingAndReleasesTheCamera() throws Exception {
        String id = start(RecordMode.SwAudioAndVideo, false);
        frames(5);
        ShadowCamera camera = CameraTest.camera();
        // deInit alone, with no stopRecord, must end the recording, stop the preview and release
        // the camera.
        Manager.deInit();
        assertEquals(Manager.RecordStatus.IDLE, Manager.getRecordStatus());
        assertFalse(Manager.isPreviewing());
        assertTrue(camera.isReleased());
        // The stream still reaches the server's end.
        assertEquals("onStreamUploaded " + id, net.handler.await("onStreamUploaded"));
    }
}
