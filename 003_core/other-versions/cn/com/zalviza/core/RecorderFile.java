/*
 * Provides a file descriptor that a recorder writes into, plus a DataInputStream that reads the
 * same bytes back. For video it creates a timestamp-named MP4 for writing and opens a second
 * stream on that path for reading. For audio it joins the two ends through an anonymous pipe or,
 * below Gingerbread, a pair of local sockets. prepare sets up one mode, getFileDescriptor2 and
 * getInputStream hand out the two ends, and release closes them and reports the file path to the
 * handler.
 */
package cn.com.zalviza.core;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;

final class RecorderFile {

    private static String TAG = "RecorderFile";
    private FileDescriptor fileDescriptor = null;
    /**
     * Static, so getInputStream returns the stream set by the latest prepare of any instance.
     */
    private static DataInputStream inputStream = null;
    private String filePath = null;

    LocalServerSocket serverSocket;
    LocalSocket senderSocket;
    LocalSocket receiverSocket;
    ParcelFileDescriptor[] pipeFds;
    private FileOutputStream fileStream = null;

    final boolean prepare(boolean flag_video) {
        if (flag_video) {

            final File outputdir = new File(Manager.outputDir);
            if (!outputdir.isDirectory())
                outputdir.mkdirs();

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date = new Date(System.currentTimeMillis());
                filePath = Manager.outputDir + dateFormat.format(date) + ".mp4";
                // Creating the output first makes the file exist, so the FileInputStream below can
                // open the same path and read what the recorder writes.
                fileStream = new FileOutputStream(filePath);
                fileDescriptor = fileStream.getFD();

                if (null == fileDescriptor) {
                    Log.e(TAG, "open video file failed: " + filePath);
                    return false;
                }

                Log.i(TAG, "save to " + filePath + " fd:" + fileDescriptor.toString());
                FileInputStream fileInputStream = new FileInputStream(filePath);
                inputStream = new DataInputStream(fileInputStream);
            } catch (Exception e) {
                Log.e(TAG, "Exception when create output file. " + e.getMessage());
                return false;
            }

        } else {
            // Audio has no file, so filePath is only set if this instance prepared video earlier.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
                return prepareSocketPair();
            else
                return prepareAudioPipe();
        }
        return true;
    }


    final void release() {
        Log.i(TAG, "Release files");
        // After an audio-only preparation filePath is null, which setOfflineFileName ignores.
        Manager.getHandler().setOfflineFileName(filePath);

        // The socket pair setup is closed here, and so are a file's or a pipe's streams.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
        /* close socket pair */
            try {
                if (senderSocket != null)
                    senderSocket.close();
                if (receiverSocket != null)
                    receiverSocket.close();
                if (serverSocket != null)
                    serverSocket.close();
                if (inputStream != null)
                    inputStream.close();

            } catch (java.io.IOException err) {
                err.printStackTrace();
                Log.e(TAG, "Could not close sock handle!");
            }
            Log.i(TAG, "sock handler closed");
            senderSocket = null;
            receiverSocket = null;
            serverSocket = null;
            // The descriptor belonged to receiverSocket, which is closed above, so here it is only
            // cleared.
            fileDescriptor = null;
        } else {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (pipeFds != null) {
                    // Both pipe ends are closed, including the write end handed out as
                    // fileDescriptor.
                    pipeFds[0].close();
                    pipeFds[1].close();
                }
                if (fileStream != null)
                    fileStream.close();
            } catch (java.io.IOException err) {
                Log.e(TAG, "Could not close file handle!");
            }
            pipeFds = null;
            fileStream = null;
            fileDescriptor = null;
            Log.i(TAG, "files closed");
        }
    }


    static DataInputStream getInputStream() {
        return inputStream;
    }

    final FileDescriptor getFileDescriptor2() {
        return fileDescriptor;
    }

    final long getFileLength() {
        // -1 means no video file path is set; otherwise this is the current size on disk, which
        // grows while recording.
        if (filePath == null)
            return -1;

        File f = new File(filePath);
        return f.length();
    }

    private boolean prepareAudioPipe() {
        Log.i(TAG, "Prepare files");
        try {
            pipeFds = ParcelFileDescriptor.createPipe();
            // The write end goes to the recorder and the read end is wrapped for the reader, so
            // bytes written to fileDescriptor come out of inputStream.
            fileDescriptor = pipeFds[1].getFileDescriptor();
            FileInputStream in = new FileInputStream(pipeFds[0].getFileDescriptor());
            inputStream = new DataInputStream(in);
        } catch (Exception e) {
            Log.e(TAG, "Exception when get input stream handle with audio");
        }
        return true;
    }

    private boolean prepareSocketPair() {
        Log.i(TAG, "Prepare socks");
        senderSocket = new LocalSocket();
        try {
            // The sender connects to the server socket's name and accept returns its peer, which
            // gives two connected sockets inside the process.
            serverSocket = new LocalServerSocket("XPAUDIO");
            senderSocket.connect(new LocalSocketAddress("XPAUDIO"));
            // Both sockets get 10240-byte send and receive buffers.
            senderSocket.setReceiveBufferSize(10240);
            senderSocket.setSendBufferSize(10240);
            receiverSocket = serverSocket.accept();
            receiverSocket.setReceiveBufferSize(10240);
            receiverSocket.setSendBufferSize(10240);

        } catch (java.io.IOException err) {
            // On failure both ends are cleared, so the getters return null rather than values left
            // from an earlier prepare.
            fileDescriptor = null;
            inputStream = null;
            Log.e(TAG, err.getMessage());
            return false;
        }


        // The recorder writes to receiverSocket's descriptor, and the data is read from
        // senderSocket, its connected peer.
        fileDescriptor = receiverSocket.getFileDescriptor();
        try {
            inputStream = new DataInputStream(senderSocket.getInputStream());
        } catch (Exception err) {
            Log.e(TAG, "Exception when get input stream with audio");
            return false;
        }
        return true;
    }

}
