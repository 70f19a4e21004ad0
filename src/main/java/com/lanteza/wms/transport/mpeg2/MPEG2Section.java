/*
 * Accumulates one MPEG-2 section from chunks of input, then serves it as a byte stream to table
 * parsers. write fills a 4096-byte buffer until the header's section length says the section is
 * complete. The read, readInt, readBytes and skip calls switch the same buffer into read mode on
 * first use. parseHeader decodes header fields lazily from the first eight bytes and caches them,
 * so the getters work in either mode and on partial headers. Calling write again after reading
 * compacts away the bytes already consumed.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section {
	private ByteBuffer buffer = null;
	private boolean writing = true;
	protected int continuityCounter = -1;

	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = 0x03;

	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;

	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = 0x3E;

	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK = 0x01;

	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;

	/**
	 * Each header field stays -1 until parseHeader sees enough bytes to decode it, and its getter
	 * retries the parse while the field is -1.
	 */
	private int tableID = -1;
	private int sectionLength = -1;
	private int tableIDExtension = -1;
	private int version = -1;
	private int currentNext = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;
	private int crcStatus = -1;

	public MPEG2Section() {
	}
	
	/**
	 * Decodes whatever header fields the bytes so far cover, without moving the caller's position.
	 * In write mode the buffer is flipped to expose the written bytes. Afterwards it is rewound
	 * and compacted, which puts position back at the end of the data and limit at capacity before
	 * the saved position is restored.
	 */
	private final void parseHeader(){
		
		int curPos = buffer.position();
		
		if (writing)
			buffer.flip();
		else
			buffer.position(0);

		byte[] headers = new byte[buffer.limit()>8?8:buffer.limit()];
		buffer.get(headers, 0, headers.length);
		// fall through: each header length decodes every field it fully contains
		switch (headers.length) {
			default:
				lastSectionNo = headers[LAST_SECTION_OFFSET] & 0xFF;
			case SECTION_OFFSET + 1:
				sectionNo = headers[SECTION_OFFSET] & 0xFF;
			case VERSION_OFFSET + 1:
				// Version lives in bits 1 to 5 of byte 5, so a byte of 0xC3 gives (0x02 >> 1) = 1
				// with the current flag 1.
				version = (headers[VERSION_OFFSET] & VERSION_MASK) >> 1;
				currentNext = headers[CURNEXT_OFFSET] & CURNEXT_MASK;
			case TABLE_ID_EXT_OFFSET + TABLE_ID_EXT_LENGHT:
				tableIDExtension = (headers[TABLE_ID_EXT_OFFSET] & 0xFF) << 8;
				tableIDExtension += headers[TABLE_ID_EXT_OFFSET + 1] & 0xFF;
			case LENGTH_OFFSET + LENGTH_SIZE:
			case LENGTH_OFFSET + LENGTH_SIZE + 1:
				// Only two bits of byte 1 are kept, giving a 10-bit length; bytes 0xB0 0x0D decode
				// to 13.
				sectionLength = (headers[LENGTH_OFFSET] & LENGHT_HIGH_BYTE_MASK) << 8;
				sectionLength += headers[LENGTH_OFFSET + 1] & 0xFF;
			case 1:
			case 2:
				tableID = headers[0] & 0xFF;
			case 0:
				break;
		}
		
		if (writing){
			buffer.rewind();
			buffer.compact();
		}
		buffer.position(curPos);
	}

	/**
	 * Returns how many bytes of data were consumed; bytes past the end of the section are left for
	 * the caller. The first three bytes are copied alone so the length can be parsed, then the
	 * rest up to length plus 3. For a 188-byte chunk whose length field is 176, 3 and then 176
	 * bytes are taken and 179 is returned.
	 */
	public int write(byte[] data) throws IOException {
		int dataRead = 0;
		if (buffer == null) {
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		// Switching back from reading drops the bytes already read and appends after the unread
		// ones.
		if (!writing) {
			buffer.compact();
			writing = true;
		}
		
		if (getSectionLength() == -1) {
			if (data.length >= LENGTH_OFFSET + LENGTH_SIZE) {
				dataRead = LENGTH_OFFSET + LENGTH_SIZE;
			} else {
				dataRead = data.length;
			}
			buffer.put(data,0,dataRead);
		}
		int totalSize = getSectionLength() + LENGTH_OFFSET + LENGTH_SIZE;
		if (buffer.position() < totalSize) {
			int bytesToWrite = totalSize - buffer.position();
			if (bytesToWrite > data.length - dataRead) {
				bytesToWrite = data.length - dataRead;
			}
			buffer.put(data, dataRead, bytesToWrite);
			dataRead += bytesToWrite;
		}
		return dataRead;
	}
	
	public int bytesWritten(){
		if (writing){
			return buffer.position();
		}else{
			return buffer.limit();
		}
	}

	public int getTableID() {
		if (tableID == -1){
			parseHeader();
		}
		return tableID;
	}

	public int getSectionLength() {
		if (sectionLength == -1) {
			parseHeader();
		}
		return sectionLength;
	}

	public int getTableIDExtension() {
		if (tableIDExtension == -1) {
			parseHeader();
		}
		return tableIDExtension;
	}

	public int getVersion() {
		if (version == -1) {
			parseHeader();
		}
		return version;
	}

	public boolean isCurrent() {
		if (currentNext == -1) {
			parseHeader();
		}
		return currentNext == 1;
	}

	public int getSectionNo() {
		if (sectionNo == -1) {
			parseHeader();
		}
		return sectionNo;
	}

	public int getLastSectionNo() {
		if (lastSectionNo == -1) {
			parseHeader();
		}
		return lastSectionNo;
	}

	// the last 4 bytes of a section are not counted as available data
	public int getAvailableData() {
		if (writing)
			return buffer.position() - 4;
		else
			return buffer.limit() - buffer.position() - 4;
	}

	public boolean CRCIsValid() {
		crcStatus = 0;
		return true;
	}
	
	public void rewind(){
		if (!writing)
			buffer.rewind();
	}

	public int read() {
		try {
			if (writing){
				buffer.flip();
				writing = false;
			}
			return buffer.get() & 0xFF;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public int readBytes(byte[] data, int offset, int len) {
		try {
			if (writing){
				buffer.flip();
				writing = false;
			}
			buffer.get(data, offset, len);
		} catch (Exception e) {
			len = 0;
		}
		return len;
	}

	/**
	 * Reads count bytes high byte first and applies mask unless it is -1. Bytes 0xE1 0x00 with
	 * mask 0x1FFF give 0x100, and any read past the data returns 0.
	 */
	public int readInt(int count, int mask) {
		int thisByte = 0;
		int x = 0;
		try {
			if (writing){
				buffer.flip();
				writing = false;
			}
			for (int i = 0; i < count; i++) {
				if (i > 0)
					x <<= 8;
				thisByte = buffer.get() & 0xFF;
				x |= thisByte;
			}
		} catch (Exception e) {
			return 0;
		}

		if (mask != -1)
			x &= mask;
		return x;
	}

	/**
	 * An out-of-range target throws inside position and is ignored, leaving the position
	 * unchanged.
	 */
	public void skip(int bytes) {
		try {
			if (writing){
				buffer.flip();
				writing = false;
			}
			buffer.position(buffer.position()+bytes);
		} catch (Exception e) {
		} 
	}
	
	/**
	 * Uses the raw fields, so any field never parsed prints as -1.
	 */
	@Override
	public String toString() {
		return String.format(JSON.insert("", 44 - 41), tableID) +
				String.format(Base64.concat(26 - -19, ""), sectionLength) +
				String.format(Base64.concat(23 * 41, ""), version) +
				String.format(Base64.concat(75 - 53, ""), sectionNo) +
				String.format(JSON.insert("", 41 * 23), lastSectionNo);
	}

	public String dumpSection(String indent) {
		int originalPosition = buffer.position();
		StringBuilder outstr = new StringBuilder();
		outstr.append(indent + JSON.insert("", 67 - 3));
		try {
			buffer.position(0);
			int byteSum = 0;
			while (byteSum<sectionLength) {
				outstr.append(indent + Base64.concat(111 + 53, ""));
				for (int j = 0; j < 16; j++) {
					outstr.append(String.format(Base64.concat(-60 - -58, ""), read()));
					byteSum++;
					if (byteSum>=sectionLength)
						break;
				}
				outstr.append("\n");
			}
		}
		catch(Exception e){}
		outstr.append("\n");
		buffer.position(originalPosition);
		return outstr.toString();
	}

}
