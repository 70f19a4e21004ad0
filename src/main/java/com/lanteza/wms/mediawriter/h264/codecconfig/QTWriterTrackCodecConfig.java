package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.Arrays;

// one sample description entry of a track being written; this base holds the version and revision words, or raw entry bytes (preformatted)
public class QTWriterTrackCodecConfig
{
	// entry header (size, type), 6 reserved bytes, data reference index, version, revision
	public static final int ENTRY_HEADER_SIZE = 20;

	private int version = 0;
	private int revision = 0;
	private byte[] bytes = null;

	public boolean isPreFormatted()
	{
		return bytes != null;
	}

	// raw sample description entry, written as it is
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	/**
	 * A preformatted config returns the stored array itself. Otherwise the result is 4 bytes:
	 * version and revision, big-endian.
	 */
	public byte[] getBytes()
	{
		if (bytes != null)
			return bytes;
		return new byte[] { (byte)(version >> 8), (byte)version, (byte)(revision >> 8), (byte)revision };
	}

	/**
	 * This is the size of the generated form only. Preformatted bytes may have any length.
	 */
	public int getSize()
	{
		return 4;
	}

	// sample description entries this config writes
	public int getItemCount()
	{
		return 1;
	}

	// reads the header of a sample description entry; returns the offset after it, 0 if too short
	public int parse(byte[] data)
	{
		if (data == null || data.length < ENTRY_HEADER_SIZE)
			return 0;
		// Version sits at bytes 16-17 and revision at 18-19, after 8 bytes of size and type, 6
		// reserved bytes and the 2-byte data reference index.
		version = ((data[16] & 0xff) << 8) | (data[17] & 0xff);
		revision = ((data[18] & 0xff) << 8) | (data[19] & 0xff);
		return ENTRY_HEADER_SIZE;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof QTWriterTrackCodecConfig))
			return false;
		QTWriterTrackCodecConfig other = (QTWriterTrackCodecConfig)obj;
		// Raw bytes are compared by content. Two nulls are equal.
		return version == other.version && revision == other.revision && Arrays.equals(bytes, other.bytes);
	}

	@Override
	public int hashCode()
	{
		// Ignores bytes, which is consistent with equals because equal objects share version and
		// revision.
		return version * 31 + revision;
	}
}
