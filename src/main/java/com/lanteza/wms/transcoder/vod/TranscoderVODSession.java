package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * File transcoding for one HTTP streaming session: the renditions of its transcoder template and the source's
 * codec information the playlists are made from. Its transcoder is initialised for the application instance; it encodes
 * on an encoder taken from the vhost's file transcoding context and given back at shutdown.
 */
public class TranscoderVODSession
{
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private TranscoderVODEncoder encoder = null;
	private Object lock = new Object();
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private Map<TranscoderVODDestination, byte[]> videoAVCCBytes = new HashMap<TranscoderVODDestination, byte[]>();
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	/**
	 * The transcoder is initialised before the encoder is taken. If initialisation throws, no
	 * encoder is taken and nothing needs releasing.
	 */
	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
		liveStreamTranscoder.init(httpSession.getStreamName(), httpSession.getStream(), null, appInstance, null);
		this.encoder = appInstance.getVHost().getTranscoderVODContext().getEncoder();
	}

	// makes a rendition for each destination of the transcoder template, once
	public void index(IHTTPStreamerApplicationContext appContext, String streamName)
	{
		synchronized(lock)
		{
			TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
			// Destinations are built once per session, and nothing happens until the transcoder
			// has a transcoding stream. A call before that can be repeated later.
			if (!vodDestinations.isEmpty() || transcoderStream == null)
				return;
			for (TranscoderStreamDestination destination : transcoderStream.getDestinations())
				vodDestinations.add(new TranscoderVODDestination(destination));
		}
	}

	public void shutdown(IMediaStream stream)
	{
		synchronized(lock)
		{
			// The encoder is released at most once: it is nulled here, so a second shutdown does
			// not release it again.
			liveStreamTranscoder.shutdown(stream);
			vodDestinations.clear();
			if (encoder != null)
				encoder.release();
			encoder = null;
		}
	}

	/**
	 * The lock is exposed so callers can group their own steps with index and shutdown.
	 */
	public Object getLock()
	{
		return lock;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			// Callers get a copy, so they can iterate without holding the lock while index or
			// shutdown change the list.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination destination)
	{
		synchronized(lock)
		{
			// Returns null for a destination that has no entry.
			return videoAVCCBytes.get(destination);
		}
	}

	/**
	 * The codec info and its bitrate are set together. The bitrate keeps 0 until this is called.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int audioBitrate)
	{
		this.codecInfoAudio = codecInfoAudio;
		this.audioBitrate = audioBitrate;
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int videoBitrate)
	{
		this.codecInfoVideo = codecInfoVideo;
		this.videoBitrate = videoBitrate;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}
}
