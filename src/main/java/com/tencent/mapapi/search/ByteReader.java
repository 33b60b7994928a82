package com.tencent.mapapi.search;

/**
 * ByteReader: 解析二进制协议，读取一个有序数据块，依次取各个字节
 * 
 */
public final class ByteReader {

	private byte buffer[] = null;
	private int position = 0;
	
	public ByteReader() 
	{
	}
	
	/**
	 * 清空缓冲区
	 */
	public final void reset()
	{
		buffer = null;
		position = 0;
	}
	
	/**
	 * 设置缓冲区
	 * @param bs buffer
	 */
	public final void setBuffer(byte bs[])
	{
		buffer = bs;
		position = 0;
	}

	/**
	 * 读取一个字节
	 * @return value of byte in unsigned int
	 */
	public final int readByte()
	{
		int value = 0;
		// Reading past the end returns 0 and does not move the position. setBuffer must be called
		// first.
		if (position < buffer.length) 
		{
			value = buffer[position++] & 0xff;
		}
		return value;
	}
	
	/**
	 * 读取一个整型值（小端序）
	 * @return value of int
	 */
	public final int readInt()
	{
		int value = 0;
		if (position + 4 <= buffer.length) 
		{
			// Little-endian: bytes 01 00 00 00 give 1.
			value = buffer[position] & 0xff;
			value |= ((buffer[position + 1] & 0xff) << 8);
			value |= ((buffer[position + 2] & 0xff) << 16);
			value |= ((buffer[position + 3] & 0xff) << 24);
			position += 4;
		}
		return value;
	}
	
	/**
	 * 读一个字符串。
	 * 根据slen生成-->前缀长度为1个字节
	 * @return value of String
	 */
	public final String readString()
	{
		String value = null; 
		int slen = readByte();
		// A zero length or an overrun returns null and consumes only the length byte.
		if (slen > 0 && (position+slen) <= buffer.length) 
		{
			try {
				value = new String(buffer, position, slen, "GBK");
				position += slen;
			} catch (Exception e) {
			}
		}
		return value;
	}
}
