/*
 * Runs Manager's network calls against a StreamServer on loopback whose listeners all bind port 0,
 * so free ports are picked and read back from psPort, httpPort and vsPort. setUp puts the server's
 * directory in a temporary folder, starts it and inits Manager on a fresh Activity; tearDown
 * disconnects, joins the SDK's Connection thread and stops the server, so nothing carries over
 * into the next test. The helpers chain: connect opens the VS link, login waits for the handshake
 * before sending credentials, and loggedIn forces clear-password mode and waits for a successful
 * auth; DeviceTest reuses them. Results arrive on the RecordingHandler, awaited by prefix, or are
 * polled with waitFor, and some tests exercise Pkt and FileCache directly.
 */
package cn.com.zalviza.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.server.StreamServer;

/** Connecting, login, file upload and server messages, against the server stand-in on free loopback ports. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * DeviceTest registers this same object as its own rule, so both classes keep their server
     * files in one folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Exposes the ports it bound, its per-type packet counts and the stream files it keeps, all of
     * which the tests read back.
     */
    StreamServer server;
    RecordingHandler handler = new RecordingHandler();
    Activity activity;

    @Before
    public void setUp() throws Exception {
        Properties p = new Properties();
        for (String k : new String[] {"ps", "http", "vs"}) {
            // Port 0 for each listener lets the system pick free ports, so parallel or repeated
            // runs do not collide.
            p.setProperty("server." + k, "0");
        }
        // Pings keep the link busy as a real server's do, so a packet the SDK leaves queued goes out.
        p.setProperty("server.ping", "1");
        // Uploaded files and kept streams are written under the temporary folder, which is removed
        // after each test.
        p.setProperty("server.dir", tmp.getRoot().getPath());
        server = new StreamServer(p);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Manager.init(activity, handler);
    }

    @After
    public void tearDown() throws Exception {
        Manager.disconnect();
        // The link runs on threads named Connection; joining each for up to 5 s keeps one from
        // reaching the next test's server.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("Connection")) {
                t.join(5000);
            }
        }
        server.stop();
    }

    void connect() {
        // A timeout of 20000 is above the 12 s floor that
        // anIdleLinkTimesOutAfterTheNetTimeoutRaisedTo12s shows a 5000 timeout is raised to.
        assertTrue(Manager.connectVS("127.0.0.1", server.vsPort, 20000, "svc", 0));
    }

    void login(String password) throws Exception {
        connect();
        // Waiting for onHandshake first means tryLogin is only called on a link whose handshake
        // has completed.
        assertEquals("onHandshake", handler.await("onHandshake"));
        Manager.tryLogin("demo", password, "svc");
    }

    void loggedIn() throws Exception {
        // The forced mode matches the server's default; md5ChallengeLogin changes the mode on both
        // sides instead.
        Manager.forceAuthenMode(Manager.HANDSHAKE_CLEAR_PASSWORD);
        login("demo");
        assertEquals("onAuthResponse true", handler.await("onAuthResponse"));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times with 100 ms sleeps, about 15 s, then asserts once more, so a
        // condition that never held fails the test.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    // Connecting

    @Test
    public void connectVsHandshakesAndDisconnects() throws Exception {
        connect();
        assertEquals("onConnected", handler.await("onConnected"));
        assertEquals("onHandshake", handler.await("onHandshake"));
        assertTrue(Manager.isConnected());
        Manager.disconnect();
        assertFalse(Manager.isConnected());
    }

    @Test
    public void initNetFindsTheVsThroughThePs() throws Exception {
        assertTrue(Manager.initNet("127.0.0.1", server.psPort, 20000, "svc", 0));
        assertEquals("onHandshake", handler.await("onHandshake"));
        // counts is keyed by packet type; the PS listener must have seen exactly one packet of
        // type 301.
        assertEquals(1, (int) server.counts.get(301));
    }

    @Test
    public void connectCloudFindsTheVsThroughTheSignedApi() throws Exception {
        assertTrue(Manager.connectCloud("http://127.0.0.1:" + server.httpPort + "/api/20140928/vs", 20000, "svc", 0));
        assertEquals("onHandshake", handler.await("onHandshake"));
    }

    @Test
    public void aWrongSignatureFailsWithTheServersRet() throws Exception {
        // A secret that differs from the client's makes the server reject the signature, and its
        // ret code 2 reaches onConnectFail.
        server.secret = "another secret";
        Manager.connectCloud("http://127.0.0.1:" + server.httpPort + "/api/20140928/vs", 20000, "svc", 0);
        assertEquals("onConnectFail 2", handler.await("onConnectFail"));
    }

    @Test
    public void anUnreachableCloudFails() throws Exception {
        // Stopping the server first makes the HTTP lookup fail, which is reported as -13.
        server.stop();
        Manager.connectCloud("http://127.0.0.1:" + server.httpPort + "/api/20140928/vs", 20000, "svc", 0);
        assertEquals("onConnectFail -13", handler.await("onConnectFail"));
    }

    @Test
    public void anIdleLinkTimesOutAfterTheNetTimeoutRaisedTo12s() throws Exception {
        long start = System.currentTimeMillis();
        Manager.connectVS("127.0.0.1", server.vsPort, 5000, "svc", 0);
        // The timeout passed is 5000, yet the -9 failure comes no sooner than 12000 ms after the
        // start.
        waitFor(() -> handler.events.contains("onConnectFail -9"));
        assertTrue(System.currentTimeMillis() - start >= 12000);
    }

    @Test
    public void packetsAreReadAndWrittenInTheProtocolsLayout() throws Exception {
        Pkt pkt = new Pkt();
        pkt.setType((short) 509);
        PktOpt opt = new PktOpt();
        // Option 206 holds the double 31.25, and StreamServer.parse must find its 8 bytes in
        // little-endian order.
        opt.setOptDouble(206, 31.25);
        pkt.addOpt(opt);
        pkt.finish();
        Map<Integer, byte[]> opts = new HashMap<Integer, byte[]>();
        StreamServer.parse(pkt.getBuffer(), opts);
        assertEquals(31.25, ByteBuffer.wrap(opts.get(206)).order(ByteOrder.LITTLE_ENDIAN).getDouble(), 0);
        // The packet is copied to offset 3 of a larger array, so wrap must honour the offset and
        // length instead of reading from index 0.
        byte[] at3 = new byte[pkt.getPktSize() + 3];
        System.arraycopy(pkt.getBuffer(), 0, at3, 3, pkt.getPktSize());
        assertEquals(509, Pkt.wrap(at3, 3, pkt.getPktSize()).getType());
        // A header whose length is below its own 12 bytes is refused.
        try (ServerSocketChannel ss = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
                SocketChannel client = SocketChannel.open(ss.getLocalAddress()); SocketChannel peer = ss.accept()) {
            peer.write(ByteBuffer.wrap(new byte[] {'P', 'L', 1, 0, (byte) 0xfd, 1, 0, 0, 4, 0, 0, 0}));
            // -2 is what recvFromSocket returns for that refused header.
            assertEquals(-2, new Pkt().recvFromSocket(client, null));
        }
    }

    // Login

    @Test
    public void clearPasswordLogin() throws Exception {
        loggedIn();
    }

    @Test
    public void md5ChallengeLogin() throws Exception {
        // Set on both sides so the server issues the challenge and checks the answer.
        server.auth = Manager.HANDSHAKE_MD5_CHALLENGE;
        Manager.forceAuthenMode(Manager.HANDSHAKE_MD5_CHALLENGE);
        login("demo");
        assertEquals("onAuthResponse true", handler.await("onAuthResponse"));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        Manager.forceAuthenMode(Manager.HANDSHAKE_CLEAR_PASSWORD);
        // Takes the same path as clearPasswordLogin with only the password changed.
        login("wrong");
        assertEquals("onAuthResponse false", handler.await("onAuthResponse"));
    }

    // Files

    @Test
    public void uploadFileReachesTheServer() throws Exception {
        loggedIn();
        byte[] data = new byte[20480];
        // The fixed seed gives the same 20480 bytes on each run; they are compared byte for byte
        // with the server's copy.
        new Random(1).nextBytes(data);
        // Written to the app's private files, where uploadFile is then given only the bare name.
        try (FileOutputStream fos = activity.openFileOutput("photo.jpg", 0)) {
            fos.write(data);
        }
        assertTrue(Manager.uploadFile("photo.jpg"));
        assertEquals("onUploadFileStart photo.jpg", handler.await("onUploadFileStart"));
        String end = handler.await("onUploadFileEnd");
        assertTrue(end, end.endsWith(",photo.jpg"));
        // The end line is "onUploadFileEnd <id>,<name>"; the id selects the server's copy through
        // server.file.
        String id = end.substring("onUploadFileEnd ".length(), end.indexOf(','));
        assertArrayEquals(data, Files.readAllBytes(server.file(Integer.parseInt(id), "photo.jpg").toPath()));
    }

    // The cache, with nothing taking from it

    @Test
    public void aChunkJoinsTheInterleavingQueuesOnlyUnderTheirLock() throws Exception {
        FileCache cache = FileCache.getInstance();
        // Both flags are changed on the shared singleton, so needLocalSyncAV is restored in
        // finally and the queues are cleared for later tests.
        Manager.saveVideoFile = false;
        cache.needLocalSyncAV = true;
        try {
            cache.pushVideoData(106, new byte[32], 0, 32, 1); // audio waits for a first video frame
            LinkedList<?> audio = ReflectionHelpers.getField(cache, "audioList");
            Thread push = new Thread(() -> cache.pushAudioData(153, new byte[32], 0, 32, 1));
            // While the test holds the cache's monitor the pushing thread must block, so after 300
            // ms its audio queue is still empty.
            synchronized (cache) { // as the video thread does while it drains the queues
                push.start();
                push.join(300);
                assertTrue(audio.isEmpty());
            }
            // Releasing the monitor lets the push finish, so the thread has ended before clear()
            // runs.
            push.join();
        } finally {
            cache.needLocalSyncAV = false;
            cache.clear();
        }
    }

    @Test
    public void alignedPopTakesAPacketThatFillsTheBufferAndDropsAHeldHeadAtReset() throws Exception {
        FileCache cache = FileCache.getInstance();
        // Set by reflection on the Connection singleton and reset in finally, so later tests see a
        // closed link.
        ReflectionHelpers.setField(Connection.getInstance(), "connected", true); // so that packets are cached
        try {
            cache.pushFileData(new byte[100], 0, 100, 0); // 120 bytes
            // The 20 bytes over the data are the packet's framing, which the 40-byte push below
            // also shows.
            assertEquals(0, cache.pop(new byte[60], true, 0)); // too long for the buffer: its head is held
            // reset drops the held packet; without it the next pop would still meet the 120-byte
            // head.
            cache.reset();
            byte[] data = new byte[40], buf = new byte[60];
            Arrays.fill(data, (byte) 7);
            cache.pushFileData(data, 0, 40, 0);
            // 40 data bytes plus 20 make exactly 60, so the packet fills buf with its data at
            // 20..59.
            assertEquals(60, cache.pop(buf, true, 0));
            assertArrayEquals(data, Arrays.copyOfRange(buf, 20, 60));
        } finally {
            ReflectionHelpers.setField(Connection.getInstance(), "connected", false);
            cache.reset();
        }
    }

    // Server messages

    @Test
    public void pingIsAnswered() throws Exception {
        loggedIn();
        // The server's ping must be answered with a packet of type 508, which then appears in
        // counts.
        server.command("ping");
        waitFor(() -> server.counts.containsKey(508));
    }

    @Test
    public void textMessage() throws Exception {
        loggedIn();
        server.command("text alice hello there");
        // After "text", the first word is the sender and the rest is the message; the handler line
        // joins the two with a comma.
        assertEquals("onRecvTextMessage alice,hello there", handler.await("onRecvTextMessage"));
    }

    @Test
    public void audioMessageIsSaved() throws Exception {
        // Received clips are saved under Const.VIDEO_DIR, which is created here in case it is
        // absent.
        new File(Const.VIDEO_DIR).mkdirs();
        loggedIn();
        File amr = tmp.newFile("hi.amr");
        byte[] data = "#!AMR\n some frames".getBytes();
        Files.write(amr.toPath(), data);
        server.command("audio " + amr);
        String got = handler.await("onRecvAudioMessage");
        // The event reports the clip's byte count and its saved .amr path, separated by the first
        // comma.
        assertTrue(got, got.startsWith("onRecvAudioMessage " + data.length + ",") && got.endsWith(".amr"));
        assertArrayEquals(data, Files.readAllBytes(new File(got.substring(got.indexOf(',') + 1)).toPath()));
    }

    @Test
    public void aClipThatFailsToPlayLetsTheNextQueuedOnePlay() throws Exception {
        new File(Const.VIDEO_DIR).mkdirs();
        AudioMsgManager messages = AudioMsgManager.getInstance();
        int n = ReflectionHelpers.getField(messages, "msgCount");
        // The next clip saved will be numbered msgCount + 1, so this is the path of the first clip
        // sent below.
        DataSource bad = DataSource.toDataSource(String.format("%s/recv_audio_msg_%d.amr", Const.VIDEO_DIR, n + 1));
        // A null media info makes Robolectric's player fail on that source only; the other clips
        // last 100 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(bad) ? null : new ShadowMediaPlayer.MediaInfo(100, 0));
        loggedIn();
        File amr = tmp.newFile("hi.amr");
        Files.write(amr.toPath(), "#!AMR\n".getBytes());
        for (int i = 0; i < 3; i++) {
            server.command("audio " + amr);
        }
        // All three clips must be saved before the main looper runs their player callbacks.
        waitFor(() -> ReflectionHelpers.<Integer>getField(messages, "msgCount") == n + 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaPlayer player = ReflectionHelpers.getField(messages, "player");
        // The player's source is clip n + 2, the one queued after the clip that failed.
        assertEquals(DataSource.toDataSource(String.format("%s/recv_audio_msg_%d.amr", Const.VIDEO_DIR, n + 2)), shadowOf(player).getDataSource());
    }
}
