package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

// One item of a Smooth Streaming live repeater (origin to edge): fragment start/packet/header/end/clear,
// PlayReady key info or a message; type is 8 (audio) or 9 (video)
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Values of repeaterType. Only PACKET, HEADER, PLAYREADY and MSG carry fields after the common
	 * header.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_PACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADY = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * The sequence is not part of the serialized form. SmoothStreamingRepeaterList assigns it when
	 * the item is added.
	 */
	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	private long startTime = 0;
	private long endTime = 0;
	private long fragmentId = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	/**
	 * A 4-byte big-endian length, then that many bytes. A negative length reads as an empty array;
	 * a length past the end throws EOFException, which deserialize turns into null.
	 */
	private static byte[] readBytes(DataInputStream dis) throws Exception
	{
		int len = dis.readInt();
		byte[] data = new byte[Math.max(len, 0)];
		dis.readFully(data);
		return data;
	}

	// [version][type][repeaterType][startTime][endTime][fragmentId] then the item's own fields
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			dis.readByte();
			// type is read as a signed byte, while repeaterType is masked to 0..255 so that values
			// above 127 stay positive for the switch.
			holder.type = dis.readByte();
			holder.repeaterType = dis.readByte() & 0xff;
			holder.startTime = dis.readLong();
			holder.endTime = dis.readLong();
			holder.fragmentId = dis.readLong();
			// START, END and CLEAR carry only the common header.
			switch (holder.repeaterType)
			{
				case REPEATER_PACKET:
				{
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(holder.type);
					// Packet layout: an 8-byte timecode, a 4-byte CTTS, a 4-byte frame type, then
					// the length-prefixed sample bytes. The sample is held as a single fragment.
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readInt());
					packet.setFrameType(dis.readInt());
					byte[] data = readBytes(dis);
					packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					holder.mediaPacket = packet;
					break;
				}
				case REPEATER_HEADER:
				{
					byte[] header = readBytes(dis);
					holder.fragmentHeader = new SmoothStreamingFragmentHeader();
					holder.fragmentHeader.setHeaderData(new PacketFragment(header, 0, header.length));
					byte[] info = readBytes(dis);
					// Only type 8 is read as audio; any other type is read with the video layout.
					if (holder.type == 8)
						holder.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(info, 0, info.length);
					else
					{
						// Video layout: bitrate, an 8-byte duration, width, height, display width
						// and display height (28 bytes in all), then the FourCC as modified UTF-8
						// with a 2-byte length, then the length-prefixed codec private data.
						DataInputStream vis = new DataInputStream(new ByteArrayInputStream(info));
						SmoothStreamingMediaInfoVideo video = new SmoothStreamingMediaInfoVideo();
						video.setVideoBitrate(vis.readInt());
						video.setVideoTrackDuration(vis.readLong());
						video.setVideoWidth(vis.readInt());
						video.setVideoHeight(vis.readInt());
						video.setDisplayWidth(vis.readInt());
						video.setDisplayHeight(vis.readInt());
						video.setVideoFourCC(vis.readUTF());
						video.setVideoCodecPrivateData(readBytes(vis));
						holder.mediaInfoVideo = video;
					}
					break;
				}
				case REPEATER_PLAYREADY:
					// PlayReady key info arrives as one length-prefixed block, wrapped in a
					// ByteBuffer.
					holder.playReadyKeyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(readBytes(dis)));
					break;
				case REPEATER_MSG:
					// The message is modified UTF-8 with a 2-byte length, so it is at most 65535
					// encoded bytes.
					holder.repeaterMessage = dis.readUTF();
					break;
			}
		}
		catch (Exception e)
		{
			// Any parse failure is logged and the partly filled holder is dropped. Callers get
			// null and must check for it.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(e.toString(), e);
			return null;
		}
		return holder;
	}

	public long getSequence()
	{
		return this.sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return this.repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public long getFragmentId()
	{
		return this.fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return this.mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return this.fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return this.mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return this.mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	/**
	 * Key info and message have no setters; only deserialize fills them.
	 */
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return this.playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return this.repeaterMessage;
	}
}
