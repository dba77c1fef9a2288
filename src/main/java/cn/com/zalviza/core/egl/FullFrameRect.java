package cn.com.zalviza.core.egl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Blits a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {

	private static final float[] RECT = { -1.0f, -1.0f, 1.0f, -1.0f, -1.0f,
			1.0f, 1.0f, 1.0f };
	private static final float[] RECT_TEX = { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
			1.0f, 1.0f, 1.0f };

	private final FloatBuffer mVertexBuffer = floatBuffer(RECT);
	private final FloatBuffer mTexBuffer = floatBuffer(RECT_TEX);
	private Texture2dProgram mProgram;

	public FullFrameRect(Texture2dProgram program) {
		mProgram = program;
	}

	private static FloatBuffer floatBuffer(float[] coords) {
		FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(coords).position(0);
		return fb;
	}

	public int createTextureObject() {
		return mProgram.createTextureObject();
	}

	/**
	 * Draws the texture with the SurfaceTexture's transform matrix.
	 */
	public void drawFrame(int textureId, float[] texMatrix) {
		mProgram.draw(mVertexBuffer, mTexBuffer, RECT.length / 2, textureId,
				texMatrix);
	}

	/**
	 * doEglCleanup deletes the GL program; pass false when the EGL context is about to go
	 * anyway or is no longer current.
	 */
	public void release(boolean doEglCleanup) {
		if (mProgram != null) {
			if (doEglCleanup)
				mProgram.release();
			mProgram = null;
		}
	}
}
