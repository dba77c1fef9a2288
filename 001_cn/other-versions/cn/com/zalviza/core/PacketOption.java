/*
 * Builds and parses one packet option: an 8-byte header holding the option's total length and a
 * word combining an OptType code with a 24-bit id, followed by a little-endian value. Each setter
 * clears the option, allocates a buffer of the exact size and writes the value at offset 8, then
 * flushHeader fills in the header. readFrom copies a whole option, header included, out of a
 * packet buffer.
 */
package cn.com.zalviza.core;

import java.nio.ByteBuffer;

final class PacketOption {
	private enum OptType{
		OPT_TYPE_NULL(0),
		OPT_TYPE_BOOL(1),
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
		OPT_TYPE_ASTRING(12),
		OPT_TYPE_USTRING(13),
		OPT_TYPE_U8STRING(14),
		OPT_TYPE_BIN(15);
		final int getCode(){
			return code;
		}
		private OptType(int code){
			this.code=code;
		}
		private final int code;
	}
	private String tag="PktOpt";
	PacketOption(){
		clear();
	}
	private int length;
	private int typeAndId;
	private ByteBuffer buffer;
	private void clear(){
		buffer=null;
		length=0;
		typeAndId=0;
	}
	private void flushHeader(){
		if(buffer==null)return;
		buffer.putInt(0,Integer.reverseBytes(length));
		buffer.putInt(4,typeAndId);
	}
	
	final void setInt32(int id,int value){
		clear();
		length=12;
		buffer=ByteBuffer.allocate(length);
		buffer.putInt(8, Integer.reverseBytes(value));
		typeAndId=encodeType(OptType.OPT_TYPE_INT32, id);
		flushHeader();		
	}
	final void setInt8(byte value){
		clear();
		length=9;
		buffer=ByteBuffer.allocate(length);
		buffer.put(8,value);
		typeAndId=encodeType(OptType.OPT_TYPE_INT8,0xe4);
		flushHeader();
	}
	final void setUint32(int id,int value){
		clear();
		length=12;
		buffer=ByteBuffer.allocate(length);
		buffer.putInt(8, Integer.reverseBytes(value));
		typeAndId=encodeType(OptType.OPT_TYPE_UINT32, id);
		flushHeader();
	}
	final void setUint16(int id,short value){
		clear();
		length=10;
		buffer=ByteBuffer.allocate(length);
		buffer.putShort(8, Short.reverseBytes(value));
		typeAndId=encodeType(OptType.OPT_TYPE_UINT16, id);
		flushHeader();
	}
	final void setUint8(int id,byte value){
		clear();
		length=9;
		buffer=ByteBuffer.allocate(length);
		buffer.put(8,value);
		typeAndId=encodeType(OptType.OPT_TYPE_UINT8,id);
		flushHeader();
	}
	final void setString(int id,String str){
		clear();
		byte[]data=str.getBytes();
		// The value is the platform-charset bytes plus a NUL terminator, so "ab" gives 8 + 2 + 1 =
		// 11.
		length=8+data.length+1;
		buffer=ByteBuffer.allocate(length);
		buffer.position(8);
		buffer.put(data);
		buffer.put((byte)0);
		typeAndId=encodeType(OptType.OPT_TYPE_ASTRING,id);
		flushHeader();
	}
	final void setBinary(int id,byte[]data,int offset,int len){
		clear();
		length=8+len;
		buffer=ByteBuffer.allocate(length);
		buffer.position(8);
		buffer.put(data, offset, len);
		typeAndId=encodeType(OptType.OPT_TYPE_BIN,id);
		flushHeader();
	}
	private static int encodeType(OptType type,int id){
		// Puts the code in the low byte and the id's bytes, reversed, in the upper three, so
		// flushHeader's big-endian write yields a little-endian word with the code on top: INT32
		// (6) with id 0x102 gives 0x02010006, bytes 02 01 00 06, which readFrom turns into
		// 0x06000102.
		return ((Integer.reverseBytes(type.getCode())>>24)|(Integer.reverseBytes(id)&(~0xff)));
	}
	final int getLength(){
		return length;
	}
	final ByteBuffer getBuffer(){
		return buffer;
	}
	final int getId(){
		// Decodes the host-order word stored by readFrom, where the id is the low 24 bits.
		return 0xffffff & typeAndId;
	}
	final void readFrom(ByteBuffer buf){
		clear();
		length=Integer.reverseBytes(buf.getInt());
		typeAndId=Integer.reverseBytes(buf.getInt());
		// The length counts the 8 header bytes, so it must be at least 8 and the rest must fit in
		// what remains of the source.
		if(length<8 || length-8>buf.remaining()){
			int invalid=length;
			clear();
			throw new IllegalArgumentException("invalid option length: "+invalid);
		}
		buffer=ByteBuffer.allocate(length);
		int old=buf.limit();
		// Steps back over the header just read so the copy includes it, and limits the source to
		// this option; the caller's limit is restored and its position ends after the option.
		buf.position(buf.position()-8);
		buf.limit(buf.position()+length);
		buffer.put(buf);
		buffer.position(0);
		buf.limit(old);
	}
	final int getIntValue(){
		return Integer.reverseBytes(buffer.getInt(8));
	}
	final String getString(){
		return new String(getBytes());
	}
	final byte[]getBytes(){
		int valueLength = length-8;
		// For strings, the trailing NUL counted in length is left out of the returned bytes.
		if(OptType.OPT_TYPE_ASTRING.getCode()==(0xff&(typeAndId>>24))){
			--valueLength;
		}
		byte[]b=new byte[valueLength];
		buffer.position(8);
		buffer.get(b,0,b.length);
		return b;
	}
	final int getValueLength(){
		return length-8;
	}
}
