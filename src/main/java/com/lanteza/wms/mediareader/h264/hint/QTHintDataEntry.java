/*
 * Holds one data entry of a hint packet and copies its bytes into an outgoing packet buffer.
 * QTHintEntries.parseEntry fills the public fields, and dataSource decides which of them matter:
 * immediate entries carry inline bytes, sample entries point at a byte range in a media sample,
 * and sample-description entries only record a location. QTHintEntry sums getPacketSize over its
 * entries and calls fillPacket on each in turn, passing the running write position so entries land
 * back to back after the 12-byte header.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	public byte dataSource = 0;
	public int dataSize = 0;
	/**
	 * Fixed at 14 bytes because parseEntry always copies 14 inline bytes here; only the first
	 * dataSize of them reach a packet.
	 */
	public byte[] data = new byte[14];
	public byte trackRefIndex = 0;
	public int length = 0;
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public int getPacketSize()
	{
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
				return 0;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return dataSize;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
		}
	}

	/**
	 * Unlike getPacketSize, immediate entries count 0 here, so only bytes taken from media are
	 * counted; an immediate entry with dataSize 4 gives 4 there and 0 here.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return length;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return length;
		}
	}
	
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
			case QTHintEntry.DATAMODE_IMMEDIATE:
				return 0;
			case QTHintEntry.DATAMODE_SAMPLE:
				return offset;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				return offset;
		}
	}
	
	/**
	 * Returns how far the caller should advance; for sample entries this is length even when the
	 * read fails, so later entries keep their positions.
	 */
	public int fillPacket(byte[] buf,byte[] sampleBuffer,int pos,RandomAccessFile fileData,QTMediaCursor mediaCursor) throws Exception
	{
		int dataCount = 0;
		
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(data, 0, buf, pos, dataSize);
				dataCount += dataSize;
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				try
				{
					// a negative track reference means the data comes from the sample buffer
					if(trackRefIndex < 0)
					{
						System.arraycopy(sampleBuffer, offset, buf, pos, length);
					}
					else
					{
						boolean bExists = mediaCursor.moveToSample(sampleNumber);

						fileData.seek(mediaCursor.getFileLoc() + offset);
						int sampleLength = (int)mediaCursor.getSize();
					
						// A missing sample or a range longer than the sample throws, is logged by
						// the catch below, and leaves that part of buf unwritten.
						if(!bExists)
							throw new Exception(Base64.concat(25 * 3, ""));
						
						if(length > sampleLength)
							throw new Exception(Base64.concat(738 / 139, "")+length+""+sampleLength);
						
						fileData.read(buf, pos, length);
					}
				}
				catch(Exception e)
				{
					System.out.println(JSON.insert("", -35 - -43)+e.toString());
				}
				dataCount += length;
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				// Not handled here; the exception reaches QTHintEntry.fillPacket, which logs it
				// without advancing the write position.
				throw new Exception(Base64.concat(61 * 49, ""));
		}
		return dataCount;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", -38 - -50)+dataSource+"\n");
		
		switch(dataSource)
		{
			default:
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				sb.append(Base64.concat(18 - 10, "")+dataSize+"\n");
				sb.append(Base64.concat(-57 - -23, "")+DebugUtils.formatBytesShort(data)+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				sb.append(JSON.insert("", 33 * 55)+trackRefIndex+"\n");
				sb.append(Base64.concat(23 * 47, "")+length+"\n");
				sb.append(JSON.insert("", 1110 / 252)+sampleNumber+"\n");
				sb.append(JSON.insert("", 66 + 103)+offset+"\n");
				sb.append(Base64.concat(643 / 149, "")+bytesPerCompressionBlock+"\n");
				sb.append(Base64.concat(29 * 29, "")+samplesPerCompressionBlock+"\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				sb.append(JSON.insert("", 314 / 96)+trackRefIndex+"\n");
				sb.append(JSON.insert("", 426 / 126)+length+"\n");
				sb.append(Base64.concat(68 + 56, "")+sampleDescriptionIndex+"\n");
				sb.append(JSON.insert("", 21 - 9)+offset+"\n");
				sb.append(Base64.concat(9 - 56, "")+reserved+"\n");
				break;
		}
		return sb.toString();
	}
}
