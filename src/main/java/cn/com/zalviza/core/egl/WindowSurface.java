package cn.com.zalviza.core.egl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL window surface over an android.view.Surface (a display or a MediaCodec input), made
 * with an EglCore's config and drawn with its context.
 */
public class WindowSurface {

	private EglCore mEglCore;
	private EGLSurface mEGLSurface;
	private Surface mSurface;
	private boolean mReleaseSurface;

	/**
	 * With releaseSurface, release() also releases the Surface.
	 */
	public WindowSurface(EglCore eglCore, Surface surface,
			boolean releaseSurface) {
		int[] surfaceAttribs = { EGL14.EGL_NONE };
		mEGLSurface = EGL14.eglCreateWindowSurface(eglCore.mEGLDisplay,
				eglCore.mEGLConfig, surface, surfaceAttribs, 0);
		if (mEGLSurface == null || mEGLSurface == EGL14.EGL_NO_SURFACE)
			throw new RuntimeException("eglCreateWindowSurface failed: 0x"
					+ Integer.toHexString(EGL14.eglGetError()));
		mEglCore = eglCore;
		mSurface = surface;
		mReleaseSurface = releaseSurface;
	}

	public void makeCurrent() {
		if (!EGL14.eglMakeCurrent(mEglCore.mEGLDisplay, mEGLSurface,
				mEGLSurface, mEglCore.mEGLContext))
			throw new RuntimeException("eglMakeCurrent failed: 0x"
					+ Integer.toHexString(EGL14.eglGetError()));
	}

	public boolean swapBuffers() {
		return EGL14.eglSwapBuffers(mEglCore.mEGLDisplay, mEGLSurface);
	}

	/**
	 * Time stamp of the next frame swapped, in nanoseconds.
	 */
	public void setPresentationTime(long nsecs) {
		EGLExt.eglPresentationTimeANDROID(mEglCore.mEGLDisplay, mEGLSurface,
				nsecs);
	}

	public void release() {
		EGL14.eglDestroySurface(mEglCore.mEGLDisplay, mEGLSurface);
		mEGLSurface = EGL14.EGL_NO_SURFACE;
		if (mReleaseSurface && mSurface != null)
			mSurface.release();
		mSurface = null;
	}
}
