/*
 * Holds the transcoding model for one incoming stream: a single source description, a map of
 * output destinations keyed by stream name, and the name groups. Destinations are added, looked up
 * and removed through methods that lock on the map. Readers get copied lists or sets, so they can
 * iterate without holding the lock. The counting methods walk the same map to tell how many audio
 * and video outputs pass the source through and how many actually encode. init sets up the name
 * groups for one transcoder type and shutdown tears them down.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME="SourceStreamName";
	public static final String AUDIOBITRATE_PLACEHOLDERNAME="SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME="SourceVideoBitrate";
	/**
	 * The placeholder strings wrap each name as ${Name}, so SourceStreamName becomes
	 * ${SourceStreamName}.
	 */
	public static final String STREAMNAME_PLACEHOLDER="${"+STREAMNAME_PLACEHOLDERNAME+"}";
    public static final String AUDIOBITRATE_PLACEHOLDER="${"+AUDIOBITRATE_PLACEHOLDERNAME+"}";
    public static final String VIDEOBITRATE_PLACEHOLDER="${"+VIDEOBITRATE_PLACEHOLDERNAME+"}";

	/**
	 * Negative sentinels stored in a codec field in place of a real codec id;
	 * TranscoderStreamDestination compares against them to detect pass-through and disabled
	 * tracks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;

	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 2;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 3;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 4;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 5;

	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 6;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 7;

	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 1;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = 0;

	
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;
	
	public static final int FOURCC_YV12 = 0x32315659; //YV12
	public static final int FOURCC_I420 = 0x30323449; //I420
	public static final int FOURCC_NV12 = 0x3231564E; //NV12
	public static final int FOURCC_ARGB = 0x42475241; //ARGB
	public static final int FOURCC_BGRA = 0x41524742; //BGRA
	public static final int FOURCC_VUYA = 0x41595556; //VUYA
	
	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Keyed by destination stream name; every accessor below synchronizes on this map, so it also
	 * serves as the lock.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();	
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	public TranscoderStream()
	{
		
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Name groups are initialised only when the transcoder type equals 1; for any other type
		// they keep their default state.
		if (liveStreamTranscoder.getTranscoderType() == 1)
			nameGroups.init(liveStreamTranscoder,  transcoderStream);
	}
	
	public boolean isEmpty()
	{
		// True only when no destination has been put, or all have been removed.
		return destinations.size() > 0 ? false : true;
	}
	
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Counts destinations whose audio track passes the source through; destinations without audio
	 * are skipped.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count=0;
		TranscoderStreamDestinationAudio audioDest=null;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination transcoderStreamDest : destinations.values())
			{
				audioDest=transcoderStreamDest.getAudio();
				if (audioDest != null && audioDest.isPassThrough())
					count++;
			}
		}
		return count;
	}
	
	/**
	 * Counts audio tracks that really encode: present, not pass-through and not disabled. With
	 * three destinations whose audio is pass-through, disabled and encoded, this returns 1, and
	 * getCountOfPassThroughAudioEncodes also returns 1.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count=0;
		TranscoderStreamDestinationAudio audioDest=null;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination transcoderStreamDest : destinations.values())
			{
				audioDest=transcoderStreamDest.getAudio();
				if (audioDest != null && !audioDest.isPassThrough() && !audioDest.isDisable())
					count++;
			}
		}
		return count;
	}
	
	public int getCountOfPassThroughVideoEncodes()
	{
		int count=0;
		TranscoderStreamDestinationVideo videoDest=null;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination transcoderStreamDest : destinations.values())
			{
				videoDest=transcoderStreamDest.getVideo();
				if (videoDest != null && videoDest.isPassThrough())
					count++;
			}
		}
		return count;
	}
	
	/**
	 * Video counterpart of getCountOfTrueAudioEncodes, with the same three-way split between
	 * pass-through, disabled and encoded tracks.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count=0;
		TranscoderStreamDestinationVideo videoDest=null;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination transcoderStreamDest : destinations.values())
			{
				videoDest=transcoderStreamDest.getVideo();
				if (videoDest != null && !videoDest.isPassThrough() && !videoDest.isDisable())
					count++;
			}
		}
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	/**
	 * A second put with the same name replaces the earlier destination.
	 */
	public void putDestination(String streamName, TranscoderStreamDestination dest)
	{
		synchronized(destinations)
		{
			destinations.put(streamName, dest);
		}
	}
	
	public TranscoderStreamDestination getDestination(String streamName)
	{
		synchronized(destinations)
		{
			return destinations.get(streamName);
		}
	}
	
	/**
	 * Returns the removed destination, or null if none was stored under that name.
	 */
	public TranscoderStreamDestination removeDestination(String streamName)
	{
		synchronized(destinations)
		{
			return destinations.remove(streamName);
		}
	}
	
	/**
	 * Copies the keys under the lock, so callers can iterate the result while destinations are
	 * added or removed concurrently.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> set = new HashSet<String>();
		synchronized(destinations)
		{
			set.addAll(destinations.keySet());
		}
		return set;
	}
	
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> list = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			list.addAll(destinations.values());
		}
		return list;
	}
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", 2475));
		sb.append(JSON.insert("", -49 - -42) + source.toString() + Base64.concat(61 - 50, ") -") + Base64.concat(17 - 15, ""));
		
		int count=0;
		// Iterates a snapshot from getDestinations, so the map lock is not held while each
		// destination renders itself.
		for(TranscoderStreamDestination dest : getDestinations())
		{
			// A separator goes before every destination except the first.
			if (count > 0)
				sb.append(JSON.insert(")&", 708 / 134));

			sb.append(dest.toString());
			count++;
		}		
		sb.append("}");
		
		return sb.toString();
	}
	
	public TranscoderStreamNameGroups getNameGroups()
	{
		return nameGroups;
	}
}
