package cn.com.zalviza.core;

public abstract class MediaEngine {
	boolean ready =	false;
	protected static enum State {
		RELEASED, STARTED, STOPED
	}

	/**
	 * Static, so the state is shared by every engine.
	 */
	protected static State state = State.RELEASED;
	
	abstract boolean setMode(int type);
	abstract void start();
	abstract void stop();
	abstract boolean setMuted(boolean muted);
	abstract boolean isRunning();
	
	/**
	 * forceSwAudio selects AudioRecorder; otherwise AudioRecorder2 is used.
	 */
	static MediaEngine create() {
		if(Manager.forceSwAudio)
			return AudioRecorder.getInstance();
		else
			return AudioRecorder2.getInstance();
	}
}
