/*
 * Holds the decoding settings of a stream's video source and three collections that callers fill
 * and later drain: overlay frames, frame grab requests and per-timecode frame info. Overlays and
 * grabs are added through the provider methods and taken in one step by the getAndClear methods.
 * Frame info is stored by timecode and cut back to frameInfoCount entries by trimFrameInfo.
 * frameLock guards these collections, while the plain settings fields are not synchronized.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "" ;

	private int fourcc = 842094169; // YV12
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private Object frameLock = new Object();
	private boolean deinterlace = false;
	
	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();
	/**
	 * Timecodes in insertion order, oldest first, so trimFrameInfo removes from the front.
	 */
	private List<Long> frameInfoKeys = new ArrayList<Long>();
	private int frameInfoCount = 100;

	/**
	 * Never trims, and a repeated timecode replaces the stored info. The map only shrinks when
	 * trimFrameInfo runs.
	 */
	public void putFrameInfo(long realTimecode, TranscoderVideoFrameInfo transcoderVideoFrameInfo)
	{
		Long realTimecodeObj = new Long(realTimecode);
		synchronized(frameLock)
		{
			frameInfoMap.put(new Long(realTimecode), transcoderVideoFrameInfo);
			frameInfoKeys.add(realTimecodeObj);
		}
	}
	
	public TranscoderVideoFrameInfo getFrameInfo(long realTimecode)
	{
		TranscoderVideoFrameInfo result = null;
		synchronized(frameLock)
		{
			result = frameInfoMap.get(new Long(realTimecode));
		}
		return result;
	}
	
	/**
	 * Drops the oldest entries until at most frameInfoCount keys remain. With a count of 100 and
	 * 103 keys, the first 3 timecodes and their infos are removed.
	 */
	public void trimFrameInfo()
	{
		synchronized(frameLock)
		{
			while(frameInfoKeys.size() > frameInfoCount)
			{
				Long timeCode = frameInfoKeys.remove(0);
				frameInfoMap.remove(timeCode);
			}
		}
	}
	
	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}
	
	/**
	 * A lower count takes effect on the next trimFrameInfo call.
	 */
	public void setFrameInfoCount(int count)
	{
		frameInfoCount = count;
	}
	
	@Override
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		super.init(liveStreamTranscoder, transcoderStream);
		
		WMSProperties streamProperties = transcoderStream.getSource().getProperties();
		
		// Adds a default entry only when the checked key is absent, so an entry added earlier
		// under that key is kept.
		if(encodingParameters.containsKey(JSON.insert("", 55 - -39)) == false)
		{
			encodingParameters.put(Base64.concat(17 * 59, ""), deinterlace ? "" : "");
		}
		
		// The current value is the default when the property is not set.
		logDecodingParameters = streamProperties.getPropertyBoolean(Base64.concat(55 * 61, ""), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	/**
	 * Returns the live map, so changes made by callers affect this source.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}
	
	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	@Override
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame transcoderVideoOverlayFrame)
	{
		synchronized(frameLock)
		{
			overlayImages.put(new Integer(overlayId), transcoderVideoOverlayFrame);
		}
	}

	/**
	 * Returns null rather than an empty map when no images exist. Otherwise it returns a copy of
	 * the map whose frames are shared with this object.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlayImagesCopy = null;
		synchronized(frameLock)
		{
			if(overlayImages.size() > 0)
			{
				overlayImagesCopy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayImagesCopy.putAll(overlayImages);
			}
		}
		return overlayImagesCopy;
	}

	@Override
	public void addOverlay(int index, TranscoderVideoOverlayFrame transcoderVideoOverlayFrame)
	{
		synchronized(frameLock)
		{
			pendingOverlays.put(new Integer(index), transcoderVideoOverlayFrame);
		}
	}
	
	/**
	 * Stores null rather than removing the index. The clear then reaches the consumer as a null
	 * entry, replaces any overlay pending at that index, and makes isOverlayAvailable report true.
	 */
	@Override
	public void clearOverlay(int index)
	{
		synchronized(frameLock)
		{
			pendingOverlays.put(new Integer(index), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		boolean result = false;
		synchronized(frameLock)
		{
			result = pendingOverlays.size() > 0;
		}
		return result;
	}

	/**
	 * The snapshot and the clear happen under one lock, so an overlay added concurrently lands in
	 * this result or the next one and is never lost.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> result = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(frameLock)
		{
			result.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return result;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult)
	{
		synchronized(frameLock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult));
		}
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult, int width, int height)
	{
		synchronized(frameLock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean result = false;
		synchronized(frameLock)
		{
			result = pendingFrameGrabs.size() > 0;
		}
		return result;
	}

	/**
	 * Taken and cleared under one lock, so each grab request is returned by exactly one call.
	 */
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> result = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(frameLock)
		{
			result.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return result;
	}
	
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}

}
