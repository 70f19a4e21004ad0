/*
 * Describes one repeater event for a stream: start, end, a transport-stream payload, reset, codec
 * info, metadata or a text message. It converts the event to and from bytes. serialize writes a
 * length-prefixed header with a common part and a type-specific part, and keeps any payload
 * outside the header as a reference to its buffer. deserialize reads a header and expects the
 * payload to follow it directly in the same buffer. Each constructor fixes repeaterType, and every
 * event carries its sequence number.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Type codes are written as one byte in the header; 100 still fits in a signed byte.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Payload for TS and metadata events; serialize reads it only for those two types.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	private String originRepeaterContext = null;
	
	public SanJoseRepeaterHolder()
	{		
	}
	
	/**
	 * serialize writes a null encUrl or originRepeaterContext as an empty string, and a null
	 * encRepeaterBytes as length 0.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte[] encRepeaterBytes, String originRepeaterContext)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.originRepeaterContext = originRepeaterContext;
		this.repeaterType = REPEATER_START;
	}
	
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * holder must not be null, since its timecode becomes this event's timecode.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Maps each known type code to its label string; any other code gets the label set before the
	 * switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String version = Base64.concat(11*21, "");
		
		switch (type)
		{
			case REPEATER_START:
				version = Base64.concat(313/64, "");
				
				break;
			case REPEATER_END:
				version = Base64.concat(-49-57, "");
				
				break;
			case REPEATER_TS:
				version = Base64.concat(126-3, "");
				
				break;
			case REPEATER_RESET:
				version = Base64.concat(66+69, "");
				
				break;
			case REPEATER_SETCODECINFOVIDEO:
				version = JSON.insert("",215/60);
				
				break;
			case REPEATER_SETCODECINFOAUDIO:
				version = Base64.concat(831/136, "");
				
				break;
			case REPEATER_METADATA:
				version = JSON.insert("",33*45);
				
				break;
			case REPEATER_MSG:
				version = Base64.concat(23*27, "");
				
				break;
			default:
				
				break;
		}
		
		return version;
	}
	
	/**
	 * Reads a header written by serialize from blk[offset, offset+len). Fewer than 4 bytes, or a
	 * length field larger than the remaining bytes, gives an empty holder of type 0, not null. A
	 * truncated or malformed body throws inside the method, and the method then returns null.
	 */
	public static SanJoseRepeaterHolder deserialize(byte[] blk, int offset, int len)
	{		
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		
		int startData = -1;
		try
		{
			if(len >= 4)
			{
				int i = 0;
				// The first two bytes give the length of the header body that follows, not
				// counting themselves.
				int bdataLen = BufferUtils.byteArrayToInt(blk, offset + i, 2);
				
				i += 2;
				
				if(bdataLen > len-i)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
					logger.error(JSON.insert("", -91+101) + bdataLen + "" + len);					
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(blk,offset + i,bdataLen);
					DataInputStream dis = new DataInputStream(bais);
					// Any payload starts right after the header: with len 1031 and a 29-byte body,
					// startData is 31 and the payload is 1000 bytes at offset+31.
					startData = i+bdataLen;
					int version = dis.readByte();
					holder.repeaterType = dis.readByte();
					holder.timecode = dis.readLong();
					holder.sequence = dis.readLong();
					holder.chunkId = dis.readInt();
					
					switch(holder.repeaterType)
					{
						case REPEATER_TS:
						case REPEATER_METADATA:
							byte tstype = dis.readByte();
							int duration = dis.readInt();
							byte codec = dis.readByte();
							boolean key = (dis.readByte()!=0);
							
							// payload follows the header block
							holder.holder = new SanJoseTSHolder(tstype,codec,blk,offset + startData, len - startData, holder.timecode);
							holder.holder.setKey(key);
							holder.holder.setDuration(duration);
							
							break;
						case REPEATER_START:
							holder.streamMode = dis.readInt();
							holder.videoCodec = dis.readInt();
							holder.audioCodec = dis.readInt();
							holder.encUrl = dis.readUTF();
							
							// serialize writes null as an empty string, so an empty value reads
							// back as null; the default "" encUrl therefore becomes null after a
							// round trip.
							if(holder.encUrl != null && holder.encUrl.length() <= 0)
								holder.encUrl = null;
							
							// A zero or negative length leaves encRepeaterBytes null.
							short encBytesLen = dis.readShort();
							if(encBytesLen > 0)
							{
								holder.encRepeaterBytes = new byte[encBytesLen];
								dis.read(holder.encRepeaterBytes);
							}
							
							// Only version 2 start headers carry originRepeaterContext; version 1
							// start headers still parse without it.
							if(version >= 2)
							{
								holder.originRepeaterContext = dis.readUTF();
								
								if(holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
									holder.originRepeaterContext = null;
							}
							break;
						case REPEATER_END:
							break;
						case REPEATER_RESET:
							break;
						case REPEATER_SETCODECINFOVIDEO:
							
							holder.codecInfoVideo = new MediaCodecInfoVideo();
							int vlen = dis.readInt();
							// A declared length beyond the remaining bytes throws EOFException,
							// which is caught below, so the call returns null.
							if(vlen > dis.available())
								throw new EOFException();
							// A length of 0 gives an empty MediaCodecInfoVideo rather than null; a
							// null codec info serialized as 0 comes back this way.
							if(vlen > 0)
							{
								byte[] vbuf = new byte[vlen];
								dis.read(vbuf);
								holder.codecInfoVideo.deserialize(vbuf, 0, vlen);						
							}
							
							break;
						case REPEATER_SETCODECINFOAUDIO:

							holder.codecInfoAudio = new MediaCodecInfoAudio();
							int alen = dis.readInt();
							if(alen > dis.available())
								throw new EOFException();
							if(alen > 0)
							{
								byte[] abuf = new byte[alen];
								dis.read(abuf);
								holder.codecInfoAudio.deserialize(abuf, 0, alen);						
							}
							break;
						case REPEATER_MSG:
							holder.repeaterMessage = dis.readUTF();

							break;
						default:
						
						break;
					}			
				}
			}
		}
		catch(Exception e)
		{
			// Any read failure, including an EOF from a short body, discards the partly filled
			// holder.
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
			logger.error(Base64.concat(39, ""), e);
			holder = null;
			return holder;
		}
		
		return holder;		
	}
	
	/**
	 * Sequence, chunk id and timecode are left at 0 for a message event.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}
	
	/**
	 * Header layout: a 2-byte body length, version byte 2, a type byte, an 8-byte timecode, an
	 * 8-byte sequence and a 4-byte chunk id, then the type-specific fields. The common part is 24
	 * bytes including the length field. A TS or metadata event adds 7 bytes, giving a 31-byte
	 * header whose length field is 29. If writing throws, the error is logged and no header is
	 * assigned on the returned object.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized hser = new SanJoseRepeaterHolderSerialized();
		hser.timecode = timecode;
		// Overwritten with 9 for start, end, TS, metadata and both codec-info types; reset and
		// message events keep their own type code.
		hser.type = this.repeaterType;
			
		try
		{
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);		
			// length placeholder, filled in below
			dos.writeShort(0);
			dos.writeByte(2);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeInt(chunkId);		
			switch(this.repeaterType)
			{
				case REPEATER_START:
					hser.type = 9;
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF((encUrl==null?"":encUrl));
					if(this.encRepeaterBytes != null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					dos.writeUTF((originRepeaterContext==null?"":originRepeaterContext));
					break;
				case REPEATER_TS:
				case REPEATER_METADATA:
					hser.type = 9;
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					// The payload is not put into the header; deserialize expects these bytes to
					// come immediately after the header.
					hser.data = holder.getBlock();
					hser.doffset = holder.getOffset();
					hser.dlen = holder.getLen();
					break;				
				case REPEATER_END:
					hser.type = 9;
					break;
				case REPEATER_RESET:
					break;
				case REPEATER_SETCODECINFOVIDEO:
					hser.type = 9;
					if(codecInfoVideo != null)
					{
						int vlen = codecInfoVideo.getSerializeSize();
						dos.writeInt(vlen);
						byte[] vbuf = new byte[vlen];
						codecInfoVideo.serialize(vbuf, 0);
						dos.write(vbuf);							
					}					
					else
						dos.writeInt(0);

					break;
				case REPEATER_SETCODECINFOAUDIO:
					hser.type = 9;
					if(codecInfoAudio != null)
					{
						int alen = codecInfoAudio.getSerializeSize();
						dos.writeInt(alen);
						byte[] abuf = new byte[alen];
						codecInfoAudio.serialize(abuf, 0);
						dos.write(abuf);							
					}					
					else
						dos.writeInt(0);

					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
				default:
					
					break;
			}
			
			
			byte[] buf = baos.toByteArray();
			int hlen = buf.length;
			// Fills the two-byte placeholder with the total length minus those two bytes.
			BufferUtils.intToByteArray(hlen-2, buf, 0, 2);
			
			hser.header = buf;
			hser.hoffset = 0;
			hser.hlen = hlen;
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
			logger.error(JSON.insert("", -27-(-5)), e);
		}
				
		return hser;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkqId)
	{
		this.chunkId = chunkqId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public String getOriginRepeaterContext()
	{
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}
}
