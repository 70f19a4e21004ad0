package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// One item of an HLS live repeater (origin to edge): chunk start/end, TS data, codec info or a message
public class CupertinoRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_MSG = 100;

	private long sequence = 0;
	private int repeaterType = 0;
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String originRepeaterContext = null;
	private CupertinoTSHolder holder = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private String repeaterMessage = null;

	public CupertinoRepeaterHolder()
	{
	}

	/**
	 * Reset item. It carries only the sequence; every other field keeps its default.
	 */
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	/**
	 * Chunk start item. The encryption fields and the origin context are stored as given,
	 * including nulls.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}

	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * TS data item. The holder must not be null, and the item's timecode is copied from it.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	private static String readStr(DataInputStream dis) throws Exception
	{
		// An empty string on the wire reads back as null, so null and empty cannot be told apart
		// after a round trip.
		String str = dis.readUTF();
		return str.length() > 0 ? str : null;
	}

	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		// The length is a signed two-byte value. Zero or a negative length gives null, and no data
		// bytes are read.
		int len = dis.readShort();
		if (len <= 0)
			return null;
		byte[] data = new byte[len];
		dis.readFully(data);
		return data;
	}

	// [2 byte header length][header][TS payload]; the same layout as the other streamers' repeater items
	public static CupertinoRepeaterHolder deserialize(byte[] blk, int offset, int len)
	{
		CupertinoRepeaterHolder item = new CupertinoRepeaterHolder();
		try
		{
			// Fewer than 4 bytes cannot hold the length field plus a header, so the result is
			// null.
			if (len < 4)
				return null;
			int headerLen = BufferUtils.byteArrayToInt(blk, offset, 2);
			// A header length that runs past len gives null instead of reading outside the block.
			if (headerLen > len - 2)
				return null;
			int startData = 2 + headerLen;
			// The header is read from its own bounded stream. A short header ends in an
			// EOFException, which the catch below logs and turns into null.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(blk, offset + 2, headerLen));
			dis.readByte();
			item.repeaterType = dis.readByte() & 0xff;
			item.timecode = dis.readLong();
			item.sequence = dis.readLong();
			item.chunkId = dis.readInt();
			// Types with no case here keep only timecode, sequence and chunkId.
			switch (item.repeaterType)
			{
				case REPEATER_TS:
				// Types 13 and 16 are read with the same layout as REPEATER_TS.
				case 13:
				case 16:
				{
					int type = dis.readByte();
					int codec = dis.readByte();
					boolean key = dis.readByte() != 0;
					long timecode90 = dis.readLong();
					// The holder points into blk at the payload, without copying, so blk must stay
					// unchanged while the item is in use. For example, offset 0, len 100 and
					// headerLen 40 put the payload at byte 42 with 58 bytes.
					item.holder = new CupertinoTSHolder(type, codec, blk, offset + startData, len - startData, item.timecode, timecode90);
					item.holder.setKey(key);
					break;
				}
				case REPEATER_START:
				// Types 11 and 14 share the chunk start layout. Fields must be read in exactly
				// this order.
				case 11:
				case 14:
					item.streamMode = dis.readInt();
					item.videoCodec = dis.readInt();
					item.audioCodec = dis.readInt();
					item.encMethod = dis.readInt();
					item.encUrl = readStr(dis);
					item.encRepeaterBytes = readBytes(dis);
					item.encIVBytes = readBytes(dis);
					item.encKeyFormat = readStr(dis);
					item.encKeyFormatVersion = readStr(dis);
					item.encPlayReadyHeader = readStr(dis);
					item.originRepeaterContext = readStr(dis);
					break;
				// Codec info is a 4-byte length followed by that many bytes, which are handed to
				// the codec info's own deserialize.
				case REPEATER_SETCODECINFOVIDEO:
				{
					item.codecInfoVideo = new MediaCodecInfoVideo();
					byte[] data = new byte[dis.readInt()];
					dis.readFully(data);
					item.codecInfoVideo.deserialize(data, 0, data.length);
					break;
				}
				case REPEATER_SETCODECINFOAUDIO:
				{
					item.codecInfoAudio = new MediaCodecInfoAudio();
					byte[] data = new byte[dis.readInt()];
					dis.readFully(data);
					item.codecInfoAudio.deserialize(data, 0, data.length);
					break;
				}
				case REPEATER_MSG:
					item.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Every read or parse failure ends here, so callers get null and never a partly filled
			// item.
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error(e.toString(), e);
			return null;
		}
		return item;
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public int getRepeaterType()
	{
		return this.repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return this.chunkId;
	}

	public int getStreamMode()
	{
		return this.streamMode;
	}

	public int getVideoCodec()
	{
		return this.videoCodec;
	}

	public int getAudioCodec()
	{
		return this.audioCodec;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public int getEncMethod()
	{
		return this.encMethod;
	}

	public String getEncUrl()
	{
		return this.encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return this.encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return this.encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return this.encPlayReadyHeader;
	}

	public String getOriginRepeaterContext()
	{
		return this.originRepeaterContext;
	}

	public CupertinoTSHolder getHolder()
	{
		return this.holder;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return this.codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return this.codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getRepeaterMessage()
	{
		return this.repeaterMessage;
	}
}
