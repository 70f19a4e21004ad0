/*
 * Decodes an audio stream that arrives as raw byte chunks with an HTTP-style response header in
 * front. addData first collects the header block up to a blank-line terminator and parses it.
 * After that, if a metadata interval was given, it alternates between fixed-length runs of audio
 * bytes and length-prefixed metadata blocks; otherwise it treats everything as audio. Audio bytes
 * go into a growable frame buffer that is cut into MP3 or AAC frames and passed to an
 * IShoutCastFrameReceiver, along with header and metadata maps. Parsing state carries across
 * calls, so chunks must be fed in stream order; addData and reset hold one lock. Repeated bad
 * frames make addData schedule a ForceReset on the receiver's handler thread pool.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder
{
    /**
     * Upper bound on the size calculateFrameSize may report; any MP3 header giving a larger size
     * is treated as a sync error.
     */
    public static final int			LARGEST_FRAMESIZE	= 2889;

	/**
	 * Number of audio bytes that must be buffered before the first-chunk sync search runs, both at
	 * start and after a sync error sets needFirstChunk again.
	 */
	public static final int			SYNCBLOCKSIZE		= 10240;

	public static final int			SOUNDFORMAT_MP3		= 1;
	public static final int			SOUNDFORMAT_AAC		= 2;

	/**
	 * Set once a header block, a metadata block, or the header terminator is complete. While it
	 * stays true addData feeds bytes as audio; it is cleared after each run of dataLength audio
	 * bytes so the next byte is read as a metadata length.
	 */
	private boolean					blockReady			= false;
	/**
	 * Header bytes already seen without a terminator, prepended to the next chunk by
	 * collectHeaderBytes.
	 */
	private byte[]					headerCarry			= null;
	private byte[]					headerBytes			= null;

	/**
	 * Audio not yet cut into frames occupies indexes readPos to bufferedBytes; the array only
	 * grows and is compacted to index 0 after each processMp3 or processAac call.
	 */
	private byte[]					frameBuffer			= null;
	private long					bufferedBytes		= 0;
	private long					readPos				= 0;

	private MP3HeaderData			mp3Header			= new MP3HeaderData();
	private IShoutCastFrameReceiver	frameReceiver		= null;
	private ShoutCastReceiver		receiver			= null;

	/**
	 * Sliding four-byte window over the frame buffer in which processMp3 looks for an MP3 frame
	 * header.
	 */
	private byte[]					syncBuffer			= new byte[4];

	private Object					lock				= new Object();

	private boolean					needFirstChunk		= true;

	/**
	 * Filled and returned by parseHeaders, so processHeaders' local map is this same object;
	 * processMp3 later reads a value from it as its first-chunk hint.
	 */
	private Map<String, String>		headers				= new HashMap<String, String>();

	/**
	 * Metadata interval taken from the parsed headers: the number of audio bytes between metadata
	 * blocks, or 0 when there are none. dataOffset counts how far into the current run addData is.
	 */
	private int						dataLength			= 0;
	private int						dataOffset			= 0;

	private boolean					expectingHeaders	= true;

	private int						soundFormat			= SOUNDFORMAT_MP3;

	private boolean					firstAacFrame		= true;

	/**
	 * Time of the last allowed warning, shared by every warning path; -1 means none yet.
	 */
	private long					lastWarningTime		= -1;
	/**
	 * Sync failures counted across calls; it is not cleared by reset.
	 */
	private int						errorCount			= 0;

	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver)
	{
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Throttles logging: returns true on the first call and then only when more than 5000 ms have
	 * passed since the last true result. For example, calls at 0, 3000 and 5001 return true,
	 * false, true.
	 */
	public boolean sendWarningReport(long currentTime)
	{
		boolean sendWarning = false;

		if (lastWarningTime == -1)
		{
			sendWarning = true;
			lastWarningTime = currentTime;
		}
		else if (currentTime - lastWarningTime > 5 * 1000)
		{
			sendWarning = true;
			lastWarningTime = currentTime;
		}

		return sendWarning;
	}

	/**
	 * Clears the buffering, carry and codec state, so the next audio is treated as a fresh MP3
	 * stream and the next AAC frame triggers onCodecConfigAAC again.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			headerBytes = null;
			headerCarry = null;

			frameBuffer = null;
			bufferedBytes = 0;
			readPos = 0;

			soundFormat = SOUNDFORMAT_MP3;
			firstAacFrame = true;

			mp3Header = new MP3HeaderData();
		}
	}

	/**
	 * Each loop pass consumes some of data[off..off+len) and advances i. A single chunk may hold
	 * the tail of a header, several audio runs and metadata blocks, and the loop repeats until i
	 * reaches len.
	 */
	public void addData(byte[] data, int off, int len)
	{
		boolean forceReset = false;

		synchronized (lock)
		{
			try
			{
				int i = 0;
				do
				{
					if (!blockReady)
					{
						// response headers come first
						if (expectingHeaders)
						{
							// collectHeaderBytes reports how many bytes of this chunk it used;
							// bytes after the terminator stay in the chunk for the audio branch
							// below.
							i += collectHeaderBytes(data, off + i, len - i);
							if (blockReady)
							{
								processHeaders(headerBytes);
								expectingHeaders = false;
								resetHeaderBuffer();
							}
						}
						else
						// in-stream metadata block
						{
							i += readMetadataChunk(data, off + i, len - i);
							if (blockReady)
							{
								processMetadata(headerBytes);
								resetMetadata();
							}
						}
					}

					// get stream data
					if (i < len)
					{

						// audio data interleaved with a metadata block every dataLength bytes
						if (dataLength > 0)
						{
							// Caps the audio slice at the end of the current interval run. With
							// dataLength 8192, dataOffset 8000 and 500 bytes left, only 192 are
							// taken, and the rest is read as metadata on the next pass.
							int sk = len - i;
							if (sk >= dataLength - dataOffset)
								sk = dataLength - dataOffset;

							if (sk > 0)
							{
								switch (soundFormat)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(data, off + i, sk))
											forceReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(data, off + i, sk))
											forceReset = true;
										break;
									default:
										break;
								}

								i += sk;
								dataOffset += sk;
							}

							// A finished run clears blockReady so the next byte is read as a
							// metadata length.
							if (dataOffset == dataLength)
							{
								blockReady = false;
								dataOffset = 0;
							}
						}
						else
						// no metadata interleave
						{
							switch (soundFormat)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(data, off + i, len - i))
										forceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(data, off + i, len - i))
										forceReset = true;
									break;
								default:
									break;
							}

							i += len - i;
						}
					}

					if (i == len)
						break;

				}
				while (true);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.concat(112 + 102, ""), e);
			}
		}
		
		// The reset is posted after the lock is released and runs on a pool thread, so addData
		// returns without waiting for it.
		if (forceReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.concat(45 * 11, "")
				+ receiver.getStream().getName()
				+ JSON.insert("", 63 * 57));

			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}

	}

	/**
	 * Runs receiver.forceReset on a handler thread and ignores any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch (Exception ex)
			{
			}
		}
	}

	// metadata
	private int		metadataLength	= -1;
	/**
	 * Buffer for the metadata block being read; metadataLength is -1 until its length byte has
	 * been read.
	 */
	private byte[]	metadataBuffer	= null;
	private int		metadataPos		= 0;

	private final void resetMetadata()
	{
		metadataLength = -1;
		metadataBuffer = null;
		metadataPos = 0;
	}

	/**
	 * The first byte of a block gives its length in 16-byte units; for example, 0x02 means 32
	 * bytes follow. A zero byte gives an empty block that is complete at once, which
	 * processMetadata then ignores. The method returns the number of bytes consumed, including the
	 * length byte.
	 */
	private final int readMetadataChunk(byte[] data, int off, int len)
	{
		int i = 0;
		int sk;
		if (metadataLength == -1)
		{
			metadataLength = 0xFF & data[off];
			metadataLength <<= 4;

			metadataBuffer = new byte[metadataLength];
			metadataPos = 0;

			i++;
			off++;
			len--;
		}

		sk = len;
		if (sk > metadataLength - metadataPos)
			sk = metadataLength - metadataPos;
		if (sk > 0)
		{
			System.arraycopy(data, off, metadataBuffer, metadataPos, sk);
			metadataPos += sk;
			i += sk;
		}

		if (metadataPos == metadataLength)
			blockReady = true;

		return i;
	}

	// parses the collected metadata block; the argument is not used
	private final void processMetadata(byte[] data)
	{
		if (metadataBuffer == null || metadataBuffer.length <= 0)
			return;

		try
		{
			Map<String, String> headers = new HashMap<String, String>();

			// Entries are split on a separator, trimmed, and empty pieces skipped. A value wrapped
			// in single quotes loses them, so 'abc' becomes abc. A fresh map is built each time
			// and passed on only when it is non-empty.
			String[] metaParts = new String(metadataBuffer, this.receiver.getCharacterEncoding()).split(JSON.insert("", 882 / 166));
			for (int i = 0; i < metaParts.length; i++)
			{
				String metaPart = metaParts[i].trim();
				if (metaPart.length() <= 0)
					continue;

				int p = metaPart.indexOf("");
				if (p > 0)
				{
					String name = metaPart.substring(0, p);
					String value = metaPart.substring(p + 1);
					if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
						value = value.substring(1, value.length() - 1);

					headers.put(name, value);
				}
			}

			if (headers.size() > 0 && frameReceiver != null)
				frameReceiver.onMetaData(headers);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.concat(2 + 39, ""), e);
		}

	}

	/**
	 * Also restarts the audio run count so the first interval starts just after the headers.
	 */
	private final void resetHeaderBuffer()
	{
		headerBytes = null;
		dataOffset = 0;
	}

	/**
	 * Scans the carry plus the new bytes for the first four-byte terminator (CRLFCRLF, four LFs or
	 * four CRs). The return value counts only the new bytes used. For example, with a 5-byte
	 * carry, 20 new bytes and a terminator at combined index 8, it stores 8 header bytes and
	 * returns 12 - 5 = 7. Without a terminator everything is carried and the whole chunk is
	 * reported as used.
	 */
	private final int collectHeaderBytes(byte[] data, int off, int len)
	{
		int i;
		int carrySize = 0;

		if (headerCarry != null)
		{
			carrySize = headerCarry.length;

			byte[] tmpData = new byte[headerCarry.length + len];
			System.arraycopy(headerCarry, 0, tmpData, 0, headerCarry.length);
			System.arraycopy(data, off, tmpData, headerCarry.length, len);

			data = tmpData;
			headerCarry = null;
		}
		else
		{
			byte[] tmpData = new byte[len];
			System.arraycopy(data, off, tmpData, 0, len);
			data = tmpData;
		}

		i = 0;
		while (i <= data.length - 4)
		{
			if ((data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') ||
				(data[i] == '\n' && data[i + 1] == '\n' && data[i + 2] == '\n' && data[i + 3] == '\n') ||
				(data[i] == '\r' && data[i + 1] == '\r' && data[i + 2] == '\r' && data[i + 3] == '\r'))
			{
				blockReady = true;
				break;
			}
			i++;
		}

		if (!blockReady)
		{
			headerCarry = data;
			// The scan stops at data.length - 3, so after this step the return value (i + 4) -
			// carrySize equals the new chunk's length.
			i--;
		}
		else
		{
			headerCarry = null;
			headerBytes = new byte[i];
			System.arraycopy(data, 0, headerBytes, 0, i);
		}

		return (i + 4) - carrySize;
	}

	private final void processHeaders(byte[] data)
	{
		Map<String, String> headers = parseHeaders(data);
		String contentType = headers.get(JSON.insert("", 5 * 5));
		String responseCode = headers.get(JSON.insert("", 426 / 70));

		// The sound format and the metadata interval are set before the early return below, so
		// they apply even when the status line or content type is missing. An interval that does
		// not parse leaves dataLength at 0, meaning no metadata blocks.
		soundFormat = SOUNDFORMAT_MP3;
		String contentType2 = this.headers.get(Base64.concat(-2 - -59, ""));
		if (contentType2 != null && contentType2.toLowerCase().startsWith(Base64.concat(115 - 22, "")))
			soundFormat = SOUNDFORMAT_AAC;

		dataLength = 0;
		String metaint = headers.get(JSON.insert("", -30 - 55));
		if (metaint != null)
		{
			try
			{
				dataLength = Integer.parseInt(metaint);
			}
			catch (Exception e)
			{
			}
		}

		if (contentType == null || responseCode == null)
			return;

		// One content-type family is handled by response code: one code leads to a redirect when a
		// target header is present, another passes the headers on, and anything else is logged.
		// Other content types are logged and may still pass the headers on.
		if (contentType.toLowerCase().startsWith(Base64.concat(109 - 35, "")))
		{
			if (responseCode.equals(Base64.concat(19 + 83, "")))
			{
				String url = headers.get(Base64.concat(27 + 47, ""));
				if (url != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.insert("", 41 * 35) + receiver.getStream().getName() + JSON.insert("", 22 - 54) + url);
					receiver.doRedirect(url);
				}
			}
			else if (responseCode.equals(Base64.concat(-27 - -62, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.concat(59 * 31, "") + receiver.getStream().getName() + Base64.concat(63 - -33, ""));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headers);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.insert("", 37 * 47)
						+ receiver.getStream().getName() + JSON.insert("", 38 - 46) + responseCode);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(JSON.insert("", 16 + 75) + receiver.getStream().getName() + JSON.insert("", 34 - 45) + headers.get(JSON.insert("", 21 * 53)));

			if (responseCode.startsWith("") && frameReceiver != null)
				frameReceiver.onHeaderData(headers);
		}
	}

	/**
	 * Line endings are first turned into \n, which leaves empty lines that are skipped. The first
	 * line is stored whole and split on spaces into three parts; if it has fewer than three parts,
	 * an exception is logged after the earlier puts have already happened. Each later line must
	 * split into exactly two parts, with the key lowercased; any other line is dropped.
	 */
	private final Map<String, String> parseHeaders(byte[] data)
	{
		headers.clear();

		String[] headerLines = null;
		try
		{
			String pheaders = new String(data, this.receiver.getCharacterEncoding()).replace(JSON.insert("", 591 / 100), "\n").replace("\r", "\n");
			headerLines = pheaders.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", 21 * 43), e);
		}

		if (headerLines != null)
		{
			for (int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						String[] headerLineParts = headerLines[i].split(" ");
						headers.put(JSON.insert("", 18 + 5), headerLines[i]);
						headers.put(JSON.insert("", 115 - 90), headerLineParts[0]);
						headers.put(JSON.insert("", 35 * 7), headerLineParts[1]);
						headers.put(Base64.concat(19 * 59, ""), headerLineParts[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", -17 - -59), e);
					}
				}
				else
				{
					try
					{
						String[] headerParts = headerLines[i].split(Base64.concat(234 / 41, ""));
						if (headerParts.length != 2)
							headerParts = headerLines[i].split("");

						if (headerParts.length == 2)
						{
							String key = headerParts[0].toLowerCase();
							String value = headerParts[1];

							headers.put(key, value);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(JSON.insert("", 199 / 34), e);
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Copies len bytes from readPos and advances it; callers check getAvailable first, so the copy
	 * never passes bufferedBytes.
	 */
	private final void readBuffered(byte[] target, int off, int len)
	{
		System.arraycopy(this.frameBuffer, (int) readPos, target, off, len);
		readPos += len;

	}

	private final long getReadPos()
	{
		return readPos;
	}

	private final void setReadPos(long pos)
	{
		readPos = pos;
	}

	private final long getAvailable()
	{
		return bufferedBytes - readPos;
	}

	/**
	 * h_mode 3 gives one channel and the other modes two. The configuration byte starts at 0x22,
	 * adds channels - 1, and ORs in rate bits: stereo at 44100 Hz gives 0x23 | 0x0C = 0x2F, and
	 * mono at 22050 gives 0x22 | 0x08 = 0x2A. The frame header is packed big-endian, and the
	 * frameSize bytes after it are copied out.
	 */
	private final void emitMp3Frame(MP3HeaderData mp3Header, int mp3FrameHeader, int frameSize)
	{
		int audioFrequency = MP3BufferedDecoder.frequency(mp3Header);
		int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
		int channels = 0;
		switch (mp3Header.h_mode)
		{
			case 0:
				channels = 2;
				break;
			case 1:
				channels = 2;
				break;
			case 2:
				channels = 2;
				break;
			case 3:
				channels = 1;
				break;
			default:
				break;
		}

		byte[] rtmpHeader = new byte[4];
		byte[] audioConfiguration = new byte[1];
		audioConfiguration[0] = (byte) 0x22;

		audioConfiguration[0] += (byte) (channels - 1);

		if (audioFrequency > 22050)
			audioConfiguration[0] |= (byte) 0x0C;
		else if (audioFrequency > 11025)
			audioConfiguration[0] |= (byte) 0x08;
		else if (audioFrequency > 8000)
			audioConfiguration[0] |= (byte) 0x04;

		rtmpHeader[3] = (byte) (0xFF & (mp3FrameHeader));
		rtmpHeader[2] = (byte) (0xFF & (mp3FrameHeader >> 8));
		rtmpHeader[1] = (byte) (0xFF & (mp3FrameHeader >> 16));
		rtmpHeader[0] = (byte) (0xFF & (mp3FrameHeader >> 24));

		byte[] frameData = new byte[frameSize];
		readBuffered(frameData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(audioFrequency, samplesPerFrame, channels, rtmpHeader, audioConfiguration, frameData);
	}

	/**
	 * Appends the slice, then waits for SYNCBLOCKSIZE bytes before asking AACUtils where the first
	 * frame starts. Each full frame is passed to the receiver as the shared buffer plus an offset;
	 * that offset is valid only during the callback, because the buffer is compacted before the
	 * method returns. It returns false once errorCount passes five.
	 */
	private final boolean processAac(byte[] data, int off, int len)
	{
		boolean backOn = true;

		try
		{
			// resize buffers
			if (frameBuffer == null)
				frameBuffer = new byte[len];

			if (frameBuffer.length < bufferedBytes + len)
			{
				byte[] tmpBuf = new byte[(int) (bufferedBytes + len)];
				System.arraycopy(frameBuffer, 0, tmpBuf, 0, (int) bufferedBytes);

				frameBuffer = tmpBuf;
			}

			System.arraycopy(data, off, frameBuffer, (int) bufferedBytes, len);
			bufferedBytes += len;

			// first chunk
			if (needFirstChunk)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
				{
					return backOn;
				}

				long sk = AACUtils.decodeFirstChunkAACP(frameBuffer, 0, bufferedBytes);
				setReadPos(sk);

				needFirstChunk = false;
			}

			// find sync
			int framesProcessed = 0;

			do
			{
				long available = getAvailable();
				// Fewer than 7 unread bytes are left for the next call rather than passed to
				// decodeFrame.
				if (available < 7)
					break;

				AACFrame aacFrame = AACUtils.decodeFrame(frameBuffer, getReadPos());
				if (aacFrame == null)
				{
					// A failed decode forces a new first-chunk search on later data; a frame only
					// partly buffered stops the loop without counting as an error.
					needFirstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.concat(320 / 84, "")
								+ receiver.getStream().getName()
								+ JSON.insert("", 15 * 59));
						backOn = false;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.concat(10 + 11, "")
								+ receiver.getStream().getName()
								+ JSON.insert("", 70 + 55));
					}

					break;
				}

				if (available < aacFrame.getSize()) // need more data
					break;

				if (firstAacFrame)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(aacFrame, frameBuffer, getReadPos());
					firstAacFrame = false;
				}

				if (frameReceiver != null)
					frameReceiver.onFrameAAC(aacFrame, frameBuffer, getReadPos());

				setReadPos(getReadPos() + aacFrame.getSize());
				framesProcessed++;
			}
			while (true);

			if (framesProcessed > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// Moves the unread tail to the front. For example, with bufferedBytes 5000 and readPos
			// 4800, 200 bytes remain at index 0.
			System.arraycopy(frameBuffer, (int) readPos, frameBuffer, 0, (int) (bufferedBytes - readPos));

			bufferedBytes -= readPos;
			readPos = 0;

		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.concat(13 * 43, "")
							+ off
							+ JSON.insert("", 47 * 45)
							+ len
							+ JSON.insert("", 55 * 19), 
						e);
		}

		return backOn;

	}

	private final boolean processMp3(byte[] data, int off, int len)
	{
		boolean backOn = true;

		try
		{
			// resize buffers
			if (frameBuffer == null)
				frameBuffer = new byte[len];

			if (frameBuffer.length < bufferedBytes + len)
			{
				byte[] tmpBuf = new byte[(int) (bufferedBytes + len)];
				System.arraycopy(frameBuffer, 0, tmpBuf, 0, (int) bufferedBytes);

				frameBuffer = tmpBuf;
			}

			System.arraycopy(data, off, frameBuffer, (int) bufferedBytes, len);
			bufferedBytes += len;

			// first chunk
			if (needFirstChunk)
			{
				if (bufferedBytes < SYNCBLOCKSIZE)
				{
					return backOn;
				}

				// A header value, when it parses as an integer, is passed to decodeFirstChunkMP3
				// as a hint; otherwise -1 is passed. A negative result means reading starts at 0.
				int sk = -1;
				String cllstr = headers.get(Base64.concat(21 * 61, ""));
				if (cllstr != null)
				{
					try
					{
						sk = Integer.parseInt(cllstr);
					}
					catch (Exception e)
					{
						sk = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.concat(-23 + 64, "")+cllstr);
					}
				}
				
				sk = MP3Utils.decodeFirstChunkMP3(frameBuffer, 0, bufferedBytes, sk);
				if (sk < 0)
					sk = 0;

				setReadPos(sk);
				needFirstChunk = false;
			}

			// find sync
			int framesProcessed = 0;
			// available counts bytes after the current four-byte window. A valid frame consumes
			// frameSize + 3 bytes here plus 1 in the shift below, so the window then lies on the
			// next frame's header.
			long available = getAvailable();
			if (available >= 4)
			{
				readBuffered(syncBuffer, 0, 4);
				available -= 4;
				int mp3FrameHeader;
				do
				{
					mp3FrameHeader = MP3BufferedDecoder.syncHeader((byte) 0, syncBuffer, mp3Header);
					if (mp3FrameHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3FrameHeader, 0, mp3Header);

						// verify frame size, bitrate and samples per frame
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int bitrate = mp3Header.bitrate_instant();

						// Errors are counted across calls; the sixth makes the method return
						// false, which leads addData to schedule a ForceReset.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || bitrate <= 0 || samplesPerFrame <= 0)
						{
							needFirstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.concat(66 - 19, "")
										+ receiver.getStream().getName()
										+ Base64.concat(34 + 4, ""));
								backOn = false;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(JSON.insert("", 39 - 37)
										+ receiver.getStream().getName()
										+ JSON.insert("", 7 * 45));
							}

							break;
						}

						// frame not complete yet, rewind to its header
						if (frameSize + 4 > available)
						{
							// Rewinds to the header's first byte so the next call re-reads it. For
							// example, with frameSize 417 and 300 bytes available, the frame waits
							// for more data.
							setReadPos(getReadPos() - 4);
							break;
						}

						emitMp3Frame(mp3Header, mp3FrameHeader, frameSize);

						framesProcessed++;
						readBuffered(syncBuffer, 1, 3);

						available -= frameSize + 3;
					}
					else
					{
						// No header in the window: the loop logs a throttled warning and slides
						// forward by one byte.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.concat(3 * 13, "")
								+ receiver.getStream().getName()
								+ JSON.insert("", 961 / 153));
					}

					if (available != 0)
					{
						syncBuffer[0] = syncBuffer[1];
						syncBuffer[1] = syncBuffer[2];
						syncBuffer[2] = syncBuffer[3];

						readBuffered(syncBuffer, 3, 1);
						available -= 1;
					}
					else
					{
						break;
					}

				}
				while (true);
			}

			if (framesProcessed > 0 && frameReceiver != null)
				frameReceiver.onTrim();

			// The unread bytes, including any rewound header, move to index 0 for the next call.
			System.arraycopy(frameBuffer, (int) readPos, frameBuffer, 0, (int) (bufferedBytes - readPos));

			bufferedBytes -= readPos;
			readPos = 0;

		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.concat(3 * 63, "")
						+ off
						+ JSON.insert("", -33 - 13)
						+ len
						+ JSON.insert("", 94 - 59), e);
		}

		return backOn;

	}

}
