package com.lanteza.wms.amf;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/*
 * One media or data message (audio 8, video 9, data 18/15 ...) with its body and timecodes.
 */
public class AMFPacket implements Cloneable
{
	protected int type = 0;
	protected int src = 0;
	/**
	 * size is the declared body length. data can be longer than size after setSize or
	 * truncatePacket, so the body is always data[0, size).
	 */
	protected int size = 0;
	protected byte[] data = null;
	/**
	 * Counts body bytes stored so far. Every method here keeps it between 0 and size.
	 */
	protected int filled = 0;
	protected long seq = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * The clone shares the body array, so bytes written through getData() on either packet show in
	 * both.
	 */
	public AMFPacket clone()
	{
		return clone(false);
	}

	// copyData: a copy of the body, else the clone shares it
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.data = data;
		if (copyData && data != null)
			packet.data = data.clone();
		packet.filled = filled;
		packet.seq = seq;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		// The map is a new HashMap, so adding keys to the clone leaves this packet's map alone.
		// The values themselves are the same objects.
		packet.extraData = extraDataClone();
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	/**
	 * Grows the array only when it is too small and keeps at most filled bytes. Shrinking leaves
	 * the larger array in place and only lowers size and filled.
	 */
	public void setSize(int size)
	{
		if (data == null || data.length < size)
		{
			byte[] b = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, b, 0, Math.min(filled, size));
			data = b;
		}
		this.size = size;
		if (filled > size)
			filled = size;
	}

	/**
	 * Only shrinks. A size at or above the current one does nothing, and the array is never
	 * reallocated.
	 */
	public void truncatePacket(int size)
	{
		if (size < this.size)
		{
			this.size = size;
			if (filled > size)
				filled = size;
		}
	}

	// bytes still to come
	public int getMissing()
	{
		return size - filled;
	}

	// appends body bytes, returns the bytes still missing
	public int addData(byte[] buf, int offset, int len)
	{
		if (data == null)
			setSize(size);
		// Bytes beyond the declared size are dropped. With size 100, filled 90 and len 20, 10
		// bytes are copied and 0 is returned.
		int n = Math.min(len, size - filled);
		if (n > 0)
		{
			System.arraycopy(buf, offset, data, filled, n);
			filled += n;
		}
		return size - filled;
	}

	// the first headerLen bytes were written through getData(); copies len bytes behind them
	public int addDataEx(byte[] buf, int offset, int headerLen, int len)
	{
		if (data == null)
			setSize(size);
		// filled is set, not added to. With size 100, headerLen 5 and len 200, 95 bytes go in and
		// filled becomes 100. A negative len leaves filled at headerLen.
		int n = Math.min(len, size - headerLen);
		if (buf != null && n > 0)
			System.arraycopy(buf, offset, data, headerLen, n);
		filled = Math.min(size, headerLen + Math.max(n, 0));
		return size - filled;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] b = new byte[buffer.remaining()];
		// Reading from a duplicate leaves the caller's buffer position where it was. The remaining
		// bytes are copied into a new array.
		buffer.duplicate().get(b);
		setDataBuffer(b);
	}

	public void setDataBuffer(byte[] data)
	{
		this.data = data;
		// A null array gives an empty packet with size and filled both 0.
		this.size = data == null ? 0 : data.length;
		this.filled = size;
	}

	public ByteBuffer getDataBuffer()
	{
		// The limit is size, not data.length, because the array may be larger than the body.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		return data != null && size > 0 ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return data != null && size > 1 ? data[1] & 0xFF : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setType(byte type)
	{
		// The mask keeps the value unsigned, so (byte)-1 becomes 255.
		this.type = type & 0xFF;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public boolean isExtraData()
	{
		return extraData != null && !extraData.isEmpty();
	}

	public Map<String, IAMFPacketExtraData> getExtraData()
	{
		return extraData;
	}

	public void putExtraData(String key, IAMFPacketExtraData value)
	{
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.put(key, value);
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> map)
	{
		if (map == null)
			return;
		if (extraData == null)
			extraData = new HashMap<String, IAMFPacketExtraData>();
		extraData.putAll(map);
	}

	public Map<String, IAMFPacketExtraData> extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> map)
	{
		return map == null ? null : new HashMap<String, IAMFPacketExtraData>(map);
	}

	// type(1) src(4) seq(8) timecode(8) absTimecode(8) size(4) body
	public byte[] serializePacket()
	{
		// The header is 33 bytes: 1 + 4 + 8 + 8 + 8 + 4, followed by the body.
		ByteBuffer buf = ByteBuffer.allocate(33 + size);
		// type is written as a single byte, so only its low 8 bits are kept. Extra data is not
		// written.
		buf.put((byte)type).putInt(src).putLong(seq).putLong(timecode).putLong(absTimecode).putInt(size);
		if (size > 0)
			buf.put(data, 0, size);
		return buf.array();
	}

	public static AMFPacket deserializePacket(byte[] bytes)
	{
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		int type = buf.get() & 0xFF;
		int src = buf.getInt();
		long seq = buf.getLong();
		long timecode = buf.getLong();
		long absTimecode = buf.getLong();
		AMFPacket packet = new AMFPacket(type, src, buf.getInt());
		// Reads exactly size body bytes and throws BufferUnderflowException if the input is
		// shorter.
		buf.get(packet.data);
		packet.filled = packet.size;
		packet.seq = seq;
		packet.setTimecodes(timecode, absTimecode);
		return packet;
	}

	public String toString()
	{
		return "type:" + type + " src:" + src + " size:" + size + " seq:" + seq + " abs:" + absTimecode + " tc:" + timecode;
	}
}
