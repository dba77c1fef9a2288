/*
 * Supplies a pair of ends over one byte channel: a FileDescriptor that a writer fills, returned by
 * getFD, and a DataInputStream that reads the same bytes back, returned by getDataInputStream.
 * prepare picks the channel. When forced it is a timestamped .mp4 file under /sdcard/xpai/.
 * Otherwise it is a pipe on Gingerbread and later, or a connected pair of local sockets before
 * that. prepare must run before either getter, and release tells the Manager handler the current
 * file name, then tears down by SDK version alone. The reading stream is static, so every instance
 * shares the one most recently prepared.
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
import java.sql.Date;
import java.text.SimpleDateFormat;

final class RecorderFile {
	private FileDescriptor fd = null;
	LocalSocket aLSR, aLSS;
	LocalServerSocket aLS;
	ParcelFileDescriptor[] pfds;
	private FileOutputStream fos = null;
	private static DataInputStream dis = null;
    private static String TAG = "RecorderFile";
    static final int BUFF_SIZE = 10240;
    private String currentFileName = null;
	
	RecorderFile() {
	
	}
	
	boolean prepare(boolean force_really_file) {
		if(force_really_file) {
			if (!((new File("/sdcard/xpai/")).isDirectory())) {
				new File("/sdcard/xpai/").mkdir();
			}
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// Names follow yyyyMMddHHmmss, so two forced prepares within the same second open
				// the same path.
				currentFileName = "/sdcard/xpai/" + sdf.format(new Date(System.currentTimeMillis())) + ".mp4";
				fos = new FileOutputStream(currentFileName);
				fd = fos.getFD();
				if (null == fd) {
					Log.e(TAG, "open video file failed: " + currentFileName);
					return false;
				}
				Log.i(TAG, "save to " + currentFileName + " fd:" + fd.toString());
				// A second stream on the same path reads back what is written through fd.
				FileInputStream fis = new FileInputStream(currentFileName);
				dis = new DataInputStream(fis);
			} catch (Exception ioe) {
				Log.e(TAG, "Exception when create output file. " + ioe.getMessage());
				return false;
			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				return prepareSocks();
			} else {
				return prepareFiles();
			}
		}		
		return true;
	}
	
	void release() {
	    Log.i(TAG, "Release files");
	    Manager.getHandler().onFileRelease(currentFileName);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {				
			releaseSocks();
		} else {
			releaseFiles();
		}
	}

	
	DataInputStream getDataInputStream() {
		return dis;
	}
	
	FileDescriptor getFD() {
		return fd;
	}
	
	/**
	 * Returns -1 until a forced-file prepare has set currentFileName, which nothing here clears,
	 * so later pipe or socket sessions still report that file.
	 */
	long getVideoFileSize() {
		if(null == currentFileName) {
			return -1;
		}
		// currentFileName already holds the full path
		File f = new File(currentFileName);
		return f.length();
	}
	
	private boolean prepareFiles(){
		Log.i(TAG, "Prepare files");
		try {
			pfds = ParcelFileDescriptor.createPipe();
			// pfds[1] is the write end handed out as fd, and pfds[0] is the read end wrapped in
			// dis.
			fd = pfds[1].getFileDescriptor();
			FileInputStream fis = 
				new FileInputStream(pfds[0].getFileDescriptor());
			dis = new DataInputStream(fis);
		} catch (Exception e) {
			Log.e(TAG, "Exception when get input stream handle with audio");
		}
		return true;
	}
	
	private boolean prepareSocks() {
		Log.i(TAG, "Prepare socks");
		 
		aLSR = new LocalSocket();
		try {
			// The server must be bound before aLSR connects to the same name, and accept then
			// yields the peer end aLSS, with both ends using 10240-byte buffers.
			aLS = new LocalServerSocket("XPAUDIO");
			aLSR.connect(new LocalSocketAddress("XPAUDIO"));
			aLSR.setReceiveBufferSize(BUFF_SIZE);
			aLSR.setSendBufferSize(BUFF_SIZE);
			aLSS = aLS.accept();
			aLSS.setReceiveBufferSize(BUFF_SIZE);
			aLSS.setSendBufferSize(BUFF_SIZE);
		} catch (IOException ioex) {
			fd = null;
			dis = null;
			Log.e(TAG, ioex.getMessage());
			return false;
		}
        // Bytes written to aLSS come out of aLSR's input stream, which is why fd and dis come from
        // opposite ends.
        fd = aLSS.getFileDescriptor();
        try {
        	dis = new DataInputStream(aLSR.getInputStream());
        } catch (Exception e) {
        	Log.e(TAG, "Exception when get input stream with audio");
        	return false;
        }
        return true;
	}
	
	private void releaseSocks() {
		try {
			if (null != aLSR) {
				aLSR.close();
			}
			if (null != aLSS) {
				aLSS.close();
			}
			if (null != aLS) {
				aLS.close();
			}
			if (null != dis) {
				dis.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.e(TAG, "Could not close sock handle!");
		}		
		Log.i(TAG, "sock handler closed");
		// Cleared even when a close threw, so a later prepare never sees the old sockets.
		aLSR = aLSS = null;
		aLS = null;
		fd = null;
	}
	
	private void releaseFiles() {
		try {
			if (null != dis) {
				dis.close();
			}
			if (null != pfds) {
				pfds[0].close();
				pfds[1].close();
			}
			if (null != fos) {
				fos.close();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.e(TAG, "Could not close file handle!");
		}
		pfds = null;
		fos = null;
		fd = null;
		Log.i(TAG, "files closed");
	}
}
