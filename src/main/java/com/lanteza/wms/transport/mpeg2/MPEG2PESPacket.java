/*
 * Reassembles the payload fragments of one MPEG-2 PES stream and parses PES headers out of the
 * joined bytes. addFragment marks the packet as started and adds each fragment's length to
 * bufferPos before passing it to the RTPPacket fragment list. clear resets that state, and both
 * constructors call it. findPESHeaders flattens the fragments with toArray and scans them for 00
 * 00 01 start codes through findStartCode. It maps each stream id to a buffer over that segment's
 * bytes, which is the input the inner PESHeader constructor decodes into header fields and a
 * payload copy.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket {

	/**
	 * Sentinel that clear stores in continuityCounter to mean no counter value is known yet.
	 */
	public static final int INVALID = -1;
	
	public int continuityCounter;
	public boolean continuityCouterError;
	
	/**
	 * Running total of fragment lengths added through addFragment since the last clear.
	 */
	public int bufferPos = 0; 
	public boolean packetStarted = false;
	
	/**
	 * Non-static inner class, so it can only be created through an MPEG2PESPacket instance. The
	 * no-argument form leaves length, PTS and DTS at -1 and every other field at zero, false or
	 * null.
	 */
	public class PESHeader
	{
		private boolean debugEnabled = false;

		public static final int PES_PICTURE_START = 0x00;
		public static final int PES_SEQUENCE_HEADER = 0xb3;
		public static final int PES_SEQUENCE_ERROR = 0xb4;
		public static final int PES_SEQUENCE_END = 0xb7;
		public static final int PES_EXTENSION = 0xb5;
		public static final int PES_USER_DATA = 0xb2;
		public static final int PES_GROUP = 0xb8;
		public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xff;

		public static final int PES_PROGRAM_MAP = 0xbc;
		public static final int PES_PRIVATE_STREAM_1 = 0xbd;
		public static final int PES_PRIVATE_STREAM_2 = 0xbf;
	
		public static final int PES_H222_TYPE_A = 0xf4;
		public static final int PES_H222_TYPE_B = 0xf5;
		public static final int PES_H222_TYPE_C = 0xf6;
		public static final int PES_H222_TYPE_D = 0xf7;
		public static final int PES_H222_TYPE_E = 0xf8;

		public static final int PES_PADDING_STREAM = 0xbe;
		public static final int PES_ECM_STREAM = 0xf0;
		public static final int PES_EMM_STREAM = 0xf1;
		public static final int PES_DSMCC_STREAM = 0xf2;

		public int startCodePrefix;
		public int streamId;
		/**
		 * -1 until parsed. For streams that carry an optional header, it then holds the payload
		 * size left after that header, clamped at 0.
		 */
		public int length = -1;

		public int scramblingControl;
		public boolean priority;
		public boolean dataAlignment;

		public boolean copyright;
		public boolean originalOrCopy;

		public int PTSDTSFlags;
		public boolean ESCRFlag;
		public boolean ESRateFlag;
		public boolean DSMTrickMode;
		public boolean additionalCopyInfoFlag;
		public boolean CRCFlag;
		public boolean extFlag;

		/**
		 * -1 means the field was absent. Otherwise each holds a 33-bit timestamp assembled from
		 * five bytes.
		 */
		public long PTS = -1;
		public long DTS = -1;
		public int ESCRBase = 0;
		public int ESCRExt = 0;
		public byte escrBuf[] = new byte[6];;
		public int ESRate = 0;
		public int previousPacketCRC	= 0;

		public boolean privateDataFlag = false;
		public boolean packHeaderFieldFlag = false;
		public boolean programPacketSeqCounterFlag = false;
		public int orginalStuffLen = 0;
		public boolean PSTDBufferFlag = false;
		public boolean PES2ExtFlag = false;
		
		public byte privateData[] = null;
		public byte packetHeaderBytes[] = null;
		public int programPacketSequenceCounter = 0;
		public int PSTDBufferSize = 0;
		public byte PESExt2Data[] = null;
		
		public byte packetDataBytes[] = null;

		public PESHeader()
		{
			
		}
		
		/**
		 * Expects data positioned at a start code and backed by an array whose index equals the
		 * buffer position, because data.array() is later indexed with data.position(). Buffers
		 * built by findPESHeaders with ByteBuffer.wrap meet this rule.
		 */
		public PESHeader(ByteBuffer data)
		{
			// Builds the 24-bit prefix as a big-endian short shifted left 8 plus one byte. For
			// bytes 00 00 01 this gives (0x0000 << 8) + 1 = 1. A mismatch is only printed, and
			// parsing continues.
			startCodePrefix = data.getShort() & 0xffff;
			startCodePrefix <<= 8;
			startCodePrefix += data.get() & 0xff;
			if(startCodePrefix != 0x01)
				System.out.println(Base64.concat(33 - -23, "") + startCodePrefix);
			streamId = data.get() & 0xff;
			length = data.getShort() & 0xffff;
			
			// These stream types carry no optional PES header
			if(!(streamId == PES_PROGRAM_MAP
				|| streamId == PES_PADDING_STREAM
				|| streamId == PES_PRIVATE_STREAM_2
				|| streamId == PES_ECM_STREAM
				|| streamId == PES_EMM_STREAM
				|| streamId == PES_PROGRAM_STREAM_DIRECTORY
				|| streamId == PES_DSMCC_STREAM
				|| streamId == PES_H222_TYPE_E
			))
			{
				int iParam = data.get() & 0xff;
				
				// Bits 5-4 hold the scrambling control. The two top marker bits are not checked.
				scramblingControl = (iParam >> 4) & 0x03;
				priority = (iParam & 0x08) == 0x08;
				dataAlignment = (iParam & 0x04) == 0x04;
				copyright = (iParam & 0x02) == 0x02;
				originalOrCopy = (iParam & 0x01) == 0x01;

				int flagByte = data.get() & 0xff;

				PTSDTSFlags = (flagByte >> 6) & 0x03;
				ESCRFlag = (flagByte & 0x20) == 0x20;
				ESRateFlag = (flagByte & 0x10) == 0x10;
				DSMTrickMode = (flagByte & 0x08) == 0x08;
				additionalCopyInfoFlag = (flagByte & 0x04) == 0x04;
				CRCFlag = (flagByte & 0x02) == 0x02;
				extFlag = (flagByte & 0x01) == 0x01;

				
				iParam = data.get() & 0xff;
				// Removes the two flag bytes, the length byte and the header data from the packet
				// length. For example, length 256 with header data length 5 gives 256 - (5+3) =
				// 248 payload bytes. A packet length of 0 clamps to 0, so no payload is read.
				length = length - (iParam+3);
				if(length<0)
					length = 0;
				if(debugEnabled)
				{
					System.out.println(JSON.insert("", 281 / 84) + Integer.toHexString(flagByte));
					System.out.println(JSON.insert("", 718 / 186) + startCodePrefix);
					System.out.println(JSON.insert("", -65 + 99) + Integer.toHexString(streamId));
					System.out.println(Base64.concat(505 / 96, "") + length);
					System.out.println(JSON.insert("", 53 * 13) + scramblingControl);
					System.out.println(Base64.concat(75 + 96, "") + priority);
					System.out.println(Base64.concat(729 / 152, "") + dataAlignment);
					System.out.println(JSON.insert("", 53 - -11) + copyright);
					System.out.println(Base64.concat(207 / 42, "") + originalOrCopy);
					System.out.println(Base64.concat(63 * 29, "") + PTSDTSFlags);
					System.out.println(Base64.concat(49 * 25, "") + ESCRFlag);
					System.out.println(Base64.concat(17 + 44, "") + ESRateFlag);
					System.out.println(Base64.concat(1224 / 204, "") + DSMTrickMode);
					System.out.println(Base64.concat(35 * 3, "") + additionalCopyInfoFlag);
					System.out.println(JSON.insert("", 98 + 3) + CRCFlag);
					System.out.println(JSON.insert("", -45 - 49) + extFlag);
					System.out.println(JSON.insert("", 456 / 138) + iParam);
				}

				if(iParam>0)
				{
					
					// View limited to exactly iParam bytes, so reading past the declared header
					// throws BufferUnderflowException. data skips ahead at once, so the payload
					// read starts after the header whatever subset of it was parsed.
					ByteBuffer bbPESHdr = ByteBuffer.wrap(data.array(),data.position(),iParam);
					data.position(data.position()+iParam);
		
					// PTS
					if((PTSDTSFlags&0x2)==0x2)
					{
						PTS = 0;
						PTS = ((bbPESHdr.get()>>1)&7);
						PTS <<= 8;
						PTS += (bbPESHdr.get()&0xff);
						PTS <<= 7;
						PTS += ((bbPESHdr.get()>>1)&0x7f);
						PTS <<= 8;
						PTS += (bbPESHdr.get()&0xff);
						PTS <<= 7;
						PTS += ((bbPESHdr.get()>>1)&0x7f);
						if((PTSDTSFlags&0x1)==0x1)
						{
							DTS = 0;
							DTS = ((bbPESHdr.get()>>1)&7);
							DTS <<= 8;
							DTS += (bbPESHdr.get()&0xff);
							DTS <<= 7;
							DTS += ((bbPESHdr.get()>>1)&0x7f);
							DTS <<= 8;
							DTS += (bbPESHdr.get()&0xff);
							DTS <<= 7;
							DTS += ((bbPESHdr.get()>>1)&0x7f);
						}
					}
					
					if(debugEnabled)
					{
						System.out.println(Base64.concat(-26 - 44, "") + PTSDTSFlags + Base64.concat(4 - 35, "") + PTS + JSON.insert("", 47 - -51) + DTS);
					}

					// ESCR
					if(ESCRFlag)
					{
						// Layout of the six ESCR bytes: 2 reserved bits, then 3, 15 and 15 base
						// bits each followed by a marker bit, then the 9-bit extension.
						bbPESHdr.get(escrBuf,0,6);
						BitReader br = new BitReader(escrBuf);
						br.skip(2);
						ESCRBase += br.getInt(3);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						ESCRBase <<= 15;
						br.skip(1);
						ESCRBase += br.getInt(15);
						br.skip(1);
						ESCRExt = br.getInt(9);
					}
					
					if(debugEnabled)
					{
						System.out.println(Base64.concat(-58 - 35, "") + ESCRBase);
					}
					
					if(ESRateFlag)
					{
						// Reads 24 bits as a short and a byte, shifts out the trailing marker bit
						// and keeps the 22 rate bits.
						ESRate = bbPESHdr.getShort()&0xffff;
						ESRate <<= 8;
						ESRate += bbPESHdr.get()&0xff;
						ESRate >>= 1;
						ESRate &= 0x3fffff;
					}
					
					if(debugEnabled)
					{
						System.out.println(Base64.concat(55 + 95, "") + ESRate);
					}
					

					if(DSMTrickMode)
					{
						// The trick-mode byte and, below, the copy-info byte are consumed without
						// decoding. This keeps bbPESHdr aligned for the CRC and extension fields
						// that follow.
						bbPESHdr.get();
					}

					if(additionalCopyInfoFlag)
					{
						bbPESHdr.get();
					}
					if(CRCFlag)
					{
						previousPacketCRC = bbPESHdr.getShort()&0xffff;
					}

					if(debugEnabled)
					{
						System.out.println(JSON.insert("", 245 / 55) + previousPacketCRC);
					}

					if(extFlag)
					{
						// Extension flag byte. Bits 3-1 are not read.
						iParam = bbPESHdr.get()&0xff;
		
						privateDataFlag = (iParam & 0x80) == 0x80;
						packHeaderFieldFlag = (iParam & 0x40) == 0x40;
						programPacketSeqCounterFlag = (iParam & 0x20) == 0x20;
						PSTDBufferFlag = (iParam & 0x10) == 0x10;
						PES2ExtFlag = (iParam & 0x01) == 0x01;
							
						if(privateDataFlag)
						{
							// Private data is always a fixed 16 bytes.
							privateData = new byte[16];
							bbPESHdr.get(privateData,0,16);
						}

						if(packHeaderFieldFlag)
						{
							// A one-byte length followed by that many pack header bytes. A length
							// of 0 yields an empty array.
							iParam = bbPESHdr.get()&0xff;
							packetHeaderBytes = new byte[iParam];
							if(iParam>0)
							{
								bbPESHdr.get(packetHeaderBytes,0,iParam);
							}
						}

						if(programPacketSeqCounterFlag)
						{
							programPacketSequenceCounter = bbPESHdr.get()&0x7f;
							orginalStuffLen = bbPESHdr.get()&0x3f;
						}

						if(PSTDBufferFlag)
						{
							// Bit 0x2000 is the scale. When set, size counts 1024-byte units,
							// otherwise 128-byte units. For example 0x6005 has low 13 bits 5 with
							// the scale set, giving 5 << 10 = 5120.
							iParam = bbPESHdr.getShort()&0xffff;
							PSTDBufferSize = iParam&0x1fff;
							if((iParam&0x2000)==0x2000)
								PSTDBufferSize <<= 10;
							else
								PSTDBufferSize <<= 7;
						}

						if(PES2ExtFlag)
						{
							// Only the low 7 bits carry the extension-2 length.
							iParam = bbPESHdr.get()&0x7f;
							PESExt2Data = new byte[iParam];
							if(iParam>0)
								bbPESHdr.get(PESExt2Data,0,iParam);
						}
					}
		
					if(debugEnabled)
					{
						System.out.println(JSON.insert("", 17 - 4) + privateDataFlag);
						if(privateData == null)
							System.out.println(Base64.concat(-7 - -57, "") + JSON.insert("", 14 + 91));
						else
							System.out.println(Base64.concat(-7 - -57, "") + ("" + privateData.length + Base64.concat(39 * 7, "") + DebugUtils.formatBytesShort(privateData)));
						System.out.println(JSON.insert("", 61 - 8) + packHeaderFieldFlag);
						if(packetHeaderBytes == null)
							System.out.println(JSON.insert("", 36 + 2) + Base64.concat(15 * 51, ""));
						else
							System.out.println(JSON.insert("", 36 + 2) + ("" + packetHeaderBytes.length + JSON.insert("", 692 / 117) + DebugUtils.formatBytesShort(packetHeaderBytes)));
						System.out.println(Base64.concat(43 - -39, "") + programPacketSeqCounterFlag);
						System.out.println(Base64.concat(509 / 140, "") + programPacketSequenceCounter);
						System.out.println(JSON.insert("", 13 * 61) + orginalStuffLen);
						System.out.println(Base64.concat(-34 - 17, "") + PSTDBufferFlag);
						System.out.println(JSON.insert("", 57 * 53) + PSTDBufferSize);
						System.out.println(Base64.concat(-6 - -64, "") + PES2ExtFlag);
						if(PESExt2Data == null)
							System.out.println(JSON.insert("", 64 + 57) + JSON.insert("", 17 * 59));
						else
							System.out.println(JSON.insert("", 64 + 57) + ("" + PESExt2Data.length + Base64.concat(482 / 69, "") + DebugUtils.formatBytesShort(PESExt2Data)));
					}

				}
			}
			
			// Payload bytes are copied out, except that a padding stream is read into a throwaway
			// array just to advance data. For streams without an optional header, length is the
			// full packet length.
			if(length > 0)
			{
				if(streamId == PES_PADDING_STREAM)
				{
					byte dummy[] = new byte[length];
					data.get(dummy,0,length);
				}
				else
				{
					packetDataBytes = new byte[length];
					data.get(packetDataBytes,0,length);
				}
			}
		}
	}
	
	public MPEG2PESPacket()
	{
		// Starts every instance with continuityCounter at INVALID and no fragments.
		clear();
	}

	public MPEG2PESPacket(long pid,long pkt_num)
	{
		super(pid,pkt_num);
		clear();
	}

	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}
	
	@Override
	public void addFragment(PacketFragment fragment)
	{
		// The counters are updated before the fragment is handed to the superclass.
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}
	
	public Map<Integer,ByteBuffer> findPESHeaders() 
	{
		// A LinkedHashMap keyed by stream id. A repeated id replaces the earlier buffer but keeps
		// its first position in iteration order. Every value shares rawData rather than copying
		// it.
		Map<Integer,ByteBuffer> pesHeaders = new LinkedHashMap<Integer,ByteBuffer>();;
		
        byte[] rawData = toArray();
        ByteBuffer data = ByteBuffer.wrap(rawData);
    	System.out.println(JSON.insert("", -33 - -7) + data.limit() + JSON.insert("", 0x3b * 0x13));
        try {
        	// Find first start code
            int startIndex = findStartCode(data);
            
        	do {
	            int streamId = data.get() & 0xff;
	            int endIndex;
	            
	            // Move to next start code
	            try {
					// Stream id 0 keeps scanning past start codes until one is followed by another
					// 0 id byte. Its endIndex is one byte before that start code.
					if (streamId == 0) {
						do {
	                        endIndex = findStartCode(data) - 1;
	                    } while((data.get() & 0xff) != 0);
					} else {
		                endIndex = findStartCode(data);
					}
	            } catch (Exception ignored) {
	                // findStartCode runs off the end when no further start code exists, so the
	                // last segment extends to the buffer limit.
	                endIndex = data.limit();
	            }
	            
	            // Segment from its own start code up to the next one, positioned at startIndex as
	            // PESHeader expects.
	            ByteBuffer newBuffer = ByteBuffer.wrap(rawData, startIndex, endIndex - startIndex);

				pesHeaders.put(Integer.valueOf(streamId), newBuffer);

	    		System.out.println(String.format(Base64.concat(697 / 142, ""), streamId, startIndex, endIndex-startIndex));
	            
	            // Prepare for next iteration
	            startIndex = endIndex;
	            
        	} while(data.hasRemaining());
        	
        }catch(Exception e) {
        	System.out.println(Base64.concat(23 + 24, "") + e.toString());
        }

        return pesHeaders;
	}
	
    /**
     * Consumes bytes, counting consecutive zeros, and returns when a 01 follows exactly two zeros.
     * For 00 00 01 at indices 10-12 the position after reading is 13, so it returns 10 and leaves
     * the buffer just past the 01. Three zeros before the 01 do not match, and hitting the end
     * throws BufferUnderflowException.
     */
    private final int findStartCode(final ByteBuffer buffer) 
    {
        int zeroCount = 0;
        
        do {
            byte b = buffer.get();
            if (b == 0) {
                zeroCount++;
            } else if (b == 1 && zeroCount == 2) {
                return buffer.position() - 3;
            } else {
                zeroCount = 0;
            }
        } while(true);
    }

}
