/*
 * Stores one time-map point that ties a DVR time to a packet timecode and a UTC timecode, with an
 * optional name, and writes it to or reads it from a byte array. serialize and deserialize share
 * one layout: a version byte; dvrTime, packetTimecode, reserved and utcTimecode as 8-byte values;
 * a 4-byte name length; then the name bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord 
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	private long reserved = 0;
	public long utcTimecode = 0;
	public String name = null;
	
	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode =packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}

	/**
	 * Compares the three times and reserved, but not name.
	 */
	public boolean equals(TimeMapRecord v)
	{
		if (dvrTime != v.dvrTime)
			return false;
		if (packetTimecode != v.packetTimecode)
			return false;
		if (reserved != v.reserved)
			return false;
		if (utcTimecode != v.utcTimecode)
			return false;

		return true;
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = super.hashCode();
		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + reserved);
		result = (int) (prime * result + utcTimecode);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}
	
	public long getDvrTime()
	{
		return dvrTime;
	}
	
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getSerializeSize()
	{
		// 1 version byte plus four 8-byte longs plus a 4-byte length makes 37 bytes, written here
		// as 4+4+4+25, plus name.length().
		return 4+4+4+25+(name!=null?name.length():0);
	}
	
	/**
	 * The caller must provide at least getSerializeSize() bytes from off. The return is the offset
	 * just past the record, ready for the next write.
	 */
	public int serialize(byte[] data, int off)
	{
		data[off++] = 1; // version number
		
		BufferUtils.longToByteArray(dvrTime, data, off, 8);
		off+=8;

		BufferUtils.longToByteArray(packetTimecode, data, off, 8);
		off+=8;

		BufferUtils.longToByteArray(reserved, data, off, 8);
		off+=8;

		BufferUtils.longToByteArray(utcTimecode, data, off, 8);
		off+=8;
		
		int nameLen = (name != null)?name.length():0;
		BufferUtils.intToByteArray(nameLen, data, off, 4);
		off+=4;
		
		if (nameLen > 0)
		{
			System.arraycopy(name.getBytes(), 0, data, off, nameLen);
			off+=nameLen;
		}
		
		return off;
	}
	
	public int deserialize(byte[] data, int off, int payloadSize)
	{
		// Reads the fields in the order serialize writes them and returns the offset past the
		// record. A zero or negative name length leaves name as it was.
		int versionNumber = data[off++];
		
		dvrTime = BufferUtils.byteArrayToLong(data, off, 8);
		off+=8;

		packetTimecode = BufferUtils.byteArrayToLong(data, off, 8);
		off+=8;

		reserved = BufferUtils.byteArrayToLong(data, off, 8);
		off+=8;

		utcTimecode = BufferUtils.byteArrayToLong(data, off, 8);
		off+=8;
		
		int nameLen = BufferUtils.byteArrayToInt(data, off, 4);
		off+=4;
		
		if (nameLen > 0)
		{
			byte[] nameBytes = new byte[nameLen];
			System.arraycopy(data, off, nameBytes, 0, nameLen);
			name = new String(nameBytes);
			off+=nameLen;
		}
		
		return off;
	}

	
	@Override
	public String toString() {
		return String.format(Base64.concat(-30 - -3, ""), dvrTime, utcTimecode, packetTimecode);
	}
}
