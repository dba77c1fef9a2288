/*
 * Abstract audio engine whose factory returns one of two recorder singletons, chosen by
 * Manager.forceSwAudio; state is static, so every engine shares it.
 */
package cn.com.zalviza.core;

public abstract class MediaEngine {
	boolean muted =	false;
	protected static enum State {
		RELEASED, STARTED, STOPED
	}

	protected static State state = State.RELEASED;
	
	abstract boolean setMode(int type);
	abstract void stop();
	abstract void release();
	abstract boolean setMuted(boolean muted);
	abstract boolean isMuted();
	
	static MediaEngine create() {
		if(Manager.forceSwAudio)
			return AudioRecorder.getInstance();
		else
			return AudioRecorder2.getInstance();
	}
}
