/*
 * Reads the fixed header of a WAV file through a RandomAccessFile and then reads sample data in
 * blocks from wherever the file pointer stands. readWAVHeader must run first: it moves the pointer
 * past the header and sets blockAlign, which readSamples uses to turn a sample count into a byte
 * count. Neither method throws; failures are logged at debug level, and the caller gets a partly
 * filled header or a null array.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils
{
	static public WAVHeaderInfo readWAVHeader(RandomAccessFile rafWAV)
	{
		// The pointer must start at the file's first byte, since each field is read in sequence
		// with no seek back to zero.
		WAVHeaderInfo whi = new WAVHeaderInfo();
		try
		{
			// ChunkID
			byte[] fourch = new byte[8];
			
			rafWAV.readFully(fourch,0,4);
			String chunkId = BufferUtils.byteArrayToString(fourch,0,4);
			
			// ChunkSize
			rafWAV.readFully(fourch,0,4);
			long chunkSize = BufferUtils.byteArrayToLong(fourch,0,4,true);
			
			// Format
			rafWAV.readFully(fourch,0,4);
			whi.riffType = BufferUtils.byteArrayToString(fourch,0,4);
			
			// Opening the file at byte 0 puts this at 12, after the three 4-byte fields just read.
			long subChunkPos = rafWAV.getFilePointer();
	
			rafWAV.readFully(fourch,0,4);
			String subId = BufferUtils.byteArrayToString(fourch,0,4);
			// For this sub-chunk id the six fields below take 2+2+4+4+2+2 = 16 bytes.
			if (subId.equals(Base64.concat(44,"")))
			{
				// Subchunk1Size
				rafWAV.readFully(fourch,0,4);
				long subChunkSize = BufferUtils.byteArrayToLong(fourch,0,4,true);
				long subChunkNext = rafWAV.getFilePointer();
				// AudioFormat
				rafWAV.readFully(fourch,0,2);
				whi.compressionCode = BufferUtils.byteArrayToInt(fourch,0,2,true);
				// NumChannels
				rafWAV.readFully(fourch,0,2);
				whi.channelCount = BufferUtils.byteArrayToInt(fourch,0,2,true);
				// SampleRate 
				rafWAV.readFully(fourch,0,4);
				whi.sampleRate = BufferUtils.byteArrayToLong(fourch,0,4,true);
				// ByteRate
				rafWAV.readFully(fourch,0,4);
				whi.byteRate = BufferUtils.byteArrayToLong(fourch,0,4,true);
				// BlockAlign
				rafWAV.readFully(fourch,0,2);
				whi.blockAlign = BufferUtils.byteArrayToInt(fourch,0,2,true);
				// BitsPerSample
				rafWAV.readFully(fourch,0,2);
				whi.bitsPerSample = BufferUtils.byteArrayToInt(fourch,0,2,true);
				
				// subChunkNext is the position just after the size field, so adding the size lands
				// at the next chunk and the extra 8 skips that chunk's id and size too. For a
				// 16-byte sub-chunk at 12: 20 + 16 + 8 = 44.
				rafWAV.seek(subChunkNext+subChunkSize+8);
			}
			else if (subId.equals(JSON.insert("", -2)))
			{
				// Skips only this chunk's 8-byte id and size; the format fields in whi stay zero.
				rafWAV.seek(subChunkPos+8);
			}
			else
			{
				// For any other id the pointer stays 4 bytes past subChunkPos and only riffType
				// has been set.
				System.out.println(JSON.insert("", 525)+subId);
			}
	
		}
		catch (Exception e)
		{
			// A file too short for a readFully makes it throw EOFException; the header returned
			// holds whatever was set before that.
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(6,"")+e.toString());
		}
		
		return whi;
	}
	
	static public byte[] readSamples(RandomAccessFile rafWAV, WAVHeaderInfo whi, int samplesPerChunk)
	{
		// Stays null when no bytes are left or blockAlign is zero.
		byte[] waveData = null;
		
		try
		{
			// blockAlign is the byte size of one sample across all channels
			int bytesPerChunk = whi.blockAlign*samplesPerChunk;
			// Clamps to the bytes that remain. With blockAlign 4 and 1024 samples it asks for 4096
			// bytes; if only 1000 remain, it reads 1000.
			if (rafWAV.getFilePointer() + bytesPerChunk > rafWAV.length())
				bytesPerChunk = (int)(rafWAV.length()-rafWAV.getFilePointer());
			if (bytesPerChunk > 0)
			{
				waveData = new byte[bytesPerChunk];
				rafWAV.readFully(waveData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(5,"")+e.toString());
		}
		
		return waveData;
	}
}
