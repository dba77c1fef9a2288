/*
 * Saves each received audio message as a numbered file under Const.VIDEO_DIR and plays the files
 * one at a time with a single MediaPlayer. pushMessage writes the file, asks the handler whether
 * to play it, and queues the file name. tryPlay starts the next queued file only when nothing is
 * playing, and the completion listener calls tryPlay again, so messages play in arrival order.
 * finilize releases the player.
 */
package cn.com.zalviza.core;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

final class AudioMsgManager 
{
	/**
	 * single pattern
	 */
	private static AudioMsgManager instance = null;

	static AudioMsgManager getInstance()
	{
		if(instance == null)
			instance = new AudioMsgManager();
		return instance;
	}
	
	private int msgCount = 0;
	private Queue fnameQueue = new LinkedList();
	private final String TAG = "AudioMsgManager";
	private MediaPlayer player = new MediaPlayer();
	
	private AudioMsgManager()
	{
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				tryPlay();
			}
		});
	}
	
	void finilize(){
		player.release();
	}
	
	void pushMessage(byte[] data, String ext)
	{
		
		if( ! (new File(Const.VIDEO_DIR)).isDirectory() )
			(new File(Const.VIDEO_DIR)).mkdir();
		// For example, msgCount 3 with ext "amr" gives "/sdcard/xpai//recv_audio_msg_3.amr", and a
		// null ext gives no extension. The counter advances even when the save fails.
		String fname = String.format("%s/recv_audio_msg_%d%s%s", Const.VIDEO_DIR, msgCount, ext == null ? "" : ".", ext == null ? "" : ext);
		msgCount += 1;
		// Compares canonical paths so that an ext containing "../" cannot place the file outside
		// the directory.
		if(! isInsideDir(new File(Const.VIDEO_DIR), new File(fname)))
		{
			Log.w(TAG, "audio msg file name out of directory: " + fname);
			return;
		}
		try(FileOutputStream fos = new FileOutputStream(fname)){
			fos.write(data);
			fos.flush();
		}catch(Exception exp){
			Log.w(TAG, "Exception when save audio msg data:" + exp.toString());
			return;
		}
		
		// A false answer keeps the saved file but neither queues nor plays it.
		if(! Manager.getHandler().onRecvAudioMessage(data.length, fname))
			return;
		
		fnameQueue.offer(fname);
		tryPlay();
	}
	
	private static boolean isInsideDir(File dir, File file)
	{
		try{
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Adding the separator stops a sibling such as "/sdcard/xpai2" from matching the base
			// "/sdcard/xpai".
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
	private void tryPlay()
	{
		if(player.isPlaying())
			return;
		
		String fname = (String)fnameQueue.poll();
		if(fname == null)
		{
			Log.i(TAG, "play list is empty");
			return;
		}
		
		try{
			player.reset();
			Log.i(TAG, fname);
			player.setDataSource(fname);
			player.prepare();
			player.start();
		}catch(Exception e){
			Log.w(TAG, "play audio message failed: " + e.toString());
			// A file that fails to play is skipped by recursing to the next queued name, and
			// recursion stops when the queue is empty.
			tryPlay();
		}

	}
}
