/*
 * Finds where MPEG audio frames start in a raw byte chunk and builds format descriptors from a
 * frame header. decodeFirstChunkMP3 tests every byte position with the javazoom header parser and
 * groups plausible headers by their masked header bits. It then picks the group with the most
 * frames whose successor header sits exactly where the frame size predicts, and returns that
 * group's start offset. mp3FrameToWaveFormatEX turns the header at the start of a buffer into an
 * 18-byte format block, and getLayer and layerToObjectType map a header's layer bits to a layer
 * number and then an object type code.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils 
{
	/**
	 * Headers whose computed frame size exceeds this are treated as false syncs and skipped by
	 * decodeFirstChunkMP3.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 0x20;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 0x21;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 0x22;
	
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";
	
	/**
	 * Only 1, 2 and 3 are mapped; any other input, including the -1 or 4 that getLayer can return,
	 * falls back to the layer 3 type.
	 */
	public static int layerToObjectType(int layer)
	{
		int objectType = OBJECTTYPE_MPEG1_LAYER3;
		switch(layer)
		{
			case 1:
				objectType = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				objectType = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				objectType = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		return objectType;
	}
	
	/**
	 * The returned offset is relative to dataChunkOffset, or -1 when no group has even one
	 * confirmed successor frame; chunkId is used only in the debug log.
	 */
	public static int decodeFirstChunkMP3(byte[] dataChunk, int dataChunkOffset, long dataChunkSize, int chunkId)
	{
    	int offset = -1;
    	
    	byte[] dataHdrPeek = new byte[4];
    	MP3HeaderData mp3HdrData = new MP3HeaderData();

		// frames found for one header signature
		class FrameInfo
		{
			/**
			 * Number of frames in this group whose predicted successor header was also found.
			 */
			public int count = 0;
			public int offset = 0;
			/**
			 * First offset, in scan order, whose successor was confirmed; -1 until one is.
			 */
			public int offsetGood = -1;
			/**
			 * offsets and framesizes are parallel lists: index j in each describes the same frame.
			 */
			public List<Integer> offsets = new ArrayList<Integer>();
			public Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
			public List<Integer> framesizes = new ArrayList<Integer>();
			public String info;

			public FrameInfo(int offset)
			{
				this.offset = offset;
			}

			public void addFrame(int frameOffset, int frameSize)
			{
				Integer offsetObj = new Integer(frameOffset);
				offsets.add(offsetObj);
				offsetMap.put(offsetObj, offsetObj);
				framesizes.add(new Integer(frameSize));
			}
		}

		Map<String, FrameInfo> frameInfoMap = new HashMap<String, FrameInfo>();
		
    	/*
    	 * Search chunk for sync
    	 */
    	FrameInfo firstFrameInfo = null;
		// Positions run up to dataChunkSize-5, so every 4-byte peek stays inside the declared
		// chunk, provided dataChunkOffset+dataChunkSize does not exceed the array length.
		for(int i=0;i<dataChunkSize-4;i++)
		{
			System.arraycopy(dataChunk, i+dataChunkOffset, dataHdrPeek, 0, 4);
			// A zero result is treated as "no header at this position".
			int syncHdr = MP3BufferedDecoder.syncHeader((byte)0x00, dataHdrPeek, mp3HdrData);
			
			// sync header found
			if (syncHdr != 0)
			{
				MP3BufferedDecoder.decodeHeader(syncHdr, 0, mp3HdrData);
				
				int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HdrData);
				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HdrData);
				int bitrate = mp3HdrData.bitrate_instant();
						
				if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrate > 0 && samplesPerFrame > 0)
				{

					// Clearing the bits of 0x7f3ff keeps only bits 10–11 and 19 upward, so headers
					// differing only in the cleared bits share a group; for example 0xFFFB9064
					// masks to key "fff80000".
					String key = Integer.toHexString(syncHdr & ~0x7f3ff);
					FrameInfo frameInfo = null;
					if (frameInfoMap.containsKey(key))
						frameInfo = frameInfoMap.get(key);
					else
					{
						// The group remembers the first position where its signature appeared,
						// plus a summary of that first header's frame size, samples per frame and
						// bitrate for the log.
						frameInfo = new FrameInfo(i);
						frameInfo.info = "";
						frameInfo.info += JSON.insert("", 39 * 43)+frameSize;
						frameInfo.info += Base64.concat(91 + 20, "")+samplesPerFrame;
						frameInfo.info += Base64.concat(256 / 64, "")+bitrate;
						frameInfoMap.put(key, frameInfo);
					}
										
					if (frameInfo != null)
					{
						frameInfo.addFrame(i, frameSize);						
					}
				}				
			}
			
		}					

		// Second pass: a frame counts as confirmed when another frame of the same group starts at
		// its offset plus frameSize plus 4.
		for(String key : frameInfoMap.keySet())
		{
			FrameInfo frameInfo =  frameInfoMap.get(key);
	
			for(int j=0;j<frameInfo.offsets.size()-1;j++)
			{
				int offset2 = frameInfo.offsets.get(j);
				int frameSize = frameInfo.framesizes.get(j);
				// Example: a frame at 100 with frameSize 413 is confirmed only if the group also
				// holds a header at offset 517.
				Integer nextOffset = new Integer(offset2+frameSize+4);
				if (frameInfo.offsetMap.containsValue(nextOffset))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset2;
				}
			}
		}
		
		// check count
		FrameInfo bestFrameInfo = firstFrameInfo;
		int count = 0;
		if (bestFrameInfo == null)
		{
			for(String key : frameInfoMap.keySet())
			{
				FrameInfo fi =  frameInfoMap.get(key);
				// The strict comparison means a group with zero confirmed frames is never chosen;
				// on equal counts the first group in HashMap iteration order wins.
				if (fi.count > count)
				{
					bestFrameInfo = fi;
					count = fi.count;
				}
			}
		}
		
    	if (bestFrameInfo != null)
    	{
    		// Prefers the first confirmed frame over the first raw match, because an isolated
    		// match is more likely a false sync.
    		offset = bestFrameInfo.offsetGood == -1 ? bestFrameInfo.offset : bestFrameInfo.offsetGood;

    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(
    				JSON.insert("", 7 * 9)+bestFrameInfo.info+JSON.insert("", 906 / 192)+chunkId+JSON.insert("", 309 / 70)+offset+JSON.insert("", -26 - 16)+bestFrameInfo.count+JSON.insert("", 357 / 56)+firstFrameInfo);
    	}

    	return offset;
	}
	
	/**
	 * The header must begin at buffer[0]; returns null when none is recognised there. Bytes 0–1
	 * hold the format tag, 2–3 the channel count, 4–7 the sample rate, 8–11 zero, 12–13 block
	 * align 1, 14–15 bits per sample 0 and 16–17 zero.
	 */
	public static byte[] mp3FrameToWaveFormatEX(byte[] buffer)
	{
		byte wfbuf[] = null;
    	MP3HeaderData mp3HdrData = new MP3HeaderData();
		int syncHdr = MP3BufferedDecoder.syncHeader((byte)0x00, buffer, mp3HdrData);
		if (syncHdr != 0)
		{
			wfbuf = new byte[18];
			MP3BufferedDecoder.decodeHeader(syncHdr, 0, mp3HdrData);
			
			int pos = 0;
			
			$WFBUF: { // begin block
				
				// Layers 1 and 2 get tag 0x50, layer 3 gets 0x55; the high byte is always zero.
				wfbuf[pos + 0] = (byte)(mp3HdrData.h_layer < 3 ? 0x50 : 0x55); //wFormatTag
				wfbuf[pos + 1] = (byte)0x00;
				pos += 2;
				
				int samplerate = MP3BufferedDecoder.frequency(mp3HdrData);
				MP3BufferedDecoder.samples_per_frame(mp3HdrData);
				int nChannels = 2;
				// Mode 3 gives one channel; modes 0–2 and any other value give two.
				switch(mp3HdrData.h_mode)
				{
					case 0:
					case 1:
					case 2:
						
						nChannels = 2;
						break;
					
					case 3:
						nChannels = 1;
						break;
					}
					
				
				BufferUtils.intToByteArray(nChannels, wfbuf, pos, 2, true);
				pos += 2;
				
				BufferUtils.intToByteArray(samplerate, wfbuf, pos, 4, true);
				pos += 4;
				
				BufferUtils.intToByteArray(0, wfbuf, pos, 4, true);
				pos += 4;
				
				wfbuf[pos + 0] = (byte)0x01; //wBlockAlign
				wfbuf[pos + 1] = (byte)0x00;
				pos += 2;
				
				wfbuf[pos + 0] = (byte)0x00; //wBitsPerSample
				wfbuf[pos + 1] = (byte)0x00;
				pos += 2;
				
				BufferUtils.intToByteArray(0, wfbuf, pos, 2, true);
				pos += 2;
			
		} // end $WFBUF
		
		}
		return wfbuf;
	}
	
	public static int getLayer(byte[] buffer, int offset, int size)
	{
		int layer = 2;
		if (size >= 2)
		{
	         // Takes bits 1–2 of the second header byte and subtracts from 4; for 0xFB the bits
	         // are 01, giving layer 3, and 00 gives 4. Under two bytes of input, -1 is returned.
	         layer = (4 - ((buffer[offset+1]>> 1) & 0x03));
		}
		else
			layer = -1;
		return layer;
	}	
}
