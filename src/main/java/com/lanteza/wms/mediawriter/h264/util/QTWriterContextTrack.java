/*
 * Collects the samples of one track together with the six sample tables that describe them.
 * addPacket queues a reference to the packet bytes and reports the packet time to the context,
 * which may flush every track. After that it records the sample's sync status, size, composition
 * offset and the time delta since the previous sample. flush writes the queued packets as one
 * chunk at the output's current position and logs that chunk's offset and sample count; with
 * flushTables it also adds the closing duration entry and closes all six tables. Counts carried
 * over from an earlier file in append mode are added to sample and chunk numbers, so new entries
 * continue the old numbering.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QTWriterContextTrack
{		
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;
	
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	/**
	 * -1 means unset, in which case getWidth and getHeight fall back to the codec configs.
	 */
	private int width = -1;
	private int height =-1;

	private int trackType = TRACK_UNKNOWN;
	/**
	 * Set from the track type in the constructor.
	 */
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;

	/**
	 * Units per second of this track's timestamps; addPacket rescales from it to the context
	 * timescale.
	 */
	private long timescale = 90000;
	private long chunkCount = 0;
	
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;
	
	private long sampleCount = 0;
	/**
	 * -1 until the first accepted packet, which lets addPacket skip the time-to-sample entry for
	 * the first sample.
	 */
	private long lastTimestamp = -1;
	/**
	 * Start time of the last sample, plus the closing delta once the tables are flushed.
	 */
	private long totalDuration = 0;
	
	/**
	 * Delta between the last two samples; it stays -1 while fewer than two samples exist, unless
	 * setLastSTTSAdded sets it.
	 */
	private long lastDelta = -1;
	/**
	 * Packets waiting for the next chunk write. Each entry holds the caller's array itself, so its
	 * bytes must stay unchanged until flush writes them.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();	
	
	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = -1;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;
	
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;
	
	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();
	
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		
		// A track type not listed here keeps the field default SAMPLE_H264.
		switch(this.trackType)
		{
		case TRACK_VIDEO:
			this.sampleType = SAMPLE_H264;
			break;
		case TRACK_AUDIO:
			this.sampleType = SAMPLE_AAC;
			break;
		case TRACK_DATA:
			this.sampleType = SAMPLE_AMF0;
			break;
		}
		
		// Each table keeps a back reference to this track so it can reach the context's tmpOut
		// file.
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stss = new QTWriterContextTrackSTSS(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stts = new QTWriterContextTrackSTTS(this);
	}
	
	/**
	 * Adds up each config's own item count, so the result can be larger than the number of
	 * configs.
	 */
	public int getCodecConfigCount()
	{
		int count = 0;
		Iterator<QTWriterTrackCodecConfig> iterator = codecConfigs.iterator();
		while(iterator.hasNext())
		{
			QTWriterTrackCodecConfig codecConfigItem = iterator.next();
			count += codecConfigItem.getItemCount();
		}
		return count;
	}
	
	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		// Returns a copy, whereas setCodecConfigs stores the given list itself.
		List<QTWriterTrackCodecConfig> ret = new ArrayList<QTWriterTrackCodecConfig>();
		ret.addAll(codecConfigs);
		return ret;
	}
	
	public void setCodecConfigs(List<QTWriterTrackCodecConfig> codecConfigs) 
	{
		this.codecConfigs = codecConfigs;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig codecConfigItem) 
	{
		addCodecConfig(codecConfigItem, true);
	}
	
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfigItem, boolean checkLast) 
	{
		boolean addItem = true;
		int itemCount = this.codecConfigs.size();
		// With checkLast, only a config equal to the last one is skipped; an equal config further
		// back in the list is still added.
		if (itemCount > 0 && checkLast)
		{
			QTWriterTrackCodecConfig lastItem = this.codecConfigs.get(itemCount-1);
			if (lastItem.equals(codecConfigItem))
				addItem = false;
		}
		
		if (addItem)
			this.codecConfigs.add(codecConfigItem);
	}
		
	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}
	
	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}	
	
	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}		

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}		

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}		
	
	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}
	
	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}
		
	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}	
	
	public byte[] getOnTimeCoordInfoPacket(double currentDuration)
	{
		byte[] onTimeCoordInfoBytes = null;
		
		try
		{
			// Builds a list holding a name string and an object with the current duration, then
			// serializes it with mode 0; on any error it logs the failure and returns null.
			AMFDataObj metaInfoItem = new AMFDataObj();
			metaInfoItem.put(Base64.concat(50, ""), new AMFDataItem(currentDuration));

			AMFDataList onTimeCoordInfoList = new AMFDataList();
			onTimeCoordInfoList.add(new AMFDataItem(JSON.insert("", 4)));
			onTimeCoordInfoList.add(metaInfoItem);
			onTimeCoordInfoBytes = onTimeCoordInfoList.serialize(0);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterContextTrack.class);
			logger.error(JSON.insert("", -23) + this.context.getOutPath() + JSON.insert("", 1599), e);
		}
		
		return onTimeCoordInfoBytes;
	}

	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isSync, long timestamp)
	{
		return addPacket(out, buffer, offset, size, isSync, timestamp, 0L);
	}
	
	public MediaWriterStatus addPacket(RandomAccessFile out, byte[] buffer, int offset, int size, boolean isSync, long timestamp, long cto)
	{
		MediaWriterStatus mwStatus = new MediaWriterStatus();
		
		// The packet is queued before the context is told about it, so a flush triggered by this
		// call writes this packet into the chunk as well.
		PacketHolder holder = new PacketHolder(buffer, offset, size);
		packets.add(holder);

		// For example, timestamp 44100 on a 44100 track with a 90000 context becomes 44100 * 90000
		// / 44100 = 90000.
		long packetTimestamp = timestamp * context.getTimescale() / timescale;
		
		mwStatus = context.addPacket(out, size, packetTimestamp);

		// The tables are updated only when the context flush succeeded; the packet stays queued
		// either way.
		if (mwStatus.isSuccess())
		{
			// Sync sample numbers are 1-based and continue after any appended samples; with 10
			// appended samples and no new ones yet, the next sample is number 11.
			if (isSync)
				stss.addSyncSample(this.appendSampleCount + sampleCount + 1L);	
			
			stsz.addSize(size);
			
			ctts.addOffset(cto);
			
			// The first sample has no predecessor. For timestamps 0, 3000 and 6000 this adds
			// deltas 3000 and 3000, and a table flush later adds a third 3000 for the last sample.
			if (lastTimestamp != -1)
			{
				lastDelta = timestamp - lastTimestamp;
				stts.addDuration(lastDelta);
			}

			lastTimestamp = timestamp;
			// The duration here is the last sample's start time; flush later adds the last delta
			// to cover that sample.
			totalDuration = lastTimestamp;
			sampleCount++;
		}
		
		return mwStatus;
	}
	
	public MediaWriterStatus flush(RandomAccessFile out, boolean flushTables)
	{
		MediaWriterStatus mwStatus = new MediaWriterStatus();
		
		// When the queue is empty, nothing is written and no chunk is recorded.
		if (packets.size() > 0)
		{
			long offset = 0L;
			try
			{
				offset = out.getFilePointer();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterContextTrack.class);
				logger.error(Base64.concat(5, "") + this.context.getOutPath() + Base64.concat(551, ""), e);
				mwStatus.setException(e);
				mwStatus.setSuccess(false);
			}
			
			stco.addOffset(offset);
			
			// Chunk numbers are 1-based and continue after the appended chunks. The sample count
			// is the queue length, and the last argument is the number of codec configs.
			stsc.addChunk(this.appendChunkCount + this.chunkCount + 1, packets.size(), codecConfigs.size());				

			Iterator<PacketHolder> iterator = packets.iterator();
			while(iterator.hasNext()) 
			{
				PacketHolder holder = iterator.next();
				try 
				{
					out.write(holder.buffer, holder.offset, holder.size);
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(QTWriterContextTrack.class);
					logger.error(Base64.concat(101, "") + this.context.getOutPath() + Base64.concat(7, ""), e);
					mwStatus.setSuccess(false);
					mwStatus.setException(e);
					// After a failed write the remaining packets are skipped, but the chunk is
					// still counted and the queue is cleared.
					break;
				}
			}

			chunkCount++;
			packets.clear();	
		}
		
		if (flushTables)
		{
			// Closes the time-to-sample table with one more entry for the final sample. That entry
			// is the last delta repeated, or the value from setLastSTTSAdded, or 0 when there was
			// only one sample.
			if (lastDelta != -1)
			{
				stts.addDuration(lastDelta);
				totalDuration += lastDelta;
			}
			else
			{
				stts.addDuration(0L);
			}
			
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}
		
		return mwStatus;
	}
	
	public long getDuration()
	{
		// The appended duration is kept in the context timescale and converted here; 180000 at
		// 90000 on a 44100 track gives 88200, and totalDuration is added to that.
		return this.context.getAppendDuration()  * timescale / this.context.getTimescale() + totalDuration;
	}
	
	public long getDuration(long destTimecale)
	{
		// For example, 88200 at 44100 converted to 90000 gives 180000.
		return getDuration() * destTimecale / timescale;
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timeScale)
	{
		this.timescale = timeScale;
	}

	public long millisToTimecode(long milliseconds)
	{
		// For example, 1500 ms at timescale 90000 gives 135000.
		return milliseconds * timescale / 1000L;
	}

	public long getTotalSampleCount()
	{
		// Includes samples carried over from the appended file; getSampleCount counts only the new
		// ones.
		return this.appendSampleCount + sampleCount;
	}
	
	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}
	
	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}


	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public int getWidth()
	{
		// An explicit width wins. Otherwise the first video config with a non-negative width is
		// used, and 0 is returned if none has one.
		if (width >= 0)
			return width;
			
		int width = 0;
		
		Iterator<QTWriterTrackCodecConfig> iterator = codecConfigs.iterator();
		while(iterator.hasNext())
		{
			QTWriterTrackCodecConfig codecConfig = iterator.next();
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth() >= 0)
				{
					width = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth();
					break;
				}
			}
		}
		return width;
	}
	
	public int getHeight()
	{
		// Same lookup as getWidth, for the height.
		if (height >= 0)
			return height;
		
		int height = 0;
		
		Iterator<QTWriterTrackCodecConfig> iterator = codecConfigs.iterator();
		while(iterator.hasNext())
		{
			QTWriterTrackCodecConfig codecConfig = iterator.next();
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight() >= 0)
				{
					height = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight();
					break;
				}
			}
		}
		return height;
	}	
	
	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}	

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Points at a packet's bytes: the array plus the offset and length to write.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;
		
		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}

	public void setLastSTTSAdded(long duration)
	{
		// Given the end time of the last sample in track units, this sets the closing delta;
		// lastTimestamp 9000 and duration 12000 give 3000. The call is ignored before any sample
		// exists or for a non-positive value.
		if (duration >  0 && lastTimestamp != -1)
		{
			lastDelta = duration - lastTimestamp;
		}
	}	
}
