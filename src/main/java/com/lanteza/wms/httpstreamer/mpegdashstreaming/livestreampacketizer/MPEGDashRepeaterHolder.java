/*
 * Carries one control or media record of a live MPEG-DASH stream as a typed value and converts it
 * to and from a compact binary form. The type is fixed by a per-type constructor or by
 * createRepeaterMessage, and it decides which fields matter. serialize() writes a header: a 2-byte
 * length, a stream-type byte, the type byte, the timecode and the sequence, then the fields of
 * that type. A media packet body is not put in the header; it is returned separately in the data
 * fields. deserialize() expects the header directly followed by that body and rebuilds a holder,
 * or returns null when decoding throws.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MPEGDashRepeaterHolder
{
	// Static values for repeaterType
	
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	/**
	 * Type codes are written as one signed byte, so every code must stay within -128 to 127; 100
	 * fits, and readByte returns it unchanged.
	 */
	public final static int REPEATER_MSG = 100;

	// Values for REPEATER_START repeater data
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	/**
	 * Written in every header; for REPEATER_TS it is copied from the packet holder at
	 * construction, so the encoded form carries it twice.
	 */
	private long timecode = 0;
	
	// Values for REPEATER_TS repeater data
	private LiveStreamPacketizerPacketHolder holder = null;
	
	// Common values for most repeater data
	private long sequence = 0;
	/**
	 * Set only by constructors and the setter and never written by serialize(), so a decoded
	 * holder always has chunkId 0.
	 */
	private long chunkId = 0;
	/**
	 * Zero, the default, matches no type code; a holder left at 0 encodes only the common header,
	 * and deserialize returns one with type 0 when the length checks fail.
	 */
	private int repeaterType = 0;

	// Values for REPEATER_MSG repeater data
	private String repeaterMessage = null;

	// Values REPEATER_SETCODECINFOVIDEO
	private MediaCodecInfoVideo codecInfoVideo = null;

	// Values REPEATER_SETCODECINFOAUDIO
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Only REPEATER_START encodes this, as a 4-byte length followed by its own serialized bytes;
	 * length 0 stands for null.
	 */
	private CencInfo encInfo = null;
	/**
	 * Encoded with writeUTF, so it is bound by writeUTF's length limit; both null and the empty
	 * string decode as null.
	 */
	private String originRepeaterContext;

	/**
	 * Leaves every field at its default; deserialize and createRepeaterMessage fill in what they
	 * need afterwards.
	 */
	public MPEGDashRepeaterHolder()
	{
	}

	// constructor for REPEATER_START
	public MPEGDashRepeaterHolder(long sequence, long chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, String originRepeaterContext, CencInfo encInfo)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		// encInfo may be null; serialize() then writes a zero length for it.
		this.encInfo = encInfo;
		this.originRepeaterContext = originRepeaterContext;
		
		this.repeaterType = REPEATER_START;
	}
	
	// constructor for REPEATER_END
	public MPEGDashRepeaterHolder(long sequence, long chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		
		this.repeaterType = REPEATER_END;
	}
	
	// constructor for REPEATER_TS
	public MPEGDashRepeaterHolder(long sequence, long chunkId, LiveStreamPacketizerPacketHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// holder must be non-null, since its timecode is read here and becomes the header timecode
		// as well.
		this.timecode = holder.getTimecode();
		
		this.repeaterType = REPEATER_TS;
	}

	// constructor for REPEATER_RESET
	public MPEGDashRepeaterHolder(long sequence, long chunkId)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		
		// Neither this type nor REPEATER_END has fields beyond the common header, in either
		// direction.
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Maps a type code to a label for log output; a code not listed, including 0, keeps the
	 * fallback label set before the switch.
	 */
	public static String repeaterTypeToString(int type)
	{
		String retString = Base64.concat(52 - 36, "");
		switch(type)
		{
			case REPEATER_START:
			{
				retString = JSON.insert("", 22 - 27);
				break;
			}
			case REPEATER_END:
			{
				retString = JSON.insert("", 11 * 5);
				break;
			}
			case REPEATER_TS:
			{
				retString = Base64.concat(13 * 5, "");
				break;
			}
			case REPEATER_RESET:
			{
				retString = JSON.insert("", 527 / 156);
				break;
			}
			case REPEATER_MSG:
			{
				retString = Base64.concat(9 * 5, "");
				break;
			}
			case REPEATER_SETCODECINFOVIDEO:
			{
				retString = JSON.insert("",  -47 - -5);
				break;
			}
			case REPEATER_SETCODECINFOAUDIO:
			{
				retString = Base64.concat(4 - 8, "");
				break;
			}
		}
		return retString;
		
	}
	
	public static MPEGDashRepeaterHolder deserialize(byte[] bytes, int poff, int plen)
	{
		MPEGDashRepeaterHolder holder = new MPEGDashRepeaterHolder();

		try
		{
    		// Fewer than 4 bytes cannot hold the length field plus the two type bytes, so such
    		// input returns the empty holder with type 0 rather than null.
    		if (plen >= 4)
    		{
        		// bytes 0-1 hlen (packet header length)
    			int hlen = BufferUtils.byteArrayToInt(bytes, poff, 2);
    			// The stored length counts only the bytes after the 2-byte length field, so it may
    			// not exceed plen - 2; when it does, the error is logged and the empty holder
    			// (type 0) is returned, not null.
    			if (hlen > (plen - 2))
    			{
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.concat(121 - 80, "") + hlen + "" + plen);
    			}
    			else
    			{
    				// The stream is limited to the hlen header bytes, so a read past the header
    				// throws EOFException instead of running into the packet body.
    				ByteArrayInputStream bais = new ByteArrayInputStream(bytes, poff + 2, hlen);
            		DataInputStream dis = new DataInputStream(bais);
            		
            		// byte 2 stream type (skipped)
            		dis.readByte();
            		holder.repeaterType = dis.readByte();
            	
            		// The read order must mirror serialize(): stream type, repeater type,
            		// timecode, sequence, then the fields of that type.
            		holder.timecode = dis.readLong();
            		holder.sequence = dis.readLong();
    
            		switch(holder.repeaterType)
            		{
            			case REPEATER_START:
                		{
                			holder.streamMode = dis.readInt();
                			holder.videoCodec = dis.readInt();
                			holder.audioCodec = dis.readInt();
                			holder.originRepeaterContext = dis.readUTF();
                			// serialize() writes a missing context as an empty string, so an empty
                			// string is turned back into null here.
                			if(holder.originRepeaterContext != null && holder.originRepeaterContext.length() <= 0)
                				holder.originRepeaterContext = null;
                			
                			int encInfoSize = dis.readInt();
                			if(encInfoSize > 0)
                			{
                				// checkAvailable rejects a length larger than the header bytes
                				// left, so a corrupt size throws before a large array is
                				// allocated; once enough bytes are known to be present, read fills
                				// the array fully.
                				checkAvailable(bais, encInfoSize);
                				byte[] encData = new byte[encInfoSize];
                				dis.read(encData);
                				holder.encInfo = CencInfo.deserialize(encData);
                			}
                			break;
                		}
            			case REPEATER_TS:
            			{
            				long timecode = dis.readLong();
            				byte type = dis.readByte();
            				byte codec = dis.readByte();
            				byte isKey = dis.readByte();
            				// The body is everything after the header: for plen 120 and hlen 29,
            				// clen is 120 - 31 = 89 bytes, starting at poff + 31.
            				int clen = plen - (hlen + 2);
            				if (clen < 0 || poff + hlen + 2 + clen > bytes.length)
            					throw new EOFException("Packet body length out of range: " + clen);
            				byte[] cbuffer = new byte[clen];
            				System.arraycopy(bytes, poff+hlen + 2, cbuffer, 0, clen);
            				AMFPacket packet = AMFPacket.deserializePacket(cbuffer);
            				holder.holder = new LiveStreamPacketizerPacketHolder(packet, type, codec, false, timecode, 0L);
            				// Any nonzero key byte counts as a key frame.
            				holder.holder.setKey(isKey != 0);
            				break;
            			}
            			case REPEATER_SETCODECINFOVIDEO:
                		{
                			// A size of 0 leaves a default-constructed codec info object rather
                			// than null; the audio case below does the same.
                			holder.codecInfoVideo = new MediaCodecInfoVideo();
                			int size = dis.readInt();
                			if(size > 0)
                			{
                				checkAvailable(bais, size);
                				byte[] data = new byte[size];
                				dis.read(data);
                				holder.codecInfoVideo.deserialize(data, 0, size);
                			}
                			break;
                		}
            			case REPEATER_SETCODECINFOAUDIO:
                		{
                			holder.codecInfoAudio = new MediaCodecInfoAudio();
                			int size = dis.readInt();
                			if(size > 0)
                			{
                				checkAvailable(bais, size);
                				byte[] data = new byte[size];
                				dis.read(data);
                				holder.codecInfoAudio.deserialize(data, 0, size);
                			}
                			break;
                		}
            			case REPEATER_MSG:
            			{
            				holder.repeaterMessage = dis.readUTF();
            				break;
            			}
            			
            		}
    			}
    		}
    	}
		catch (Exception e) {
			// Any exception, including EOFException from a short header or a bad block length, is
			// logged and makes the method return null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.concat(552 / 163, ""), e );
			holder = null;
		}
		
		return holder;
	}
	
	/**
	 * Guards each length-prefixed block against the bytes still unread in the header stream.
	 */
	private static void checkAvailable(ByteArrayInputStream bais, int size) throws IOException
	{
		if (size > bais.available())
			throw new EOFException("Block length exceeds packet: " + size);
	}

	/**
	 * Builds a message record with sequence, timecode and chunkId all 0; only the type and the
	 * text are set.
	 */
	public static MPEGDashRepeaterHolder createRepeaterMessage(String msg)
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;

	}
	
	public MPEGDashRepeaterHolderSerialized serialize()
	{
		MPEGDashRepeaterHolderSerialized holderData = new MPEGDashRepeaterHolderSerialized();
		holderData.timecode = this.timecode;
		// The result type starts as the repeater code and is replaced by 9 for every type except
		// REPEATER_MSG, REPEATER_RESET and unknown codes, which keep their own code.
		holderData.type = this.repeaterType;
    	try
		{
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(baos);

    		// 2 byte header len
    		dos.writeShort(0);

    		// 1 byte stream type
    		dos.writeByte(1);

    		// 1 byte repeater type
    		dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
    		dos.writeLong(this.sequence);

    		switch(this.repeaterType)
    		{
        		case REPEATER_START:
        		{
        			holderData.type = 9;
        			dos.writeInt(this.streamMode);
        			dos.writeInt(this.videoCodec);
        			dos.writeInt(this.audioCodec);
        			// a missing context is written as an empty string and read back as null
        			dos.writeUTF(this.originRepeaterContext == null ? "" : this.originRepeaterContext);
        			// A null encInfo is written as length 0, which deserialize skips, leaving
        			// encInfo null.
        			if(this.encInfo != null)
        			{
        				byte data[] = this.encInfo.serialize();
        				dos.writeInt(data.length);
        				dos.write(data);
        			}
        			else
        			{
        				dos.writeInt(0);
        			}
        			break;
        		}
        		case REPEATER_END:
        		{
        			holderData.type = 9;
        			break;
        		}
        		case REPEATER_TS:
        		{
        			holderData.type = 9;
        			// The TS fields add 8 + 1 + 1 + 1 = 11 bytes, for a 31-byte header; the AMF
        			// body goes out through data, doffset and dlen so that the caller can send it
        			// after the header.
        			dos.writeLong(this.holder.getTimecode());
        			dos.writeByte(this.holder.getType());
        			dos.writeByte(this.holder.getCodec());
        			dos.writeByte(this.holder.isKey()?1:0);
					byte[] amfData = this.holder.getPacket().serializePacket();
        			// If the packet serializes to null, the data fields keep their defaults and
        			// only the header is produced.
        			if ( amfData != null )
        			{
           	       		holderData.data = amfData;
    					holderData.doffset = 0;
    					holderData.dlen = amfData.length;
        			}
        			break;
        		}
        		case REPEATER_SETCODECINFOVIDEO:
        		{
        			holderData.type = 9;
        			if(this.codecInfoVideo != null)
        			{
            			// The buffer is sized from getSerializeSize, and that size is written
            			// first so that deserialize can check and read exactly that many bytes.
            			int size = this.codecInfoVideo.getSerializeSize();
        				dos.writeInt(size);
            			byte[] data = new byte[size];
            			this.codecInfoVideo.serialize(data, 0);
            			dos.write(data);
        			}
        			else
        			{
        				dos.writeInt(0);
        			}
        			break;
        		}
        		case REPEATER_SETCODECINFOAUDIO:
        		{
        			holderData.type = 9;
        			if(this.codecInfoAudio != null)
        			{
            			int size = this.codecInfoAudio.getSerializeSize();
        				dos.writeInt(size);
            			byte[] data = new byte[size];
            			this.codecInfoAudio.serialize(data, 0);
            			dos.write(data);
        			}
        			else
        			{
        				dos.writeInt(0);
        			}
        			break;
        		}
        		case REPEATER_MSG:
        		{
        			// writeUTF throws on a null message, and the catch below then leaves header
        			// unset.
        			dos.writeUTF(this.repeaterMessage);
        			break;
        		}
    		}
    		byte[] bytes = baos.toByteArray();
        	int len = bytes.length;

        	// The 2-byte length excludes itself: an END header is 2 + 1 + 1 + 8 + 8 = 20 bytes, so
        	// 18 is stored, which is the hlen that deserialize reads.
        	int clen = len - 2;	// don't count the hlen in the total hlen
        	BufferUtils.intToByteArray(clen, bytes, 0, 2);

        	// header holds the full header including its length field, so hlen is the whole byte
        	// count, 2 more than the stored value.
        	holderData.header = bytes;
			holderData.hoffset = 0;
			holderData.hlen = len;
		}
    	catch (Exception e)
    	{
			// On failure the error is logged and the partly filled result is still returned, with
			// header unset if the failure came before it was assigned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerMPEGDash.class).error(Base64.concat(47 + 109, ""), e);
		}
    	return holderData;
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

	/**
	 * Null unless it was set by the TS constructor, by setHolder or by decoding a REPEATER_TS
	 * record.
	 */
	public LiveStreamPacketizerPacketHolder getHolder()
	{
		return holder;
	}

	public void setHolder(LiveStreamPacketizerPacketHolder holder)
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

	public long getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(long chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changing the type changes which fields serialize() writes; fields that belong to other types
	 * are kept but ignored.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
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

	/**
	 * Set only by the START constructor or by decoding a START record with a nonzero length; there
	 * is no setter.
	 */
	public CencInfo getEncInfo()
	{
		return encInfo;
	}

	public String getOriginRepeaterContext()
	{
		// After decoding, this is null both for a missing context and for an empty one.
		return originRepeaterContext;
	}

	public void setOriginRepeaterContext(String originRepeaterContext)
	{
		this.originRepeaterContext = originRepeaterContext;
	}

}
