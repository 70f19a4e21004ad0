/*
 * Holds one media packet as an ordered list of byte fragments and writes it to an IMediaStream as
 * an FLV-style video, audio or data tag. For H.264 video, write walks the 4-byte length-prefixed
 * NAL units to set the frame type, collect SPS/PPS into a codec config, optionally drop NAL units
 * by type, and then emits a tag header followed by the fragments. The helpers share the fragments
 * list and the size field: each one that rewrites payload bytes replaces the fragments and resets
 * size, so readers must be rebuilt afterwards. h264StartCodesToLengths and fixWrappedH264Packet
 * turn start-code framing into length framing before parsing, and getH264CodecConfigInfo runs the
 * same NAL walk only to extract SPS/PPS.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Payload pieces in order; the packet body is their concatenation, and size is kept equal to
	 * the sum of their lengths by the add and clear methods.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	/**
	 * Sequence number; only stored, read and copied by clone here.
	 */
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	/**
	 * Composition time offset; write packs its low 24 bits, high byte first, into bytes 2 to 4 of
	 * the 5-byte video tag header.
	 */
	protected long timeoffset = 0;
	/**
	 * Total payload bytes; setSize and incSize change it without touching fragments, so callers
	 * must keep the two in step.
	 */
	protected int size = 0;
	// FLV tag type (9 = video)
	protected int type = 9;
	// FLV codec id (7 = H.264)
	protected int codec = 7;
	/**
	 * Upper nibble of the video tag header byte (1 key, 2 inter, 3 disposable); write recomputes
	 * it for H.264 on every call.
	 */
	protected int frameType = 0;
	
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;

	/**
	 * NAL type cutoff: when above zero, write keeps only NAL units whose type is below it; -1 or 0
	 * disables filtering.
	 */
	protected int nalUnitFilter = -1;
	
	protected boolean isISliceKey = true;
	/**
	 * When true, every coded slice packet (NAL type 1) is marked as a key frame regardless of
	 * slice type.
	 */
	protected boolean isAllISliceKey = false;

	/**
	 * Set until loadStreamProperties has read the stream properties once; clearing it stops later
	 * reloads.
	 */
	protected boolean getProperties = true;
	
	/**
	 * Enables fixWrappedH264Packet before H.264 parsing in write and getH264CodecConfigInfo.
	 */
	protected boolean fixH264WrappingProblems = true;
	
	/**
	 * When true, write also sends a changed codec config to the stream, not only the first one.
	 */
	protected boolean sendCodecConfigChanges = false;
		
	/**
	 * Copies up to length bytes from the start of the payload across fragment boundaries; returns
	 * null when length or size is zero or negative. Example: fragments of 3 and 5 bytes with
	 * length 4 copy 3 bytes then 1.
	 */
	public byte[] getBytes(int length)
	{
		byte[] buffer = null;
		
		// Clamping to size keeps the copy inside the fragments; the inner clamp stops each step at
		// the fragment's end.
		int copyLength = Math.min(length, size);
		if (copyLength > 0)
		{
			buffer = new byte[copyLength];
			
			int offset = 0;
			for(IPacketFragment fragment : fragments)
			{
				int remaining = copyLength - offset;
				if (remaining > fragment.getLen())
					remaining = fragment.getLen();
				
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buffer, offset, remaining);
				
				offset += remaining;
				if (offset >= length)
					break;
			}
		}
		
		return buffer;
	}
	
	public RTPPacket()
	{
	}
	
	/**
	 * Copies the scalar fields and fills a new list with the same fragment objects, so the clone
	 * and the original share fragment buffers.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket newPacket = new RTPPacket();
	
		newPacket.seq = seq;
		newPacket.timecode = timecode;
		newPacket.timecodeMillis = timecodeMillis;
		newPacket.timeoffset = timeoffset;
		newPacket.size = size;
		newPacket.type = type;
		newPacket.codec = codec;
		newPacket.frameType = frameType;
		newPacket.debugLog = debugLog;
		newPacket.isRTPPacketDebug = isRTPPacketDebug;
		newPacket.nalUnitFilter = nalUnitFilter;
		newPacket.isISliceKey = isISliceKey;
		newPacket.isAllISliceKey = isAllISliceKey;
		newPacket.getProperties = getProperties;
		newPacket.fixH264WrappingProblems = fixH264WrappingProblems;

		newPacket.fragments.addAll(fragments);

		return newPacket;
	}
	
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	/**
	 * Creates a packet with a sequence number and timecode and no fragments.
	 */
	public RTPPacket(long seq, long timecode)
	{
		super();
		this.seq = seq;
		this.timecode = timecode;
	}
	
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	/**
	 * Returns null rather than throwing when there are no fragments.
	 */
	public IPacketFragment getFirstFragment()
	{
		IPacketFragment firstFragment = null;
		if (fragments.size() > 0)
		{
			firstFragment = fragments.get(0);
		}
		
		return firstFragment;
	}
	
	public IPacketFragment getLastFragment()
	{
		IPacketFragment lastFragment = null;
		int len = fragments.size();
		if (len > 0)
		{
			lastFragment = fragments.get(len - 1);
		}
		
		return lastFragment;
	}
	
	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}
	
	public void setSize(int size)
	{
		this.size = size;
	}
	
	/**
	 * Adds to size only; no fragment is added.
	 */
	public void incSize(int len)
	{
		size += len;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
		
	/**
	 * Appends a fragment and grows size by its length so size matches the list.
	 */
	public void addFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}
	
	/**
	 * Inserts at index, shifting later fragments, and grows size like the single-argument form.
	 */
	public void addFragment(int index, PacketFragment fragment)
	{
		fragments.add(index, fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}
	
	/**
	 * Writes the packet normally, with flushOnly false.
	 */
	public void write(RTPTrack track, long timecode)
	{
		write(track, timecode, false);
	}
	
	/**
	 * Returns the payload as one array, or null with no fragments. A single fragment at offset 0
	 * returns its own buffer, which can be longer than size; otherwise a new size-byte array is
	 * filled fragment by fragment.
	 */
	public byte[] toArray()
	{
		int len = fragments.size();
		if (len <= 0)
			return null;
		
		byte[] buffer = null;
		if (len == 1)
		{
			IPacketFragment packetFragment = fragments.get(0);
			if (packetFragment.getOffset() == 0)
			{
				buffer = packetFragment.getBuffer();
			}
		}
		
		if (buffer == null)
		{
			buffer = new byte[size];
			int offset = 0;
			for(IPacketFragment packetFragment : fragments)
			{
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), buffer, offset, packetFragment.getLen());
				offset += packetFragment.getLen();
			}
		}
			
		return buffer;
	}
	
	/**
	 * Repairs two framings: a single outer 4-byte length equal to the whole payload minus 4 that
	 * wraps start-code delimited NAL units, and an outer length covering a leading NAL unit
	 * followed by start-code units. Start codes are overwritten in place with the length to the
	 * next start code. Returns true if the packet was rewritten; exceptions are swallowed and the
	 * packet is left as is.
	 */
	private final boolean fixWrappedH264Packet(RTPTrack rtpTrack, PacketFragmentListReader pflr)
	{
		byte[] codecHeader = new byte[5];
		
		boolean fixPacket = false;
		int packetSize = getSize();
		// Needs more than 8 bytes to read the outer length and the next 4 bytes.
		if (pflr.remaining() > 8)
		{
			try
			{
				pflr.get(codecHeader, 0, 4);
				int nalUnitLen = BufferUtils.byteArrayToInt(codecHeader, 0, 4);
				pflr.get(codecHeader, 0, 4);
				
				// a single length prefix wrapping start-code delimited NAL units
				if (nalUnitLen == packetSize - 4 && codecHeader[0] == 0 && codecHeader[1] == 0 && (codecHeader[2] == 0 && codecHeader[3] == 1))
				{
					// toArray can hand back the single fragment's own buffer, so the rewrite may
					// land in that array.
					byte[] fixData = toArray();
					
					int codecOffset = -1;
					// Each start code found gets the distance to the next one minus 4. Example:
					// size 40 with start codes at 4 and 20 writes 12 at 4 and then 16 at 20.
					for (int i = 4; i < fixData.length - 4; i++)
					{
						if (fixData[i] == 0 && fixData[i + 1] == 0 && (fixData[i + 2] == 0 && fixData[i + 3] == 1))
						{
							if (codecOffset >= 0)
								BufferUtils.intToByteArray(i - codecOffset - 4, fixData, codecOffset, 4);
							codecOffset = i;
						}
					}
	
					if (codecOffset >= 0)
						BufferUtils.intToByteArray(fixData.length - codecOffset - 4, fixData, codecOffset, 4);
					
					// The new fragment starts at 4, dropping the outer length prefix, and size
					// shrinks by 4 to match.
					fragments.clear();
					fragments.add(new PacketFragment(fixData, 4, fixData.length - 4));
					size = fixData.length - 4;
					fixPacket = true;
				}
				
				// codecHeader now holds bytes 4 to 7, so this is the type of the first NAL header
				// after the outer prefix.
				int nalUnitType = codecHeader[0] & 0x1f;
				String trackInfo = rtpTrack.getTrackInfo(Base64.concat(70 - 27, ""));
				if (trackInfo == null)
					trackInfo = "";
				// Runs only when the track info value looked up by that key is empty and the first
				// unit is not a slice (type 1 or 5).
				if (trackInfo.equals("") && nalUnitLen == packetSize - 4 && nalUnitType != 1 && nalUnitType != 5)
				{
					byte[] fixData = toArray();
					
					// Starting at 0 makes the first start code found rewrite the outer prefix.
					// Example: size 30 with a start code at 12 writes 8 at 0 and 14 at 12, and the
					// whole array is kept.
					int codecOffset = 0;
					for (int i = 4; i < fixData.length - 4; i++)
					{
						if (fixData[i] == 0 && fixData[i + 1] == 0 && fixData[i + 2] == 0 && fixData[i + 3] == 1)
						{
							if (codecOffset >= 0)
								BufferUtils.intToByteArray(i - codecOffset - 4, fixData, codecOffset, 4);
							codecOffset = i;
						}
					}
	
					if (codecOffset >= 0)
						BufferUtils.intToByteArray(fixData.length - codecOffset - 4, fixData, codecOffset, 4);
					
					fragments.clear();
					fragments.add(new PacketFragment(fixData, 0, fixData.length));
					size = fixData.length;
					fixPacket = true;
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return fixPacket;
	}
	
	/**
	 * Walks length-prefixed NAL units to gather SPS and PPS, also from inside access unit
	 * delimiters, and returns them only when both are available from the packet or the track;
	 * otherwise returns null. It can rewrite fragments through fixWrappedH264Packet and can set
	 * frameType to 1.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = null;
		
		byte[] codecHeader = new byte[5];
		int packetSize = getSize();
		PacketFragmentListReader pflr = new PacketFragmentListReader(fragments, packetSize);
		
		if (fixH264WrappingProblems)
		{
			// The rewrite changes fragments and size, so the reader is rebuilt on the new data.
			fixWrappedH264Packet(rtpTrack, pflr);
			
			packetSize = getSize();
			pflr = new PacketFragmentListReader(fragments, packetSize);			
		}

		// Each step reads the 4-byte length plus the 1-byte NAL header; the rest of the unit is
		// consumed or skipped below.
		while(pflr.remaining() >= 5)
		{
			pflr.get(codecHeader);
			
			int nalUnitLen = BufferUtils.byteArrayToInt(codecHeader, 0, 4);
			int nalUnitType = codecHeader[4] & 0x1f;

			// The header byte is already read, so nalUnitLen - 1 bytes must remain; a negative
			// length also ends the walk.
			if (nalUnitLen - 1 > pflr.remaining() || nalUnitLen < 0)
				break;

			int headerLenRead = 0;
			
			// 7 = SPS, 8 = PPS
			if (nalUnitLen > 1 && (nalUnitType == 7 || nalUnitType == 8))
			{
				// headerLenRead tracks how much of the unit past the header byte has been read, so
				// the skip below covers only the rest.
				if(pflr.remaining() >= nalUnitLen - 1 - headerLenRead)
				{
					byte[] nalUnit = new byte[nalUnitLen];
					nalUnit[0] = codecHeader[4];

					int len = nalUnit.length - 1;
					pflr.get(nalUnit, 1, len);

					if (rtpPacketCodecConfigInfo == null)
						rtpPacketCodecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nalUnitType == 7)
						rtpPacketCodecConfigInfo.sps = nalUnit;
					else if (nalUnitType == 8)
					{
						if (rtpPacketCodecConfigInfo.ppss == null)
						{
							rtpPacketCodecConfigInfo.ppss = new ArrayList<byte[]>();
						}
						rtpPacketCodecConfigInfo.ppss.add(nalUnit);
					}
					
					headerLenRead += len;
				}
			}
			// 9 = access unit delimiter
			else if (nalUnitLen > 1 && nalUnitType == 9 && pflr.remaining() >= nalUnitLen - 1 - headerLenRead)
			{
				byte[] nalUnit = new byte[nalUnitLen];
				nalUnit[0] = codecHeader[4];

				int len = nalUnit.length - 1;
				pflr.get(nalUnit, 1, len);

				// The delimiter body is scanned from byte 3 for start-code delimited NAL units
				// that carry key-frame and SPS/PPS hints.
				AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length - 3);
					
				if (audDecode.isKeyFrame)
					frameType = 1;
				
				if (audDecode.codecConfigInfo != null)
					rtpPacketCodecConfigInfo = audDecode.codecConfigInfo;
				
				headerLenRead += len;
			}
			
			// A unit claiming more bytes than remain ends the walk.
			if (pflr.remaining() < nalUnitLen - 1 - headerLenRead)
				break;
			
			int remaining = nalUnitLen - 1 - headerLenRead;
			pflr.skip(remaining);
			
			if (pflr.remaining() == 0)
				break;
		}
		
		// Missing SPS or PPS is taken from the track; without both the result is dropped.
		if (rtpPacketCodecConfigInfo != null)
		{
			if (rtpPacketCodecConfigInfo.sps == null && rtpTrack != null)
				rtpPacketCodecConfigInfo.sps = rtpTrack.getSPS();
			
			if (rtpPacketCodecConfigInfo.ppss == null && rtpTrack != null)
				rtpPacketCodecConfigInfo.ppss = rtpTrack.getPPS();
			
			if (rtpPacketCodecConfigInfo.sps == null || rtpPacketCodecConfigInfo.ppss == null)
				rtpPacketCodecConfigInfo = null;
		}
		
		return rtpPacketCodecConfigInfo;
	}
	
	/**
	 * Result of scanning a delimiter: whether a key frame was seen and any SPS/PPS found.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}
	
	public void decodeAudNALUnit(AudDecode audDecode, byte packetBuffer[],int offset,int nalUnitLen)
	{
		if (nalUnitLen < 1)
			return;
		
		int nalUnitType = packetBuffer[offset] & 0x1f;
		if (nalUnitType == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (nalUnitType == 7 || nalUnitType == 8)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			
			byte[] nal = new byte[nalUnitLen];
			System.arraycopy(packetBuffer, offset, nal, 0, nalUnitLen);
			
			if (nalUnitType == 7)
				audDecode.codecConfigInfo.sps = nal;
			else if (nalUnitType == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
				{
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				}
				audDecode.codecConfigInfo.ppss.add(nal);				
			}								
		}
		else if (nalUnitType == 1)
		{
			// strip emulation prevention bytes before reading the slice header
			byte[] rbsp = new byte[20];
			int rbsplen = 0;
			// Reads at most 20 bytes after the NAL header, dropping a 0x03 that follows two zero
			// bytes, enough for the first two exp-Golomb fields.
			for (int i = 1; i < rbsp.length + 1 && i < nalUnitLen; i++)
			{
				if (i < 2 || packetBuffer[offset + i]!=3 || (packetBuffer[offset + i - 1] != 0 || packetBuffer[offset + i - 2] != 0))
					rbsp[rbsplen++] = packetBuffer[offset + i];
			}
			
			BitReader br = new BitReader(rbsp, rbsplen);

			// The first field (first macroblock in slice) is read only to reach the slice type.
			br.readExpGolomb();
			
			int slice_type = br.readExpGolomb();
			
			if (slice_type == 2 || slice_type == 7)
			{
				audDecode.isKeyFrame = true;
			}																
		}
	}
	
	/**
	 * Scans for 00 00 01 start codes and passes each unit between consecutive codes, plus the last
	 * one to the end, to decodeAudNALUnit; with no start code nothing is decoded.
	 */
	public AudDecode decodeAud(byte[] packetBuffer, int offset, int size)
	{
		AudDecode audDecode = new AudDecode();
				
		int nalUnitOffset = -1;
		// Stopping at size - 3 keeps the three-byte comparison inside the range.
		for (int i = 0; i < size - 3; i++)
		{
			if (packetBuffer[offset + i] == 0 && packetBuffer[offset + i + 1] == 0 && packetBuffer[offset + i + 2] == 1)
			{
				if (nalUnitOffset >= 0)
				{
					decodeAudNALUnit(audDecode, packetBuffer, offset + nalUnitOffset, i - nalUnitOffset);
				}
				// The unit begins right after the three start-code bytes.
				nalUnitOffset = i + 3;
			}
		}	
		if (nalUnitOffset > 0)
		{
			decodeAudNALUnit(audDecode, packetBuffer, offset + nalUnitOffset, size - nalUnitOffset);
		}
					
		return audDecode;
	}
	
	/**
	 * Loads the filter, key-frame, codec-config and debug settings from the stream's properties,
	 * using the current field values as defaults, on the first call with a non-null stream.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if(getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(JSON.insert("", 27 * 7), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.concat(15 + 77, ""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.concat(944 / 155, ""), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(JSON.insert("", 338 / 65), sendCodecConfigChanges);
			
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.concat(124 + 21, ""), isRTPPacketDebug);
			// The packet debug setting also forces general debug logging on.
			if (isRTPPacketDebug)
				debugLog = true;

			getProperties = false;
		}
	}
	
	/**
	 * Converts start-code framing to 4-byte length framing; payloads shorter than 4 bytes or not
	 * starting with a start code are left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int len = getSize();
		byte packetBuffer[] = new byte[len];
		
		int pos = 0;
		for(IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), packetBuffer, pos, fragment.getLen());
			pos += fragment.getLen();
		}

		int packetOffset = 0;
		int packetSize = len;
		
		if (packetSize < 4)
			return;
		
		if (packetBuffer[packetOffset + 0] == 0 && packetBuffer[packetOffset + 1] == 0 && packetBuffer[packetOffset + 2] == 0 && packetBuffer[packetOffset + 3] == 1)
		{
			// 4-byte start codes: overwrite each in place with the NAL unit length
			int codecOffset = 0;
			// Each 4-byte start code is replaced by the length to the next one; the last runs to
			// the end. Example: codes at 0 and 10 in 25 bytes write 6 at 0 and 11 at 10.
			for (int i = packetOffset + 4; i < packetBuffer.length + packetOffset - 4; i++)
			{
				if (packetBuffer[i] == 0 && packetBuffer[i + 1] == 0 && (packetBuffer[i + 2] == 0 && packetBuffer[i + 3] == 1))
				{
					if (codecOffset >= 0)
						BufferUtils.intToByteArray(i - codecOffset - 4, packetBuffer, codecOffset, 4);
					codecOffset = i;
				}
			}

			if (codecOffset >= 0)
				BufferUtils.intToByteArray(packetSize - codecOffset - 4, packetBuffer, codecOffset, 4);
			
			fragments.clear();
			fragments.add(new PacketFragment(packetBuffer, 0, packetBuffer.length));
			size = packetBuffer.length;
		}
		else if (packetBuffer[packetOffset + 0] == 0 && packetBuffer[packetOffset + 1] == 0 && packetBuffer[packetOffset + 2] == 1)
		{
			// 3-byte start codes: emit a length fragment followed by each NAL unit
			fragments.clear();
			size = 0;

			int codecOffset = 0;
			for (int i = packetOffset + 3; i < packetBuffer.length + packetOffset - 3; i++)
			{
				if (packetBuffer[i] == 0 && (packetBuffer[i + 1] == 0 && packetBuffer[i + 2] == 1))
				{
					if (codecOffset >= 0)
					{
						int nalUnitLen = i - codecOffset - 3;
							
						byte[] nalUnitLength = BufferUtils.intToByteArray(nalUnitLen, 4);
						fragments.add(new PacketFragment(nalUnitLength, 0, nalUnitLength.length));
						fragments.add(new PacketFragment(packetBuffer, codecOffset + 3, nalUnitLen));
						size += nalUnitLength.length + nalUnitLen;
					}
					codecOffset = i;
				}
			}

			if (codecOffset >= 0)
			{
				int nalUnitLen = packetBuffer.length - codecOffset - 3;
				byte[] nalUnitLength = BufferUtils.intToByteArray(nalUnitLen, 4);
				fragments.add(new PacketFragment(nalUnitLength, 0, nalUnitLength.length));
				fragments.add(new PacketFragment(packetBuffer, codecOffset + 3, nalUnitLen));
				size += nalUnitLength.length + nalUnitLen;
			}
		}
	}
	
	/**
	 * Builds the FLV tag header and writes header plus fragments to the track's stream. H.264
	 * video is parsed first to choose the frame type, optionally filter NAL units, and update the
	 * track's codec config. Nothing happens when flushOnly is true; exceptions are logged rather
	 * than thrown.
	 */
	public void write(RTPTrack rtpTrack, long timecode, boolean flushOnly)
	{
		if (flushOnly)
		{
			return;
		}
		
		try
		{
			byte[] videoCodecBuffer = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			
			boolean sendVideo = true;

			// Properties are read before parsing because the filter and key-frame flags decide
			// what follows.
			this.loadStreamProperties(stream);
			
			if (type == 9)
			{
				if (codec == 7)
				{
					// 1 = key frame, 2 = inter frame, 3 = disposable frame
					frameType = 2;
					byte[] codecHeader = new byte[5];
					byte[] sliceHeader = new byte[20];
					byte[] sliceData = new byte[20];
					
					int sliceType = 0;

					int packetSize = getSize();
					PacketFragmentListReader pflr = new PacketFragmentListReader(fragments, packetSize);
					
					if (fixH264WrappingProblems)
					{
						fixWrappedH264Packet(rtpTrack, pflr);
						
						packetSize = getSize();
						pflr = new PacketFragmentListReader(fragments, packetSize);
					}
					
					int writeOffset = 0;
					RTPPacketCodecConfigInfo rtpPacketCodecConfigInfo = null;

					// H.264 is written only if a slice, delimiter or other type up to 6 is seen;
					// SPS/PPS-only packets update the codec config but emit no video tag.
					sendVideo = false;
					List<IPacketFragment> filterFragments = null;
					if (nalUnitFilter > 0)
						filterFragments = new ArrayList<IPacketFragment>();
					
					int nalSkipped = 0;
					boolean keepNALUnit = true;
					
					do
					{
						// Fewer than 5 bytes cannot hold a length plus header; the packet is cut
						// to what has been read, a warning is logged, and the walk ends.
						if (pflr.remaining() < 5)
						{
							int pos = pflr.count();
							if (pos < 0)
								pos = 0;
							if (pos > 0)
								PacketFragmentListReader.trim(fragments, pos);
							
							size = pos;
							if (!flushOnly)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.insert("", 39 - -40));
							
							break;
						}
						
						// Offset of this unit's length prefix, used to build a filtered fragment
						// over the whole unit.
						int sourcePacketOffset0 = pflr.count();
												
						pflr.get(codecHeader);
											
						int nalUnitLen = BufferUtils.byteArrayToInt(codecHeader, 0, 4);
						byte firstByte = codecHeader[4];
						int nalUnitType = firstByte & 0x1f;
						
						// The header byte is already read, so nalUnitLen - 1 bytes must remain; a
						// negative length ends the walk without trimming.
						if (nalUnitLen - 1 > pflr.remaining() || nalUnitLen < 0)
							break;

						// Length plus the 4-byte prefix, the span a filtered fragment keeps.
						int nalUnitLenWithHeader = nalUnitLen + 4;
						
						if (debugLog)
						{
							String s = Base64.concat(106 + 75, "") + Integer.toHexString(firstByte & 0xff) + JSON.insert("", 23 * 27) + nalUnitLen + "" + packetSize + JSON.insert("", -16 - -5) + H264Utils.nalUnitTypeToStr(nalUnitType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(s);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(s);
						}
																		
						int headerLenRead = 0;
						
						if (nalUnitType == 12)
						{
							keepNALUnit = false;
						}
						else
						{
							keepNALUnit = true;
						}
						
						// NAL type 5 is an IDR slice, always a key frame.
						if (nalUnitType == 5)
						{
							frameType = 1;
							sendVideo = true;
						}
						else if (nalUnitType == 9)
						{
							sendVideo = true;
							
							// The delimiter is read whole and scanned for embedded key-frame and
							// SPS/PPS hints.
							if(pflr.remaining() >= nalUnitLen - 1 - headerLenRead)
							{
								byte[] nalUnit = new byte[nalUnitLen];
								nalUnit[0] = codecHeader[4];

								int len = nalUnit.length - 1;
								pflr.get(nalUnit, 1, len);

								AudDecode audDecode = decodeAud(nalUnit, 3, nalUnit.length - 3);
								
								if (audDecode.isKeyFrame)
									frameType = 1;
								
								if (audDecode.codecConfigInfo != null)
									rtpPacketCodecConfigInfo = audDecode.codecConfigInfo;
																
								headerLenRead += len;
							}
						}
						else if (nalUnitType != 7 && nalUnitType != 8)
						{
							if (nalUnitType == 1)
							{
								sendVideo = true;
								
								// Reads at most 20 bytes of the slice, limited by what remains and
								// by the unit length, for slice-header parsing.
								int len = sliceData.length;
								if (len > pflr.remaining())
									len = pflr.remaining();
								if (len > nalUnitLen - 1)
									len = nalUnitLen - 1;
								
								pflr.get(sliceData, 0, len);
								// The bytes read count toward the unit so the skip below does not
								// overshoot.
								headerLenRead = len;
								
								// strip emulation prevention bytes before reading the slice header
								int rbsplen = 0;
								for (int i = 0; i < len; i++)
								{
									if (i < 2 || sliceData[i] != 3 || (sliceData[i - 1] != 0 || sliceData[i - 2] != 0))
										sliceHeader[rbsplen++] = sliceData[i];
								}
														
								BitReader br = new BitReader(sliceHeader, rbsplen);
		
								br.readExpGolomb();
								
								sliceType = br.readExpGolomb();
								
								if (sliceType == 2 || sliceType == 7)
								{
									frameType = isISliceKey ? 1 : 2;
								}
								else if (sliceType == 1 || sliceType == 6)
								{
									frameType = 3;
								}
								// Applied last so it overrides the slice-type result.
								if (isAllISliceKey)
									frameType = 1;
								
								if (debugLog)
								{
									String s = JSON.insert("", 87 - 3)+sliceType + JSON.insert("", -66 - -33)+frameType + "" + FLVUtils.frameTypeToString(frameType) + JSON.insert("", 630 / 127)+isISliceKey + JSON.insert("", 3 - -23)+isAllISliceKey;
									if (isRTPPacketDebug)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(s);
									else
										WMSLoggerFactory.getLogger(RTPPacket.class).debug(s);
								}
							}
							else if (nalUnitType <= 6)
							{
								sendVideo = true;								
							}
						}
						else if(pflr.remaining() >= nalUnitLen - 1 - headerLenRead)
						{
							byte[] nalUnit = new byte[nalUnitLen];
							nalUnit[0] = codecHeader[4];
							
							int len = nalUnit.length - 1;
							pflr.get(nalUnit, 1, len);
							headerLenRead += len;
							
							if (rtpPacketCodecConfigInfo == null)
								rtpPacketCodecConfigInfo = new RTPPacketCodecConfigInfo();
							
							if (nalUnitType == 7)
								rtpPacketCodecConfigInfo.sps = nalUnit;
							else if (nalUnitType == 8)
							{
								if (rtpPacketCodecConfigInfo.ppss == null)
								{
									rtpPacketCodecConfigInfo.ppss = new ArrayList<byte[]>();
								}
								rtpPacketCodecConfigInfo.ppss.add(nalUnit);
							}
						}
						
						// Records each kept unit as a fragment over byte offsets into the flat
						// copy built after the walk; its buffer is attached later.
						if (filterFragments != null)
						{
							if (nalUnitType < nalUnitFilter)
							{
								PacketFragment filterFragment = new PacketFragment(null, sourcePacketOffset0, nalUnitLenWithHeader);
								filterFragments.add(filterFragment);
							}
							else
							{
								nalSkipped = 1;
							}
						}
						
						// A unit running past the end is cut off: the packet is trimmed back to
						// the start of its length prefix, size is set to that count, and a warning
						// is logged.
						if (pflr.remaining() < nalUnitLen - 1 - headerLenRead)
						{
							// Subtracting the 5 header bytes and the bytes read of this unit gives
							// the offset where the unit began.
							int pos = pflr.count() - 5 - headerLenRead;
							if (pos < 0)
								pos = 0;
							if (pos > 0)
								PacketFragmentListReader.trim(fragments, pos);
							
							size = pos;
							if (!flushOnly)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.insert("", 14 + 49));
							
							break;
						}
						
						// Skips the unread rest of the unit to reach the next length prefix.
						int remaining = nalUnitLen - 1 - headerLenRead;
						pflr.skip(remaining);
					}
					while (pflr.remaining() != 0);
					
					// Only when something was filtered out: the payload is flattened so the
					// filtered fragments, built as offsets into the concatenated packet, can point
					// into one array.
					if (filterFragments != null && nalSkipped != 0 && getSize() >= 0)
					{
						byte[] tempBuffer = new byte[getSize()];
						int offset = 0;
						for(IPacketFragment f : fragments)
						{
							int len = f.getLen();
							System.arraycopy(f.getBuffer(), f.getOffset(), tempBuffer, offset, len);
							offset += len;
						}
						
						size = 0;
						for(IPacketFragment f : filterFragments)
						{
							// Each filtered fragment gets the flat buffer and size becomes the sum
							// of the kept spans.
							f.setBuffer(tempBuffer);
							size += f.getLen();
						}
							
						fragments = filterFragments;												
					}
					
					// A new config is built from SPS, PPS and the track's profile-level id; it is
					// stored whenever it differs from the track's, and sent on first sight or,
					// when enabled, on change.
					if (rtpPacketCodecConfigInfo != null)
					{
						boolean sendCodecConfig = false;
						boolean codecConfigChanged = false;
						byte[] newCodecConfig = null;
						if(rtpPacketCodecConfigInfo.sps != null && rtpPacketCodecConfigInfo.ppss != null)
						{
							byte profileLevelId[] = rtpTrack.getProfileLevelIdBytes();
							
							newCodecConfig = RTPUtils.formatH264CodecConfig(rtpPacketCodecConfigInfo.sps, rtpPacketCodecConfigInfo.ppss, profileLevelId);
										
							if(newCodecConfig != null)
							{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								// No stored config yet: store and send it.
								if(codecConfig == null)
								{
									sendCodecConfig = true;
									codecConfigChanged = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo decodedConfigInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(rtpPacketCodecConfigInfo));
										H264CodecConfigParts parts = H264Utils.breakApartAVCC(newCodecConfig, 0, newCodecConfig.length);
										String avccStr = "";
										if (parts != null)
										{
											String v = parts.getProfileLevelIdStr();
											if (v.length() > 0)
												avccStr += JSON.insert("", 88 - 4) + v.toUpperCase();
											v = parts.getSpropParameterSetsStr();
											if (v.length() > 0)
												avccStr += Base64.concat(51 - -34, "") + v;
										}
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.concat(-50 - -9, "") + avccStr);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.concat(23 + 123, "") + BufferUtils.encodeHexString(rtpPacketCodecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.insert("", 9 - 24) + BufferUtils.encodeHexString(rtpPacketCodecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.insert("", 936 / 143) + decodedConfigInfo.toString());
									}
									
									// Byte-for-byte comparison decides whether the stored config
									// is replaced.
									codecConfigChanged = !Arrays.equals(codecConfig, newCodecConfig);
									if (sendCodecConfigChanges)
										sendCodecConfig = !Arrays.equals(codecConfig, newCodecConfig);
								}
							}
						}
						
						if (codecConfigChanged)
						{
							rtpTrack.setCodecConfig(newCodecConfig);
						}
						
						// The codec config is written before this packet's own tag.
						if (sendCodecConfig)
							RTPUtils.writeCodecConfig(rtpTrack, timecode, newCodecConfig);
					}
					
				}
				
				// These codec ids get a 5-byte header with a packet-type byte and a 24-bit
				// composition offset; other codecs get a single byte.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						videoCodecBuffer = new byte[5];
						// Frame type in the high nibble and codec in the low nibble; an H.264 key
						// frame gives (1 << 4) + 7 = 0x17.
						videoCodecBuffer[0] = (byte)((frameType << 4) + codec);
						// Packet type 1 marks coded data as opposed to a codec config record.
						videoCodecBuffer[1] = 1;
						videoCodecBuffer[2] = (byte)((timeoffset >> 16) & 0xff);
						videoCodecBuffer[3] = (byte)((timeoffset >> 8) & 0xff);
						videoCodecBuffer[4] = (byte)((timeoffset) & 0xff);
						break;					
					default:
						videoCodecBuffer = new byte[1];
						videoCodecBuffer[0] = (byte)((frameType << 4) + codec);
				}				
			}
			else if (type == 8)
			{
				// Audio puts the codec in the high nibble and frameType in the low nibble; codec
				// 10 adds a second byte of 1.
				switch (codec)
				{
					case 10:
						videoCodecBuffer = new byte[2];
						videoCodecBuffer[0] = (byte)((codec << 4) + frameType);
						videoCodecBuffer[1] = 1;
						break;
					default:
						videoCodecBuffer = new byte[1];
						videoCodecBuffer[0] = (byte)((codec << 4) + frameType);
				}			
			}
			
			// Non-H.264 packets keep sendVideo true, so audio and data are always written when the
			// stream exists.
			if (sendVideo && stream != null)
			{
				// The announced size counts the tag header plus all non-empty fragments, matching
				// the bytes added below.
				int len = (videoCodecBuffer == null) ? 0 : videoCodecBuffer.length;
				if (fragments != null)
				{
					for(IPacketFragment fragment : fragments)
					{
						int fragmentLen = fragment.getLen();
						if (fragmentLen <= 0)
							continue;
						len += fragmentLen;
					}					
				}
				
				if (len > 0)
				{
					// Gives the track a chance to send metadata before this packet.
					rtpTrack.checkSendMetadata(timecode);

					if(debugLog)
					{
						String s = JSON.insert("", 338 / 62) + (type == 9 ? Base64.concat(797 / 196, "") : Base64.concat(815 / 196, "")) + JSON.insert("", 1185 / 236) + len + Base64.concat(553 / 82, "") + timecode + "" + this.timecode + "" + System.currentTimeMillis() + "" + timeoffset + (type == 9 ? JSON.insert("", -25 - 10)+(frameType == 1) : "");
						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(s);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(s);
					}
					
					// Timecode and size are set before start, then the header bytes go in before
					// the payload; types other than 9, 8, 18 and 15 write nothing.
					if (type == 9)
					{
						stream.setVideoTC(timecode, true);
						stream.setVideoSize(len);
						stream.startVideoPacket();
						if (videoCodecBuffer != null)
							stream.addVideoData(videoCodecBuffer, 0, videoCodecBuffer.length);
					}
					else if (type == 8)
					{
						stream.setAudioTC(timecode, true);
						stream.setAudioSize(len);
						stream.startAudioPacket();
						if (videoCodecBuffer != null)
							stream.addAudioData(videoCodecBuffer, 0, videoCodecBuffer.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(timecode, true);
						stream.setDataSize(len);
						stream.startDataPacket();
						if (videoCodecBuffer != null)
							stream.addDataData(videoCodecBuffer, 0, videoCodecBuffer.length);
					}
								
					// Empty fragments are skipped here as they were when counting len.
					if (fragments != null)
					{
						for(IPacketFragment fragment : fragments)
						{
							int fragmentLen = fragment.getLen();
							if (fragmentLen <= 0)
								continue;
							
							if (type == 9)
								stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							else if (type == 8)
								stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							else if (type == 18 || type == 15)
								stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.concat(-9 - 27, ""), e);
		}
	}

	/**
	 * Read by write and getH264CodecConfigInfo before each H.264 parse.
	 */
	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	/**
	 * Only stored, read and copied by clone.
	 */
	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
