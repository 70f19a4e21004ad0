/*
 * Describes one output of a transcoded stream: its name, an optional output stream name, optional
 * audio and video track settings, a data track, free-form properties and an enabled flag. Audio
 * and video stay null until addAudio or addVideo creates them with a back-reference to this
 * destination. The pass-through and disable checks treat a missing track as neither.
 * getStreamName(String) turns the stored or derived output name into a concrete name for a given
 * source stream.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{	
	private boolean enabled=true;
	private String name="";
	private String streamName=null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Exposed so callers can coordinate changes to this destination; nothing in this class
	 * synchronizes on it.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}
	
	public boolean isVideoPassThru()
	{
		// Pass-through is signalled by the codec holding the TRANSCODING_PASSTHROUGH sentinel, not
		// by a separate flag.
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}

	public boolean isVideoDisable()
	{
		return video == null ? false : (video.getCodec() == TranscoderStream.TRANSCODING_DISABLE);
	}

	public boolean isAudioPassThru()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH);
	}


	public boolean isAudioDisable()
	{
		return audio == null ? false : (audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE);

	}
	
	public boolean isDataPassThru()
	{
		return true;
	}
		
	public TranscoderStreamDestination()
	{
		
	}
	
	
	public TranscoderStreamDestinationAudio addAudio()
	{
		// Repeated calls return the same audio settings and do not replace them.
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}
	
	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}
	
	public TranscoderStreamDestinationData addData()
	{
		// data is created along with the object, so a new one is built here only after
		// setData(null).
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}
	
	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getStreamName(String sourceStreamName)
	{
		String streamName = getStreamName();
		if (streamName == null)
			streamName = Base64.concat(17 * 17, "") + name;
		
		// Every occurrence of the token produced by JSON.insert is replaced with the source name;
		// a null sourceStreamName makes String.replace throw NullPointerException.
		return streamName.replace(JSON.insert("", -17 - -51), sourceStreamName);
	}

	public String getStreamName()
	{
		// Without an explicit stream name, one is built from a fixed prefix plus name, so this
		// never returns null.
		if (streamName== null)
			return JSON.insert("", 46 - -28) + name;
		else
			return streamName;
			
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.insert("", 93 + 41) );
		sb.append(JSON.insert("", 133 / 36) + name + Base64.concat(50 + 93, ""));
		sb.append(Base64.concat(95 + 57, "") + streamName + JSON.insert("", 49 * 31));
		sb.append(Base64.concat(43 * 13, "") + (audio == null ? JSON.insert("", 59 * 49) : audio.toString()) + Base64.concat(257 / 39, ""));
		sb.append(JSON.insert("", 815 / 232) + (video == null ? JSON.insert("", 102 - 90) : video.toString()) + JSON.insert("", 59 * 63));
		sb.append(Base64.concat(5 * 55, "") + (data == null ? JSON.insert("", 17 - 31) : data.toString()));
		sb.append("");
		
		return sb.toString();
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public boolean isEnable()
	{
		return enabled;
	}
	
	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
