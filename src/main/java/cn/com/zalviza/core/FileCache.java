/*
 * Buffers outgoing audio, video, file, pipe and location packets in a chain of private cache files
 * that a reader drains with pop. Each push method builds a Pkt and passes it to writePacket, which
 * may also hand audio and video frames to Muxer, and appends to the current output file only while
 * the connection is up. The output file rolls to the next index once a segment passes
 * CACHE_SEGMENT_SIZE, and pop deletes each drained file before moving on. With local A/V sync on,
 * audio and video packets are queued and interleaved by timestamp before writing. Streams, file
 * indexes and byte counters are static, and lock4FileIdx guards index switches between the writer
 * and reader threads.
 */
package cn.com.zalviza.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * 缓存模块也管理缓冲层PIPE，在此增加一些方法用于将需要缓存的音视频数据写入PIPE
 *
 */
final class FileCache {

	private static final String TAG="FileCache";
	
	/**
	 * is reads cache file inFileIdx and os writes cache file outFileIdx.
	 */
	private static FileInputStream is = null;
	private static FileOutputStream os = null;
	
	private static FileCache instance = null;
	
	private FileCache(){
	}
	
	/**
	 * Resets both indexes to 0 and opens file 0, the writer first because openFileOutput creates
	 * the file that openFileInput then needs; returns false if either open throws.
	 */
	final private boolean initStream(){
		inFileIdx = 0;
		outFileIdx = 0;
		try {
			os = (Manager.getContext()).openFileOutput(FILE_NAME_PREFIX+outFileIdx, Context.MODE_PRIVATE);
			
			is = (Manager.getContext()).openFileInput(FILE_NAME_PREFIX+inFileIdx);

			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception when open in/out stream of cache file");
			
			return false;
		}
	}
	
	/**
	 * Lazy and unsynchronised; if initStream fails this returns null, but the field stays
	 * assigned, so later calls return that instance without retrying.
	 */
	public static FileCache getInstance(){
		if(null == instance){
			instance = new FileCache();
			if(instance.initStream())
				return instance;
			else
				return null;
		}
		
		return instance;
	}
	
	boolean needLocalSyncAV = false;
	
	/**
	 * Push methods branch on needLocalSyncAV, so this should run before data flows; sync needs
	 * both audio and video plus an HRecorder, or an SVRecorder on the I9008 model.
	 */
	void updateLocalSyncFlag(){
		if(Manager.hasAudio && Manager.hasVideo){

			VideoRecorder vr = VideoRecorder.getInstance();
				
			if(vr instanceof HRecorder){
				needLocalSyncAV = true;
			}
			else if((vr instanceof SVRecorder)&&
					(Manager.MODEL_I9008==Manager.model)){
				needLocalSyncAV = true;
			}
			else{
				needLocalSyncAV = false;
			}
		}
		else{
			needLocalSyncAV = false;
		}
		
		Log.i(TAG, "LocalSync Mode:"+needLocalSyncAV);
	}
	
	/**
	 * Queued chunks are dropped without being written.
	 */
	synchronized void clear(){
		audioList.clear();
		videoList.clear();
	}
	
	/**
	 * Does nothing if nothing was written since the last reset. Otherwise it closes and deletes
	 * all cache files, drops queued chunks and a pending packet header, and restarts at index 0.
	 */
	void reset(){
		
		if(totalWriteBytes==0) return;
		
		// finalize deletes files inFileIdx..outFileIdx, so it must run before initStream resets
		// those indexes to 0.
		finalize();
		
		writeBytes = 0;
		totalWriteBytes = 0;
		totalPopBytes = 0;
		startAudioTs = 0;
		startVideoTs = 0;
		
		clear();
		// A zero first byte means no header is pending, so the next aligned pop reads a fresh one.
		popPktHeader[0] = 0;
		
		// open MaoVie cache file for write
		initStream();
	}
	
	/**
	 * Wall-clock time of the first audio push accepted after video has started; 0 means not yet
	 * set.
	 */
	long startAudioTs = 0;
	
	final void pushAudioData(int type, byte[] data, int offset, int length, int ts){
		
		// With video present, audio is dropped until the first video frame sets startVideoTs, then
		// restamped onto the video clock and the passed ts is ignored; e.g. startVideoTs 40, first
		// audio at wall 1000, a later one at 1500 gives ts 500+40=540.
		if(Manager.hasVideo){
			// used to sync with video
			if(0==startVideoTs)
				return;

			if(0==startAudioTs){
				startAudioTs = System.currentTimeMillis();

			}

			ts = (int)(System.currentTimeMillis() - startAudioTs + startVideoTs);
		}
		
		Pkt pkt = packAudioData(type, data, offset, length, ts);
		
		// Queued audio waits for video in flush2file; without sync the packet is written at once.
		if(needLocalSyncAV){
			DataChunk dc = new DataChunk();
			dc.ts = ts;
			dc.pkt = pkt;
			
			synchronized(this){
				audioList.addLast(dc);
			}
			
			flush2file();
		}
		else
		{
		    writePacket(pkt);
		}
	}
	
	long startVideoTs = 0;
	
	final void pushVideoData(int type, byte[] data, int offset, int length, int timestamp){
		// A first timestamp of 0 leaves startVideoTs unset, so the next frame sets it and audio
		// stays blocked until then.
		if(0==startVideoTs) startVideoTs = timestamp;

		Pkt pkt = packVideoData(type,data,offset,length,timestamp);
		
		if(needLocalSyncAV){
			DataChunk dc = new DataChunk();
			dc.ts = timestamp;
			dc.pkt = pkt;
			synchronized(this){
				videoList.addLast(dc);
			}
			
			flush2file();
		}
		else
		{
			writePacket(pkt);
		}
	}
	
	final void pushFileData(byte[] data, int offset, int length, int timestamp){
		// One packet carries the whole byte range; the flush afterwards drains any interleaved A/V
		// chunks that are ready.
		Pkt pkt = new Pkt();
		
		pkt.clear();
		pkt.setType((short) MsgConst.MV_C2VS_VIDEO_FILE);
		PktOpt opt_bin = new PktOpt();
		// 此函数的data就是pkt的raw bin option rawbin	
		opt_bin.setOptBin(MsgConst.MV_OPT_FILE_DATA, data, offset, length);
		pkt.addOpt(opt_bin);
		pkt.finish();
		
		writePacket(pkt);

		pkt.clear();
		flush2file();
	}

	// send pipe stream data
	final void pushPipeStream(byte[] data, int offset, int length)
	{
		Pkt pkt = new Pkt();

		pkt.clear();
		pkt.setType((short) MsgConst.MV_C2VS_PIPE_STREAM);

		PktOpt opt_bin = new PktOpt();
		// 此函数的data就是pkt的raw bin option rawbin
		opt_bin.setOptBin(MsgConst.MV_OPT_PIPE_STREAM, data, offset, length);
		pkt.addOpt(opt_bin);
		pkt.finish();

		writePacket(pkt);

		pkt.clear();
		flush2file();
	}

	/**
	 * Latitude, longitude and accuracy each go in as decimal strings, in that option order.
	 */
	final void pushLocationInfo(LocationInfo info){
		Pkt pkt = new Pkt();

		pkt.clear();
		pkt.setType((short) MsgConst.MV_C2VS_POSITION);

		PktOpt opt = new PktOpt();
		// 纬度
		opt.setOptString(MsgConst.MV_OPT_LATITUDE, Double.toString(info.latitude));
		pkt.addOpt(opt);

		// 经度
		opt = new PktOpt();
		opt.setOptString(MsgConst.MV_OPT_LONGITUDE, Double.toString(info.longitude));
		pkt.addOpt(opt);

		// 精度
		opt = new PktOpt();
		opt.setOptString(MsgConst.MV_OPT_PRECISION, Double.toString(info.accuracy));
		pkt.addOpt(opt);

		pkt.finish();
		writePacket(pkt);
	}
	
	/**
	 * Synchronized because audio and video pushes both drain the same two lists, which they also
	 * add to under this lock.
	 */
	private final synchronized void flush2file(){
		while((audioList.size()>0)&&
				(videoList.size()>0)){
			DataChunk adc = null;
			DataChunk vdc = null;

			try{
				adc = audioList.getFirst();
				vdc = videoList.getFirst();
			}
			catch(NoSuchElementException ex){
				Log.w(TAG, "list is empty? al:"+ audioList.size()+" vl:"+videoList.size());
				return;
			}

			// Audio goes first if it is earlier than the video head plus one frame interval at
			// minFps; e.g. minFps 15 gives 66 ms, so audio 100 vs video 50 writes audio (100<116),
			// while audio 120 writes video first.
			if(adc.ts < vdc.ts+1000/Manager.minFps){
				adc=audioList.removeFirst();
				writePacket(adc.pkt);
				adc.pkt = null;
				adc = null;
			}
			else
			{
				vdc=videoList.removeFirst();
				writePacket(vdc.pkt);
				vdc.pkt = null;
				vdc = null;
			}
		}
		
	}
	
	/**
	 * Bytes written to cache files but not yet popped, clamped at 0.
	 */
	final int remaining(){
		if(totalPopBytes>totalWriteBytes)
			return 0;
		
		return (totalWriteBytes - totalPopBytes);
	}
		
	private int lastRemaining = 0;
	
	static final int DISCARD_IF_REMAINING = 120*1000;
	
	/**
	 * Change in remaining since the previous call, possibly negative; e.g. 5000 then 8000 returns
	 * 3000. When pops exceed writes it returns 0 and leaves lastRemaining as it was.
	 */
	final int remainingDelta(){
		
		if(totalPopBytes>totalWriteBytes)
			return 0;
		
		int remaining = (totalWriteBytes - totalPopBytes);
		
		int ret = remaining - lastRemaining;
		lastRemaining = remaining;
		
		return (ret);
	}
	
	/**
	 * Holds a header read by one aligned pop whose body is not yet consumed; first byte 0 means
	 * empty, since a valid header starts with 'P'.
	 */
	static private byte[] popPktHeader = new byte[Pkt.PKT_HDR_LEN];
	
	/**
	 * Returns bytes copied into buffer, 0 when nothing is ready and -1 on any exception.
	 */
	final int pop(byte[] buffer,boolean align_packet,int size_when_discard){
		try{
			boolean switch_file=false;
			int avaiable = 0;
			// The switch happens only when the current file is drained and the writer has already
			// moved to a later index, so no more data can arrive in it.
			synchronized(lock4FileIdx){
				avaiable = is.available();

				if(avaiable==0&&inFileIdx<outFileIdx){
					switch_file = true;
				}
			}
			
			if(switch_file){
				
				File f = new File((Manager.getContext()).getFilesDir()+"/"+FILE_NAME_PREFIX+inFileIdx);
				if(f != null){
					f.delete();
					Log.i(TAG, "delete cache file inFileIdx:"+inFileIdx);
				}
				
				try{
					is.close();
					is = null;
				}catch(Exception ex){
					Log.w(TAG, "close inputstream exception when roll cache file: "+ex.getMessage());
				}
				
				inFileIdx++;
				
				is = (Manager.getContext()).openFileInput(FILE_NAME_PREFIX+inFileIdx);
			}
			
			avaiable = is.available();
			
			if(avaiable==0) return 0;
			
			int readed_len = 0;
			
			int size = buffer.length;
			
	   		// Aligned mode returns whole packets only; the header is kept across calls, and if the
	   		// body is not all available or the packet exceeds the buffer, 0 is returned and the
	   		// same header is retried next time.
	   		if(align_packet){
	   			// 12 是整个Pkt包的头长度
	   	   		// ASSU1: Pkt的头在文件里是不可能被分拆的
	   	   		if((avaiable>=Pkt.PKT_HDR_LEN)&&
	   	   				popPktHeader[0]==0){
	   	   			is.read(popPktHeader, 0, Pkt.PKT_HDR_LEN);
	   	   		}
	   	   		else {
	   		   		// Fewer bytes than a header and none pending: nothing is read.
	   		   		if((avaiable<Pkt.PKT_HDR_LEN)&&
		   		   				popPktHeader[0]==0)
	   		   			return readed_len;
		   		}

	   			// Header layout: 'P','L' at bytes 0-1, type as a little-endian short at 4, total
	   			// length including header as an int at 8.
	   			ByteBuffer bb = ByteBuffer.wrap(popPktHeader);
	   			bb.order(ByteOrder.LITTLE_ENDIAN);

	   			// 如果符合要求则读出整个包除了Pkt头的其它数据
	   			if(bb.get(0)!='P'){
	   				Log.e(TAG, "pop packet get unknown char");
	   				return readed_len;
	   			}

	   			if(bb.get(1)!='L'){
	   				Log.e(TAG, "pop packet get unknown char");
	   				return readed_len;
	   			}

	   			short pkt_type = bb.getShort(4);
	   			
	   			int pkt_length = bb.getInt(8);
	   			
	   			// E.g. length 112 with a 12-byte header needs a buffer of at least 112 and 100
	   			// more bytes readable.
	   			if(pkt_length > size || is.available() < pkt_length - Pkt.PKT_HDR_LEN){
	   				Log.i(TAG, "wait next read");
	   				return readed_len;
	   			}

	   	   		// 将pkt的头讲拷贝出来
	   		    System.arraycopy(popPktHeader, 0, buffer, readed_len, Pkt.PKT_HDR_LEN);
	   	   		readed_len += Pkt.PKT_HDR_LEN;
	   	   		
	   	   		size -= Pkt.PKT_HDR_LEN;

	   	   		totalPopBytes += Pkt.PKT_HDR_LEN;
	   	   		
	   	   		// 新的pkt头要等这个整包处理完成之后才会继续读
	   	   		Log.d(TAG, "pkt type:"+pkt_type+" pkt length:"+pkt_length);
	   	   		
	   	   		// A short read is only logged; whatever was read is still counted and returned.
	   	   		int read_pkt_len = is.read(buffer, readed_len, pkt_length - Pkt.PKT_HDR_LEN);
	   	   		
	   	   		if(read_pkt_len!=pkt_length - Pkt.PKT_HDR_LEN)
	   	   			Log.e(TAG, "readed pkt length error");
	   	   		
	   	   		readed_len += read_pkt_len;
	   	   		
	   	   		size -= read_pkt_len;

	   	   		totalPopBytes += read_pkt_len;
	   	   		
	   	   		// pop 完进行标记，表示下次读需要先读头出来
	   	   		popPktHeader[0] = 0;
	   		}
	   		else {
	   			// 最多读出当前可用的数据
	   			if(avaiable<size) size = avaiable;

	   			readed_len = is.read(buffer,0,size);
		   		totalPopBytes += readed_len;
		   	}
			
			return readed_len;
		}
		catch(Exception ex){
			 Log.getStackTraceString(ex);
			ex.printStackTrace();
			Log.e(TAG, "Exception when delete cache file inFileIdx:"+inFileIdx + " outFileIdx:"+outFileIdx+" Exp: "+ex.toString());
			return -1;
		}
	}
	
	/**
	 * Debug dumps: each record is int2bytes(length+8), int2bytes(timestamp), then the payload.
	 */
	static boolean saveData = false;
	private FileOutputStream afos = null;
	private FileOutputStream vfos = null;
	final private Pkt packVideoData(int type, byte[] data, int offset, int length, int timestamp){
		if(saveData){
			try{

				if(vfos==null){
					vfos = (Manager.getContext()).openFileOutput("video_data", (Context.MODE_PRIVATE));
				}

				vfos.write(Manager.int2bytes(length+8));
				vfos.write(Manager.int2bytes(timestamp));
				vfos.write(data,0,length);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		// Options go in as payload then timestamp; writePacket reads them back by index 0 and 1.
		Pkt pkt = new Pkt();
		PktOpt opt_bin = new PktOpt();
		PktOpt opt_int = new PktOpt();
		
		pkt.setType((short) MsgConst.MV_C2VS_VIDEO);
		
		opt_bin.setOptBin(type, data, offset, length);
		pkt.addOpt(opt_bin);

		opt_int.setOptUint32(MsgConst.MV_OPT_TIMESTAMP, timestamp);
		pkt.addOpt(opt_int);
		pkt.finish();

        return pkt;
	}
	
	final private Pkt packAudioData(int type, byte[] data, int offset, int length, int timestamp){
		if(saveData){
			try{
				if(afos==null){
					afos = (Manager.getContext()).openFileOutput("audio_data", (Context.MODE_PRIVATE));
				}

				afos.write(Manager.int2bytes(length+8));
				afos.write(Manager.int2bytes(timestamp));
				afos.write(data,offset,length);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		// Raw dump holds payloads only, with no length or timestamp.
		if(saveRawAudio){
			try{
				if(rawFOS==null){
					rawFOS = (Manager.getContext()).openFileOutput("raw_audio_file", (Context.MODE_PRIVATE));
				}

				rawFOS.write(data, offset, length);
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}

		Pkt pkt = new Pkt();
		PktOpt opt_bin = new PktOpt();
		PktOpt opt_int = new PktOpt();

		pkt.setType((short) MsgConst.MV_C2VS_AUDIO);

		opt_bin.setOptBin(type, data, offset, length);
		pkt.addOpt(opt_bin);

		opt_int.setOptUint32(MsgConst.MV_OPT_TIMESTAMP, timestamp);
		pkt.addOpt(opt_int);
		pkt.finish();

        return pkt;
	}
	
	static boolean saveRawAudio = false;
	FileOutputStream rawFOS = null;
	
	private static final int CHUNK_SIZE=1024*10;

    /**
     * Sends a START packet with the name, one DATA packet per read of up to CHUNK_SIZE bytes, then
     * END; nothing is written if the file cannot be opened.
     */
    final void pushFileData(String file_name){

		FileInputStream fis = null;

		try {
			fis = (Manager.getContext()).openFileInput(file_name);
		} catch (Exception e) {
			Log.e(TAG, "photo file not found.");
			e.printStackTrace();
			return;
		}
		
		Log.i(TAG, "photo file cache start...");
		
		Pkt pkt = new Pkt();
		PktOpt opt_str = new PktOpt();

		pkt.setType((short) MsgConst.MV_C2VS_UPLOAD_FILE_START);
		opt_str.setOptString(MsgConst.MV_OPT_FILE_NAME, file_name);

		pkt.addOpt(opt_str);
		pkt.finish();

		writePacket(pkt);
		
		pkt.clear();
		
		int len = 0;
		
		try {
			do{
				// A read shorter than CHUNK_SIZE ends the loop; a file whose size is a multiple of
				// CHUNK_SIZE ends on the -1 read instead.
				len = fis.read(buffer);
				if(len < 0) break;
				
				PktOpt opt_bin = new PktOpt();
				opt_bin.setOptBin(MsgConst.MV_OPT_FILE_DATA, buffer, 0, len);
				pkt.clear();
				pkt.setType((short) MsgConst.MV_C2VS_FILE_DATA);
				pkt.addOpt(opt_bin);
				pkt.finish();
				writePacket(pkt);
				
			}
			while(len>=CHUNK_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "read photo file fail.");
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// END is written even after a read failure.
		pkt.clear();
		pkt.setType((short) MsgConst.MV_C2VS_UPLOAD_FILE_END);
		pkt.finish();
		writePacket(pkt);
		
		Log.i(TAG, "photo file cache end.");
    }

    static private byte[] buffer = new byte[CHUNK_SIZE];
	
	/**
	 * Audio falls through into the video case, so both reach Muxer when saveVideoFile is set; AAC
	 * audio skips its ADTS header bytes. While disconnected the packet is not cached. Always
	 * returns true, with IOExceptions only logged.
	 */
	final boolean writePacket(Pkt pkt){
		synchronized(lock4write){
			try{
				int startPos = 0;
				switch(pkt.getType()){
				case MsgConst.MV_C2VS_AUDIO:
				{
					if(Manager.audioCodecType==MsgConst.MV_OPT_AAC_AUDIO){
						startPos = AudioRecorder.ADTS_HEADER_LENGTH;
					}
				}
				case MsgConst.MV_C2VS_VIDEO:
				{

					if(Manager.saveVideoFile){
						PktOpt data_opt = pkt.getOpt(0);
						PktOpt ts_opt = pkt.getOpt(1);

						byte[] data = data_opt.getDataBin();
						int len = data_opt.getDataLength();
						int ts = ts_opt.getDataUint();

						Muxer.getInstance().writeAVFrame(pkt.getType(), data, startPos, len - startPos, ts);
					}

					break;
				}
				default:
					break;
				}

				if(!Connection.getInstance().isConnected()) return true;

				int len = pkt.getPktSize();

				pkt.write(os);
				Connection.getInstance().notifyWrite();

				os.flush();

				// writeBytes counts the current segment; totalWriteBytes feeds remaining().
				writeBytes+=len;
				totalWriteBytes+=len;

				// The new file is opened inside the lock, so once pop sees the higher outFileIdx
				// the file it opens already exists.
				if(writeBytes>Const.CACHE_SEGMENT_SIZE){
					writeBytes=0;

					// 关闭文件并通知Reader打开新文件
					os.close();
					os = null;
					synchronized(lock4FileIdx){
						// 增加另一线程访问的写保护，这里lock4FileIdx和 inFileIdx,outFileIdx会进行相应互斥访问
						outFileIdx++;
						os = (Manager.getContext()).openFileOutput(FILE_NAME_PREFIX+outFileIdx, (Context.MODE_PRIVATE));	
					}

					Log.i(TAG, "create cache file "+outFileIdx);
				}
			}
			catch(IOException ioe){
				Log.e(TAG, "Exception when writing cache data "+ioe.getMessage());
			}

			return true;
		}
	}
	
	/**
	 * lock4FileIdx guards index switches between writePacket and pop; lock4write serialises
	 * writePacket across pushing threads.
	 */
	private Object lock4FileIdx = new Object();
	private Object lock4write = new Object();

	
	@Override
	public void finalize(){
		try{
			if(is!=null){
				is.close();
			}
			is=null;
		}catch(Exception ex){
			Log.w(TAG, "Exception when close inputstream of cache file."+ex.toString());
		}
		
		try{
			if(os!=null){
				os.close();
			}
			os=null;
		}catch(Exception ex){
			Log.w(TAG, "Exception when close outputstream of cache file."+ex.toString());
		}
		
		// 删除外存中的缓冲文件
		for(int i=inFileIdx;i<=outFileIdx;i++){
			File f = new File((Manager.getContext()).getFilesDir()+"/"+FILE_NAME_PREFIX+i);
			if(f != null){
				f.delete();
				Log.i(TAG, "final delete cache file "+i);
			}
		}
	}
	
	private static final String FILE_NAME_PREFIX="mv_cache.";
	/**
	 * The reader index never passes the writer index because pop switches only while inFileIdx <
	 * outFileIdx.
	 */
	private static int inFileIdx = 0;
	private static int outFileIdx = 0;
	private static int writeBytes = 0;
	private static int totalPopBytes = 0;
	private static int totalWriteBytes = 0;
	
	/**
	 * Pending sync chunks, added and drained under this object's lock.
	 */
	private LinkedList<DataChunk> audioList = new LinkedList<DataChunk>();
	private LinkedList<DataChunk> videoList = new LinkedList<DataChunk>();
}
