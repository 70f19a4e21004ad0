package com.lanteza.wms.rtp.depacketizer;

/**
 * One STUN message attribute: 16 bit type, 16 bit value length, value padded to a multiple of 4 bytes.
 */
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] value = null;

	public STUNMessageAttribute(int type)
	{
		this(type, null);
	}

	public STUNMessageAttribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	// length on the wire: header plus padded value
	public int getLength()
	{
		int valueLen = value == null ? 0 : value.length;
		// The value is padded to 4 bytes, for example 5 value bytes give 4 + 8 = 12; the header
		// length field keeps the unpadded length.
		return 4 + ((valueLen + 3) & ~3);
	}

	public int serialize(byte[] buf, int offset)
	{
		int valueLen = value == null ? 0 : value.length;
		buf[offset] = (byte)((type >> 8) & 0xff);
		buf[offset + 1] = (byte)(type & 0xff);
		buf[offset + 2] = (byte)((valueLen >> 8) & 0xff);
		buf[offset + 3] = (byte)(valueLen & 0xff);
		if (valueLen > 0)
			System.arraycopy(value, 0, buf, offset + 4, valueLen);
		// The buffer needs getLength() bytes from offset; padding is zero filled and the offset
		// after the attribute is returned.
		int end = offset + getLength();
		for (int i = offset + 4 + valueLen; i < end; i++)
			buf[i] = 0;
		return end;
	}
}
