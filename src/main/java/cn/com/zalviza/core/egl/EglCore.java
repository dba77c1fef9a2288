package cn.com.zalviza.core.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;

/**
 * An EGL14 display with an OpenGL ES 2 context on it. WindowSurface makes window surfaces over
 * the context. Create, use and release it on one thread.
 */
public final class EglCore {

	/** The config may be rendered into a surface that MediaCodec records. */
	public static final int FLAG_RECORDABLE = 0x01;
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	EGLDisplay mEGLDisplay;
	EGLConfig mEGLConfig;
	EGLContext mEGLContext;

	public EglCore(EGLContext sharedContext, int flags) {
		if (sharedContext == null)
			sharedContext = EGL14.EGL_NO_CONTEXT;
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
			throw new RuntimeException("unable to initialize EGL14");

		int[] attribList = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_NONE, 0, EGL14.EGL_NONE };
		if ((flags & FLAG_RECORDABLE) != 0) {
			attribList[attribList.length - 3] = EGL_RECORDABLE_ANDROID;
			attribList[attribList.length - 2] = 1;
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0,
				configs.length, numConfigs, 0) || numConfigs[0] < 1)
			throw new RuntimeException("unable to find an RGBA8888 ES2 EGL config");
		mEGLConfig = configs[0];

		int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
				EGL14.EGL_NONE };
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig,
				sharedContext, contextAttribs, 0);
		if (mEGLContext == null || mEGLContext == EGL14.EGL_NO_CONTEXT)
			throw new RuntimeException("eglCreateContext failed: 0x"
					+ Integer.toHexString(EGL14.eglGetError()));
	}

	/**
	 * Unbinds the context from this thread, then destroys it and lets the display go.
	 */
	public void release() {
		EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE,
				EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
		EGL14.eglReleaseThread();
		EGL14.eglTerminate(mEGLDisplay);
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		mEGLConfig = null;
	}
}
