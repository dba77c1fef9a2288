package cn.com.zalviza.core;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Robolectric's legacy Bitmap (its default graphics, the one that runs on every machine) copies pixels
 * in from a buffer at 4 bytes a pixel only; this one also takes RGB_565, the form of the UM030C
 * camera's preview frames. Named in robolectric.properties, so that all tests keep one sandbox.
 */
@Implements(Bitmap.class)
public class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
    @Implementation
    @Override
    protected void copyPixelsFromBuffer(Buffer src) {
        if (getConfig() != Bitmap.Config.RGB_565) {
            super.copyPixelsFromBuffer(src);
            return;
        }
        ShortBuffer in = ((ByteBuffer) src).order(ByteOrder.nativeOrder()).asShortBuffer();
        int[] px = new int[getWidth() * getHeight()];
        for (int i = 0; i < px.length; i++) {
            int v = in.get(i);
            px[i] = 0xff000000 | (v & 0xf800) << 8 | (v & 0x7e0) << 5 | (v & 0x1f) << 3;
        }
        setPixels(px, 0, getWidth(), 0, 0, getWidth(), getHeight());
    }
}
