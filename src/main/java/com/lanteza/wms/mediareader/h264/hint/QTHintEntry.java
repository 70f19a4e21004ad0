/*
 * Represents one RTP packet described by a hint sample and writes it into a caller's buffer.
 * QTHintEntries.parseEntry sets the header fields and calls setDataCount before filling
 * dataEntries, so the array is large enough. fillPacket writes a 12-byte header from headerInfo,
 * seqNum and the relseq and csrc arguments, then lets each data entry append its bytes;
 * getPacketSize gives the total the buffer needs from pos.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Values of QTHintDataEntry.dataSource; any other value is handled like DATAMODE_NOOP wherever
	 * it is switched on.
	 */
	public static final byte DATAMODE_NOOP 					= 0;
	public static final byte DATAMODE_IMMEDIATE 			= 1;
	public static final byte DATAMODE_SAMPLE 				= 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION 	= 3;

	public QTHintDataEntry[] dataEntries = null;
	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Only grows, to exactly dataCount, keeping existing objects, so entries are reused when the
	 * packet is refilled.
	 */
	private final void growDataEntries()
	{
		if(dataCount > dataEntries.length)
		{
			QTHintDataEntry[] dataEntriesTemp = new QTHintDataEntry[dataCount];
			for(int i=0;i<dataEntriesTemp.length;i++)
			{
				if(i<dataEntries.length)
					dataEntriesTemp[i] = dataEntries[i];
				else
					dataEntriesTemp[i] = new QTHintDataEntry();
			}
			dataEntries = dataEntriesTemp;
		}	
	}
	
	public void setDataCount(int count)
	{
		dataCount = count;
		growDataEntries();	
	}
	
	/**
	 * For example an immediate entry of 4 bytes plus a sample entry of 1000 bytes gives 12 + 4 +
	 * 1000 = 1016.
	 */
	public int getPacketSize()
	{
		// 12 bytes of RTP header
		int packetSize = 12;
		for(int i=0;i<dataCount;i++)
			packetSize += dataEntries[i].getPacketSize();
		return packetSize;
	}
	
	/**
	 * Returns the first positive offset among the current entries, or 0 when none has one;
	 * immediate and no-op entries report 0 and are passed over.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;
		for(int i=0;i<dataCount;i++)
		{
			int entryPacketOffset = dataEntries[i].getPacketOffset();
			if(entryPacketOffset > 0)
			{
				packetOffset = entryPacketOffset;
				break;
			}
		}
		return packetOffset;
	}
	
	public void fillPacket(byte[] buf,byte[] sampleBuffer,int pos,long relseq,int csrc,RandomAccessFile fileData,QTMediaCursor mediaCursor)
	{
		int packetPos = pos;
		
		System.arraycopy(headerInfo, 0, buf, packetPos, headerInfo.length);
		packetPos+=headerInfo.length;

		buf[packetPos+0] = (byte)((0xFF & (seqNum >> 8)));   
		buf[packetPos+1] = (byte)((0xFF & seqNum));   
		packetPos+=2;  

		// relseq and csrc are written big-endian; only the low 32 bits of relseq are kept.
		buf[packetPos+0] = (byte)((0xFF & (relseq >> 24)));
		buf[packetPos+1] = (byte)((0xFF & (relseq >> 16)));
		buf[packetPos+2] = (byte)((0xFF & (relseq >>  8)));
		buf[packetPos+3] = (byte)((0xFF & (relseq)));
		packetPos+=4;

		buf[packetPos+0] = (byte)((0xFF & (csrc >> 24)));
		buf[packetPos+1] = (byte)((0xFF & (csrc >> 16)));
		buf[packetPos+2] = (byte)((0xFF & (csrc >>  8)));
		buf[packetPos+3] = (byte)((0xFF & (csrc)));
		packetPos+=4;
		
		for(int i=0;i<dataCount;i++)
		{
			try
			{
				// An exception from one entry is logged and its bytes are not counted, so the next
				// entry is written where the failed one would have started.
				packetPos += dataEntries[i].fillPacket(buf,sampleBuffer,packetPos,fileData,mediaCursor);
			}
			catch(Exception e)
			{
				System.out.println(Base64.concat(21 - 7, "")+e.toString());
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", 118 - 40)+relativeTransmissionTime+"\n");
		sb.append(JSON.insert("", 21 + 76)+DebugUtils.formatBytesShort(headerInfo)+"\n");
		sb.append(Base64.concat(808 / 135, "")+seqNum+"\n");
		sb.append(Base64.concat(44 - 58, "")+DebugUtils.formatBytesShort(flags)+"\n");
		sb.append(JSON.insert("", 25 - 38)+hasTLV+"\n");
		sb.append(JSON.insert("", 17 * 11)+isBFrame+"\n");
		sb.append(Base64.concat(58 + 44, "")+isRFrame+"\n");
		sb.append(Base64.concat(17 * 35, "")+timecodeOffset+"\n");
		sb.append(Base64.concat(-59 - -22, "")+dataCount+"\n");
		for(int i=0;i<dataCount;i++)
		{
			sb.append(Base64.concat(17 + 3, "")+i+"\n");
			sb.append(dataEntries[i].toString());
		}

		return sb.toString();
	}
}
