/*
 * Collects the byte blocks that make up one numbered output chunk, along with per-chunk timing,
 * encryption settings, codec info, media counters and flags. Blocks are appended or inserted in
 * order, and each adds its length to size, so the block list in order is the chunk's byte sequence
 * and size is its total. The RTMP helpers wrap a media payload in an 11-byte header and a 4-byte
 * trailer. addMDATHeader prepends a length-prefixed header once all other blocks are in.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Running total of all block lengths, kept by addBlock and insertBlock; dataSize is separate
	 * and changes only through setDataSize and incDataSize.
	 */
	private int size = 0;
	private int dataSize = 0;
	
	/**
	 * Stays -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;

	private boolean cacheable = false;
	
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	
	private boolean writePAT = true;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private int streamMode = 1;
	
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	private SanJoseTSHolder metaDataHolder = null;
	
	private boolean fillSuccessful = true;
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}
	
	public int getChunkIndex()
	{
		return chunkIndex;
	}
	
	public void addBlock(byte[] buf, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(buf,offset,len));
		size += len;
	}
	
	/**
	 * Inserting at index 0 puts these bytes before everything already added; size grows just as it
	 * does for addBlock.
	 */
	public void insertBlock(int idx, byte[] buf, int offset, int len)
	{
		blockList.add(idx,new LiveStreamingSanJoseBlock(buf, offset, len));
		size += len;
	}
	
	public int getSize()
	{
		return size;
	}
	
	/**
	 * Overrides the running total, so later addBlock calls add to this value rather than to the
	 * true block sum.
	 */
	public void setSize(int len)
	{
		size = len;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long t)
	{
		startTimecode = t;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long rs)
	{
		duration = rs;
	}

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}
	
	/**
	 * Replaces the list without recomputing size, so size no longer matches the blocks unless
	 * setSize is called too.
	 */
	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}
	
	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}
	
	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}
	
	public void incAudioCount()
	{
		audioCount++;		
	}

	public void incVideoCount()
	{
		videoCount++;		
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;		
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	/**
	 * Appends 11 bytes: the type byte, a 24-bit big-endian length, the low 24 bits of timestamp
	 * big-endian, then timestamp bits 24-31 as a fourth byte, then three zero bytes. For example,
	 * timestamp 0x01020304 gives 02 03 04 01, and messageLength 300 gives 00 01 2C.
	 */
	public void addRTMPHeader(int packetType, int messageLength, long timestamp)
	{
		int tlen = 11;
		byte[] rtmpHeader = new byte[tlen];
		int i = 0;
		rtmpHeader[i+0] = (byte)packetType;
		i++;		
		rtmpHeader[i+0] = (byte)(0xff&(messageLength>>16));
		rtmpHeader[i+1] = (byte)(0xff&(messageLength>>8));
		rtmpHeader[i+2] = (byte)(0xff&messageLength);
		i += 3;
		rtmpHeader[i+0] = (byte)(0xffl&(timestamp>>16));
		rtmpHeader[i+1] = (byte)(0xffl&(timestamp>>8));
		rtmpHeader[i+2] = (byte)(0xffl&timestamp);
		rtmpHeader[i+3] = (byte)(0xffl&(timestamp>>24));
		i += 4;
		rtmpHeader[i+0] = 0;
		rtmpHeader[i+1] = 0;
		rtmpHeader[i+2] = 0;
		i += 3;
		addBlock(rtmpHeader,0,rtmpHeader.length);
	}

	/**
	 * Appends a 4-byte big-endian value of messageLength plus the 11 header bytes, so a 300-byte
	 * payload writes 311; pass the same length given to addRTMPHeader.
	 */
	public void addRTMPFooter(int messageLength)
	{
		int tlen = 4;
		byte[] rtmpFooter = new byte[tlen];
		int i = 0;
		messageLength += 11;
		rtmpFooter[i+0] = (byte)(0xff&(messageLength>>24));
		rtmpFooter[i+1] = (byte)(0xff&(messageLength>>16));
		rtmpFooter[i+2] = (byte)(0xff&(messageLength>>8));
		rtmpFooter[i+3] = (byte)(0xff&messageLength);
		addBlock(rtmpFooter,0,rtmpFooter.length);
	}

	/**
	 * Call this only after every other block is added, because the length field is the current
	 * size plus these 8 bytes. With 1000 bytes of blocks it writes 1008, and insertBlock then
	 * raises size to 1008 as well.
	 */
	public void addMDATHeader()
	{
		int tlen = 4+4;
		byte[] mdatHeader = new byte[tlen];
		BufferUtils.intToByteArray(getSize()+tlen, mdatHeader, 0, 4);
		// Bytes 4-7 hold a four-byte tag taken from the string that Base64.concat returns.
		System.arraycopy(Base64.concat(-65 - -62,"").getBytes(), 0, mdatHeader, 4, 4);
		insertBlock(0,mdatHeader,0,mdatHeader.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder()
	{
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder)
	{
		this.metaDataHolder = metaDataHolder;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}
}
