package com.lanteza.wms.mediareader.mp3;

import java.io.IOException;
import java.io.RandomAccessFile;

// reads MPEG audio frames one by one from a file: frame_bytes holds the framesize bytes after the 4 byte header
public class MediaReaderMP3Bitstream
{
	// bytes searched for the next frame header before giving up
	private static final int MAX_RESYNC = 65536;

	public int framesize = 0;
	/**
	 * Starts at 2889 bytes and is replaced by a larger array when a frame needs more. It never
	 * shrinks, so callers must use framesize and not frame_bytes.length.
	 */
	public byte[] frame_bytes = new byte[2889];

	private RandomAccessFile file = null;
	private long end = 0;
	private byte[] headerBytes = new byte[4];

	public MediaReaderMP3Bitstream(RandomAccessFile file, long end)
	{
		this.file = file;
		this.end = end;
	}

	public long getPosition() throws IOException
	{
		return file.getFilePointer();
	}

	public void seek(long pos) throws IOException
	{
		file.seek(pos);
	}

	// the next frame (found by its header, skipping other bytes), null at the end
	public MediaReaderMP3Header readFrame() throws IOException
	{
		long pos = file.getFilePointer();
		// Tries at most MAX_RESYNC start offsets, one byte apart. pos + 4 <= end keeps every
		// header read inside the range.
		for (int skipped = 0; skipped < MAX_RESYNC && pos + 4 <= end; skipped++, pos++)
		{
			file.seek(pos);
			file.readFully(headerBytes);
			MediaReaderMP3Header h = MediaReaderMP3Header.parse(headerBytes, 0);
			// A header that does not parse, or a frame that would run past end, is skipped. A
			// truncated last frame therefore ends in null.
			if (h == null || pos + h.frameLength() > end)
				continue;
			// The file pointer is now at pos + 4, so only the payload is read. Example: MPEG-1
			// layer III, 128 kbit/s, 44100 Hz, no padding gives a frame of 417 bytes and framesize
			// 413.
			framesize = h.frameLength() - 4;
			if (frame_bytes.length < framesize)
				frame_bytes = new byte[framesize];
			file.readFully(frame_bytes, 0, framesize);
			return h;
		}
		// Reset so that callers do not reuse the previous frame's length.
		framesize = 0;
		return null;
	}

	public void closeFrame()
	{
	}
}
