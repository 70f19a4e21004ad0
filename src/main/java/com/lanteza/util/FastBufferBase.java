package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/*
 * A table of entrySize byte entries made of dataSize byte big endian fields: either all in memory (setData),
 * or read on demand from a reader (from a start position, totalSize bytes) through a window of bufferSize bytes.
 */
public abstract class FastBufferBase
{
	protected String name = "";
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;
	protected int totalSize = 0;
	protected int bufferSize = 64 * 1024;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected byte[] window = null;
	protected int windowStart = -1;
	protected int windowLen = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// The window is rounded down to whole entries and is never smaller than one entry. For
		// example, bufferSize 65536 with entrySize 12 gives 65532 bytes.
		int size = Math.max(bufferSize - bufferSize % entrySize, entrySize);
		window = new byte[size];
		// -1 marks that nothing is loaded, so the next value() call always reads.
		windowStart = -1;
	}

	public int getEntryCount()
	{
		return entrySize <= 0 ? 0 : totalSize / entrySize;
	}

	protected long value(int entry, int field)
	{
		// This is the byte offset of the field. For example, entry 3, field 1 with entrySize 8 and
		// dataSize 4 gives 3*8 + 1*4 = 28.
		int pos = entry * entrySize + field * dataSize;
		if (data != null)
			return BufferUtils.byteArrayToLong(data, pos, dataSize);
		synchronized (this)
		{
			if (window == null)
				allocateBuffer();
			// Reload when nothing is loaded yet or when the field's bytes are not wholly inside
			// the loaded window.
			if (windowStart < 0 || pos < windowStart || pos + dataSize > windowStart + windowLen)
			{
				// Windows start at multiples of the window length. For example, pos 70000 with a
				// 65532 byte window starts at 65532.
				windowStart = pos - pos % window.length;
				// The last window stops at totalSize, so it can be shorter than the buffer.
				int len = Math.min(window.length, totalSize - windowStart);
				// The reader's position is shared state, so seek and read stay under its lock.
				synchronized (reader)
				{
					reader.seek(startPos + windowStart);
					windowLen = 0;
					// A read may return fewer bytes than asked. Keep reading until len bytes are
					// in, but stop at end of stream with windowLen short.
					while (windowLen < len)
					{
						int n = reader.read(window, windowLen, len - windowLen);
						if (n <= 0)
							break;
						windowLen += n;
					}
				}
			}
			return BufferUtils.byteArrayToLong(window, pos - windowStart, dataSize);
		}
	}

	public byte[] toByteArray()
	{
		// In-memory data is returned as it is, not copied.
		if (data != null)
			return data;
		byte[] ret = new byte[totalSize];
		// This steps by dataSize, so every field is covered only when entrySize is a multiple of
		// dataSize.
		for (int i = 0; i < totalSize; i += dataSize)
			BufferUtils.longToByteArray(value(i / entrySize, (i % entrySize) / dataSize), ret, i, dataSize);
		return ret;
	}
}
