package cn.com.zalviza.core.egl;
public class FullFrameRect { public FullFrameRect(Texture2dProgram p) {} public void release(boolean b) {} public int createTextureObject() { return 1; } public void drawFrame(int t, float[] m) {} }
