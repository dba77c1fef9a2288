/*
 * Runs a native command-line style job that copies streams from an input file, starting at a given
 * offset and optionally for a duration, into a 3gp output, on a new thread for each call. A static
 * lock makes jobs from every instance run one at a time. Subclasses receive progress through
 * onTransVideoFileUpdate. They receive completion through onTransVideoFileFinished, which is
 * called only when exec returns 0.
 */
package cn.com.zalviza.core;

import java.util.concurrent.locks.ReentrantLock;

public abstract class Transcoder {
	static {
        System.loadLibrary("xavc2");
    }

	private static final String TAG = "Transcoder";

	private static ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Slots 3, 5, 9 and 13 are filled on each call with input, start, duration and output.
	 */
	private String[] args = {
		"-v", "info", "-i", "", "-ss", "", "-codec", "copy", "-t", "", "-f", "3gp", "-y", ""		
	};
	
	// if no duration
	private String[] args_noDur = {
		"-v", "info", "-i", "", "-ss", "", "-codec", "copy", "-f", "3gp", "-y", ""		
	};

	private Thread transcodeThread;
	String[] tmp_args;

	public void transVideoFile(String inputFileName, String startSeconds,String duration,String outputFileName) {
		// The thread runs on a copy taken at this call, so a later call does not change its job.
		tmp_args = null;
		if(duration != null) {
			args[3] = inputFileName;
			args[5] = startSeconds;
			args[9] = duration;
			args[13] = outputFileName;
			tmp_args = args;
		} else {
			args_noDur[3] = inputFileName;
			args_noDur[5] = startSeconds;
			args_noDur[11] = outputFileName;
			tmp_args = args_noDur;
		}

		final String[] job_args = tmp_args.clone();
		transcodeThread = new Thread() {
			@Override
			public void run() {
				super.run();
				lock.lock();
				try {
					int ret = exec(job_args);
					if (ret == 0) {
						onTransVideoFileFinished();
					}
				} finally {
					lock.unlock();
				}
			}
		};
		transcodeThread.start();
	}
	
	private native int exec(String[] args);
	
	public int onProgressUpdate(int state) {
		onTransVideoFileUpdate(state);
		return state;
	}

	public abstract boolean onTransVideoFileUpdate(int total);

	public abstract boolean onTransVideoFileFinished();
}
