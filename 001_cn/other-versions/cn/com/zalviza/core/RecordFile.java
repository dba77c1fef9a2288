/*
 * Sets up the place where recorded data is written and a stream from which it can be read back.
 * prepare(true) opens a timestamped .mp4 file for writing plus a second, reading stream on the
 * same file. prepare(false) creates a pipe, or on SDKs below Gingerbread a connected local socket
 * pair. Writers take the write side from getFileDescriptor2, and readers take the shared static
 * DataInputStream from getInputStream. release reports the file name to Manager's handler and
 * closes the handles of whichever path the SDK level selects.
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

/**
 * 录音文件
 * 将音视频文件缓存在本地
 * 录像结束时要调用release()
 */
final class RecordFile {
	/**
	 * 当前正在写入的Stream对象
	 */
	private FileDescriptor fileDescriptor2 = null;

	/**
	 * 声卡录入数据流
	 */
	private static DataInputStream inputStream = null;

	private static String TAG = "RecorderFile";

	/**
	 * 当前文件名
	 */
	private String fileName = null;
	/**
	 * Index 0 is the pipe's read end and index 1 its write end, in the order createPipe returns
	 * them.
	 */
	ParcelFileDescriptor[] fds;
	LocalServerSocket serverSocket;
	LocalSocket clientSocket;
	/**
	 * Server-side end of the socket pair; its descriptor becomes the write side, while
	 * clientSocket is read from.
	 */
	LocalSocket acceptedSocket;

	/**
	 * 用于录视频，设置缓存文件路径，打开文件
	 */
	boolean prepare(boolean toFile)
	{
		//如果不录入音频
		if (toFile){
			// When toFile is true, data goes to a timestamped .mp4 under /sdcard/xpai/. Otherwise
			// it goes to a pipe on SDK 9 and later, or to a local socket pair on older SDKs.
			boolean isDirExisted = false;
			// mkdir creates only the last directory level and its result is not checked, so a
			// missing parent surfaces as an exception from FileOutputStream, which returns false.
			File dir = new File("/sdcard/xpai/");
			isDirExisted = dir.isDirectory();
			if (isDirExisted == false) {
				dir.mkdir();
			}
			try {
				//打开文件
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				// The name is the local time to the second; a recording started at 14:05:09 gets a
				// name ending in 140509.mp4.
				fileName = "/sdcard/xpai/" + formatter.format(new Date(System.currentTimeMillis())) + ".mp4";
				FileOutputStream fos = new FileOutputStream(fileName);
				fileDescriptor2 = fos.getFD();
				if (fileDescriptor2 == null)
				{
					Log.e(TAG, "open video file failed: " + fileName);
					return false;
				}
				Log.i(TAG, "save to " + fileName + " fd:" + fileDescriptor2.toString());
				// A separate stream on the same path reads back the bytes written through
				// fileDescriptor2.
				FileInputStream fs = new FileInputStream(fileName);
				inputStream = new DataInputStream(fs);
			} catch (Exception e) {
				Log.e(TAG, "Exception when create output file. " + e.getMessage());
				return false;
			}
			return true;
		}else{
			// Gingerbread is SDK 9, the first level that provides ParcelFileDescriptor.createPipe.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)return prepareAudioPipe();
			else return prepareSockets();
		}
	}

	/**
	 * 释放当前录音文件
	 */
	void release()
	{
		Log.i(TAG, "Release files");
		Manager.getHandler().onFileReleased(fileName);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
			Log.i(TAG, "files closed");
			try {
				inputStream.close();
				fds[0].close();
				fds[1].close();
			} catch (Exception e) {
				Log.e(TAG, "release file fail: "+e.toString());
			}
		}else{
			try{
				if(clientSocket != null)clientSocket.close();
				if(acceptedSocket != null)acceptedSocket.close();
				if (serverSocket != null)serverSocket.close();
				if(inputStream!=null) inputStream.close();
			}catch(IOException e){
				e.printStackTrace();
				Log.e(TAG, "Could not close sock handle!");
			}
			Log.i(TAG, "sock handler closed");
			// Clearing the fields lets prepareSockets run again; the static inputStream is closed
			// but keeps its reference.
			clientSocket = null;
			acceptedSocket = null;
			serverSocket = null;
			fileDescriptor2 = null;
		}
	}

	/**
	 * 获取当前输入流
	 */
	static DataInputStream getInputStream()
	{
		return inputStream;
	}

	/**
	 * 返回当前写入端的文件描述符
	 */
	FileDescriptor getFileDescriptor2()
	{
		return fileDescriptor2;
	}

	long getFileLength()
	{
		// Returns -1 when this instance has never opened a file.
		if (fileName == null) return -1;

		File cacheFile = new File(fileName);
		long result = cacheFile.length();
		return result;
	}
	private boolean prepareAudioPipe(){
		Log.i(TAG, "Prepare files");
		try
		{
			fds = ParcelFileDescriptor.createPipe();
			fileDescriptor2 = fds[1].getFileDescriptor();
			FileInputStream fos = new FileInputStream(fds[0].getFileDescriptor());
			inputStream = new DataInputStream(fos);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception when get input stream handle with audio");
		}

		return true;
		
	}
	private boolean prepareSockets()
	{
		Log.i(TAG, "Prepare socks");
		clientSocket = new LocalSocket();
		try{
			
			// Both ends use the same abstract name, so connect reaches the server bound just
			// above, and accept then returns the peer of clientSocket.
			serverSocket = new LocalServerSocket("XPAUDIO");
			clientSocket.connect(new LocalSocketAddress("XPAUDIO"));
			// 10240-byte buffers on both ends limit how much can be written before the reader
			// drains them.
			clientSocket.setReceiveBufferSize(10240);
			clientSocket.setSendBufferSize(10240);	
			acceptedSocket = serverSocket.accept();
			acceptedSocket.setReceiveBufferSize(10240);
			acceptedSocket.setSendBufferSize(10240);	
		}catch(IOException e){
			// On failure both handles are cleared, so callers see null rather than a stream left
			// over from an earlier prepare.
			fileDescriptor2 = null;
			inputStream = null;
			Log.e(TAG, e.getMessage());
			return false;
		}
		// Bytes written to the accepted end are read from the client end's stream.
		fileDescriptor2 = acceptedSocket.getFileDescriptor();
		try {

			inputStream = new DataInputStream(clientSocket.getInputStream());
		} catch (Exception e) {
			Log.e(TAG, "Exception when get input stream with audio");
			return false;
		}
		return true;
	}
}
