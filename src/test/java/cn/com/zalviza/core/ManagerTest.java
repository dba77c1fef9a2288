/*
 * Checks Manager's startup against Robolectric's camera and audio shadows, and its little-endian
 * byte decoding. addCamera and addMicrophone are also used by RecordTest and VideoFileTest to give
 * those tests their device.
 */
package cn.com.zalviza.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

    /**
     * Registers a camera with Robolectric under the given id and facing. It must run before the
     * activity is built and Manager.init runs, as in the test below, for init to list it.
     */
    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The device's microphone: 8000 16-bit samples a second, so a read lasts as long as its samples. */
    static void addMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                // 8000 samples of 2 bytes make 16000 bytes a second, so each byte parks 62500 ns:
                // a 320-byte read takes 20 ms.
                LockSupport.parkNanos(len * 62500L);
                Arrays.fill(buf, off, off + len, (byte) 40);
                // Every read reports all asked bytes as read, so the recorder sees no short or
                // failed read from this source.
                return len;
            }
        });
    }

    @Test
    public void initListsTheCamerasAndTheRecordModesOfAnAndroidCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With both cameras registered, init returns 0.
        assertEquals(0, Manager.init(activity, new RecordingHandler()));

        assertEquals(462, Manager.getSdkVersion());
        assertTrue(Manager.inQuireCameras().containsAll(Arrays.asList(Manager.CameraID.CAMERA_BACK, Manager.CameraID.CAMERA_FRONT)));
        assertEquals(Manager.CameraID.CAMERA_BACK, Manager.getCurrentCameraId());
        assertTrue(Manager.getSupportedRecordModes().containsAll(Arrays.asList(RecordMode.SwAudioAndVideo, RecordMode.HwAudioAndVideo)));
    }

    @Test
    public void eightLittleEndianBytesMakeALong() {
        // The first byte is the lowest: 1 lands in bits 0 to 7 and 8 in bits 56 to 63.
        assertEquals(0x0807060504030201L, Manager.le_bytes2long(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
    }
}
