package cn.com.zalviza.core.egl;
public class Texture2dProgram { public enum ProgramType { TEXTURE_EXT } public Texture2dProgram(ProgramType t) {} }
