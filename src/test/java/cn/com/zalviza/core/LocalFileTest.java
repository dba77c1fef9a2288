package cn.com.zalviza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFileTest {

    @Test
    public void aFileWrittenByMuxerIsUploadedByVideoFileWithItsFrames() throws Exception {
        new File("/sdcard/xpai").mkdirs();
        RecordingHandler handler = new RecordingHandler();
        Manager.init(Robolectric.buildActivity(Activity.class).setup().get(), handler);
        byte[] sets = {0, 0, 0, 1, 0x67, 66, 0, 30, 0, 0, 0, 1, 0x68, (byte) 0xce};
        byte[] key = Arrays.copyOf(sets, 20), p = {0, 0, 0, 1, 0x41, 7}, a1 = {0x3c, 1, 2}, a2 = {0x3c, 3};
        System.arraycopy(new byte[] {0, 0, 0, 1, 0x65, 9}, 0, key, 14, 6);

        Muxer muxer = Muxer.getInstance();
        assertTrue(muxer.open(113, 320, 240, 25, 153, 8000, 1) >= 0);
        muxer.writeAVFrame(515, key, 0, key.length, 40);
        muxer.writeAVFrame(516, a1, 0, a1.length, 60);
        muxer.writeAVFrame(515, p, 0, p.length, 80);
        muxer.writeAVFrame(516, a2, 0, a2.length, 100);
        muxer.release();
        String file = handler.await("onLocalFilename").substring("onLocalFilename ".length());

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            Manager.connectVS("127.0.0.1", server.getLocalPort(), 0, "code", 0);
            Socket s = server.accept();
            s.setSoTimeout(10000);
            assertNotNull(handler.await("onConnected"));
            assertTrue(Manager.uploadVideoFile(file, false, null));

            assertEquals("onParseVideoFileStart 100," + new File(file).length(), handler.await("onParseVideoFileStart"));
            assertEquals("onParseVideoFileEnd 2,2," + (key.length + p.length + a1.length + a2.length), handler.await("onParseVideoFileEnd"));
            // The SDK's packets as the server reads them: a 12-byte head (type, length), then options
            // (length, type, data): the stream's parameter sets in 231, a frame keyed by its codec, its time in 11.
            List<String> media = new ArrayList<String>();
            DataInputStream in = new DataInputStream(s.getInputStream());
            for (int type = 0; type != 511; ) {
                byte[] b = new byte[12];
                in.readFully(b);
                ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                b = Arrays.copyOf(b, bb.getInt(8));
                in.readFully(b, 12, b.length - 12);
                bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                type = bb.getShort(4);
                Map<Integer, byte[]> opts = new HashMap<Integer, byte[]>();
                for (int at = 12; at < b.length; at += bb.getInt(at)) {
                    opts.put(bb.getInt(at + 4) & 0xffffff, Arrays.copyOfRange(b, at + 8, at + bb.getInt(at)));
                }
                if (type == 510) {
                    media.add("stream " + Arrays.toString(opts.get(231)));
                } else if (type == 515) {
                    media.add("video " + ByteBuffer.wrap(opts.get(11)).order(ByteOrder.LITTLE_ENDIAN).getInt() + " " + Arrays.toString(opts.get(113)));
                } else if (type == 516) {
                    media.add("audio " + Arrays.toString(opts.get(153)));
                }
            }
            Manager.disconnect();
            // Audio goes out on the video's clock (FileCache), so only its bytes are the file's.
            assertEquals(Arrays.asList("stream " + Arrays.toString(sets), "video 40 " + Arrays.toString(key), "audio " + Arrays.toString(a1),
                    "video 80 " + Arrays.toString(p), "audio " + Arrays.toString(a2)), media);
            new File(file).delete();
        }
    }
}
