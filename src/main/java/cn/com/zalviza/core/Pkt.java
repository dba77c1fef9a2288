/*
 * Builds, serializes and parses packets made of a 12-byte header followed by a list of PktOpt
 * options, with the multi-byte header fields stored little-endian. To send one, callers set type
 * and param, add options with addOpt, call finish to compute the total length, and then either
 * write to a stream or take getBuffer. To receive one, wrap parses a complete byte range at once.
 * recvFromSocket instead is called repeatedly on the same instance, filling the header and then
 * the body from a SocketChannel and keeping its progress in buf, hdrBuf and hdrOk between calls.
 * Options are then looked up by index, by full type word or by application type.
 */
package cn.com.zalviza.core;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

final class Pkt
{
	private static String Tag = "Pkt";
	
	private char[] magic = new char[2];
	/**
	 * Protocol version byte; parseHdr rejects any value other than PLPKT_VERSION_CURRENT.
	 */
	private byte version = PLPKT_VERSION_CURRENT;
	/**
	 * Number of options, sent as one header byte; parseBody reads exactly this many.
	 */
	private byte optCount;
	private short pktType;
	private short pktParam;
	/**
	 * Total packet size in bytes, header included; set by finish when building and by parseHdr
	 * when receiving.
	 */
	private int pktLength;
	
	/**
	 * Options in wire order; stays null until the first addOpt or parseBody.
	 */
	private LinkedList<PktOpt> opts;
	
	static final int MV_C2PS_REQ = 301;

	/**
	 * 2 magic bytes + version + option count + 2-byte type + 2-byte param + 4-byte length = 12.
	 */
	public static final int PKT_HDR_LEN = 12;
	/**
	 * 5120 * 1024 = 5,242,880 bytes; received headers above this are rejected, while built packets
	 * above it are only logged.
	 */
	private static final int MAX_PKT_LEN = 5120 * 1024;
	
	static final int CLIENT_PLATFORM = 1;
	static final int OPT_CLIENT_PLATFORM = 1;
	static final int OPT_CLIENT_PLATFORM_SYMBIAN_S60V3 = 1;
	static final int OPT_CLIENT_PLATFORM_SYMBIAN_S60V5 = 2;
	static final int OPT_CLIENT_PLATFORM_SYMBIAN_S40   = 3;
	static final int OPT_CLIENT_PLATFORM_J2ME          = 4;
	static final int OPT_CLIENT_PLATFORM_WM5           = 8;
	static final int OPT_CLIENT_PLATFORM_WM6           = 9;
	
	static final int CLIENT_VERSION = 2;
	static final int OPT_CLIENT_VERSION = 1;
	
	static final short PLPKT_VERSION_CURRENT = 1;
	static final short INIT_OPT_MAX_SIZE = 4;
	static final short PL_PKT_MAX_OPTS = 255;
	static final short PL_CLIENT_VERSION = 1;
	

	static final short MV_PS2C_RSP = 302;
	static final short VS_PORT = 3;
	static final short OPT_VS_PORT = 3;
	static final short MESSAGE = 4;
	static final short OPT_MESSAGE = 4;
	static final short VS_ADDR = 5;
	static final short OPT_VS_ADDR = 5;
	static final short UPDATE_URL = 6;
	static final short OPT_UPDATE_URL = 6;
	static final short SMSGW_NUM = 16;
	static final short OPT_SMSGW_NUM = 16;
	
	/**
	 * Whole serialized packet: built lazily by getBuffer, or the received bytes in wrap and
	 * recvFromSocket.
	 */
	private ByteBuffer buf = null;
	/**
	 * View over the first 12 bytes of buf that shares its content, so a header read into it
	 * already sits in buf ahead of the body.
	 */
	private ByteBuffer hdrBuf = null;
	/**
	 * Set once recvFromSocket has parsed the header, so that later calls go straight to reading
	 * the body.
	 */
	boolean hdrOk = false;
	
		
	public byte[] get_err_msg()
	{
		byte [] err = new byte[3] ;
		return err;
	}

	/**
	 * Resets the header fields, the option list and the receive state so the instance can take a
	 * new packet; buf and hdrBuf keep their storage and only have their position and limit reset.
	 */
	public void clear()
	{
		version = PLPKT_VERSION_CURRENT;
		optCount = 0;
		pktLength = 0;
		pktParam = 0;
		pktType = 0;
				
		if(buf != null)
			buf.clear();
		
		if(hdrBuf != null)
			hdrBuf.clear();
		
		if(opts != null)
		{
			opts.clear();
			opts = null;
		}
	
		hdrOk = false;
	}
	

	public void setType(short type)
	{
		pktType = type;
	}
	
	public void setParam(short param)
	{
		pktParam = param;
	}

	/**
	 * Appends an option and returns the new option count, or -1 once the count has reached
	 * PL_PKT_MAX_OPTS. The option's buffer is sent as is, so it should already be built by a
	 * PktOpt setter.
	 */
	public int addOpt(PktOpt option)
	{
		if(optCount >= PL_PKT_MAX_OPTS)
			return -1;
		if(opts == null)
		{
			opts = new LinkedList<PktOpt>();
		}
		opts.add(option);
		optCount++;
		
		return optCount ;
	}
	
	/**
	 * Must run after the last addOpt and before write or getBuffer. It sets pktLength to 12 plus
	 * every option's size, so one int32 option (12 bytes) gives 24; an oversized result is logged
	 * but still stored.
	 */
	public void finish()
	{
		int packet_length = Pkt.PKT_HDR_LEN;
		Iterator<PktOpt> opt_itr;
		if (opts != null)
		{
			opt_itr = opts.iterator();
		
			while(opt_itr.hasNext())
				packet_length += opt_itr.next().getSize();
		}
		
		if(packet_length > MAX_PKT_LEN)
		{
			Log.w(Tag, "Warning: packet too big, " + packet_length +" > " + MAX_PKT_LEN);
		}
		
		pktLength = packet_length;
	}
	
	int getPktSize() { return pktLength;}
	
	short getParam() { return pktParam;}
	
	short getType(){ return pktType;}
	
	int getOptCount(){ return optCount;}
	
	/**
	 * Returns null for an index outside 0..optCount-1.
	 */
	PktOpt getOpt(int index)
	{
		if(index < 0 || index >= optCount)
			return null;
		return opts.get(index);
	}
	
	
	/**
	 * Linear search comparing the whole 32-bit type word; returns the first match or null.
	 */
	PktOpt getOptByType(int type)
	{
		Iterator<PktOpt> opt_itr;
		PktOpt opt;
		opt_itr = opts.iterator();
		while(opt_itr.hasNext())
		{
			opt = opt_itr.next();
			if(opt.getType() == type)
				return opt;
		}
		return null;
	}
	
	
	
	PktOpt getOptByAppType(int type)
	{
		Iterator<PktOpt> opt_itr;
		PktOpt opt;
		opt_itr = opts.iterator();
		while(opt_itr.hasNext())
		{
			opt = opt_itr.next();
			if(opt.getAppType() == type)
				return opt;
		}
		return null;
	}
	
	
	/**
	 * Writes the 12 header bytes at buf's position; reverseBytes around the big-endian puts makes
	 * type, param and length little-endian, so a length of 24 goes out as 18 00 00 00.
	 */
	private void fillHeaderBuf(ByteBuffer buf)
	{
		buf.put((byte) 'P');
		buf.put((byte) 'L');
		buf.put(version);
		buf.put(optCount);
		buf.putShort(Short.reverseBytes(pktType));
		buf.putShort(Short.reverseBytes(pktParam));
		buf.putInt(Integer.reverseBytes(pktLength));
	}
	
	/**
	 * Allocates exactly pktLength bytes, so finish must have run first. Each option's whole
	 * backing array, its own header included, is appended.
	 */
	private void serialToBuf()
	{
		buf = ByteBuffer.allocate(pktLength);
		fillHeaderBuf(buf);
				
		if(opts != null)
		{	
			Iterator<PktOpt> opt_itr;
			opt_itr = opts.iterator();
			while(opt_itr.hasNext())
			{
				PktOpt opt = opt_itr.next();
				buf.put(opt.getBuffer().array());
			}
		}
	}

	
	/**
	 * Streams the same bytes serialToBuf would produce, header first and then each option array,
	 * without keeping them in buf.
	 */
	void write(OutputStream os) throws IOException
	{
		ByteBuffer header_buf = ByteBuffer.allocate(PKT_HDR_LEN);
		fillHeaderBuf(header_buf);
		
		os.write(header_buf.array());
		
		if(opts != null)
		{	
			Iterator<PktOpt> opt_itr;
			opt_itr = opts.iterator();
			while(opt_itr.hasNext())
			{
				PktOpt opt = opt_itr.next();
				os.write(opt.getBuffer().array());
			}
		}
	}
	
	/**
	 * Serializes only while buf is null; after that, later calls return the same array.
	 */
	byte[] getBuffer()
	{
		if(buf == null)
		{
			serialToBuf();
		}
		return buf.array();
	}
	
	/**
	 * Parses a complete packet from array[start, start+len); the slice shares the caller's array.
	 * Returns null when len is under 12 or when the header or any option fails to parse.
	 */
	static Pkt wrap(byte[] array,int start,int len)
	{
	    
		if(len < Pkt.PKT_HDR_LEN)
			return null;
		
		Pkt pkt = new Pkt();
		pkt.buf = ByteBuffer.wrap(array,start,len).slice();
		pkt.buf.position(0);
		// Limit the view to 12 bytes so the hdrBuf slice below covers only the header.
		pkt.buf.limit(PKT_HDR_LEN);
		
		pkt.hdrBuf = pkt.buf.slice();
		
		
		if(!pkt.parseHdr())
			return null;
		
		// Widen the view to the whole range so options can be read past the header.
		pkt.buf.limit(len);
		
		if(!pkt.parseBody())
			return null;
		
		return pkt;
	}
	
	/**
	 * Options lie back to back after the header. Each is parsed at a running offset that grows by
	 * its size, so with two 12-byte options the second starts at 24. A size of 0 means
	 * PktOpt.parse rejected the bytes.
	 */
	private boolean parseBody()
	{
		buf.position(PKT_HDR_LEN);
		
		if (opts == null)
		{
			opts = new LinkedList<PktOpt>();
		}
		
		opts.clear();
		int opt_position = PKT_HDR_LEN;
		int i;
		
		for( i = 0; i < optCount; i++)
		{
			buf.position(opt_position);
			PktOpt opt = new PktOpt();
			opt.parse(buf);
			if(opt.getSize() <= 0)
				return false;
			opts.add(opt);
			
			opt_position += opt.getSize();
		}
		
		return true;
	}
	
	
	/**
	 * Reads the header from hdrBuf's position and checks the magic, the version and that the
	 * length lies in 12..MAX_PKT_LEN. On failure hdrBuf is cleared so the next read refills it
	 * from the start.
	 */
	private boolean parseHdr()
	{
		magic[0] = (char)hdrBuf.get();
		magic[1] = (char)hdrBuf.get();
		version = hdrBuf.get();
		optCount = hdrBuf.get();
		pktType = Short.reverseBytes(hdrBuf.getShort());
		pktParam = Short.reverseBytes(hdrBuf.getShort());
		pktLength =  Integer.reverseBytes(hdrBuf.getInt());
		
		if( magic[0] != 'P' || magic[1] != 'L')
		{
			Log.e(Tag, "recv pkt header uncorrect!");
			
			hdrBuf.clear();
			hdrOk = false;
			return false;
		}
		if(version != PLPKT_VERSION_CURRENT)
		{
			Log.e(Tag, "recv pkt header version not correct!");
			hdrBuf.clear();
			hdrOk = false;
			return false;
		}
	
		if(pktLength > MAX_PKT_LEN  || pktLength < PKT_HDR_LEN)
		{
			Log.e(Tag, "Pkt length is not valid , "+ pktLength +" > " + MAX_PKT_LEN);
			hdrBuf.clear();
			hdrOk = false;
			return false;
		}
		
		Log.v("PktHeader","parse ok, type:"+pktType +"  param:"+pktParam+"  length:" +pktLength
				 +"  count:"+optCount);
		
		hdrOk = true;
		return true;
		
	}
	
	/**
	 * Reads one packet incrementally from sc; call it again on the same instance until it returns
	 * 0 (packet complete and parsed). While the packet is incomplete it returns the positive count
	 * of bytes read. Otherwise it returns -1 at end of stream, -2 for an invalid header, -4 or -5
	 * for socket errors on the header or the body, -5 also for an unparsable body, and -999 when a
	 * read gave no bytes.
	 */
	int recvFromSocket(SocketChannel sc, Pkt pkt) throws Exception
	{
		int readed = 0;
		
		// On the first call, a 12-byte buffer is created, with hdrBuf sharing its content.
		if(buf == null)
		{
			buf = ByteBuffer.allocate(PKT_HDR_LEN);
			hdrBuf = buf.slice();
		}
		if(!hdrOk)
		{
			try{
				readed= sc.read(hdrBuf);
			}catch(SocketException e){
				Log.e("pkt", "read packet head exception: "+e.toString());
				return -4;
			}
			
		}
	
		// go on with the body once the header is known or has just been read completely
		if(hdrOk || (readed > 0 && !hdrBuf.hasRemaining()))
		{
				if (!hdrOk)
				{
					// Switch hdrBuf from filling to reading so parseHdr starts at byte 0.
					hdrBuf.flip();
					
					if(!parseHdr())
					{
						clear();

						Log.e("pkt","cannot parse packet head ");
						return -2;
					}
					
					// Grow to the full packet size; buf's position is still 0 and its limit 12, so
					// put copies exactly the header into the new buffer.
					if(buf.capacity() < pktLength)
					{
						ByteBuffer new_buf = ByteBuffer.allocate(pktLength);
						new_buf.put(buf);
						buf = new_buf;
						new_buf = null;
					}
					
					// Body bytes go after the header and stop at the declared length. With a
					// length of 12 nothing remains, so the read adds nothing and the packet
					// completes at once.
					buf.position(PKT_HDR_LEN);
					buf.limit(pktLength);
				}
			
				try
				{
					readed = sc.read(buf);
				}catch(SocketException e)
				{
					Log.e("pkt", "read packet body exception: "+e.toString());
					return -5;
				}
				
				if(!buf.hasRemaining())
				{
					
					if(parseBody())
					{					
						return 0;
					}
					else
					{
						Log.e("pkt", "cannot parse packet body ");
						return -5;
					}
					
				}
			}
				
			
		
		if(readed < 0)
		{		
			return -1;
		}
		else if(readed == 0)
		{
			readed = -999;
			Log.e("pkt", "read data size 0");
		}
		
		return readed;    
	
	}
	
	
	
	
	
}
