/*
 * Parses the entry table of an RTP hint sample from a byte array into reusable QTHintEntry
 * objects. parseEntry reads the count and grows hintEntries through setEntryCount. For each entry
 * it then reads a 12-byte header, an optional run of TLV records and dataCount data entries,
 * advancing one running offset. Arrays only grow and existing objects are kept, so one instance
 * can be refilled sample after sample; slots past entryCount keep earlier contents and are
 * ignored.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	public static final int FLAG_HASTLV = 0x04;
	public static final int FLAG_ISBFRAME = 0x02;
	public static final int FLAG_ISRFRAME = 0x01;

	public int entryCount = 0;
	public QTHintEntry hintEntries[] = null;
	
	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}
	
	/**
	 * Grows to exactly entryCount, copying existing references and creating objects only for new
	 * slots; a smaller count leaves the array as it is.
	 */
	private final void growEntries()
	{
		if(entryCount > hintEntries.length)
		{
			QTHintEntry[] trackEntriesTemp = new QTHintEntry[entryCount];
			for(int i=0;i<trackEntriesTemp.length;i++)
			{
				if(i<hintEntries.length)
					trackEntriesTemp[i] = hintEntries[i];
				else
					trackEntriesTemp[i] = new QTHintEntry();
			}
			hintEntries = trackEntriesTemp;
		}
	}
	
	public void setEntryCount(int count)
	{
		entryCount = count;
		growEntries();
	}
	
	public void parseEntry(byte[] data,int startPos,int atomDataSize)
	{
		int hintEntryPos = 0;

		// The count is 16 bits but the offset advances by 4, skipping the two bytes after it. This
		// local shadows the field, which setEntryCount updates.
		int entryCount = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=4;
		setEntryCount(entryCount);
		for(int eIdx=0;eIdx<entryCount;eIdx++)
		{
			QTHintEntry hintEntry = hintEntries[eIdx];
			
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;

			System.arraycopy(data, startPos+hintEntryPos, hintEntry.headerInfo, 0, 2); hintEntryPos+=2;
			// force the RTP version bit
			hintEntry.headerInfo[0] |= (byte)0x80;
			
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=2;
			
			System.arraycopy(data, startPos+hintEntryPos, hintEntry.flags, 0, 2); hintEntryPos+=2;
			int dataCount = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=2;
			
			hintEntry.setDataCount(dataCount);

			// Flags come from the low bits of the second flag byte; for example 0x06 sets hasTLV
			// and isBFrame.
			hintEntry.hasTLV = (hintEntry.flags[1] & FLAG_HASTLV) == FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & FLAG_ISBFRAME) == FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & FLAG_ISRFRAME) == FLAG_ISRFRAME;
			
			hintEntry.timecodeOffset = 0;
			
			if(hintEntry.hasTLV)
			{
				// totalDataLen counts its own 4 bytes, hence dataOffset starting at 4. Each record
				// is a 4-byte length, a 4-byte id and length-8 value bytes; totalDataLen 16 with
				// one 12-byte record ends after one pass at dataOffset 16.
				int totalDataLen = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;
				int dataOffset = 4;
				byte[] tID = new byte[4];
				do
				{
					int dataLen = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;
					if(dataLen < 8 || dataLen > totalDataLen - dataOffset)
						break;
					dataOffset+=4;
					System.arraycopy(data, startPos+hintEntryPos, tID, 0, 4); hintEntryPos+=4; dataOffset+=4;
					String sID = new String(tID);

					// A matching id sets timecodeOffset from the first 4 value bytes without
					// moving hintEntryPos; the skip below passes over the whole value.
					if(sID.equals(Base64.concat(9 + 92, "")))
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); 
						
					dataOffset+=(dataLen-8); hintEntryPos+=(dataLen-8);
				}while(dataOffset < totalDataLen);
			}
			
			for(int d=0;d<dataCount;d++)
			{
				QTHintDataEntry hintDataEntry = hintEntry.dataEntries[d];
			
				// No-op and unknown sources consume only this source byte; each other mode reads a
				// 15-byte body.
				hintDataEntry.dataSource = data[startPos+hintEntryPos]; hintEntryPos++;

				switch(hintDataEntry.dataSource)
				{
					default:
					case QTHintEntry.DATAMODE_NOOP:
						break;
					case QTHintEntry.DATAMODE_IMMEDIATE:
						hintDataEntry.dataSize = BufferUtils.byteArrayToShort(data,startPos+hintEntryPos,1); hintEntryPos++;
						
						System.arraycopy(data, startPos+hintEntryPos, hintDataEntry.data, 0, 14); hintEntryPos+=14;
						break;
					case QTHintEntry.DATAMODE_SAMPLE:
						hintDataEntry.trackRefIndex = data[startPos+hintEntryPos]; hintEntryPos++;
						
						hintDataEntry.length = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=2;

						// sample numbers are stored one-based
						hintDataEntry.sampleNumber = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;
						// A stored 0 stays 0 instead of becoming -1.
						if(hintDataEntry.sampleNumber > 0)
							hintDataEntry.sampleNumber--;
						
						hintDataEntry.offset = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;
						
						hintDataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=2;
						hintDataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=2;

						break;
					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						hintDataEntry.trackRefIndex = data[startPos+hintEntryPos]; hintEntryPos++;
						
						hintDataEntry.length = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,2); hintEntryPos+=2;

						hintDataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;
						hintDataEntry.offset = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;
						hintDataEntry.reserved = BufferUtils.byteArrayToInt(data,startPos+hintEntryPos,4); hintEntryPos+=4;

						break;
				}
				
			}
		}
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.insert("", 51 * 7)+entryCount+"\n");
		for(int i=0;i<entryCount;i++)
		{
			sb.append(JSON.insert("", 20 + 61)+i+"\n");
			sb.append(hintEntries[i].toString());
		}
		
		return sb.toString();
	}
}
