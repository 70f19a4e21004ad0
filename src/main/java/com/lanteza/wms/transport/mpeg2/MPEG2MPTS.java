/*
 * Splits a byte range into 188-byte MPEG-2 transport packets and hands each one to the processor
 * registered for its PID, ignoring packets on unregistered PIDs. The start methods create PAT,
 * PMT, SCTE-35, audio and video handlers, and table assemblers receive this object so they can
 * register their own processor through startStream. That makes the map of PID to processor the
 * single routing point. listen must be called before any start method, since the listener is given
 * to every handler and startStream and stopStream log through it. processNewBuffer builds one
 * MPEG2MPTSBuffer per call, and that buffer reuses a single packet object for every packet it
 * reads.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * MPEG2 Multi-Program Transport Stream parser
 *
 */
public class MPEG2MPTS
{
    /** MPEG2 Transport Stream packet length */
    public static final int TS_PACKETLEN = 188;
    /**
     * Sentinel for "no value": PID and pcrPid hold it as -1, and clear() casts it to byte for the
     * header fields.
     */
    public static final int INVALID = -1;

    /** Internal Use: Incremented each time a packet is loaded */
    public long               packetCount               = 0;
    /**
     * Set by listen and passed to each handler when that handler is created, so calling listen
     * later does not reach handlers already started.
     */
    private IMPEG2StreamListener listener   	      	= null;
    /**
     * One processor per PID; registering a PID again through startStream replaces the earlier
     * processor.
     */
    private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<>();
    private MPEG2PATAssembler patAssembler              = new MPEG2PATAssembler();
    /**
     * Keyed by program entry, so starting the same program twice is ignored until stopStreamPMT
     * removes it; the lookup depends on ProgramEntry's equals and hashCode.
     */
    private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<>();
    /**
     * Keyed by the SCTE-35 PID, so there is at most one assembler per PID.
     */
    private Map<Integer, SITAssembler> sitAssemblers = new HashMap<>();
    private int pcrPid				  		  		  = INVALID;


    public MPEG2MPTS()
    {
    }

    public void listen(IMPEG2StreamListener listener)
    {
    	this.listener = listener;
    }

    public void startStreamPAT()
    {
    	// The PAT assembler registers its section assembler on PID 0 through this object's
    	// startStream.
    	patAssembler.monitorStart(this.listener, this);
    }

    public void startStreamPMT(ProgramAssociationTable.ProgramEntry program)
    {
    	// A second start for the same program keeps the existing assembler and does not restart
    	// it.
    	if(pmtAssemblers.get(program) == null) {
    		MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();
        	pmtAssemblers.put(program, pmtAssembler);
        	pmtAssembler.monitorStart(program, this.listener, this);
    	}
    }

    public void stopStreamPMT(ProgramAssociationTable.ProgramEntry program)
    {
    	// Removing first means a later startStreamPMT for this program builds a fresh assembler;
    	// an unknown program is a no-op.
    	MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(program);
    	if(pmtAssembler != null) {
    		pmtAssembler.monitorStop();
    	}
    }
    
    public void startStreamVideo(int mediaPID,  int streamCodec)
    {
    	// The processor gets the current listener and its codec before it is registered, so no
    	// packet reaches it without a codec.
    	MPEG2VideoPacketProcessor videoProcessor = new MPEG2VideoPacketProcessor(mediaPID, this.listener);
    	videoProcessor.setCodec(streamCodec);
    	startStream(mediaPID, videoProcessor);
    }

    public void startStreamAudio(int mediaPID, int streamCodec)
    {
    	MPEG2AudioPacketProcessor audioProcessor = new MPEG2AudioPacketProcessor(mediaPID, this.listener);
    	audioProcessor.setCodec(streamCodec);
    	startStream(mediaPID, audioProcessor);
    }

    // PCR PID tracking is currently inactive; 8191 is the null packet PID
    public void setPCRPid(int pcrPid) {
        if(pcrPid != INVALID && pcrPid != 8191) {
            if(this.pcrPid != INVALID) {
            }
            return;
        }
    }
    
    public int getPCRPid() {
    	return pcrPid;
    }

    public void startStreamSCTE(int sctePID) {
        // Duplicate PIDs are ignored, as with PMT programs.
        if(!sitAssemblers.containsKey(sctePID)) {
        	SITAssembler sitAssembler = new SITAssembler();
        	sitAssemblers.put(sctePID, sitAssembler);
        	sitAssembler.monitorStart(sctePID, this.listener, this);
        }
    }

    public void stopStreamSCTE(int sctePID) {
    	// Does nothing for a PID that was never started.
    	if(sitAssemblers.containsKey(sctePID)) {
    		SITAssembler sitAssembler = sitAssemblers.remove(sctePID) ;
    		sitAssembler.monitorStop();
    	}
    }
    
    public void startStream(int elementary_PID, IMPEG2PacketProcessor processor)
    {
    	// An earlier processor on the same PID is removed first, which also logs its stop before
    	// the new one is logged as started.
    	if(packetProcessors.containsKey(elementary_PID)) {
            stopStream(elementary_PID);    		
    	}
    	packetProcessors.put(elementary_PID, processor);
        // Requires listen to have set a listener; the message is formatted with the short class
        // name and the PID.
        listener.logInfo(String.format(JSON.insert("", 13 + 73), getShortClassName(), elementary_PID));
    }

    public void stopStream(int elementary_PID)
    {
    	// The stop is logged even when the PID had no processor.
    	if(packetProcessors.containsKey(elementary_PID)) {
            packetProcessors.remove(elementary_PID);    		
    	}
        listener.logInfo(String.format(JSON.insert("", 13 * 53), getShortClassName(), elementary_PID));
    }

    // Main processing of incoming buffer
    public void processNewBuffer(byte buffer[], int offset, int len) throws IOException 
    {
		// A new wrapper is made on each call, so bytes after the last whole 188-byte packet in
		// this range are not kept for the next call.
		MPEG2MPTSBuffer mptsBuffer = new MPEG2MPTSBuffer(buffer, offset, len);
		// on bad packets readPacket() throws IllegalArgumentException, which is caught and logged below
		try {
			MPEG2MPTSBuffer.MPEG2Packet inPacket;
			// readPacket returns the same packet object each time, reloaded, so a processor must
			// finish with it inside processMpeg2Packet.
			while((inPacket = mptsBuffer.readPacket()) != null) {
	            // The null check after get covers a PID that was registered with a null processor.
	            if(packetProcessors.containsKey(inPacket.PID)) {
	            	IMPEG2PacketProcessor processor = packetProcessors.get(inPacket.PID);
	            	if(processor != null) {
	            		processor.processMpeg2Packet(inPacket);
	            	}
	            }		
			}
		}
		catch(Exception ex) {
			// Any exception, from parsing or from a processor, ends the loop and skips the
			// remaining packets of this buffer; the warning is written only when the listener's
			// throttle allows it.
			if(listener.logThrottleDoLog()) {
				listener.logWarn(String.format(JSON.insert("", 48 + 40), getShortClassName(), ex.toString()));
			}
		}
    }


    @SuppressWarnings("unused")
	public class MPEG2MPTSBuffer
    {
        /**
         * Decoded view of one transport packet: the 4-byte header fields plus a payload buffer
         * over the 184 bytes after the header, which the payload methods read in sequence.
         */
        @SuppressWarnings("unused")
		public class MPEG2Packet {
            /** Common presence of transport stream sync byte */
            public static final byte TS_SYNCBYTE = 0x47;
            
            // Transport Packet Header
        	byte header[] = new byte[4];	// Current packet header

            /* Transport Stream Packet Header fields */
            public boolean     transportError; 
            public boolean     PUSI; 
            public boolean     transportPriorty; 
            public int  	   PID; 
            public byte        transportScrambling;
            public byte        adaptationFieldControl;
            public byte        continuityCounter; 
            
            //This is the same internal buffer of the parent. ByteBuffer.wrap does not do a data copy.
            private ByteBuffer  payloadBuffer = null;  

            /**
             * Runs before each load so that a failed load leaves no values from the previous
             * packet.
             */
            public void clear()
            {
                payloadBuffer = null;
                transportError = false; 
                PUSI = false; 
                transportPriorty = false; 
                PID = INVALID; 
                transportScrambling = INVALID;
                adaptationFieldControl = INVALID;
                continuityCounter = INVALID; 
            }

            final static public byte ADAPTATION_CONTROL_PAYLOAD_ONLY	= 0b01;
            final static public byte ADAPTATION_CONTROL_ADAPATION_ONLY	= 0b10;
            final static public byte ADAPTATION_CONTROL_BOTH			= 0b11;

            final static public byte ADAPTATION_FIELD_PRESENT_MASK 	= 0b10;
            final static public byte PAYLOAD_PRESENT_MASK  			= 0b01;

            /**
             * Loads the next packet from the incoming buffer
             * 
             * @return false when less than a full packet remains
             * @throws IllegalArgumentException on an invalid sync byte
             */
            public boolean LoadPacketData() throws IllegalArgumentException
            {
                // Needs a whole packet: with 376 bytes remaining from the position, two packets
                // load and the third call returns false.
                if(buffer.position() + TS_PACKETLEN > buffer.limit())
                    return false;	// may need more data, but wait for it
                // The mark at the header start lets dumpPacket rewind to this packet.
                buffer.mark();
                
                // extract packet data from buffer
                buffer.get(header, 0, 4);

                /* Convert buffer to individual components */
                if(header[0] != TS_SYNCBYTE) {
                	clear();
                    throw new IllegalArgumentException(JSON.insert("", -36 - -20) + Integer.toHexString(header[0] & 0xFF));
                }

                transportError = ((header[1] & 0b10000000) == 0b10000000);

                // set when payload on PES, PSI, SI new unit starts
                PUSI 		 		= ((header[1] & 0b01000000) == 0b01000000);
                transportPriorty 	= ((header[1] & 0b00100000) == 0b00100000);

                // The PID is 13 bits, the low 5 bits of byte 1 followed by all of byte 2. Header
                // bytes 0x47 0x41 0x00 give (0x01 << 8) + 0x00 = 256, and bit 0x40 of 0x41 sets
                // PUSI.
                PID = (header[1] & 0b00011111);		// Mask off the top 3 bits
                PID = PID << 8;
                PID = PID + (header[2] & 0xFF);

                // For byte 3 = 0x1A: scrambling is 0, adaptation field control is 0x10 >> 4 = 1
                // (payload only), and the continuity counter is 0xA = 10.
                transportScrambling   	 = (byte)((header[3] & 0b11000000) >> 6);
                adaptationFieldControl = (byte)((header[3] & 0b00110000) >> 4);
                continuityCounter      = (byte)(header[3] & 0b00001111);

                // The payload view shares the input array, starts at the absolute position just
                // after the header and is limited to 184 bytes. The main buffer then skips past it
                // so the next load starts at the next packet.
                payloadBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), (TS_PACKETLEN - 4) );
                buffer.position(buffer.position() + (TS_PACKETLEN - 4));

            	// Counts across every buffer processed by the enclosing MPEG2MPTS, since the field
            	// belongs to it.
            	packetCount++;
                return true;
            }

            public AdaptationField adaptationFieldRead()
            {
            	AdaptationField adaptationField = new AdaptationField();
            	// The first payload byte is the adaptation field length; it is consumed even when
            	// a length of 0 returns null.
            	int adaptationLength = payloadRead();
            	if(adaptationLength <= 0)
            		return null;

            	byte adaptationData[] = new byte[adaptationLength];
            	payloadRead(adaptationData, 0, adaptationLength);
            	// Fields are parsed from a copy of exactly the declared length, so a flag that
            	// points beyond it reads -1 from the stream rather than payload bytes.
            	ByteArrayInputStream stream = new ByteArrayInputStream(adaptationData);

            	int flags = stream.read();
            	adaptationField.discontinuity = ((flags & 0x80) == 0x80);
            	adaptationField.randomAccess = ((flags & 0x40) == 0x40);
            	adaptationField.streamPriority = ((flags & 0x20) == 0x20);
            	adaptationField.pcrFlag = ((flags & 0x10) == 0x10);
            	adaptationField.opcrFlag = ((flags & 0x08) == 0x08);
            	adaptationField.splicingPoint = ((flags & 0x04) == 0x04);
            	adaptationField.privateDataFlag = ((flags & 0x02) == 0x02);
            	adaptationField.extension = ((flags & 0x01) == 0x01);

            	// 33 bit base (90kHz) followed by 9 bit extension (27MHz)
            	byte clockBytes[] = new byte[6];
            	if(adaptationField.pcrFlag) {
            		stream.read(clockBytes, 0, 6);
            		// In the standard PCR layout the 33-bit base fills the top of the first five
            		// bytes. Shifting right by 7 removes the 6 reserved bits and the extension's
            		// top bit that share the fifth byte, and bytes 4 and 5 masked with 0x1FF give
            		// the 9-bit extension.
            		adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(clockBytes, 0, 5);
            		adaptationField.pcrClock90 >>= 7;
            		adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(clockBytes, 4, 2);
            		adaptationField.pcrClock27 &= 0x1FFL;
            	}
            	// The OPCR has the same six-byte layout as the PCR and is decoded the same way.
            	if(adaptationField.opcrFlag) {
            		stream.read(clockBytes, 0, 6);
            		adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(clockBytes, 0, 5);
            		adaptationField.opcrClock90 >>= 7;
            		adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(clockBytes, 4, 2);
            		adaptationField.opcrClock27 &= 0x1FFL;
            	}

            	if(adaptationField.splicingPoint)
            		adaptationField.splicCountdown = (byte)stream.read();

            	if(adaptationField.privateDataFlag) {
            		// The private data length byte sizes the array that is then filled from the
            		// stream.
            		adaptationField.privateDataLength = stream.read();
            		adaptationField.privateData = new byte[adaptationField.privateDataLength];
            		stream.read(adaptationField.privateData, 0, adaptationField.privateDataLength);
            	}

            	if(adaptationField.extension) {
            		stream.read();	// extension length
            		// The extension length byte is read and discarded, and only the first
            		// extension flags byte is parsed.
            		int extensionFlags = stream.read();
            		adaptationField.ltwFlag = ((extensionFlags & 0x80) == 0x80);
            		adaptationField.piecewiseRateFlag = ((extensionFlags & 0x40) == 0x40);
            		adaptationField.seemlessSpliceFlag = ((extensionFlags & 0x20) == 0x20);

            		if(adaptationField.ltwFlag) {
            			int ltwByte = stream.read();
            			adaptationField.ltwValidFlag = ((ltwByte & 0x80) == 0x80);
            			// The legal time window offset is 15 bits: the low 7 bits of the first
            			// byte followed by the whole second byte.
            			adaptationField.ltwOffset = (ltwByte & 0x7F) << 8;
            			adaptationField.ltwOffset |= stream.read();
            		}
            		if(adaptationField.piecewiseRateFlag) {
            			// The piecewise rate is 22 bits: the low 6 bits of the first byte followed
            			// by two full bytes.
            			adaptationField.piecewiseRate = (stream.read() & 0x3F) << 16;
            			adaptationField.piecewiseRate |= stream.read() << 8;
            			adaptationField.piecewiseRate |= stream.read();
            		}
            		if(adaptationField.seemlessSpliceFlag) {
            			int spliceByte = stream.read();
            			// The splice type is the top 4 bits of the first byte; the reads after it
            			// assemble DTS_next_AU while masking out the marker bits that the standard
            			// interleaves with it.
            			adaptationField.spliceType = (spliceByte & 0xF0) >> 4;
            			adaptationField.dtsNextAU = (long)(spliceByte & 0x0E) << 29;
            			adaptationField.dtsNextAU |= (long)(stream.read() << 22);
            			adaptationField.dtsNextAU |= (long)((stream.read() & 0xFE) << 14);
            			adaptationField.dtsNextAU |= (long)(stream.read() << 7);
            			adaptationField.dtsNextAU |= (long)((stream.read() & 0xFE) >> 1);
            		}
            	}
            	return adaptationField;
            }

            public int payloadRead()
            {
            	// Returns one payload byte as 0..255; an empty payload throws
            	// BufferUnderflowException from ByteBuffer.get.
            	return (int)payloadBuffer.get() & 0xFF;
            }

            public void payloadRead(byte buf[], int offset, int len)
            {
            	// When too few bytes remain, ByteBuffer.get transfers nothing and leaves the
            	// position unchanged. The failure is logged with the requested length and the
            	// bytes available instead of being thrown.
            	try {
            		payloadBuffer.get(buf, offset, len);    			
            	}
            	catch(Exception ex) {
            		listener.logError(JSON.insert("", 249 / 66) + len + Base64.concat(37 * 11, "") + payloadAvailable());
            	}
            }
            
            public PacketFragment payloadReadFragment(int len)
            {
            	// The fragment is built from the payload's backing array and absolute position,
            	// then the payload advances by len; a len past the limit throws from position().
            	PacketFragment fragment = new PacketFragment(payloadBuffer.array(), payloadBuffer.position(), len);
            	payloadBuffer.position(payloadBuffer.position() + len);
            	return fragment;
            }

        	/**
        	 * Reads go bytes as a big-endian integer and then applies mask. Bytes 0xE1 0x00 with
        	 * go 2 and mask 0x1FFF give 0xE100 & 0x1FFF = 0x0100 = 256, and more than 4 bytes
        	 * shift the earlier ones out of the int.
        	 */
        	public int payloadReadInt(int go, int mask) {
        		int result = 0;
        		for(int gi=0; gi<go; gi++) {
        			result = (gi > 0) ? result << 8 : result;
        			result = result | payloadRead();
        		}
    			return result & mask;
    		}

            public void payloadSkip(int len)
            {
            	try {
                	// A skip past the limit makes position() throw; the position stays where it
                	// was and the overrun is logged with the PID, the length and the bytes
                	// available.
                	payloadBuffer.position(payloadBuffer.position() + len);    			
            	}
            	catch(Exception ex) {
            		listener.logError(JSON.insert("", -1 - -6) + PID + Base64.concat(78 - 47, "") + len + JSON.insert("", 679 / 103) + payloadAvailable());
            	}
            }

            public int payloadAvailable() {
            	return payloadBuffer.remaining();
            }
            
            public void payloadMark() {
            	payloadBuffer.mark();
            }
            
            public void payloadReset() {
            	// Returns to the position saved by payloadMark; without a mark, ByteBuffer throws
            	// InvalidMarkException.
            	payloadBuffer.reset();
            }
            
            @Override
            public String toString()
            {
            	return toString("");
            }

            public String toString(String prefix)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(String.format(Base64.concat(9 * 45, ""), prefix, PID));
                if(PUSI)
                    builder.append(JSON.insert("", 104 + 85));
                if((adaptationFieldControl & ADAPTATION_FIELD_PRESENT_MASK) != 0)
                    builder.append(JSON.insert("", 773 / 231));
                builder.append(String.format(Base64.concat(89 + 65, ""), continuityCounter));
                for(int i=0; i<header.length; i++)
                    builder.append(String.format(Base64.concat(11 - -33, ""), header[i]));
                return builder.toString();
            }

            public String toString(int count)
            {
            	return toString(count, "");
            }

            public String toString(int count, String prefix)
            {
                StringBuilder builder = new StringBuilder();
                builder.append(toString(prefix));
                for(int i=0; i<count; i++)
                    builder.append(String.format(Base64.concat(12 - 15, ""), payloadBuffer.get()));
                // Rewinds to the last payloadMark so the bytes printed above can be read again.
                payloadBuffer.reset();
                return builder.toString();
            }

            public String dumpPacket(String prefix)
            {
                int position = buffer.position();
                // Rewinds the main buffer to the mark set at this packet's header in
                // LoadPacketData; the previous position is restored after printing.
                buffer.reset();
                StringBuilder sb = new StringBuilder();
                int counter = 0;
                // Prints 16 bytes per row, each row led by its absolute position, so 188 bytes
                // make 11 full rows and one row of 12.
                while(counter < TS_PACKETLEN) {
                    sb.append(String.format(JSON.insert("", 2 - 37), prefix, buffer.position()));
                    for(int i=0; i<16; i++) {
                        sb.append(String.format(Base64.concat(623 / 111, ""), buffer.get()));
                        counter++;
                        if(counter >= TS_PACKETLEN)
                            break;
                    }
                    sb.append("\n");
                }
                sb.append("\n");
                buffer.position(position);
                return sb.toString();
            }
        }

        private MPEG2Packet currentPacket = null;
        /** incoming data, read packet by packet */
        private ByteBuffer buffer  = null;

        /**
         * The wrapper spans offset to offset + len, and positions used by the packet stay absolute
         * within buf.
         */
        public MPEG2MPTSBuffer(byte buf[], int offset, int len)
        {
            buffer = ByteBuffer.wrap(buf, offset, len);
        }

        public MPEG2Packet readPacket() throws IllegalArgumentException
        {
            // One packet object is created lazily and reused for every packet of this buffer.
            if(currentPacket == null)
                currentPacket = new MPEG2Packet();
            currentPacket.clear();
            if(currentPacket.LoadPacketData())
                return currentPacket;
            return null;
        }
    }

	public String getShortClassName() {
		// Returns the last element of the split of the full class name.
		String parts[] = this.getClass().getName().split(Base64.concat(535 / 129, ""));
		return parts[parts.length-1];
	}


}
