/*
 * Encodes and decodes a single option: an 8-byte header holding the total length and a type word,
 * followed by the payload, with numeric values stored little-endian. Each setOpt method clears the
 * option, allocates a buffer of exactly header plus payload, writes the payload at offset 8 and
 * then calls finish to fill in the header. parse does the reverse, copying one option out of a
 * received buffer, after which the getData methods read the payload from offset 8.
 */
package cn.com.zalviza.core;

import java.nio.ByteBuffer;

final class PktOpt
{
	/**
	 * 4-byte length plus 4-byte type word.
	 */
	private static final int OPT_HDR_LEN = 8;
	
	/**
	 * Total size in bytes, header included; 0 marks an empty or rejected option.
	 */
	private int optLen;
	private ByteBuffer buf;
	private int optType;
	private String Tag = "PktOpt";
	
	/**
	 * Data-type codes carried in the top byte of the type word.
	 */
	private enum OPT_TYPE 
	{
	    OPT_TYPE_NULL(0),
	    OPT_TYPE_BOOL(1),  // notice, bool is always 1 bytes
	    OPT_TYPE_INT8(2), 
	    OPT_TYPE_UINT8(3),
	    OPT_TYPE_INT16(4),
	    OPT_TYPE_UINT16(5),
	    OPT_TYPE_INT32(6),
	    OPT_TYPE_UINT32(7), 
	    OPT_TYPE_INT64(8),
	    OPT_TYPE_UINT64(9), 
	    OPT_TYPE_DOUBLE(10),
	    OPT_TYPE_FLOAT(11),
	    OPT_TYPE_ASTRING(12),  // ascii string, always with a binary 0 at the end
        OPT_TYPE_USTRING(13),
        OPT_TYPE_U8STRING(14), // utf-8 string
        OPT_TYPE_BIN(15); 
		
		
		private final int value;
	    private OPT_TYPE(int value) {
	        this.value = value;
	    }
	    int value() { return value; }
	   		
	};

	PktOpt()
	{
		clear();
	}
	
	void clear()
	{
		buf = null;
		optLen  = 0;
		optType = 0;
	}
	
	/**
	 * Writes the length little-endian at offset 0 and, at offset 4, the type word as already
	 * arranged by calType; does nothing while buf is null.
	 */
	void finish()
	{
		if(buf != null)
		{
			buf.putInt(0, Integer.reverseBytes(optLen));
			buf.putInt(4, optType);
		}
	}
	
	void setOptInt32(int type, int data)
	{
		clear();
		optLen = OPT_HDR_LEN + 4;
		buf = ByteBuffer.allocate(optLen);
		buf.putInt(OPT_HDR_LEN, Integer.reverseBytes(data));
		optType = calType(OPT_TYPE.OPT_TYPE_INT32, type);
		finish();
		
	}
	
	void setOptInt16(int type, short data)
	{
		clear();
		optLen = OPT_HDR_LEN + 2;
		buf = ByteBuffer.allocate(optLen);
		buf.putShort(OPT_HDR_LEN,Short.reverseBytes(data));
		optType = calType(OPT_TYPE.OPT_TYPE_INT16, type);
		finish();
		
	}
	
	void setOptDouble(int type, double data)
	{
		clear();
		optLen = OPT_HDR_LEN + 8;
		buf = ByteBuffer.allocate(optLen);

		buf.putLong(OPT_HDR_LEN,Long.reverseBytes(Double.doubleToLongBits(data)));
		optType = calType(OPT_TYPE.OPT_TYPE_DOUBLE, type);
		finish();
		
	}

	void setOptInt8(int type, byte data)
	{
		clear();
		optLen = OPT_HDR_LEN + 1;
		buf = ByteBuffer.allocate(optLen);
		
		buf.put(OPT_HDR_LEN, data);
		optType = calType(OPT_TYPE.OPT_TYPE_INT8, type);
		finish();
	}
	
	void setOptUint32(int type, int data)
	{
		clear();
		optLen = OPT_HDR_LEN + 4;
		buf = ByteBuffer.allocate(optLen);
		buf.putInt(OPT_HDR_LEN,Integer.reverseBytes(data) );
		optType = calType(OPT_TYPE.OPT_TYPE_UINT32, type);
		finish();
		
	}
	
	void setOptUint16(int type, short data)
	{
		clear();
		optLen = OPT_HDR_LEN + 2;
		buf = ByteBuffer.allocate(optLen);
	
		buf.putShort(OPT_HDR_LEN, Short.reverseBytes(data));
		optType = calType(OPT_TYPE.OPT_TYPE_UINT16, type);
		finish();
	}

	void setOptUint8(int type, byte data)
	{
		clear();
		optLen = OPT_HDR_LEN + 1;
		buf = ByteBuffer.allocate(optLen);
		
		buf.put(OPT_HDR_LEN, data);
		optType = calType(OPT_TYPE.OPT_TYPE_UINT8, type);
		finish();
	}
	
	void setOptBool(int type, boolean data)
	{
		clear();
		optLen = OPT_HDR_LEN + 1;
		buf = ByteBuffer.allocate(optLen);
		
		if(data)
			buf.put(OPT_HDR_LEN, (byte)1);
		else
			buf.put(OPT_HDR_LEN, (byte)0);
		
		optType = calType(OPT_TYPE.OPT_TYPE_BOOL, type);
		finish();
	}
	
	/**
	 * Encodes with the platform default charset and appends a 0 byte that counts in the length, so
	 * "ab" gives 8 + 2 + 1 = 11 bytes.
	 */
	void setOptString(int type, String data)
	{
		clear();
		byte[] dataBytes = data.getBytes();
		optLen = OPT_HDR_LEN  + dataBytes.length + 1; 
		buf = ByteBuffer.allocate(optLen);
		buf.position(OPT_HDR_LEN);
		buf.put(dataBytes);
		buf.put((byte)0x0);
		optType = calType(OPT_TYPE.OPT_TYPE_ASTRING, type);
		finish();
	}
	
	/**
	 * Copies len bytes starting at data[offset].
	 */
	void setOptBin(int type, byte[] data, int offset, int len)
	{	
		clear();
		optLen = OPT_HDR_LEN + len;
		buf = ByteBuffer.allocate(optLen);
		buf.position(OPT_HDR_LEN);
		buf.put(data, offset, len);
		optType = calType(OPT_TYPE.OPT_TYPE_BIN, type);
		finish();
	}
	
	/**
	 * Keeps the low 24 bits of type and puts the data-type code in the remaining byte, arranged so
	 * the big-endian putInt in finish yields a little-endian word with the data type on top. For
	 * type 3 and INT32 (6) the result is 0x03000006, written as 03 00 00 06 and read back by parse
	 * as 0x06000003.
	 */
	private int calType(OPT_TYPE t, int type)
	{
		return ((Integer.reverseBytes(type )) & 0xFFFFFF00) | 
				(Integer.reverseBytes(t.value()) >> 24);
	}
	
	int getSize() { return optLen; }
	
	ByteBuffer getBuffer() { return buf;}
	
	int getType() { return optType; }
	
	/**
	 * For a word in parse's byte order, such as 0x06000003, this gives 6.
	 */
	int getDataType(){ return 0x000000FF & (optType>> 24); }
	
	/**
	 * The same word gives 3.
	 */
	int getAppType(){ return (optType & 0x00FFFFFF); }
	
	
	
	/**
	 * Expects data positioned at the start of an option. Leaves the option empty (size 0) if fewer
	 * than 8 bytes remain, the length is under 8 or the payload runs past the limit. Otherwise it
	 * steps back over the header and narrows the limit so exactly len bytes, header included, are
	 * copied, then restores the limit; data's position ends just past the option.
	 */
	void parse(ByteBuffer data)
	{
		clear();
		if(data.remaining() < OPT_HDR_LEN)
			return;
		int len = Integer.reverseBytes(data.getInt());
		int type = Integer.reverseBytes(data.getInt());
		if(len < OPT_HDR_LEN || len - OPT_HDR_LEN > data.remaining())
			return;
		optLen = len;
		optType = type;
		
		buf = ByteBuffer.allocate(optLen);
		int lim = data.limit();
		data.position( data.position() -OPT_HDR_LEN);
		data.limit(data.position() + optLen);
		buf.put(data);
		buf.position(0);
		data.limit(lim);
	}
	
	/**
	 * Reads a little-endian 4-byte payload.
	 */
	int getDataUint()
	{
		return Integer.reverseBytes(buf.getInt(OPT_HDR_LEN));
	}
	
	short getDataUint16()
	{
		return Short.reverseBytes(buf.getShort(OPT_HDR_LEN));
	}
	
	boolean getDataBool()
	{
		if(buf.get(OPT_HDR_LEN) != 0)
			return true;
		else
			return false;
	}
	
	String getDataAstring()
	{
		return new String(getDataBin());
	}
	
	/**
	 * Returns a copy of the payload; for the ASCII-string data type the trailing 0 is left out, so
	 * an 11-byte "ab" option gives 2 bytes.
	 */
	byte[] getDataBin()
	{
		int dl = getDataLength();
		
		if(OPT_TYPE.OPT_TYPE_ASTRING.value() == getDataType() )
			dl--;
	
		byte [] str_temp = new byte[dl];
		buf.position(OPT_HDR_LEN);
		buf.get(str_temp,0, str_temp.length);
		
		return str_temp;
	}
	
	int getDataLength() { return getSize() - OPT_HDR_LEN; }
	
	String getBufferAsHexStr()
	{
		return CustomTools.bytesToHexString(getDataBin());
	}
}
