/*
 * Declares native AMR-NB encoder entry points from library "xavc2", with bitrate modes numbered 0
 * to 8 and MODE_N_MODES holding that count, 9.
 */
package cn.com.zalviza.core;

final class AmrNbCodec {
	static final int MODE_MR475 = 0;
	static final int MODE_MR515 = 1;
	static final int MODE_MR59 = 2;
	static final int MODE_MR67 = 3;
	static final int MODE_MR74 = 4;
	static final int MODE_MR795 = 5;
	static final int MODE_MR102 = 6;
	static final int MODE_MR122 = 7;
	static final int MODE_MRDTX = 8;
	static final int MODE_N_MODES = 9;

	static {
		// Runs once at class initialization; if the library cannot be loaded, the class fails to
		// initialize.
		System.loadLibrary("xavc2");
	}

	native void init(int mode_index, int dtx, int mode, int sid_val);

	native int encode(byte[] inbuf, int offset, int length, byte[] outbuf);

	native void exit();
}
