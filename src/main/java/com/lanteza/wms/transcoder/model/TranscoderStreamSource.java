/*
 * Holds a stream's source settings for audio, video and data, plus a property set. init passes the
 * transcoder and the stream to the three parts in that order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	
	/**
	 * TranscoderStreamSourceVideo.init reads its decoding-parameter logging flag from
	 * transcoderStream.getSource().getProperties().
	 */
	private WMSProperties properties = new WMSProperties();
	private boolean logStop=false;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		audio.init(liveStreamTranscoder, transcoderStream);
		video.init(liveStreamTranscoder, transcoderStream);
		data.init(liveStreamTranscoder, transcoderStream);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public String toString()
	{
		return Base64.concat(1182 / 172, "");
	}
	
	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}
	
	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean doLogStop)
	{
		logStop = doLogStop;
	}
}
