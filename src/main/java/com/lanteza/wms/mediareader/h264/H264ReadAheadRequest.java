/*
 * Collects sample locations per media type, then in run() reads them from a random-access file
 * into one byte buffer and points each packet into it. Callers add packets with addPacket, set the
 * file stream and trigger, and then run this Runnable; readers call waitForComplete before
 * getReadAheadPacket. run and waitForComplete share this object's monitor, and the complete flag
 * plus notify hand over the finished buffer. On lookup, data packets can be converted by an
 * optional handler that is given the data track.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable
{
	/**
	 * Each packet array starts with this many slots and grows by the same amount when a sample
	 * index reaches its end.
	 */
	public static final int BLOCKSIZE = 100;

	// packet cache, one per media type (8: audio, 9: video, anything else: data)
	H264ReadAheadPacket[] audioPackets = null;
	/**
	 * Sample number of the first packet added since the last clear; a packet's slot is its sample
	 * minus this base.
	 */
	long audioBase = 0L;
	int audioCount = 0;

	H264ReadAheadPacket[] videoPackets = null;
	long videoBase = 0L;
	int videoCount = 0;

	H264ReadAheadPacket[] dataPackets = null;
	long dataBase = 0L;
	int dataCount = 0;

	private byte[] buffer = null;
	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	/**
	 * Buffer position, in bytes, at or beyond which packets are flagged isAfterTrigger.
	 */
	private long readAheadTrigger = 0;

	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264CursorPosition getCursorPosition()
	{
		return this.cursorPosition;
	}

	/**
	 * Resets counts, bases, stream and trigger but keeps the packet arrays and the byte buffer, so
	 * a later round overwrites slots and reuses the buffer when it is large enough.
	 */
	public void clear()
	{
		audioBase = 0L;
		audioCount = 0;
		videoBase = 0L;
		videoCount = 0;
		dataBase = 0L;
		dataCount = 0;
		
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition pos)
	{
		cursorPosition = pos;
	}
	
	public void addPacket(int type, long sample, long fileOffset, long size, long sampleDesc)
	{
		int pos;
		H264ReadAheadPacket packet =  new H264ReadAheadPacket(type, sample, fileOffset, size, sampleDesc);
		
		if (type == 8)
		{
			if (audioPackets == null)
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (audioCount == 0)
				audioBase = sample;
			pos = (int)(sample - audioBase);
			// Growth adds one block; e.g. with base 500 and length 100, sample 600 gives pos 100
			// and the array grows to 200.
			if (pos >= audioPackets.length)
			{
				H264ReadAheadPacket[] newBuff = new H264ReadAheadPacket[audioPackets.length+BLOCKSIZE];
				System.arraycopy(audioPackets, 0, newBuff, 0, audioPackets.length);
				audioPackets = newBuff;
			}
			audioPackets[pos] = packet;
			// The count also bounds lookups, so samples are expected to arrive consecutively from
			// the base.
			audioCount++;
		}
		else if (type == 9)
		{
			if (videoPackets == null)
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (videoCount == 0)
				videoBase = sample;
			pos = (int)(sample - videoBase);
			if (pos >= videoPackets.length)
			{
				H264ReadAheadPacket[] newBuff = new H264ReadAheadPacket[videoPackets.length+BLOCKSIZE];
				System.arraycopy(videoPackets, 0, newBuff, 0, videoPackets.length);
				videoPackets = newBuff;
			}
			videoPackets[pos] = packet;
			videoCount++;
		}
		else
		{
			if (dataPackets == null)
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			if (dataCount == 0)
				dataBase = sample;
			pos = (int)(sample - dataBase);
			if (pos >= dataPackets.length)
			{
				H264ReadAheadPacket[] newBuff = new H264ReadAheadPacket[dataPackets.length+BLOCKSIZE];
				System.arraycopy(dataPackets, 0, newBuff, 0, dataPackets.length);
				dataPackets = newBuff;
			}
			dataPackets[pos] = packet;
			dataCount++;
		}
	}
	
	public void setReadAheadTrigger(long trigger)
	{
		readAheadTrigger = trigger;
	}
	
	public void setFileStream(IRandomAccessReader stream)
	{
		fileStream = stream;
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		int index;

		if (type == 8)
		{
			index = (int)(sample - audioBase);
			// The index must lie between 0 and count-1; e.g. base 500 and count 3 serve samples
			// 500 to 502, and any other sample gives null.
			if (index >= 0 && index < audioCount)
				return audioPackets[index];
		}
		else  if (type == 9)
		{
			index = (int)(sample - videoBase);
			if (index >= 0 && index < videoCount)
				return videoPackets[index];
		}
		else 
		{
			index = (int)(sample - dataBase);
			if (index >= 0 && index < dataCount)
			{
				H264ReadAheadPacket rv = dataPackets[index];
				// When the handler returns bytes, a clone carries them, so the cached packet and
				// the shared buffer stay unchanged; a null result returns the cached packet as it
				// is.
				if (dataDataToAMFHandler != null)
				{
					byte[] amfBuff = dataDataToAMFHandler.dataDataToAMF(sample,dataTrack, dataPackets[index].getBuffer(),dataPackets[index].getBufferOffet(),(int)dataPackets[index].getSize());
					if (amfBuff != null)
					{
						rv = rv.clone();
						rv.buffer = amfBuff;
						rv.boffset = 0;
						rv.size = amfBuff.length;
					}
				}
				return rv;
			
			}
		}

		return null;
	}
	
	public void waitForComplete()
	{
		if (complete)
			return;
		
		synchronized(this)
		{
			// Checked again under the lock so that a run finishing between the first check and
			// this block is not waited for.
			if (!complete)
			{
				try
				{
					this.wait();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(H264ReadAheadRequest.class).error(Base64.concat(53 * 23, ""), e);
				}
			}
		}
		return;
	}
	
	@Override
	public void run()
	{
		synchronized(this)
		{
			H264ReadAheadPacket[] splitPackets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			
			long currvOffset;
			long curraOffset;
			long currdOffset;
			
			long totalSize = 0;
			int i;
			int vPos = 0;
			int aPos = 0;
			int dPos = 0;
			i = 0;
			// merge the three packet lists in file offset order
			while(true)
			{
				currvOffset = vPos < videoCount ? videoPackets[vPos].foffset : Long.MAX_VALUE;
				curraOffset = aPos < audioCount ? audioPackets[aPos].foffset : Long.MAX_VALUE;
				currdOffset = dPos < dataCount ? dataPackets[dPos].foffset : Long.MAX_VALUE;
				
				// Ties go to audio, then video, then data; e.g. data at 50, audio at 100 and video
				// at 100 come out as data, audio, video.
				if (curraOffset <= currvOffset && curraOffset <= currdOffset)
				{
					splitPackets[i] = audioPackets[aPos++]; 
				} 
				else if (currvOffset <= curraOffset && currvOffset <= currdOffset)
				{
					splitPackets[i] = videoPackets[vPos++];
				}
				else
				{
					splitPackets[i] = dataPackets[dPos++];
				}
				
				// The total counts every packet, including ones with a negative offset that are
				// skipped below.
				totalSize += splitPackets[i].size;

				if (++i >= splitPackets.length)
					break;
			}

			
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);

			
			// The buffer is kept across runs and replaced only when it is too small.
			if (buffer == null)
				buffer = new byte[(int)totalSize];
			if (buffer.length < totalSize)
				buffer = new byte[(int)totalSize];
			
			int bufferPos = 0;

			class LastBlock
			{
				long offset = -1L;
				long size = 0L;
				int bufferOffset = 0;
				int type = 0;
				long sample = -1;
				
				@Override
				public String toString()
				{
					return String.format(JSON.insert("", 76 - 7),
							sample,
							type,
							size,
							offset,
							bufferOffset
					);
				}
			}
			LastBlock lastBlock = null;
			
			// read adjacent packets from the file in one contiguous block
			for(i=0;i<splitPackets.length;i++)
			{
				H264ReadAheadPacket packet = splitPackets[i];
				// A negative file offset means nothing is read: the packet gets no buffer position
				// and does not advance bufferPos.
				if (packet.foffset < 0)
					continue;
				
				if (lastBlock == null)
				{
					lastBlock = new LastBlock();
					lastBlock.offset = packet.foffset;
					lastBlock.size = packet.size;
					lastBlock.bufferOffset = 0;
					lastBlock.type = packet.type;
					lastBlock.sample = packet.sample;
				}
				else if (packet.foffset == lastBlock.offset + lastBlock.size)
				{
					// A contiguous packet extends the block; e.g. a block at 1000 of size 200 and
					// a packet at 1200 of size 50 become one 250-byte read.
					lastBlock.size += packet.size;
				}
				else
				{
					try
					{
						synchronized (fileStream)
						{
							// A gap flushes the pending block with one seek and read into the
							// buffer at the block's buffer offset, holding the stream's lock.
							fileStream.seek(lastBlock.offset);
							fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
						}
					}
					catch(Exception e)
					{
						logger.error(Base64.concat(-14 - 47, ""), e);
					}

					lastBlock.offset = packet.foffset;
					// The next block starts where this one ended in the buffer, which keeps its
					// buffer offset equal to the bufferPos given to the packet that opens it.
					lastBlock.bufferOffset += (int)lastBlock.size;
					lastBlock.size = packet.size;
				}
				
				try
				{
					packet.boffset = bufferPos;
					packet.isAfterTrigger = (bufferPos >= readAheadTrigger);
					packet.buffer = buffer;
					bufferPos += (int)packet.size;
				}
				catch (Exception e)
				{
					logger.error(Base64.concat(91 + 109, ""), e);
				}
			}

			// The last pending block is read after the loop, because inside the loop only a gap
			// triggers a read.
			if (lastBlock != null)
			{
				try
				{
					fileStream.seek(lastBlock.offset);
					fileStream.read(buffer, lastBlock.bufferOffset, (int)lastBlock.size);
				}
				catch(Exception e)
				{
					logger.error(Base64.concat(7 + 15, ""), e);
				}
			}
			
			// Set under the monitor before notify, so the waiter that notify wakes, and any later
			// caller, sees the finished buffer.
			complete = true;
			try
			{
				this.notify();
			}
			catch (Exception ign)
			{
				logger.error(JSON.insert("", 43 - -38), ign);
			}
		}
		
	}

	public QTAtomtrak getDataTrack()
	{
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack)
	{
		this.dataTrack = dataTrack;
	}

	public IQTDataDataToAMF getDataDataToAMFHandler()
	{
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMF)
	{
		this.dataDataToAMFHandler = dataDataToAMF;
	}
}
