/*
 * Encodes and decodes messages framed as a 12-byte header followed by options. The header holds
 * the bytes 'P' and 'L', a version byte that must be 1, an option count byte, a 16-bit type and
 * param and a 32-bit total length, all little-endian. Outgoing packets are built with setType,
 * setParam and addOption, then updateLength, and serialised by writeTo or toBytes. Incoming ones
 * come from parse over a complete byte array or from repeated readFrom calls on a socket channel,
 * which keep partial-read state in headerBuffer, headerView and parsed between calls; reset clears
 * that state.
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

final class Packet {
	private static String tag = "Pkt";
	private char magic[] = new char[2];	
	
	private byte version;	
	private byte optionCount;
	private int length;	
	private short param;
	private short type;
	private LinkedList<PacketOption> options;		
	
	private ByteBuffer headerBuffer = null;
	/**
	 * Twelve-byte window onto the start of headerBuffer, filled by reads and decoded by
	 * parseHeader.
	 */
	private ByteBuffer headerView = null;
	
	/**
	 * 5 MiB cap on a declared packet length; parseHeader rejects larger headers, while
	 * updateLength only warns.
	 */
	final static int MSG_BUFFER_SIZE=5242880;

	boolean parsed=false;
	public Packet(){
	}
	public final void reset(){
		version=1;
		optionCount=0;
		length=0;
		param = 0;
		type = 0;
		headerBuffer=null;
		if(headerView!=null)
			headerView.clear();
		if(options!=null){
			options.clear();
			options=null;
		}
		parsed=false;
	}	
	public final void setType(short type){
		this.type=type;
	}
	public final void setParam(short param){
		this.param = param;
	}
	public final int addOption(PacketOption o){
		// optionCount is a byte, so it is masked to count 0 to 255; once full, -1 is returned and
		// the option is not added.
		if((optionCount&0xff)>=255)return -1;
		if(options==null) options=new LinkedList<PacketOption>();
		options.add(o);
		++optionCount;
		return optionCount;
	}
	/**
	 * Total length is the header plus every option's full length: an INT32 option (12) and the
	 * string "ab" (8 + 2 + NUL = 11) give 12 + 12 + 11 = 35.
	 */
	public final void updateLength(){
		length=12;
		if(options!=null){
			for(PacketOption o : options){
				length += o.getLength();
			}
		}
		if (length > MSG_BUFFER_SIZE) {
			Log.w(tag,"Warning: packet too big, "+length+" > "+MSG_BUFFER_SIZE);
		}
	}
	private void writeHeader(ByteBuffer buf){		
		buf.put((byte)'P');
		buf.put((byte)'L');
		buf.put(version);
		buf.put(optionCount);
		// ByteBuffer writes big-endian, so reversing the bytes puts these fields on the wire
		// little-endian.
		buf.putShort(Short.reverseBytes(type));
		buf.putShort(Short.reverseBytes(param));
		buf.putInt(Integer.reverseBytes(length));
	}
	final void writeTo(OutputStream out)throws IOException{
		final ByteBuffer buf= ByteBuffer.allocate(12);
		writeHeader(buf);
		out.write(buf.array());
		if(options!=null){
			for(PacketOption o : options){
				out.write(o.getBuffer().array());
			}
		}
	}
	final byte[] toBytes(){
		// Allocates exactly length bytes, so updateLength must run after the last addOption; the
		// result is cached and returned again until reset.
		if(headerBuffer==null){
			headerBuffer = ByteBuffer.allocate(length);
			writeHeader(headerBuffer);
			if(options!=null){
				for(PacketOption o : options){				
					headerBuffer.put(o.getBuffer().array());
				}
			}
		}
		return headerBuffer.array();
	}	
	static Packet parse(byte[] data,int length){
		if(length<12)return null;
		Packet p=new Packet();		
		// wrap shares the caller's array, so toBytes on a parsed packet returns that same array.
		p.headerBuffer=ByteBuffer.wrap(data, 0, length);
		p.headerBuffer.position(0);
		p.headerBuffer.limit(12);
		p.headerView=p.headerBuffer.slice();
		
		// parse header
		if(!p.parseHeader()) return null;
		
		p.headerBuffer.limit(length);
		if(!p.parseOptions()) return null;
		return p;		
	}
	private boolean parseOptions(){
		headerBuffer.position(12);
		int start=12;
		if(options==null){
			options=new LinkedList<PacketOption>();			
		}
		options.clear();
		// Options lie end to end after the header, each starting where the previous one's length
		// ends; one bad option fails the whole parse.
		for(int i=0;i<(optionCount&0xff);++i){
			PacketOption option=new PacketOption();
			try{
				headerBuffer.position(start);
				option.readFrom(headerBuffer);
			}catch(RuntimeException e){
				Log.e(tag,"cannot parse packet option: "+e.toString());
				return false;
			}
			options.add(option);
			start += option.getLength();	
		}
		return true;
	}
	final int getLength(){
		return length;
	}
	final short getParam(){
		return param;
	}
	final short getType(){
		return type;
	}
	final PacketOption getOption(int n){
		if(n>=0 && n< (optionCount&0xff)){
			return options.get(n);			
		}
		
		return null;
	}
	
	final PacketOption findOption(int id){
		for(PacketOption o:options){
			if(o.getId()==id)return o;
		}
		return null;
	}
	private boolean parseHeader(){
		magic[0]=(char)headerView.get();
		magic[1]=(char)headerView.get();
		
		version=headerView.get();
		optionCount=headerView.get();
		type=Short.reverseBytes(headerView.getShort());
		param=Short.reverseBytes(headerView.getShort());
		length=Integer.reverseBytes(headerView.getInt());
		
		
		if(magic[0] == 'P' && magic[1] == 'L'){
			if(version != 1){
				Log.e(tag,"recv pkt header version not correct!");
				headerView.clear();
				parsed=false;
				return false;
			}else if(length > MSG_BUFFER_SIZE || length < 0){
				Log.e(tag,"Pkt length is not valid , "+length+" > "+MSG_BUFFER_SIZE);
				headerView.clear();
				parsed=false;
				return false;
			}else{
				Log.v("PktHeader","parse ok, type:"+type+"  param:"+param+"  length:"+length+"  count:"+optionCount);
				parsed=true;
				return true;
			}
		}else{
			Log.e(tag, "recv pkt header uncorrect!");
			headerView.clear();
			parsed=false;
			return false;
		}		
	}
	/**
	 * Reads one packet in steps and returns 0 once it is complete with options parsed, a positive
	 * byte count while more is needed, -1 at end of stream, -2 for a bad header or options, -4 or
	 * -5 for socket errors on header or body, and -999 when a read yields nothing. After 0 the
	 * caller must reset before the next packet, or the same packet is reported again.
	 */
	final int readFrom(SocketChannel ch)throws Exception{
		if(headerBuffer==null){
			headerBuffer=ByteBuffer.allocate(12);
			headerView=headerBuffer.slice();
		}
		
		int readed = 0;
		if(!parsed){
			try{
				readed=ch.read(headerView);
			}catch(SocketException e){
				Log.e("pkt","read packet head exception: "+e.toString());
				return -4;
			}			
		}
		// The body is read only after all 12 header bytes have arrived, possibly over several
		// calls; from then on parsed skips straight to the body.
		if(parsed || (readed>0 && !headerView.hasRemaining())){
			if(!parsed){
				headerView.flip();
				if(!parseHeader()){
					reset();
					Log.e("pkt","cannot parse packet head ");
					return -2;
				}
				// Grows the buffer to the declared length, keeping the 12 header bytes; a length
				// of 100 leaves 88 body bytes to read from position 12.
				if(headerBuffer.capacity() < length){
					ByteBuffer b=ByteBuffer.allocate(length);
					b.put(headerBuffer);
					headerBuffer=b;
				}
				headerBuffer.position(12);
				headerBuffer.limit(length);
			}
			
			try{
				readed = ch.read(headerBuffer);
			}catch(SocketException e){
				Log.e("pkt","read packet body exception: "+e.toString());
				return -5;
			}
				
			if (!headerBuffer.hasRemaining()) {
				// got a full packet
				if(!parseOptions()){
					reset();
					Log.e("pkt","cannot parse packet options ");
					return -2;
				}
				return 0;
			}			
		}

		if(readed<0) {
			return -1;	// end of stream
		}else if(readed==0){
			Log.e("pkt", "read data size 0");
			return -999;
		}
		return readed;
	}
}
