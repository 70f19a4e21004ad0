package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	/**
	 * Adds video and audio codec info events.
	 */
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);
	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
