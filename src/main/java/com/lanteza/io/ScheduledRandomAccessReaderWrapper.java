/*
 * Double-buffers reads from a source reader for read and write callers. Callers are served from
 * buffer, a window of bufferSize bytes at bufferStart. Meanwhile prefetchChunk is filled from the
 * source on an IOScheduler thread through ioRequest, which calls executeIORequest. When a filled
 * chunk covers the wanted position, fillBuffer swaps its array with buffer instead of copying it.
 * Callers and the I/O thread meet on ioRequest's monitor and state, and scheduleReadAhead starts
 * the next window ahead of the reader in the current direction.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class ScheduledRandomAccessReaderWrapper
	implements IIOTarget, IRandomAccessReader, IRandomAccessWriter
{
	public static final int DEFAULT_BUFFERSIZE = 64 * 1024;
	public static final int DEFAULT_READAHEADTRIGGER = 32 * 1024;
	/**
	 * Overlap between neighbouring windows. At 0, a read-ahead window starts exactly where the
	 * current one ends.
	 */
	public static final int BUFFERPADDING = 0;

	private long position = 0;

	private int bufferSize = DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;

	/**
	 * 1 reads ahead toward higher offsets; any other value reads ahead toward lower ones.
	 */
	private int direction = 1;

	private IRandomAccessReader source = null;
	private IMediaStream mediaStream = null;

	private long totalLength = 0;

	private IORequest ioRequest = null;
	/**
	 * The only chunk ever requested. After each swap it holds the array that callers were reading
	 * from before.
	 */
	private FileChunk prefetchChunk = null;
	private byte[] buffer = null;
	private int bufferLength = 0;
	/**
	 * -1 until the first window has been swapped in.
	 */
	private long bufferStart = -1;

	/**
	 * Set once a read-ahead has been requested and cleared when a new window is swapped in, so
	 * scheduleReadAhead acts once per window.
	 */
	private boolean readAheadPending = false;

	/**
	 * requestChunk is the chunk the I/O thread fills next. readyChunk is set by that thread only
	 * after it has read at least one byte, and fillBuffer consumes it.
	 */
	private FileChunk requestChunk = null;
	private FileChunk readyChunk = null;

	private IOScheduler ioScheduler = null;

	private boolean open = false;

	public ScheduledRandomAccessReaderWrapper(IMediaStream mediaStream, IRandomAccessReader source, int bufferSize, int readAheadTrigger)
	{
		this.source = source;
		this.mediaStream = mediaStream;

		// The length is taken once, so later growth of the source is not seen by reads or writes.
		totalLength = source.length();

		ioRequest = new IORequest(this);

		if (mediaStream != null)
			ioScheduler = mediaStream.getStreams().getVHost().getIOScheduler();

		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;

		prefetchChunk = new FileChunk(0, this.bufferSize);
		prefetchChunk.allocate();
		buffer = new byte[this.bufferSize];
	}

	@Override
	public void open() throws IOException
	{
		open = true;
		// Waits for any request still in flight before prefetchChunk is reused for the prefill
		// from offset 0.
		positionChunk(-1);
		// start the prefill
		prefetchChunk.setPos(0);
		requestChunk = prefetchChunk;
		ioScheduler.execute(ioRequest);
	}

	@Override
	public void close()
	{
		boolean waitForRequest = true;
		synchronized (ioRequest)
		{
			// Without a request in state 2, the wrapper closes at once. Otherwise it waits for
			// that request and then clears open under the same monitor.
			if (ioRequest.getState() != 2)
			{
				open = false;
				waitForRequest = false;
			}
		}
		if (waitForRequest)
		{
			positionChunk(-1);
			synchronized (ioRequest)
			{
				open = false;
			}
		}
	}

	@Override
	public void executeIORequest()
	{
		// Runs on a pool thread. Once the wrapper is closed, a queued request does nothing.
		if (!open)
			return;

		IRandomAccessReader lsource = source;
		if (lsource == null)
			return;

		FileChunk fileChunk = requestChunk;
		if (fileChunk != null)
		{
			int len = 0;
			byte[] chunkArray = fileChunk.getBuffer();
			if (chunkArray != null)
			{
				// Asks for the whole chunk array, so a window near the end of the file may come
				// back shorter than bufferSize.
				int readLen = chunkArray.length;
				try
				{
					lsource.seek(fileChunk.getPos());
					len = lsource.read(chunkArray, 0, readLen);
					fileChunk.setLength(len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.concat(564 / 101, ""), e);
				}
			}
			// A failed or empty read leaves readyChunk as it was, so fillBuffer does not see the
			// position as covered.
			if (len > 0)
				readyChunk = fileChunk;
		}
	}

	// Moves a still pending request to pos if possible; otherwise waits for the running request to finish.
	private final boolean positionChunk(long pos)
	{
		// A request in state 1 has not started, so only its target changes and true is returned;
		// no second request is queued.
		if (pos >= 0)
		{
			synchronized (ioRequest)
			{
				int state = ioRequest.getState();
				if (state == 1 && requestChunk != null)
				{
					requestChunk.setPos(pos);
					return true;
				}
			}
		}

		try
		{
			synchronized (ioRequest)
			{
				int state = ioRequest.getState();
				// Any other non-idle state blocks on ioRequest's monitor until notified. The
				// client is touched and its waiting-for-I/O count is raised for the length of the
				// wait. This path always returns false.
				if (state != 0)
				{
					Client mediaClient = null;
					IMediaStream ms = mediaStream;
					if (ms != null)
						mediaClient = (Client) ms.getClient();
					if (mediaClient != null)
					{
						mediaClient.touch();
						mediaClient.incWaitingForIOCount();
					}
					try
					{
						ioRequest.wait();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(JSON.insert("", 29 - -48), e);
					}
					if (mediaClient != null)
					{
						mediaClient.touch();
						mediaClient.decWaitingForIOCount();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.concat(330 / 77, ""), e);
		}
		return false;
	}

	/**
	 * Makes buffer cover position, trying at most twice: first with whatever chunk the last
	 * request produced, then after requesting a window chosen for position. Logs and returns false
	 * when neither covers it.
	 */
	private final boolean fillBuffer(long position, int requestSize)
	{
		boolean isFirstTry = true;
		while (true)
		{
			positionChunk(-1);

			FileChunk fileChunk = readyChunk;
			if (fileChunk != null)
			{
				long pos = fileChunk.getPos();
				long len = fileChunk.getLength();
				if (position < pos || position >= (pos + len))
					fileChunk = null;
				// The ready chunk is consumed even when it misses position, so a stale window is
				// never swapped in later.
				readyChunk = null;
			}

			if (fileChunk != null)
			{
				bufferLength = fileChunk.getLength();
				bufferStart = fileChunk.getPos();
				byte[] prevArray = buffer;
				buffer = fileChunk.getBuffer();
				fileChunk.setBuffer(prevArray);
				readAheadPending = false;
				break;
			}

			if (!isFirstTry)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.concat(-29 - 18, "") + source.getMediaName() + JSON.insert("", 388 / 65) + position + "" + requestSize);
				return false;
			}

			isFirstTry = false;

			long newPos = position;
			// Backward, the new window is one buffer before bufferStart unless position is earlier
			// still. Forward, it is one buffer after: with bufferSize 65536 and bufferStart
			// 131072, position 200000 gets window 196608..262144, while position 300000 gets a
			// window starting at 300000.
			if (position < bufferStart)
			{
				newPos = bufferStart - bufferSize + BUFFERPADDING;
				if (position < newPos)
					newPos = position;
			}
			else
			{
				newPos = bufferStart + bufferSize - BUFFERPADDING;
				if (position >= (newPos + bufferSize))
					newPos = position;
			}

			if (newPos < 0)
				newPos = 0;

			// Pulled back so the window ends at totalLength instead of running past it.
			if (newPos + bufferSize > totalLength)
				newPos = totalLength - bufferSize;

			prefetchChunk.setPos(newPos);
			requestChunk = prefetchChunk;
			ioScheduler.execute(ioRequest);
		}

		return true;
	}

	@Override
	public long getFilePointer()
	{
		return position;
	}

	/**
	 * Forward, once prefetchPos passes bufferStart + readAheadTrigger, the next window is
	 * requested. With bufferStart 0 and a trigger of 32768, position 40000 requests 65536.
	 * Backward, falling below that mark requests the previous window.
	 */
	private final void scheduleReadAhead(long prefetchPos)
	{
		long newpos = -1;

		if (direction == 1)
		{
			if (prefetchPos > (bufferStart + readAheadTrigger))
				newpos = bufferStart + bufferSize - BUFFERPADDING;
		}
		else
		{
			if (prefetchPos < (bufferStart + readAheadTrigger))
				newpos = bufferStart - bufferSize + BUFFERPADDING;
		}

		if (newpos == -1)
			return;

		if (newpos < 0)
			newpos = 0;

		if (newpos + bufferSize > totalLength)
			newpos = totalLength - bufferSize;

		if (newpos < 0)
			newpos = 0;

		// Nothing is requested when clamping lands on the current window. readAheadPending is
		// still set, so there is no retry until the next swap.
		if (newpos != bufferStart)
		{
			// Retargets a queued request if there is one; otherwise queues a new request once any
			// running one has finished.
			if (!positionChunk(newpos))
			{
				prefetchChunk.setPos(newpos);
				requestChunk = prefetchChunk;
				ioScheduler.execute(ioRequest);
			}
		}
		readAheadPending = true;
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int dir)
	{
		// Changing direction clears readAheadPending, so a read-ahead is aimed the new way from
		// the current position.
		boolean readAheadReset = direction != dir;
		direction = dir;
		if (readAheadReset)
			readAheadPending = false;
		if (!readAheadPending)
			scheduleReadAhead(position);
	}

	@Override
	public void seek(long pos)
	{
		// Only moves the logical position; no I/O happens until the next read or write.
		position = pos;
	}

	@Override
	public int write(IFasterByteArrayOutputStream writebuf, int outOffset, int len, int writeArg1, int writeArg2)
	{
		// Returns -1 at or past the end of the source.
		if (source == null || totalLength <= 0 || position >= totalLength)
			return -1;

		if (len == 0)
			return 0;

		// A request running past the end is cut to the bytes that are left.
		if (position + len > totalLength)
			len = (int)(totalLength - position);

		// Waits for the prefill started by open, so the first window is ready.
		if (bufferStart < 0)
			positionChunk(-1);

		int totallen = 0;

		while (true)
		{
			// A request that fits inside the window is delivered in one call. Otherwise the tail
			// of the window is delivered, position and outOffset advance, and the loop continues
			// with the rest. fillBuffer is asked for a new window only when position lies outside
			// the current one.
			if (bufferStart >= 0 && position >= bufferStart && ((position + len) <= (bufferStart + bufferLength)))
			{
				totallen += writebuf.write(buffer, (int) (position - bufferStart), len, outOffset, writeArg1, writeArg2);
				position += len;
				break;
			}

			if (position >= bufferStart &&
					position + 1 <= (bufferStart + bufferLength))
			{
				int readlen = bufferLength - (int)(position - bufferStart);

				totallen += writebuf.write(buffer, (int) (position - bufferStart), readlen, outOffset, writeArg1, writeArg2);

				position += readlen;
				len -= readlen;
				outOffset += readlen;
			}
			else if (!fillBuffer(position, len))
			{
				// -1 only when nothing was delivered; otherwise the partial count is returned.
				if (totallen == 0)
					totallen = -1;
				break;
			}
		}

		if (!readAheadPending)
			scheduleReadAhead(position);

		return totallen;
	}

	@Override
	public int read(byte readbuf[], int buflen, int len)
	{
		if (source == null || totalLength <= 0 || position >= totalLength)
			return -1;

		if (len == 0)
			return 0;

		if (position + len > totalLength)
			len = (int)(totalLength - position);

		int totallen = 0;

		if (bufferStart < 0)
			positionChunk(-1);

		while (true)
		{
			// Same loop as write, copying into readbuf, with buflen serving as the destination
			// offset.
			if (bufferStart >= 0 && position >= bufferStart && ((position + len) <= (bufferStart + bufferLength)))
			{
				System.arraycopy(buffer, (int) (position - bufferStart), readbuf, buflen, len);
				position += len;
				totallen += len;
				break;
			}

			if (position >= bufferStart &&
					position + 1 <= (bufferStart + bufferLength))
			{
				int readlen = bufferLength - (int)(position - bufferStart);

				System.arraycopy(buffer, (int)(position - bufferStart), readbuf, buflen, readlen);
				position += readlen;
				len -= readlen;
				buflen += readlen;
				totallen += readlen;

				continue;
			}
			if (!fillBuffer(position, len))
			{
				if (totallen == 0)
					totallen = -1;
				break;
			}
		}

		if (!readAheadPending)
			scheduleReadAhead(position);

		return totallen;
	}

	@Override
	public boolean exists()
	{
		return source.exists();
	}

	@Override
	public String getBasePath()
	{
		return source.getBasePath();
	}

	@Override
	public String getMediaExtension()
	{
		return source.getMediaExtension();
	}

	@Override
	public String getMediaName()
	{
		return source.getMediaName();
	}

	@Override
	public String getPath()
	{
		return source.getPath();
	}

	/**
	 * The wrapper gets its source in the constructor, so this init does nothing.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String path, String fileArg, String modeArg)
	{
	}

	@Override
	public boolean isOpen()
	{
		return source.isOpen();
	}

	@Override
	public long length()
	{
		return source.length();
	}

	@Override
	public long lastModified()
	{
		return source.lastModified();
	}


}
