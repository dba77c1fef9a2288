package cn.com.zalviza.core.egl;
public class WindowSurface { public WindowSurface(EglCore c, android.view.Surface s, boolean r) {} public void release() {} public void makeCurrent() {} public void swapBuffers() {} public void setPresentationTime(long t) {} }
