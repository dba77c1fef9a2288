package cn.com.zalviza.core;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * The XPAI message handler.
 * You should create a message handler and implement these callbacks.
 */
public abstract class AHandler extends Handler {

    /**
     * Tag used for every log line from this handler.
     */
    private static String TAG = "AHandler";


    /* stream info of current file */
    static String streamId = null;

    /* resume info from old file for live */
    static int videoFrameId = 0;
    static int audioTimestamp = 0;
    private static String streamPath = null;

    /* offline file name */
    private static String offlineFileName = null;



    /**
     * Monitor shared by getResumeInfo and the stream info branch of processMessage. That branch
     * calls notifyAll on it after it has set streamId, audioTimestamp and videoFrameId, so a woken
     * waiter sees those values.
     */
    static Object lock = new Object();

    /**
     * Clears the per-stream state. streamPath is not touched here; beginVideoParse clears it.
     */
    static void resetState() {
        streamId = null;
        videoFrameId = 0;
        audioTimestamp = 0;
        offlineFileName = null;
    }

    /* blocks until the server has sent the stream info */
    static int[] getResumeInfo() {
        int[] resumeInfo = new int[2];
        synchronized (lock) {
            // This loops rather than waiting once, because wait can return early or on a notify
            // for another reason. It returns only once streamId is non-null, and an interrupt does
            // not end the wait.
            while (streamId == null)
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                }
        }
        // Index 0 is the audio timestamp and index 1 the video frame id. VideoFile.onOpen unpacks
        // them in that order.
        resumeInfo[0] = audioTimestamp;
        resumeInfo[1] = videoFrameId;
        return resumeInfo;
    }


    /**
     * handle the message from server
     *
     * @param msg the packet you recved
     * @return true if you have done this message, false otherwise
     */
    final boolean processMessage(Packet msg) {
        // Each handled type returns true. Any other type reaches the warning at the end and
        // returns false.
        switch (msg.getType()) {
            case 505: { /* handshake */
                Packet handshake = msg;

                // The auth type is taken from the first handshake only. Once it is non-zero it is
                // kept, so a relogin during resume reuses the mode already chosen.
                if (Manager.authType == 0) {
                    Manager.authType = handshake.getResult();
                }

                switch (Manager.authType) {
                    case 3: {
                        Log.i(TAG, "Get Challenge auth mode");
                        Option chall;
                        if ((chall = handshake.getOption(13)) == null)
                            Log.e(TAG, "Could not found challenge option with type:13");
                        Manager.authChallenge = chall.getData();
                        break;
                    }
                    case 2: {
                        Log.i(TAG, "Get clear password auth mode");
                        break;
                    }
                    default: {
                        Log.e(TAG, "unsupporting auth type: " + handshake.getResult());
                        break;
                    }
                }

                // While resuming, the handshake leads straight to a new login instead of reaching
                // the app, so a reconnect produces no second onHandshake.
                if (Manager.resuming) {
                    Log.i(TAG, "relogin to resume");
                    Manager.login();
                } else {
                    onHandshake();
                }
                return true;
            }
            case 507: { /* auth response */
                Packet authresponse = msg;
                Log.d(TAG, "do Auth response");

                switch (authresponse.getResult()) {
                    case 0:
                        Log.v(TAG, "Auth success!");
                        // After a relogin during resume, the old stream is reopened with the saved
                        // streamId. Success is then reported through the stream info branch, not
                        // through onAuthResponse.
                        if (Manager.resuming) {
                            Log.i(TAG, "relogin to server ok");
                            Manager.resumeStream(streamId);
                        } else {
                            onAuthResponse(true);
                        }
                        break;
                    case 1:
                        Log.e(TAG, "Wrong password!");
                        onAuthResponse(false);
                        break;
                    // Result 2 and any unknown value are only logged, and no callback is made.
                    case 2:
                    default:
                        Log.w(TAG, "Unknow auth response");
                        break;
                }
                return true;
            }
            case 508: { /* ping, answered with a ping */
                Log.d(TAG, "do ping");
                // The reply is an empty packet of the same type, packed before it is sent.
                Packet pkts = new Packet();
                pkts.setType((short) MsgConst.MV_C2VS_PONG);
                pkts.pack();
                Connection.getInstance().send(pkts);
                return true;
            }
            case 509: { /* text message */
                Packet textmsg = msg;
                Option sender = textmsg.getOption(14);
                String from = sender.getString();
                String text = textmsg
                        .getOption(12).getString();
                onRecvTextMessage(from, text);
                Log.i(TAG, String.format("Recv text msg from %s: %s", from,
                        text));
                return true;
            }
            case 527: { /* stream info notify */
                Packet v_r = msg;
                Option streamIdOption = v_r
                        .getOption(223);
                // A fresh stream's id is published under lock only after its offsets, because
                // getResumeInfo returns as soon as it sees an id.
                String id = streamIdOption.getString();
                // An empty stream id marks a failed resume, and the packet's result code is passed
                // on as the error.
                if (id.length() == 0) {
                    streamId = id;
                    onResumeLiveFail(v_r.getResult());
                } else {
                    // For a fresh stream, the path and resume offsets are taken from the packet
                    // when their options are present. A missing option keeps the current value.
                    if (!Manager.resuming) {
                        Option sp;
                        if ((sp = v_r
                                .getOption(232)) != null) {
                            streamPath = sp.getString();
                        }
                        Option at;
                        if ((at = v_r
                                .getOption(233)) != null) {
                            audioTimestamp = at.getInt();
                        }
                        Option vf;
                        if ((vf = v_r
                                .getOption(234)) != null) {
                            videoFrameId = vf.getInt();
                        }
                        Log.d(TAG, "do Stream ID: " + id
                                + " resume auido ts:" + audioTimestamp
                                + " resume video frame id:" + videoFrameId);
                        // Wakes any getResumeInfo caller before onStreamIdNotify runs, so a slow
                        // app callback does not hold back the waiting upload thread.
                        synchronized (lock) {
                            streamId = id;
                            lock.notifyAll();
                        }
                        onStreamIdNotify(streamId);
                    } else {
                        // While resuming, the stored offsets are kept and no waiter is woken.
                        // resuming is cleared only if resumeRecord succeeds; otherwise it stays
                        // set.
                        streamId = id;
                        if (Manager.resumeRecord()) {
                            Log.i(TAG, "reconnect to resume live ok");
                            Manager.resuming = false;
                            onResumeLiveOk();
                        }
                    }
                }
                return true;
            }
            case 529: { /* upload file start */
                Packet u_s = msg;
                Option fileOption = u_s
                        .getOption(225);
                String file_name = fileOption.getString();
                Log.d(TAG, "do Upload File Start, file_name: " + file_name);
                onUploadFileStart(file_name);
                return true;

            }
            case 533: { /* upload file end */
                Packet u_e = msg;
                Option foption = u_e
                        .getOption(225);
                String file_name = foption.getString();
                Option idoption = u_e
                        .getOption(226);
                int file_id = idoption.getInt();
                Log.d(TAG, "do Upload File End, file_name: " + file_name
                        + " , file id:" + file_id);
                onUploadFileEnd(Integer.toString(file_id), file_name);
                return true;
            }
            case 534: { /* stream finished */
                Packet u_finished = msg;
                Option streamIdOption = u_finished
                        .getOption(223);
                // This local hides the static field of the same name, so the static is cleared
                // explicitly below.
                String streamId = streamIdOption.getString();

                Log.d(TAG, "Stream : " + streamId + " uploading finished");
                onStreamUploaded(streamId);
                // Cleared before updateOfflineFile so it skips the stream id branch. With
                // streamPath set, it then renames only a file whose name starts with "_Li".
                AHandler.streamId = null;
                updateOfflineFile();
                return true;

            }
            case 535: { /* audio message */
                Packet audiomsg = msg;
                byte[] audio_data;
                String audio_format = null;
                Option audio_option = null;
                // The format comes from the first of these options found, so this order decides
                // the result when a packet carries more than one.
                if ((audio_option = audiomsg
                        .getOption(153)) != null) {
                    audio_format = "amr";
                } else if ((audio_option = audiomsg
                        .getOption(157)) != null) {
                    audio_format = "aac";
                } else if ((audio_option = audiomsg
                        .getOption(155)) != null) {
                    audio_format = "mp3";
                } else if ((audio_option = audiomsg
                        .getOption(158)) != null) {
                    audio_format = "mp4";
                } else {
                    // With no known option, the data of the option at index 1 is used and the
                    // format stays null. The saved file then has no extension.
                    audio_option = audiomsg.getOptionAt(1);
                    Log.w(TAG, "Get Audio Msg but don't know its format");
                }
                audio_data = audio_option.getData();
                Log.i(TAG, String.format("Recv audio data msg length %d",
                        audio_data.length));
                AudioMsgPlayer.getInstance().saveAndEnqueue(audio_data, audio_format);
                return true;
            }
        }
        Log.w(TAG, "Message have not been processed. " + msg.getType());
        return false;
    }

    /**
     * construct stream resume information after live recording or upload local video file to server firstly
     * <p/>
     * call this when you know the local video file's name or get the stream id of current file
     */
    private void updateOfflineFile() {
        // Nothing to do until a file name has been set.
        if (offlineFileName == null)
            return;
        // While connected with a known stream id, the name is left as it is and onLocalFilename is
        // not called.
        if (Manager.isConnected() && (streamId != null))
            return;

        String fileName = offlineFileName;
        // With a null parent the File holds just fileName, so getParent below yields that path's
        // directory, or null for a bare name.
        File old = new File((String) null, fileName);
        File def = null;
/* construct the standard file name for resume */
        if ((streamId != null) && (streamPath != null)) {
        /* the file have a stream id */
            String tmpstring = null;
            // Example: streamPath "/live/" and streamId "42" give "/live/42". URL-safe Base64
            // without padding or wrapping turns this into "L2xpdmUvNDI", so the target is
            // "_L2xpdmUvNDI.mp4". URL-safe output never contains '/', so the text stays one path
            // element. VideoFile.setSource reverses this.
            tmpstring = streamPath + streamId;
            String streamInfo = "_"
                    + android.util.Base64.encodeToString(tmpstring.getBytes(),
                    android.util.Base64.URL_SAFE
                            | android.util.Base64.NO_WRAP
                            | android.util.Base64.NO_PADDING);
            String streamInfo_ext = streamInfo + ".mp4";

            def = new File(old.getParent(), streamInfo_ext);
            fileName = def.getPath();

        } else if ((streamId == null) && (streamPath != null)) {
/* if it have not a valid stream id, try to use the timestamp as the file name */
            Log.i(TAG, "Stream id is null");
            String oldfileName = old.getName();
            // Only a name with the "_Li" prefix is renamed, to the current time as 14 digits
            // (yyyyMMddHHmmss) plus ".mp4".
            if (oldfileName.startsWith("_Li")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyyMMddHHmmss");
                Date date = new Date(System.currentTimeMillis());
                String timestamp = dateFormat.format(date);
                timestamp += ".mp4";

                def = new File(old.getParent(), timestamp);
                fileName = def.getPath();
            }
        }
        // An existing target is never overwritten. In every branch fileName already holds the path
        // that is passed to onLocalFilename.
        if ((def != null) && (!def.exists())) {
            old.renameTo(def);
        } else if ((def != null) && (def.exists())) {
            Log.w(TAG, String.format("File %s has exists", streamId));
        } else {
            Log.i(TAG, "offline record file name: " + fileName);
        }
        onLocalFilename(fileName);
    }

    /**
     * A null name is ignored and keeps the earlier name.
     */
    final void setOfflineFileName(String name) {
        if (name == null)
            return;
        offlineFileName = name;
        updateOfflineFile();
    }

    /**
     * Returns true when a resume attempt takes over the failure. Otherwise it returns the app's
     * onConnectFail result.
     */
    final boolean handleConnectFail(int reason) {
        // A resume is tried only with reconnects left and while recording or paused. Otherwise the
        // offline file name is settled and the app is told.
        if (Manager.reconnectTimes > 0
                && (Manager.recordStatus == Manager.RecordStatus.RECORDING ||
                Manager.recordStatus == Manager.RecordStatus.PAUSE)) {
            // Without a stream id there is nothing to resume. The offline file name is then
            // settled and the app is told, as below.
            if (streamId == null || streamId.length() == 0) {
                Log.w(TAG, "resume live failed, abort reconnecting");
                updateOfflineFile();
                return onConnectFail(reason);
            }

            // resuming must be set before the new session thread starts, because the handshake,
            // auth and stream info branches check it to relogin and resume instead of starting
            // over.
            Manager.resuming = true;
            Manager.pauseRecord();
            Connection.getInstance().disconnect();
            Session.getInstance().reset();
            new Thread(Session.getInstance()).start();

            onTryResumeLive();
            return true;
        }

        updateOfflineFile();
        return onConnectFail(reason);
    }

    /**
     * Clears the resume state so a new file upload does not inherit a path or offsets from an
     * earlier stream.
     */
    final boolean beginVideoParse(int duration, int file_size) {
        streamPath = null;
        audioTimestamp = 0;
        videoFrameId = 0;
        streamId = null;
        return onParseVideoFileStart(duration, file_size);
    }

    final boolean endVideoParse(int a_pkt_cnt, int v_pkt_cnt, int total_size) {
        return onParseVideoFileEnd(a_pkt_cnt, v_pkt_cnt, total_size);
    }

    final boolean updateVideoParse(int stored_size, int file_size) {
        return onParseVideoFileUpdate(stored_size, file_size);
    }

    /**
     * When the handshake from server is received.
     *
     * @return true if you have done this message, false otherwise
     */
    public abstract boolean onHandshake();

    /**
     * When the server responds to the authentication.
     *
     * @param success true on success, false otherwise.
     * @return true if you have done this message, false otherwise
     */
    public abstract boolean onAuthResponse(boolean success);

    /**
     * When login server ok.
     *
     * @return true if you have done this message, false otherwise
     */
    public abstract boolean onConnected();

    /**
     * When an error is encountered at connecting to server, this callback will be called.
     *
     * @param errorcode the error code
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onConnectFail(int errorcode);


    /**
     * When a real time stream is start a new file to record, this callback will be called.
     *
     * @param path name of the file
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onUploadFileStart(String path);

    /**
     * When a file has been uploaded to server, this callback will be called.
     *
     * @param fileid   the file id
     * @param filename the file name
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onUploadFileEnd(String fileid, String filename);

    /**
     * When get stream is info, this callback will be called.
     *
     * @param streamId stream id of current recording live stream
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onStreamIdNotify(String streamId);

    public abstract boolean onTakePicture(String name);

    /**
     * When stop video recording, this callback will be called.
     * It is suggested to create a new thread in this callback to time-consuming operation.
     *
     * @param duration length of video recorded
     * @param size     size of video recorded in byte
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onRecordFinished(long duration, int size);

    /**
     * When a stream have been uploaded record. SDK call this callback to notice.
     *
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onStreamUploaded(String streamId);


    /**
     * When an audio message packet is received.
     *
     * @param size length of the audio data packet
     * @param file full path of a file that audio data has been stored to use MediaPlayer to play audio message
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onRecvAudioMessage(int size, String file);

    /**
     * When text message packet is received.
     *
     * @param sender who send this message
     * @param text   contents of the message
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onRecvTextMessage(String sender, String text);

    /**
     * When offline record file name updated, this callback will be called.
     * It is suggested to create a new thread in this callback to time-consuming operation.
     *
     * @param name path of the current off line record file
     * @return true if you have done with this message, false otherwise
     */

    public abstract boolean onLocalFilename(String name);


    /**
     * When start to parse a video file, this callback will be called. This callback is in the context of a independent thread of SDK.
     * It is suggested to create a new thread in this callback to time-consuming operation.
     *
     * @param duration length of the video
     * @param size     in bytes
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onParseVideoFileStart(int duration, int size);

    /**
     * When finished parsing a video file, this callback will be called. This callback is in the context of a independent thread of SDK.
     * It is suggested to create a new thread in this callback to time-consuming operation.
     *
     * @param a_pkt_cnt count of audio packet
     * @param v_pkt_cnt count of video packet
     * @param total_cnt total size
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onParseVideoFileEnd(int a_pkt_cnt, int v_pkt_cnt, int total_cnt);

    /**
     * When a video packet is parsed and send to server, this callback will be called. This callback is in the context of a independent thread of SDK.
     * It is suggested to create a new thread in this callback to time-consuming operation.
     *
     * @param stored_size bytes that have parsed
     * @param file_size   bytes of the video file
     * @return true if you have done with this message, false otherwise
     */

    public abstract boolean onParseVideoFileUpdate(int stored_size, int file_size);

    /**
     * when a connection failed but the manager try to resume a stream instead of reset a new stream
     *
     * @return true if you have done with this message, false otherwise
     */
    public abstract boolean onTryResumeLive();

    /**
     * when failed to resume the old stream
     *
     * @param errorcode the error code from server
     * @return true if you have done with this message, false otherwise
     */

    public abstract boolean onResumeLiveFail(int errorcode);

    /**
     * when the live recording has been resumed after a connection failure.
     */
    public abstract void onResumeLiveOk();

}
