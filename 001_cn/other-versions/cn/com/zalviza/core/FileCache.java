/*
 * Packs audio, video, location, photo and raw file data into typed packets and appends them to
 * numbered private cache files. The connection thread reads those files back in order and sends
 * the bytes. Every packet goes through writePacket under outLock. It hands audio and video frames
 * to the Muxer when local saving is on, writes only while VsConnectionThread reports a connection,
 * and moves to a new file after about 1000 KiB. readCacheData deletes a drained file and opens the
 * next one, but only once the writer has moved past it. While queueing is set, audio and video
 * wait in two queues and drainQueues interleaves them by timestamp. Streams, file indices and byte
 * counters are static and shared with the single instance from getInstance.
 */
package cn.com.zalviza.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.NoSuchElementException;

final class FileCache {
	// cache file streams
	private static FileInputStream  inputStream  = null;
	/**
	 * outputStream always points at mv_cache.<outFileIdx> and is swapped on rollover. inputStream
	 * points at mv_cache.<inFileIdx> and is swapped by the reader.
	 */
	private static FileOutputStream outputStream = null;
	private static FileCache instance = null;
	/**
	 * writePhotoFile reuses this buffer for every chunk, so each photo data packet carries at most
	 * 10240 bytes.
	 */
	private static byte[] photoBuffer = new byte[10240];
	// local debug dump file
	static boolean dumpEnabled = false;
	/**
	 * When true, raw audio payloads are appended to one file back to back, with no length or
	 * timestamp.
	 */
	static boolean rawDumpEnabled = false;
	private FileOutputStream audioDumpStream = null;
	private FileOutputStream videoDumpStream = null;
	FileOutputStream rawAudioStream  = null;
	// A/V buffer queues
	private LinkedList<CacheEntry> audioQueue = new LinkedList<CacheEntry>();
	private LinkedList<CacheEntry> videoQueue = new LinkedList<CacheEntry>();
	
	// file stream bytes stats
	private static int inFileIdx = 0;
	private static int outFileIdx = 0;
	/**
	 * bytesInOutFile counts bytes in the current output file for rollover. bytesWritten and
	 * bytesRead are totals since the last reset and give the unread count.
	 */
	private static int bytesInOutFile = 0;
	private static int bytesRead = 0;
	private static int bytesWritten = 0;
	/**
	 * inLock makes the reader's "file drained and a newer file exists" test see outFileIdx and the
	 * new file together.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	
	private FileCache() {
	}
	
	/**
	 * Both indices restart at 0. The output side is opened first because openFileOutput creates
	 * mv_cache.0, so the following openFileInput on the same name finds it. Returns false if
	 * either open throws.
	 */
	private static boolean openCacheFiles() {
		inFileIdx = 0;
		outFileIdx = 0;
		boolean result = true;
		try {
			outputStream = Manager.getActivity().openFileOutput("mv_cache." + outFileIdx, Context.MODE_PRIVATE);
			inputStream = Manager.getActivity().openFileInput("mv_cache." + inFileIdx);
		} catch(Exception e) {
			result = false;
			e.printStackTrace();
			Log.e("FileCache", "Exception when open in/out stream of cache file");
		}
		return result;
	}
	
	/**
	 * The first call stores the instance before opening files, so a failed open returns null once,
	 * and later calls return the stored instance without trying to open again.
	 */
	public static FileCache getInstance() {
		if(instance == null) {
			instance=new FileCache();
			if(openCacheFiles()) {
				return instance;
			} else {
				return null;
			}
		}
		return instance;
	}

	/**
	 * Selects the path taken by writeAudio and writeVideo: true queues packets for timestamp
	 * interleaving, false writes them at once.
	 */
	boolean queueing = false;
	
	final void clearQueues() {
		audioQueue.clear();
		videoQueue.clear();
	}
	
	// reset file cache, discard buffer
	final void reset() {
		// A non-empty cache is torn down: finalize closes both streams and deletes the remaining
		// files. Counters, base times and queues are then zeroed, and openCacheFiles starts again
		// at mv_cache.0.
		if(bytesWritten == 0) return; // assume zero written always zero read
		
		// close, delete and reopen file
		finalize();
		bytesInOutFile = 0;
		bytesWritten = 0;
		bytesRead = 0;
		// With both bases at zero, audio is held back again until the next video frame sets a new
		// video base.
		audioBaseTime = 0;
		videoBaseTime = 0;
		clearQueues();
		openCacheFiles();
	}
	
	long audioBaseTime = 0;
	/**
	 * When video is being recorded, audio is dropped until the first video frame arrives. Each
	 * dropped frame overwrites audioBaseTime, so the base is the last audio timestamp seen before
	 * video started.
	 */
	final void writeAudio(int label, byte[] buf, int buf_offset, int buf_length, int timeStamp) {
		if(Manager.recordVideo) {
			if(0 == videoBaseTime) { // video base timestamp not ready, skip
				audioBaseTime = timeStamp;
				return;
			} else {
				// Moves audio onto the video clock. For example, audioBaseTime 5000, videoBaseTime
				// 200 and an audio stamp of 5040 give 5040-5000+200 = 240.
				timeStamp = (int)(timeStamp - audioBaseTime + videoBaseTime);
			}
		}
		Packet audioEsPkt = buildAudioPacket(label, buf, buf_offset, buf_length, timeStamp);
		// drainQueues runs after every enqueue, so a packet is released as soon as the other queue
		// holds something to compare it with.
		if(queueing) {
			CacheEntry entry = new CacheEntry();
			entry.time = timeStamp;
			entry.packet = audioEsPkt;
			audioQueue.addLast(entry);
			drainQueues();
		}
		else {
			writePacket(audioEsPkt);
		}
	}

	long videoBaseTime = 0;
	final void writeVideo(int label, byte[] buf, int buf_offset, int buf_length, int timeStamp) {
		// The first frame with a non-zero timestamp sets the base; a frame stamped 0 leaves it
		// unset. Video timestamps themselves are never shifted.
		if(0 == videoBaseTime) {
			videoBaseTime = timeStamp;
		}
		Packet videoEsPkt = buildVideoPacket(label, buf, buf_offset, buf_length, timeStamp);
		if(queueing) {
			CacheEntry entry = new CacheEntry();
			entry.time = timeStamp;
			entry.packet = videoEsPkt;
			videoQueue.addLast(entry);
			drainQueues();
		}
		else {
			writePacket(videoEsPkt);
		}
	}
	
	/**
	 * Wraps len bytes of buf in one type-517 packet with binary field 0xE0 and writes it at once,
	 * whatever queueing is. Queued A/V is then drained.
	 */
	final void writeFileData(byte[] buf, int len)
	{
		Packet audioEsPkt = new Packet();
		PacketField audioEsOpt;
		audioEsPkt.reset();
		audioEsPkt.setType((short)517);
		audioEsOpt = new PacketField();
		audioEsOpt.setBinary(0xE0, buf, 0, len);
		audioEsPkt.addOption(audioEsOpt);
		audioEsPkt.updateLength();
		writePacket(audioEsPkt);
		audioEsPkt.reset();
		drainQueues();
	}
	
	/**
	 * Same as writeFileData, but uses packet type 536 and binary field 0xEC.
	 */
	final void writePipeStream(byte[] buf, int len)
	{
		Packet videoEsPkt = new Packet();
		PacketField videoEsOpt;
		videoEsPkt.reset();
		videoEsPkt.setType((short)536);
		videoEsOpt = new PacketField();
		videoEsOpt.setBinary(0xEC, buf, 0, len);
		videoEsPkt.addOption(videoEsOpt);
		videoEsPkt.updateLength();
		writePacket(videoEsPkt);
		videoEsPkt.reset();
		drainQueues();
	}

	/**
	 * Sends latitude, longitude and altitude as Double.toString text in fields 0xCE, 0xCF and 0xD0
	 * of a type-513 packet. It is written directly and the queues are not drained.
	 */
	final void writeLocation(LocationInfo loc) {
		Packet locPkt = new Packet();
		PacketField locOpt;
		locPkt.reset();
		locPkt.setType((short)513);

		locOpt = new PacketField();
		locOpt.setString(0xCE, Double.toString(loc.latitude));
		locPkt.addOption(locOpt);
		locOpt = new PacketField();
		locOpt.setString(0xCF, Double.toString(loc.longitude));
		locPkt.addOption(locOpt);
		locOpt = new PacketField();
		locOpt.setString(0xD0, Double.toString(loc.altitude));
		locPkt.addOption(locOpt);

		locPkt.updateLength();
		writePacket(locPkt);
	}
	
	// interleave queued audio and video packets by timestamp
	private final synchronized void drainQueues() {
		while(audioQueue.size() > 0 && videoQueue.size() > 0) {
			CacheEntry audioEntry = null;
			CacheEntry videoEntry = null;
			try {
				audioEntry = audioQueue.getFirst();
				videoEntry = videoQueue.getFirst();
			} catch(NoSuchElementException e) { // list might be cleared, abort.
				Log.w("FileCache", "list is empty? al:" + audioQueue.size() + " vl:" + videoQueue.size());
				break;
			}
			
			if(audioEntry.time < videoEntry.time + 1000 / Manager.fpsMin) {
				audioEntry = audioQueue.removeFirst();
				writePacket(audioEntry.packet);
				// The entry is already off the queue; clearing the field drops its packet
				// reference.
				audioEntry.packet = null;
			} else {
				videoEntry = videoQueue.removeFirst();
				writePacket(videoEntry.packet);
				videoEntry.packet = null;
			}
		}
	}
	
	// returns unfetched bytes count
	static int getUnreadBytes() {
		// Gives written minus read, clamped at 0 when the read total is ahead.
		if(bytesRead > bytesWritten) {
			return 0;
		} else {
			return bytesWritten - bytesRead;
		}
	}
	/**
	 * The unread count already reported by takeUnreadDelta.
	 */
	private int unreadBaseline = 0;
	
	/**
	 * Returns how much the unread count changed since the last call, and moves the baseline to the
	 * current count. Example: unread 5000 with baseline 0 returns 5000. Unread 3000 next time
	 * returns -2000 and leaves the baseline at 3000.
	 */
	final int takeUnreadDelta() {
		if(bytesRead > bytesWritten) {
			return 0;
		} else {
			int ret = bytesWritten - bytesRead;
			ret -= unreadBaseline;
			unreadBaseline += ret;
			return ret;
		}
	}
	
	private static byte[] headerBuffer = new byte[12];
	// read unfetched data from cache
	// if return value is 0 means no data need to send, return -1 means error.
	final int readCacheData(byte[] buf) {
		// Returns the bytes placed at the start of buf, up to buf.length. It returns 0 when the
		// current file has nothing more and no newer file exists, and -1 on any exception. At most
		// one file switch happens per call.
		int nRead = 0;
		try {
			boolean deleteFile = false;
			int available = 0;
			synchronized(inLock) {
				available = inputStream.available();
				// The reader moves on only when its file is drained and the writer already writes
				// a higher index. It therefore never leaves the file still being appended.
				if(available == 0 && inFileIdx < outFileIdx) {
					deleteFile = true; // mark end of file
				}
			}
			if(deleteFile) {
				// getFilesDir is where openFileOutput creates the files, so this path names the
				// same drained file.
				new File(Manager.getActivity().getFilesDir() + "/mv_cache." + inFileIdx).delete();
				Log.i("FileCache", "delete cache file inFileIdx:" + inFileIdx);
				try {
					inputStream.close();
					inputStream = null;
				} catch (Exception e2) {
					Log.w("FileCache", "close inputstream exception when roll cache file: " + e2.getMessage());
				}
				inFileIdx++;
				// This file exists because writePacket created it under inLock before raising
				// outFileIdx.
				inputStream = Manager.getActivity().openFileInput("mv_cache." + inFileIdx);
			}
			
			// Asked again because inputStream may have just been replaced by the next file.
			available = inputStream.available();
			if(available == 0) {
				return 0;
			}
			
			int length = buf.length;
			// Reads no more than the file holds past the current position.
			if(available < length) {
				length = available;
			}
			nRead = inputStream.read(buf, 0, length);
			bytesRead += nRead;
		} catch(Exception e) {
			nRead = -1;
			Log.getStackTraceString(e);
			e.printStackTrace();
			Log.e("FileCache", "Exception when delete cache file inFileIdx:" + inFileIdx + " outFileIdx:" + outFileIdx + " Exp: " + e.toString());
		}
		return nRead;
	}
	
	// build video box packet
	private final Packet buildVideoPacket(int label, byte[] buf, int buf_offset, int buf_length, int timeStamp) {

		// Builds a type-515 packet. Option 0 is the payload, tagged with the caller's label, and
		// option 1 is the timestamp as uint32 tag 11. writePacket depends on this order when it
		// reads getOption(0) and getOption(1).
		if(dumpEnabled) {
			try {
				if(videoDumpStream == null) {
					videoDumpStream = Manager.getActivity().openFileOutput("video_data", Context.MODE_PRIVATE);
				}
				// The length field counts the two 4-byte headers too, so a 100-byte frame is
				// recorded as 108.
				videoDumpStream.write(Manager.intToBytes(buf_length + 8));
				videoDumpStream.write(Manager.intToBytes(timeStamp));
				videoDumpStream.write(buf, buf_offset, buf_length);
			} catch(Exception e) {
				// Dump failures are only printed; the packet is still built and returned.
				e.printStackTrace();
			}
		}

		Packet videoEsPkt = new Packet();
		PacketField videoEsOpt = new PacketField();
		PacketField timeOpt = new PacketField();
		videoEsPkt.setType((short)515);
		videoEsOpt.setBinary(label, buf, buf_offset, buf_length);
		videoEsPkt.addOption(videoEsOpt);
		timeOpt.setUint32(11, timeStamp);
		videoEsPkt.addOption(timeOpt);
		videoEsPkt.updateLength();
		return videoEsPkt;
	}
	
	/**
	 * Audio version of buildVideoPacket: same two-option layout, but with packet type 516.
	 */
	private final Packet buildAudioPacket(int label, byte[] buf, int buf_offset, int buf_length, int timeStamp) {

		if(dumpEnabled) {
			try {
				if(audioDumpStream == null) {
					audioDumpStream = Manager.getActivity().openFileOutput("audio_data", Context.MODE_PRIVATE);
				}
				audioDumpStream.write(Manager.intToBytes(buf_length + 8));
				audioDumpStream.write(Manager.intToBytes(timeStamp));
				audioDumpStream.write(buf, buf_offset, buf_length);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// This dump keeps only the payload bytes, so frame boundaries and timestamps are lost.
		if(rawDumpEnabled) {
			try {
				if(rawAudioStream == null) {
					rawAudioStream = Manager.getActivity().openFileOutput("raw_audio_file", Context.MODE_PRIVATE);
				}
				rawAudioStream.write(buf, buf_offset, buf_length);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		Packet audioEsPkt = new Packet();
		PacketField audioEsOpt = new PacketField();
		PacketField timeOpt = new PacketField();
		audioEsPkt.setType((short)516);
		audioEsOpt.setBinary(label, buf, buf_offset, buf_length);
		audioEsPkt.addOption(audioEsOpt);
		timeOpt.setUint32(11, timeStamp);
		audioEsPkt.addOption(timeOpt);
		audioEsPkt.updateLength();
		return audioEsPkt;
	}
	
	/**
	 * write photo file data to file cache.
	 */
	final void writePhotoFile(String fileName) {
		// Writes a type-528 start packet carrying the file name in 0xE1, then type-530 chunks of
		// up to 10240 bytes, then a type-532 end packet with no fields. A 25000-byte file is read
		// as 10240, 10240 and 4520 bytes; the short read ends the loop after three chunks. A
		// 20480-byte file gives two chunks, then -1 breaks the loop. These packets bypass the A/V
		// queues.
		FileInputStream photoFileInput = null;
		try {
			photoFileInput = Manager.getActivity().openFileInput(fileName);
		} catch (Exception e) {
			Log.e("FileCache", "photo file not found.");
			e.printStackTrace();
			// If the file can't be opened, nothing is written, not even the start packet.
			return;
		}
		Log.i("FileCache", "photo file cache start...");
		
		Packet photoDataPacket = new Packet(); // photo data packet
		PacketField photoFileNameOpt = new PacketField();
		photoDataPacket.setType((short)528);
		photoFileNameOpt.setString(0xE1, fileName);
		photoDataPacket.addOption(photoFileNameOpt);
		photoDataPacket.updateLength();
		writePacket(photoDataPacket);
		// The same Packet object is cleared and reused for every data chunk and for the end
		// packet.
		photoDataPacket.reset();
		
		int readLength;
		try {
			// The loop continues only after a full buffer; a short read is taken as the last
			// chunk.
			do {
				readLength = photoFileInput.read(photoBuffer);
				if(readLength < 0) break;
				PacketField photoDataOpt = new PacketField();
				photoDataOpt.setBinary(0xE0, photoBuffer, 0, readLength);
				photoDataPacket.reset();
				photoDataPacket.setType((short)530);
				photoDataPacket.addOption(photoDataOpt);
				photoDataPacket.updateLength();
				writePacket(photoDataPacket);
			} while (readLength >= photoBuffer.length);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FileCache", "read photo file fail.");
		}
		// end photo data
		photoDataPacket.reset();
		photoDataPacket.setType((short)532);
		photoDataPacket.updateLength();
		writePacket(photoDataPacket);
		Log.i("FileCache", "photo file cache end.");
	}
	
	// append packet to the file and notify sending thread to send the data.
	final boolean writePacket(Packet packet) {
		// outLock serialises all writers, so packets are never interleaved within the cache file.
		synchronized(outLock) {
			try {
				// save to local file, if enabled
				int frameOff = 0;
				// Type 516 (audio) sets frameOff to 7 when the audio codec type is 0x9D, then
				// falls through into the 515 (video) branch to share the local save. A 200-byte
				// audio field with offset 7 reaches the Muxer as bytes 7 to 199, which is 193
				// bytes. Video always uses offset 0.
				switch(packet.getType()) {
				case 516:
					if(Manager.audioCodecType == 0x9D)
						frameOff = 7;
				case 515:
					if(Manager.saveToLocal) {
						PacketField opt = packet.getOption(0);
						PacketField opt1 = packet.getOption(1);
						byte[] esBuf = opt.getBytes();
						int esBuf_length = opt.getValueLength();
						int timeStamp = opt1.getIntValue();
						Muxer.getInstance().writeFrame(packet.getType(), esBuf, frameOff, esBuf_length - frameOff, timeStamp);
					}
					break;
				}
				
				// While disconnected, a packet can still reach the Muxer above but is neither
				// cached nor counted, and true is returned.
				if(!VsConnectionThread.getInstance().isConnected()) { return true; } // only write to file when connected
				
				int packetLength = packet.getLength();
				packet.writeTo(outputStream);
				// Re-arms OP_WRITE and wakes the selector so the connection thread pulls the new
				// bytes through readCacheData.
				VsConnectionThread.getInstance().requestWrite();
				outputStream.flush();
				bytesInOutFile += packetLength;
				bytesWritten += packetLength;
				// The file is switched after the packet that crosses 1,024,000 bytes, so a file
				// can exceed that size by up to one packet.
				if(bytesInOutFile > 1000 * 1024) { // switch output file
					bytesInOutFile = 0;
					outputStream.close();
					outputStream = null;
					// The index and the new file change together under inLock, so readCacheData
					// never sees a higher outFileIdx before that file exists.
					synchronized(inLock) {
						outFileIdx++;
						outputStream = Manager.getActivity().openFileOutput("mv_cache." + outFileIdx, Context.MODE_PRIVATE);
					}
					Log.i("FileCache", "create cache file " + outFileIdx);
				}
			} catch (IOException e) {
				// I/O errors are only logged; the method still returns true and the byte counters
				// may not match the file.
				Log.e("FileCache", "Exception when writing cache data " + e.getMessage());
			}
			return true;
		}
	}
	
	/**
	 * Closes both cache streams, then deletes every file from inFileIdx to outFileIdx; lower
	 * indices were already deleted by readCacheData. reset calls it directly. The indices stay as
	 * they are until openCacheFiles zeroes them.
	 */
	@Override
	public final void finalize() {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
			inputStream = null;
		} catch(Exception e) {
			Log.w("FileCache", "Exception when close inputstream of cache file." + e.toString());
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			outputStream = null;
		} catch(Exception e) {
			Log.w("FileCache", "Exception when close outputstream of cache file." + e.toString());
		}
		
		for(int i = inFileIdx; i <= outFileIdx; ++i) {
			new File(Manager.getActivity().getFilesDir() + "/mv_cache." + i).delete();
			Log.i("FileCache", "final delete cache file " + i);
		}
	}
}
