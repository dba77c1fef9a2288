/*
 * JNI bindings into the xavc2 native library: init takes channel, rate, bit rate and frame
 * settings, encode writes into outData, and exit ends the codec.
 */
package cn.com.zalviza.core;

final class AmrNbCodec {
	
    static {
        System.loadLibrary("xavc2");
    }
    
    final native void init(int channels, int sampleRate,
			int bitRate, int samplesPerFrame);
    final native int encode(byte[] inData, int offset, int inSize, byte[] outData);
    final native void exit();
}
