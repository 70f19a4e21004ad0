/*
 * Decodes the PES stream carried in one PID of an MPEG-2 transport stream, one transport packet
 * per processMpeg2Packet call. Each packet's adaptation field is first passed to the listener or
 * skipped. On a payload-unit-start packet, any bytes before the next 00 00 01 start code are
 * handed to handlePESData with a null header, and then the PES header is parsed. The rest of the
 * payload then goes to the subclass's handlePESData. currentPacket is set at the start of
 * processMpeg2Packet and cleared at its end, so checkContinuity, findPESHeader and
 * processPESHeader depend on running inside that call.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Marks PID and continuityCounter as not yet known.
	 */
	public static final int INVALID = -1;
	public int PID = INVALID;
	public int continuityCounter = INVALID;
	public boolean continuityError = false;
	protected IMPEG2StreamListener listener = null;
	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
	private boolean verboseLogging = false;
	/**
	 * When true, the adaptation field is parsed and passed to the listener; when false, it is
	 * skipped using its length byte.
	 */
	private boolean adaptationHeadersEnabled = false;
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;
	
	@Override
	public void notifyAdaptationHeaders(boolean enable)
	{
		this.adaptationHeadersEnabled = enable;
	}

	public void setCodec(int streamCodec)
	{
		pesPacket.setCodec(streamCodec);
	}
	
	public int getCodec()
	{
		return pesPacket.getCodec();
	}
	
	/**
	 * sampleLength is the number of payload bytes from the current read position that belong to
	 * the stream; pesHdr is non-null only for the first chunk after a freshly parsed header.
	 */
	public abstract void handlePESData(int sampleLength, MPEG2PESPacket.PESHeader pesHdr);
	
	public void checkContinuity()
	{
		this.continuityCounter = this.currentPacket.continuityCounter;
	}
	
	/**
	 * Scans the payload byte by byte for a 00 00 01 prefix and returns how many bytes precede it.
	 * Example: payload AA BB 00 00 01 gives a length of 5 at the 01, minus 3, which returns 2. The
	 * scan consumes payload, so the caller must rewind afterwards.
	 */
	public int findPESHeader()
	{
		int length = 0;
		int noZeroCount = 0;
		try
		{
			while (true)
			{
				int b = this.currentPacket.payloadRead();
				length++;
				if (b == 0)
				{
					noZeroCount++;
				}
				else if (b == 1)
				{
					// A 01 counts as a start code only when exactly two zero bytes come right
					// before it.
					if (noZeroCount == 2)
					{
						// Drops the three prefix bytes, so the result is the offset of the start
						// code.
						length -= 3;
						if (this.listener.logThrottleDoLog())
							this.listener.logDebug(String.format(Base64.concat(27 * 13, ""), this.currentPacket.PID, length));
						return length;
					}
					noZeroCount = 0;
				}
				else
					noZeroCount = 0;
			}
		}
		catch(Exception e)
		{}
		// Reached when payloadRead throws, for example at the end of the payload. In that case no
		// start code was found and every byte read is counted.
		return length;		
	}
	
	/**
	 * Final, so subclasses cannot change the order of adaptation field handling, start code
	 * search, header parsing and data delivery.
	 */
	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
		this.currentPacket = packet;
		
		MPEG2PESPacket.PESHeader pesHdr = null;
		
		// Runs before any payload byte is read.
		checkContinuity();
		
		// adaptation field?
		if ((this.currentPacket.adaptationFieldControl & 0x2) == 0x2)
		{
			if (this.adaptationHeadersEnabled)
			{
				AdaptationField af = this.currentPacket.adaptationFieldRead();
				this.listener.adaptationFieldAvailable(af);
			}
			else
			{
				// The first byte is the adaptation field length. A zero length consumes only that
				// byte, leaving the read position at the PES data.
				int afLength = this.currentPacket.payloadRead();
				if (afLength > 0)
				{
					this.currentPacket.payloadSkip(afLength);
				}
			}
		}
		
		// new data?
		this.currentPacket.payloadMark();
		
		// The mark set just above lets payloadReset return here after findPESHeader has consumed
		// bytes during its scan.
		if (this.currentPacket.PUSI)
		{
			int length = this.findPESHeader();
			
			this.currentPacket.payloadReset();
			
			// These bytes finish the previous PES packet. processPESHeader expects to start at the
			// start code, so handlePESData must consume exactly this many bytes. For example, a
			// length of 2 leaves the position at offset 2.
			if (length > 0)
			{
				this.handlePESData(length, null);
			}
			
			// If no start code was found, the whole payload was already delivered above, so
			// nothing is left and no header is parsed.
			if (this.currentPacket.payloadAvailable() > 0)
				pesHdr = processPESHeader();
		}
		
		// Whatever follows the header, or the whole payload when PUSI is false, is elementary
		// stream data.
		int packetLength = this.currentPacket.payloadAvailable();
		if (packetLength > 0)
		{
			this.handlePESData(packetLength, pesHdr);
		}
		
		this.currentPacket = null;
	}
	
	/**
	 * Builds a new PESHeader from the current read position and leaves the position at the first
	 * payload byte. A wrong start code prefix is only logged, and parsing carries on.
	 */
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		MPEG2PESPacket.PESHeader pesHdr = this.pesPacket.new PESHeader();
		
		pesHdr.startCodePrefix = this.currentPacket.payloadReadInt(3, 0x00FFFFFF); 
		if (pesHdr.startCodePrefix != 0x000001)
		{
			if (this.listener.logThrottleDoLog())
				this.listener.logWarn(Base64.concat(39 + 29, "") + this.currentPacket.PID + JSON.insert("", 607 / 138) + pesHdr.startCodePrefix);
		}
		
		pesHdr.streamId = this.currentPacket.payloadRead();
				
		pesHdr.length = this.currentPacket.payloadReadInt(2, 0x0000FFFF);
		
		// These stream ids have no optional header: their body follows the length field directly.
		// Padding is skipped, and the other bodies are copied whole into packetDataBytes.
		if ( pesHdr.streamId == 0xBC || // program_stream_map							
			 pesHdr.streamId == 0xBE || // padding_stream
			 pesHdr.streamId == 0xBF || pesHdr.streamId == 0xF0 ||
			 pesHdr.streamId == 0xF1 || // ECM
			 pesHdr.streamId == 0xFF || // program_stream_directory
			 pesHdr.streamId == 0xF2 || // DSMCC
			 pesHdr.streamId == 0xF8 ) // H.222.1 type E
		{
			if (pesHdr.streamId == 0xBE) // padding_stream
			{
				this.currentPacket.payloadSkip(pesHdr.length);
			}
			else
			{
				pesHdr.packetDataBytes = new byte[pesHdr.length];
				this.currentPacket.payloadRead(pesHdr.packetDataBytes,0,pesHdr.length);
			}
		}
		else
		{
			//       scrambling/prior/alignment/copyrt//original/copies(org)//pts2dts/esclk/esrte/dsmtm/addcpyinf/crc/extension//
			int flags = this.currentPacket.payloadRead();
				
			pesHdr.scramblingControl = (flags >> 4) & 0x3;
			pesHdr.priority = (flags & 0x8) == 0x8;
			pesHdr.dataAlignment = (flags & 0x4) == 0x4;
			pesHdr.copyright = (flags & 0x2) == 0x2;
			pesHdr.originalOrCopy = (flags & 0x1) == 0x1;
				
			flags = this.currentPacket.payloadRead();
				
			pesHdr.PTSDTSFlags = (flags >> 6) & 0x3;
			pesHdr.ESCRFlag = (flags & 0x20) == 0x20;
			pesHdr.ESRateFlag = (flags & 0x10) == 0x10;
			pesHdr.DSMTrickMode = (flags & 0x8) == 0x8;
			pesHdr.additionalCopyInfoFlag = (flags & 0x4) == 0x4;
			pesHdr.CRCFlag = (flags & 0x2) == 0x2;
			pesHdr.extFlag = (flags & 0x1) == 0x1;
			
			// PES_header_data_length. Each optional field read below subtracts its size, and
			// whatever is left (stuffing) is skipped at the end.
			int remaining = this.currentPacket.payloadRead();
			
			// Turns the packet length into the payload length by removing the two flag bytes, the
			// header-length byte and the optional header bytes. Example: 256 - (10 + 3) = 243. A
			// declared length of 0 (unbounded) or one that is too small is clamped to 0.
			pesHdr.length -= (remaining + 3);
			if (pesHdr.length < 0)
				pesHdr.length = 0;
							
		    if (this.verboseLogging)
			{
				this.listener.logInfo(JSON.insert("", 55 * 31)+Integer.toHexString(flags));			
				this.listener.logInfo(Base64.concat(23 + 115, "")+pesHdr.startCodePrefix);
				this.listener.logInfo(JSON.insert("", 50 + 17)+Integer.toHexString(pesHdr.streamId));
				this.listener.logInfo(JSON.insert("", 75 + 60)+pesHdr.length);
				this.listener.logInfo(Base64.concat(411 / 119, "")+pesHdr.scramblingControl);
				this.listener.logInfo(JSON.insert("", 83 - 49)+pesHdr.priority);
				this.listener.logInfo(Base64.concat(542 / 138, "")+pesHdr.dataAlignment);
				this.listener.logInfo(Base64.concat(727 / 131, "")+pesHdr.copyright);
				this.listener.logInfo(Base64.concat(11 * 59, "")+pesHdr.originalOrCopy);
				this.listener.logInfo(Base64.concat(256 / 71, "")+pesHdr.PTSDTSFlags);
				this.listener.logInfo(JSON.insert("", 34 - 24)+pesHdr.ESCRFlag);
				this.listener.logInfo(JSON.insert("", 62 - 13)+pesHdr.ESRateFlag);
				this.listener.logInfo(Base64.concat(810 / 223, "")+pesHdr.DSMTrickMode);
				this.listener.logInfo(Base64.concat(40 - 20, "")+pesHdr.additionalCopyInfoFlag);
				this.listener.logInfo(Base64.concat(11 * 13, "")+pesHdr.CRCFlag);
				this.listener.logInfo(Base64.concat(1227 / 221, "")+pesHdr.extFlag);		
				this.listener.logInfo(JSON.insert("", 63 * 61)+remaining);		
			} 
			
		    // The 33-bit PTS is spread over 5 bytes with marker bits: 3 bits from byte 0 (bits
		    // 3-1), 8 from byte 1, 7 from byte 2 (bits 7-1), 8 from byte 3 and 7 from byte 4. Each
		    // shift opens room for the next group, most significant first.
		    if ((pesHdr.PTSDTSFlags & 0x2) == 0x2)
		    {
		    	pesHdr.PTS = 0;
		    	pesHdr.PTS += (this.currentPacket.payloadRead() >> 1) & 0x7; remaining--;
		    	pesHdr.PTS <<= 8; 
		    	pesHdr.PTS += this.currentPacket.payloadRead() & 0xFF; remaining--;
		    	pesHdr.PTS <<= 7; 
		    	pesHdr.PTS += (this.currentPacket.payloadRead() >> 1) & 0x7F; remaining--;

		    	pesHdr.PTS <<= 8; 
		    	pesHdr.PTS += this.currentPacket.payloadRead() & 0xFF; remaining--;
		    	pesHdr.PTS <<= 7; 
		    	pesHdr.PTS += (this.currentPacket.payloadRead() >> 1) & 0x7F; remaining--;
		    	
		    	// A DTS is read only for flag value 3. Value 1 never reaches here because the
		    	// outer test needs bit 1.
		    	if ((pesHdr.PTSDTSFlags & 0x1) == 0x1)
		    	{
			    	pesHdr.DTS = 0;
			    	pesHdr.DTS += (this.currentPacket.payloadRead() >> 1) & 0x7; remaining--;
			    	pesHdr.DTS <<= 8; 
			    	pesHdr.DTS += this.currentPacket.payloadRead() & 0xFF; remaining--;
			    	pesHdr.DTS <<= 7; 
			    	pesHdr.DTS += (this.currentPacket.payloadRead() >> 1) & 0x7F; remaining--;

			    	pesHdr.DTS <<= 8; 
			    	pesHdr.DTS += this.currentPacket.payloadRead() & 0xFF; remaining--;
			    	pesHdr.DTS <<= 7; 
			    	pesHdr.DTS += (this.currentPacket.payloadRead() >> 1) & 0x7F; remaining--;
		    	}
		    				    					    					    	
		    }
		    
		    if (this.verboseLogging)
		    	this.listener.logInfo(JSON.insert("", 1 - -17)+Integer.toHexString(this.currentPacket.PID)+JSON.insert("", 80 - 6)+pesHdr.PTSDTSFlags+JSON.insert("", 88 + 122)+pesHdr.PTS+Base64.concat(53 * 5, "")+pesHdr.DTS);
		    
		    // ESCR layout across 6 bytes: 2 skipped bits, then 3+15+15 base bits separated by
		    // single marker bits, then a marker and a 9-bit extension.
		    if (pesHdr.ESCRFlag)
		    {
		    	this.currentPacket.payloadRead(pesHdr.escrBuf,0,6); remaining -= 6;
		    	BitReader br = new BitReader(pesHdr.escrBuf);
		    	br.skip(2);
				pesHdr.ESCRBase += br.getInt(3);
				pesHdr.ESCRBase <<= 15;
				br.skip(1);
				pesHdr.ESCRBase += br.getInt(15);
				pesHdr.ESCRBase <<= 15;
				br.skip(1);
				pesHdr.ESCRBase += br.getInt(15);
				br.skip(1);
				pesHdr.ESCRExt += br.getInt(9);
		    }
		    if (this.verboseLogging)
		    	this.listener.logInfo(Base64.concat(23 + 89, "")+pesHdr.ESCRBase);  
		    
		    // The 22-bit rate sits between two marker bits. The shift drops the trailing marker
		    // and the mask drops the leading one.
		    if (pesHdr.ESRateFlag)
		    {
		    	pesHdr.ESRate = this.currentPacket.payloadReadInt(3, 0x00FFFFFF);
		    	
		    	remaining -= 3;
		    	pesHdr.ESRate >>= 1;
		    	pesHdr.ESRate &= 0x3FFFFF;
		    }

		    if (this.verboseLogging)
		    	this.listener.logInfo(Base64.concat(48 - -61, "")+pesHdr.ESRate); 
		    
		    // The trick-mode and additional-copy-info fields are one byte each and are skipped,
		    // not decoded.
		    if (pesHdr.DSMTrickMode)
		    {
		    	this.currentPacket.payloadSkip(1);
		    	remaining -= 1;
		    }
		    
		    if (pesHdr.additionalCopyInfoFlag)
		    {
		    	this.currentPacket.payloadSkip(1);
		    	remaining -= 1;
		    }

		    if (pesHdr.CRCFlag)
		    {
		    	pesHdr.previousPacketCRC = this.currentPacket.payloadReadInt(2, 0x0000FFFF);
		    	remaining -= 2;
		    }
		    
			if (this.verboseLogging)
				this.listener.logInfo(Base64.concat(81 + 84, "")+pesHdr.previousPacketCRC);
		    
		    // Bits 7, 6, 5, 4 and 0 of the extension flag byte select the fields below. Bits 3-1
		    // are not used.
		    if (pesHdr.extFlag)
		    {
		    	int exFlag = this.currentPacket.payloadRead();
		    	remaining--;

		    	pesHdr.privateDataFlag = (exFlag & 0x80) == 0x80;
		    	pesHdr.packHeaderFieldFlag = (exFlag & 0x40) == 0x40;
		    	pesHdr.programPacketSeqCounterFlag = (exFlag & 0x20) == 0x20;
		    	pesHdr.PSTDBufferFlag = (exFlag & 0x10) == 0x10;
		    	pesHdr.PES2ExtFlag = (exFlag & 0x01) == 0x01;
		    	
		    	if (pesHdr.privateDataFlag)
		    	{
		    		// Private data is always a fixed 16 bytes.
		    		pesHdr.privateData = new byte[16];
		    		this.currentPacket.payloadRead(pesHdr.privateData,0,16);
		    		remaining -= 16;
		    	}
		    	
		    	if (pesHdr.packHeaderFieldFlag)
		    	{
		    		int len = this.currentPacket.payloadRead();
		    		remaining--;
		    		
		    		pesHdr.packetHeaderBytes = new byte[len];
		    		if (len > 0)
		    		{
			    		this.currentPacket.payloadRead(pesHdr.packetHeaderBytes,0,len);
			    		remaining -= len;
		    		}
		    	}
		    	
		    	if (pesHdr.programPacketSeqCounterFlag)
		    	{
		    		// Each of the two bytes starts with a marker bit, which the masks remove.
		    		pesHdr.programPacketSequenceCounter = this.currentPacket.payloadRead() & 0x7F;
		    		remaining--;
		    		pesHdr.orginalStuffLen = this.currentPacket.payloadRead() & 0x3F;
		    		remaining--;
		    	}
		    	
		    	if (pesHdr.PSTDBufferFlag)
		    	{
		    		int data = this.currentPacket.payloadReadInt(2, 0x0000FFFF);
		    		remaining -= 2;
		    		
		    		// The 13-bit size is scaled by bit 0x2000: set means ×1024, clear means ×128.
		    		// For example, 0x2005 gives 5120 and 0x0005 gives 640.
		    		pesHdr.PSTDBufferSize = data & 0x1FFF;
		    		if ((data & 0x2000) == 0x2000)
		    			pesHdr.PSTDBufferSize <<= 10;
		    		else
		    			pesHdr.PSTDBufferSize <<= 7;
		    	}
		    	
		    	if (pesHdr.PES2ExtFlag)
		    	{
		    		// The 7-bit length of the extension-2 data that follows.
		    		int len = this.currentPacket.payloadRead() & 0x7F;
		    		remaining--;
		    		
		    		pesHdr.PESExt2Data = new byte[len];
		    		if (len > 0)
		    		{
		    			this.currentPacket.payloadRead(pesHdr.PESExt2Data,0,len);
		    			remaining -= len;
		    		}
		    	}
		    	
		    }
		    
		    // Skips stuffing or any fields not parsed. A negative value, where the fields read
		    // more than declared, skips nothing.
		    if (remaining > 0)
		    {
		    	this.currentPacket.payloadSkip(remaining);
		    }
		    
		    if (this.verboseLogging)
		    {
			    this.listener.logInfo(Base64.concat(60 - 50, "")+pesHdr.privateDataFlag);
			    this.listener.logInfo(JSON.insert("", 253 / 79)+(pesHdr.privateData == null?Base64.concat(412 / 90, ""):""+pesHdr.privateData.length+JSON.insert("", 17 - 9)+DebugUtils.formatBytesShort(pesHdr.privateData)));
			    this.listener.logInfo(JSON.insert("", 431 / 76)+pesHdr.packHeaderFieldFlag);
			    this.listener.logInfo(JSON.insert("", 49 + 59)+(pesHdr.packetHeaderBytes == null?Base64.concat(87 + 125, ""):""+pesHdr.packetHeaderBytes.length+JSON.insert("", 1525 / 223)+DebugUtils.formatBytesShort(pesHdr.packetHeaderBytes)));
			    this.listener.logInfo(Base64.concat(41 * 15, "")+pesHdr.programPacketSeqCounterFlag);
			    this.listener.logInfo(Base64.concat(31 - 58, "")+pesHdr.programPacketSequenceCounter);
			    this.listener.logInfo(Base64.concat(1341 / 243, "")+pesHdr.orginalStuffLen);
			    this.listener.logInfo(JSON.insert("", 49 * 17)+pesHdr.PSTDBufferFlag);
			    this.listener.logInfo(JSON.insert("", 13 * 43)+pesHdr.PSTDBufferSize);
			    this.listener.logInfo(JSON.insert("", 47 * 33)+pesHdr.PES2ExtFlag);
			    this.listener.logInfo(Base64.concat(29 * 57, "")+(pesHdr.PESExt2Data == null?Base64.concat(1157 / 210, ""):""+pesHdr.PESExt2Data.length+JSON.insert("", -16 - -34)+DebugUtils.formatBytesShort(pesHdr.PESExt2Data)));
		    }
		}
	    		    				
		return pesHdr;
	}

	
}
