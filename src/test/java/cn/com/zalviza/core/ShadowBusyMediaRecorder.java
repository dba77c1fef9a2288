package cn.com.zalviza.core;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Robolectric's MediaRecorder, whose start throws while busy is set, as a device's does while another
 * app holds the microphone. Named in robolectric.properties, so that all tests keep one sandbox.
 */
@Implements(MediaRecorder.class)
public class ShadowBusyMediaRecorder extends ShadowMediaRecorder {
    static volatile boolean busy;

    @Implementation
    @Override
    protected void start() {
        if (busy) {
            throw new IllegalStateException("start failed");
        }
        super.start();
    }
}
