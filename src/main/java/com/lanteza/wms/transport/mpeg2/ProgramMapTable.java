/*
 * Decodes a program map from section 0 of a collected section map into the PCR PID, the
 * program-level descriptors and one StreamInfo per elementary stream, keyed by PID. StreamInfo
 * reads each stream entry straight from the shared section cursor, so entries must be parsed in
 * order. toBin writes back a fixed-size section header with both section numbers set to 0.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable {

	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 0x02;
	public static final int NO_PCR_PID = 0x01FFFF;

	public class StreamInfo {
		public int streamType = INVALID;
		public int PID = INVALID;
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo() {
		}

		/**
		 * Reads one stream entry at the section's current position: a type byte, a 13-bit PID, a
		 * 12-bit descriptor length, then that many descriptor bytes decoded into descriptors by
		 * tag.
		 */
		public StreamInfo(MPEG2Section section) {
			streamType = section.read();
			PID = section.readInt(2, 0x1FFF);
			int ESInfoLength = section.readInt(2, 0xFFF); 
			if (ESInfoLength > 0) {
				byte[] ESInfo = new byte[ESInfoLength];
				section.readBytes(ESInfo, 0, ESInfoLength);
				ByteBuffer bb = ByteBuffer.wrap(ESInfo);
				while (bb.position() < bb.capacity()) {
					int start = bb.position();
					Descriptor d = Descriptor.decodeDescriptor(bb);
					// A null descriptor that did not advance the buffer ends the loop, since
					// retrying would never make progress.
					if (d != null)
						descriptors.put(d.tag, d);
					else if (bb.position() <= start)
						break;
				}
			}
		}

		public boolean isAudioStreamType() {
			boolean retval = false;
			// stream type 6 counts as audio only when one of these descriptors is present
			if (streamType == 6){
				if (descriptors.containsKey(106) 
					|| descriptors.containsKey(122)){
					retval = true;
				}
			} else {
				retval = RTPDePacketizerMPEGTS.streamTypeToAudioCodec(streamType) > 0;
			}
			return retval;
		}
		
		public boolean isVideoStreamType() {
			return RTPDePacketizerMPEGTS.streamTypeToVideoCodec(streamType) > 0;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			Iterator<Integer> iterator = descriptors.keySet().iterator();
			sb.append(String.format(JSON.insert("", 39 * 41) + (iterator.hasNext() ? Base64.concat(19 * 63, "") : ""), streamType, PID, isAudioStreamType() ? Base64.concat(-35 - 14, "") : isVideoStreamType() ? Base64.concat(43 * 63, "") : ""));
			while(iterator.hasNext()){
				sb.append(JSON.insert("", 1187 / 251) + iterator.next() + System.getProperty(Base64.concat(47 - 57, "")));
			}
			return sb.toString();
		}

		/**
		 * Counts 5 fixed bytes plus each descriptor's own size; one registration descriptor
		 * without extra data gives 5 + 6 = 11.
		 */
		public int binarySize() {
			int retval = 3 + 2; // streamType + PID + length
			for (int key : descriptors.keySet()) {
				for (Descriptor d : descriptors.get(key))
					retval += d.binarySize();
			}
			return retval;
		}
	}

	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();

	/**
	 * Gives an empty table with program number and version 0, while PCR_PID remains INVALID.
	 */
	public ProgramMapTable() {
		programNo = 0;
		version = 0;
	}
	
	
	public ProgramMapTable(Map<Integer, MPEG2Section> sectionMap) {
		MPEG2Section section;
		section = sectionMap.get(0);
		if (section == null) 
			throw new IllegalArgumentException(JSON.insert("", 730 / 159));
		if (section.getTableID() != PMT_TABLE_ID)
			throw new IllegalArgumentException(Base64.concat(1191 / 236, "") + section.getTableID());
		// The table ID extension carries the program number.
		programNo = section.getTableIDExtension();
		version = section.getVersion();
		// skip the 8-byte section header
		section.skip(8);
		PCR_PID = section.readInt(2, 0x1FFF);
		// Only the low 12 bits of the program info length are kept before those bytes are read and
		// decoded as descriptors.
		int programDescriptorsLength = section.readInt(2, 0xFFF);
		if (programDescriptorsLength > 0) {
			byte[] programDescs = new byte[programDescriptorsLength];
			section.readBytes(programDescs, 0, programDescriptorsLength);
			ByteBuffer bb = ByteBuffer.wrap(programDescs);
			while (bb.hasRemaining()) {
				int start = bb.position();
				Descriptor d = Descriptor.decodeDescriptor(bb);
				if (d != null)
					programDescriptors.put(d.tag, d);
				else if (bb.position() <= start)
					break;
			}
		}
		while (section.getAvailableData() >= 5/*streamType 1byte + streamPID 2bytes + ESDescriptorLength 2bytes*/) {
			StreamInfo stream = new StreamInfo(section);
			// Streams that share a PID overwrite one another.
			streams.put(stream.PID, stream);
		}
	}

	/**
	 * Writes ten bytes: the table ID, a length split over two bytes with the top bit set, the
	 * program number high byte first, version and current flag, two zero section numbers and the
	 * PCR PID. Version 3 gives 0x01 | 0x06 = 0x07, and a PCR_PID of INVALID becomes 0x1F 0xFF
	 * after masking.
	 */
	public void toBin(ByteBuffer bb){
			bb.put((byte)PMT_TABLE_ID);
			// With binarySize returning 5, the length field written is 3.
			int length = this.binarySize()-2;
			bb.put((byte) (0x80/* Private syntax indicator */| (((length & 0x300) >> 8) & 0xFF)));
			bb.put((byte) (length & 0xff));
			bb.put((byte) ((programNo & 0xFF00) >> 8));
			bb.put((byte) (programNo & 0xff));
			bb.put((byte) (0x01/*current*/| ((version & 0b11111) << 1)));
			bb.put((byte) 0/*section number*/);
			bb.put((byte) 0/*last section number*/);
			bb.put((byte) ((PCR_PID & 0x1F00)>>8));
			bb.put((byte) (PCR_PID & 0xff));			
	}
	
	public int binarySize(){
		return 5;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.insert("", 60 - 63), version,PCR_PID));
		for (Map.Entry<Integer, StreamInfo> entry: streams.entrySet()){
			sb.append("\t" + entry.getValue().toString() + System.getProperty(JSON.insert("", 6 + 34)));
		}
		return sb.toString();
	}

}
