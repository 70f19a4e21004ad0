package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/*
 * State of one chunk stream (chunk stream id): last header values and the body received so far.
 */
public class AMFObj
{
	private int id;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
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

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	// 24 bit absolute timecode: keeps the upper bits, stepping over a rollover
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: absTimecode 0xFFFFF0 and timecode 0x10 give 0x000010. That is more than
		// 0x800000 below the old value, so it is taken as a rollover and becomes 0x1000010.
		// Smaller backward steps are kept as they are.
		long upper = absTimecode & ~0xFFFFFFL;
		long value = upper | (timecode & 0xFFFFFFL);
		if (value + 0x800000L < absTimecode)
			value += 0x1000000L;
		absTimecode = value;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	// copies the bytes: the read buffer is reused
	public void addChunk(byte[] buf, int offset, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(buf, offset, b, 0, len);
		chunks.add(new AMFObjChunk(b, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		// Counts the body bytes received so far; it is compared against size.
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// A size of 0 counts as full before any bytes arrive.
		return byteContainerLevel >= size;
	}

	// a new list: callers keep using the chunks they got before
	public void clearByteContainer()
	{
		chunks = new ArrayList<AMFObjChunk>();
		byteContainerLevel = 0;
	}
}
