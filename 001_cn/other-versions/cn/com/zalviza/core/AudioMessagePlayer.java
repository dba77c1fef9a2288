/*
 * Saves received voice message bytes to numbered files under a fixed directory and plays them in
 * arrival order through one shared MediaPlayer. A path is queued only when the handler accepts it;
 * playNext starts the queue head unless something is playing, and the completion listener calls
 * playNext again to drain the queue.
 */
package cn.com.zalviza.core;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 语音消息播放管理
 * 
 */

final class AudioMessagePlayer {
	private int fileIndex =	0;
	private Queue<String> playQueue = new LinkedList<String>();
	private MediaPlayer player = null;
	private final String TAG = "AudioMsgManager";

	private AudioMessagePlayer() {
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public final void onCompletion(MediaPlayer mediaPlayer) {
				playNext();
			}
		});
	}

	private static AudioMessagePlayer instance = null;

	static AudioMessagePlayer getInstance() {
		if (null == instance) {
			instance = new AudioMessagePlayer();
		}
		return instance;
	}

	final void saveAudioMessage(byte[] voiceData, String extName) {
		File dir = new File("/sdcard/xpai/");
		if (false == dir.isDirectory())
			dir.mkdir();

		// With fileIndex 3 and extName "amr" this yields "/sdcard/xpai//recv_audio_msg_3.amr"; the
		// index advances even if the path is then rejected.
		String filePath = String.format("%s/recv_audio_msg_%d%s%s", "/sdcard/xpai/", fileIndex, extName == null ? "" : ".", extName);
		fileIndex++;
		if (!isInsideDir(dir, filePath)) {
			Log.w(TAG, "invalid audio msg file name: " + filePath);
			return;
		}
		try (FileOutputStream out = new FileOutputStream(filePath)) {
			out.write(voiceData);
			out.flush();
		} catch (Exception e) {
			Log.w(TAG, "Exception when save audio msg data:" + e.toString());
		}
		
		// A false return leaves the file on disk but never queues it.
		if (Manager.getHandler().onRecvAudioMessage(voiceData.length, filePath) == false)
			return ;
		
		playQueue.offer(filePath);
		playNext();
	}

	private static boolean isInsideDir(File dir, String path) {
		try {
			// The trailing separator stops a sibling such as "/sdcard/xpai2" from passing the
			// prefix test.
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	private void playNext() {
		if (player.isPlaying()) {
			return;
		}
		String filePath = playQueue.poll();
		if (filePath == null) {
			Log.i(TAG, "play list is empty");
			return;
		}

		try {
			// reset puts the player back in the idle state, so setDataSource is allowed again
			// after a finished or failed file.
			player.reset();
			Log.i(TAG, filePath);
			player.setDataSource(filePath);
			player.prepare();
			player.start();
		} catch (Exception e) {
			Log.w(TAG, "play audio message failed: " + e.toString());
		}
	}
}
