/*
 * Checks that a file recorded locally is parsed and uploaded as a stream, both fresh and resumed
 * from a name that carries the stream's path and id. It also checks that a file with no audio goes
 * up as a video-only stream, and that the Transcoder copies a time span of a file while reporting
 * progress. Uploads use the connection, server and handler from ConnectionTest, and setUp adds the
 * microphone and the video directory the recordings go to. Files in the container are built byte
 * by byte: a 32-byte header of "XAVC" and seven ints, then frames of type, time, length and body.
 */
package cn.com.zalviza.core;

import static cn.com.zalviza.core.ConnectionTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StreamServer;

/** Uploading a recorded video file (against the server stand-in, as ConnectionTest sets it up) and transcoding. */
@RunWith(RobolectricTestRunner.class)
public class VideoFileTest {

    /**
     * Supplies the connection, the server and the handler, through ConnectionTest's own setUp and
     * tearDown.
     */
    final ConnectionTest c = new ConnectionTest();
    /**
     * Exposes c's TemporaryFolder as a rule, so JUnit creates and removes it around each test; the
     * transcoder test writes its files there.
     */
    @Rule public final TemporaryFolder tmp = c.tmp;

    @Before
    public void setUp() throws Exception {
        c.setUp();
        ManagerTest.addMicrophone();
        // The directory that local recordings and the files built here go to.
        new File(Const.VIDEO_DIR).mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        c.tearDown();
    }

    @Test
    public void aFileRecordedOfflineIsUploadedWithItsFrames() throws Exception {
        ManagerTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Manager.Resolution r = Manager.getSupportedVideoResolutions().get(0);
        assertTrue(Manager.setVideoResolution(r.width, r.height));
        // Records audio to a local file before any login; the connection is made only later with
        // loggedIn.
        assertTrue(Manager.startRecord(RecordMode.SwOnlyAudio, 100000, true, false, null, null));
        Thread.sleep(300);
        // Refused while the recording runs; the named file does not exist either.
        assertFalse(Manager.uploadVideoFile(Const.VIDEO_DIR + "x.mp4", false, null));
        assertTrue(Manager.stopRecord());
        String file = c.handler.await("onLocalFilename").substring("onLocalFilename ".length());
        int size = (int) new File(file).length();

        c.loggedIn();
        assertTrue(Manager.uploadVideoFile(file, false, null));
        // The start callback's second argument is the file's size.
        assertTrue(c.handler.await("onParseVideoFileStart").endsWith("," + size));
        // Splitting on space and comma gives the name, then the audio count, the video count and
        // the data size.
        String[] end = c.handler.await("onParseVideoFileEnd").split("[ ,]");
        int frames = Integer.parseInt(end[1]);
        // The file holds audio frames only, so the video count is "0".
        assertTrue(frames > 0 && end[2].equals("0"));
        // A progress update reports the full data size against the file size.
        assertNotNull(c.handler.await("onParseVideoFileUpdate " + end[3] + "," + size));
        // The server must receive as many 516 packets as the file had audio frames, and the
        // recording status must return to IDLE.
        waitFor(() -> c.server.counts.getOrDefault(516, 0) == frames && Manager.getRecordStatus() == Manager.RecordStatus.IDLE);

        // Resumed: the name holds "_" + base64 of the stream's path and id; a name without it is refused.
        assertFalse(Manager.uploadVideoFile(file, true, null));
        // The base64url text without padding keeps the name free of "/" and "=".
        File named = new File(Const.VIDEO_DIR, "_" + Base64.getUrlEncoder().withoutPadding().encodeToString("demo/42".getBytes()) + ".mp4");
        Files.copy(new File(file).toPath(), named.toPath());
        assertTrue(Manager.uploadVideoFile(named.getPath(), true, null));
        // The id taken from the name, 42, is announced as the stream's id.
        assertNotNull(c.handler.await("onStreamIdNotify 42"));
        // The resumed upload sends the same frames again, doubling the count.
        waitFor(() -> c.server.counts.get(516) == 2 * frames);
        assertTrue(new File(c.server.dir, "42.pl").length() > 0);
        new File(file).delete();
        named.delete();
    }

    @Test
    public void aFileWithoutAudioGoesAsAVideoOnlyStream() throws Exception {
        // libxavc2's container: H.264 320x240 at 25 fps, audio codec 0, then one video frame.
        File in = new File(Const.VIDEO_DIR, "video-only.mp4");
        // 32 header bytes, plus 13 for the one frame: three 4-byte ints and a 1-byte body.
        ByteBuffer b = ByteBuffer.allocate(32 + 13).order(ByteOrder.LITTLE_ENDIAN).put("XAVC".getBytes());
        // Seven ints after "XAVC" fill the 32-byte header.
        b.putInt(113).putInt(320).putInt(240).putInt(25).putInt(0).putInt(0).putInt(0);
        // The single frame: type 1, time 0, length 1, body byte 1.
        Files.write(in.toPath(), b.putInt(1).putInt(0).putInt(1).put((byte) 1).array());
        c.loggedIn();
        assertTrue(Manager.uploadVideoFile(in.getPath(), false, null));
        String id = c.handler.await("onStreamIdNotify").substring("onStreamIdNotify ".length());
        waitFor(() -> Manager.getRecordStatus() == Manager.RecordStatus.IDLE);
        // The start packet's param is 2, the value RecordTest sees for its video-only modes.
        assertEquals(2, StreamServer.parse(c.server.starts.get(id), new HashMap<Integer, byte[]>())[1]);
        in.delete();
    }

    @Test
    public void transcoderCopiesTheAskedSpanAndReportsProgress() throws Exception {
        // A file in libxavc2's container: header, then (type, time, length, bytes) per frame.
        File in = tmp.newFile("in.mp4"), out = new File(tmp.getRoot(), "out.3gp"), all = new File(tmp.getRoot(), "all.3gp");
        // Four frames of 13 bytes each follow the header.
        ByteBuffer b = ByteBuffer.allocate(32 + 4 * 13).order(ByteOrder.LITTLE_ENDIAN).put("XAVC".getBytes());
        b.putInt(113).putInt(320).putInt(240).putInt(25).putInt(153).putInt(8000).putInt(1);
        // The expected output of the span: the same header, then two frames.
        ByteBuffer want = ByteBuffer.allocate(32 + 2 * 13).order(ByteOrder.LITTLE_ENDIAN).put(b.array(), 0, 32);
        for (int ts = 0; ts < 160; ts += 40) {
            b.putInt(1).putInt(ts).putInt(1).put((byte) ts);
            if (ts == 40 || ts == 80) {
                // The asked span keeps the frames at 40 and 80 ms, their times moved back by 40 so
                // that the copy starts at 0.
                want.putInt(1).putInt(ts - 40).putInt(1).put((byte) ts);
            }
        }
        Files.write(in.toPath(), b.array());
        List<Integer> progress = new ArrayList<Integer>();
        // One count for each of the two jobs.
        CountDownLatch finished = new CountDownLatch(2);
        Transcoder t = new Transcoder() {
            // Both jobs report into the same list.
            @Override public boolean onTransVideoFileUpdate(int total) { return progress.add(total); }
            @Override public boolean onTransVideoFileFinished() { finished.countDown(); return true; }
        };
        t.transVideoFile(in.getPath(), "0.04", "0.04", out.getPath());
        // With null as the third argument and a start of "0", the output must equal the input byte
        // for byte.
        t.transVideoFile(in.getPath(), "0", null, all.getPath()); // a second job at once, the whole file
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // The last progress reported is 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertArrayEquals(want.array(), Files.readAllBytes(out.toPath()));
        assertArrayEquals(b.array(), Files.readAllBytes(all.toPath()));
    }
}
