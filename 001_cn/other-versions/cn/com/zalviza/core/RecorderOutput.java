/*
 * Gives a writer a FileDescriptor and a reader a DataInputStream over the same byte stream, backed
 * by a file, a local socket pair or a pipe. prepare picks the backing and fills fileDescriptor and
 * the static inputStream. getFileDescriptor2 and getInputStream hand them out, and release
 * notifies Manager's handler and closes them. Because inputStream is static, the latest prepare on
 * any instance replaces what getInputStream returns.
 */
package cn.com.zalviza.core;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

final class RecorderOutput
{
    /**
     * Write end handed out by getFileDescriptor2; null until prepare succeeds and again after
     * release.
     */
    private FileDescriptor fileDescriptor = null;
    /**
     * The three socket fields are used only on SDK versions below 9.
     */
    LocalServerSocket serverSocket;
    LocalSocket clientSocket;
    LocalSocket acceptedSocket;
    /**
     * Filled by createPipe: the read end at index 0, the write end at index 1.
     */
    ParcelFileDescriptor[] pipeFds;
    private static DataInputStream inputStream = null;
    private static String logTag = "RecorderFile";
    /**
     * Set only in file mode and never cleared, so getFileSize returns -1 only until a file has
     * been prepared.
     */
    private String filePath = null;
    
    /**
     * toFile true writes to a time-stamped .mp4 under /sdcard/xpai/; otherwise SDK versions below 9
     * use a local socket pair and 9 and above use a pipe.
     */
    final boolean prepare(boolean toFile)
    {        
        if (toFile)
        {
            File file = new File("/sdcard/xpai/");
            // mkdir creates only the last directory level. If the folder cannot be made, the
            // FileOutputStream constructor throws and prepare returns false.
            if (!file.isDirectory())
            {
                File dir = new File("/sdcard/xpai/");
                dir.mkdir();
            }
            
            try
            {
                // create video segment file
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                // The name uses local time to the second, so two prepares within one second open
                // the same file, and FileOutputStream truncates it.
                filePath = "/sdcard/xpai/" + formatter.format(new java.sql.Date(System.currentTimeMillis())) + ".mp4"; 
                FileOutputStream outputFile = new FileOutputStream(filePath);
                fileDescriptor = outputFile.getFD();
                
                if (fileDescriptor == null)
                {
                    Log.e(logTag, "open video file failed: " + filePath);
                    return false;
                }
                Log.i(logTag, "save to " + filePath + " fd:" + fileDescriptor.toString());
                
                // open an input stream on the same file
                FileInputStream fis = new FileInputStream(filePath);
                // A second stream on the same path lets the reader follow what is written through
                // the descriptor.
                inputStream = new DataInputStream(fis);
                return true;
            } catch (Exception e)
            {
                Log.e(logTag, "Exception when create output file. " + e.getMessage());
                return false;
            }
        } 
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            return prepareSockets();
        }
        else
        {
            return preparePipe();
        }
    }
    
    /*
     * Use a pipe to exchange audio and video data
     */
    private boolean preparePipe()
    {
        Log.i(logTag, "Prepare files");        
                
        // Prepare output buffers
        try
        {
            // The writer gets the write end and the reader wraps the read end, so bytes written to
            // the descriptor come out of inputStream.
            pipeFds = android.os.ParcelFileDescriptor.createPipe();
            fileDescriptor = pipeFds[1].getFileDescriptor();
            FileInputStream fis = new FileInputStream(pipeFds[0].getFileDescriptor());
            inputStream = new DataInputStream(fis);
        } catch (Exception e)
        {
            Log.e(logTag, "Exception when get input stream handle with audio");
        }

        // The result is true whether or not the pipe was created; a failure is only logged.
        return true;
    }
    
    /**
     * The handler is told even when filePath is still null. Sockets and the stream are closed on
     * SDK versions below 9; from 9 on, the pipe's descriptors and the stream.
     */
    final void release()
    {
        Log.i(logTag, "Release files");        
        // The handler is notified before any stream or socket is closed.
        Manager.getHandler().onFileReleased(filePath);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
        {
            try
            {
                if (clientSocket != null)
                {
                    clientSocket.close();                
                }
                if (acceptedSocket != null)
                {
                    acceptedSocket.close();
                }
                
                if (serverSocket != null)
                {
                    serverSocket.close();
                }
                if (inputStream != null)
                {
                   inputStream.close();
                }
                
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.e(logTag, "Could not close sock handle!");
            }
            Log.i(logTag, "sock handler closed");
            clientSocket = null;
            acceptedSocket = null;
            serverSocket = null;
            fileDescriptor = null;
        }
        else
        {
            try
            {
                // In file mode on SDK 9 and above this branch runs with pipeFds null, so only the
                // input stream is closed here.
                if (pipeFds != null)
                {
                    pipeFds[0].close();
                    pipeFds[1].close();
                }
                if (inputStream != null)
                {
                   inputStream.close();
                }
            } catch (IOException e)
            {
                e.printStackTrace();
                Log.e(logTag, "Could not close files!");
            }
            pipeFds = null;
            fileDescriptor = null;
            Log.i(logTag, "files closed");
        }
    }
    
    static DataInputStream getInputStream()
    {
        return inputStream;
    }
    
    final FileDescriptor getFileDescriptor2()
    {
        return fileDescriptor;
    }

    /**
     * Get the size of the output file, or -1 if there is none.
     */
    final long getFileSize()
    {
        if (filePath == null)
        {
            return -1;
        }
        File file = new File(filePath);
        
        // File.length gives 0 for a missing file, so a deleted recording reports 0, not -1.
        return file.length();
    }
    
    private boolean prepareSockets()
    {
        Log.i(logTag, "Prepare socks");        
        clientSocket = new LocalSocket();
                
        // Prepare output buffers
        try
        {
            // A plain name binds in the Linux abstract namespace. If the name is already bound,
            // the constructor throws and false is returned.
            serverSocket = new LocalServerSocket("XPAUDIO");
            // Connecting before accept works on one thread because the server socket queues the
            // pending connection, and accept then returns it at once.
            clientSocket.connect(new LocalSocketAddress("XPAUDIO"));
            clientSocket.setReceiveBufferSize(10 * 1024);
            clientSocket.setSendBufferSize(10 * 1024);
            acceptedSocket = serverSocket.accept();
            acceptedSocket.setReceiveBufferSize(10 * 1024);
            acceptedSocket.setSendBufferSize(10 * 1024);
        } catch (IOException e)
        {
            // A failed setup clears the descriptor and the static stream, so handles from an
            // earlier prepare are not handed out again.
            fileDescriptor = null;
            inputStream = null;            
            Log.e(logTag, e.getMessage());            
            return false;
        }
        // The writer uses the accepted server-side socket and the reader the client side, so bytes
        // written to the descriptor arrive at inputStream.
        fileDescriptor = acceptedSocket.getFileDescriptor();
        
        // Prepare input stream
        try
        {
            inputStream = new DataInputStream(clientSocket.getInputStream());
        } catch (Exception e)
        {
            Log.e(logTag, "Exception when get input stream with audio");
            return false;
        }

        return true;
    }
}
