package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;

// One rendition a file transcoding session makes: a destination of the transcoder template.
public class TranscoderVODDestination
{
	private TranscoderStreamDestination streamDestination = null;
	private TranscoderVideoFrameSizeHolder videoFrameSizeHolder = null;

	public TranscoderVODDestination(TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		// Only video renditions get a frame size holder. For audio-only ones the holder stays
		// null.
		if (video != null && !isAudioOnly())
			videoFrameSizeHolder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(video.getFrameSizeWidth(),
				video.getFrameSizeHeight(), video.getFrameSizeFitMode(), video.getCrop(), video.getSrcRect(), video.getFourcc(), 2));
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		return videoFrameSizeHolder;
	}

	/**
	 * A destination counts as audio only when it has no video section or its video is disabled,
	 * even if a video section is configured.
	 */
	public boolean isAudioOnly()
	{
		return streamDestination.getVideo() == null || streamDestination.isVideoDisable();
	}
}
