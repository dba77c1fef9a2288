/*
 * Saves each received audio message to a numbered file under the output directory and plays the
 * saved files in order through one MediaPlayer. Playback advances both when a path is enqueued and
 * when the player reports completion, so only one file plays at a time.
 */
package cn.com.zalviza.core;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * the audio message player of SDK
 */
final class AudioMsgPlayer {
    /**
     * Created lazily by getInstance, with no locking.
     */
    private static AudioMsgPlayer instance = null;
    private final String TAG = "AudioMsgManager";
    private int fileIndex = 0;
    private MediaPlayer player = null;
    private Queue playQueue = new LinkedList();

    static AudioMsgPlayer getInstance() {
        if (null == instance)
            instance = new AudioMsgPlayer();
        return instance;
    }


    private AudioMsgPlayer() {
        player = new MediaPlayer();
        // The end of one file starts the next queued one, so the queue drains without a polling
        // thread.
        MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        };

        player.setOnCompletionListener(listener);
    }

    final void saveAndEnqueue(byte[] data, String format) {
        /*create output dir when not found*/
        File outputdir = new File(Manager.outputDir);
        if (!outputdir.isDirectory()) {
            outputdir.mkdirs();
        }

        // With fileIndex 3 and format "aac" this gives "<outputDir>/recv_audio_msg_3.aac"; a null
        // format leaves off both the dot and the extension.
        String file_path = String.format("%s/recv_audio_msg_%d%s%s", Manager.outputDir, fileIndex, (format == null) ? "" : ".", (format == null) ? "" : format);
        fileIndex++;
        try (FileOutputStream output = new FileOutputStream(file_path)) {
            output.write(data);
            output.flush();
        } catch (Exception e) {
            Log.w(TAG, "Exception when save audio msg data:" + e.toString());
        }

        // When the handler returns false, the file stays saved but is never queued for playback.
        if (!Manager.getHandler().onRecvAudioMessage(data.length, file_path))
            return;

        playQueue.offer(file_path);
        playNext();
    }

    private void playNext() {
        // A running playback is left alone, because its completion callback calls back here for
        // the next file.
        if (player.isPlaying())
            return;
        String nextFile = null;

        nextFile = (String) playQueue.poll();
        if (nextFile == null) {
            Log.i(TAG, "play list is empty");
            return;
        }

        try {
            // reset puts the player back into its idle state, which setDataSource needs after an
            // earlier file.
            player.reset();
            Log.i(TAG, nextFile);
            player.setDataSource(nextFile);
            player.prepare();
            player.start();

        } catch (Exception e) {
            Log.w(TAG, "play audio message failed: " + e.toString());
        }

    }

}
