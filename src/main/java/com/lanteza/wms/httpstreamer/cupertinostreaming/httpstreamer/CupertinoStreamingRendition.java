package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

// Which tracks an HLS request wants: audio and video, audio only or video only (optionally key frames only)
public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIOVIDEO = 3;
	public static final int RENDITION_AUDIOONLY = 1;
	public static final int RENDITION_VIDEOONLY = 2;

	private boolean audioOnly = false;
	private boolean videoOnly = false;
	private boolean keyFrameOnly = false;

	public CupertinoStreamingRendition()
	{
	}

	/**
	 * videoOnly is forced false when audioOnly is set, so at most one of the two is ever true;
	 * keyFrameOnly is kept on its own.
	 */
	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		this.audioOnly = audioOnly;
		this.videoOnly = videoOnly && !audioOnly;
		this.keyFrameOnly = keyFrameOnly;
	}

	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(false, false, false);
	}

	/**
	 * Audio only takes priority over video only; keyFrameOnly never changes the result.
	 */
	public int getRendition()
	{
		if (this.audioOnly)
			return RENDITION_AUDIOONLY;
		if (this.videoOnly)
			return RENDITION_VIDEOONLY;
		return RENDITION_AUDIOVIDEO;
	}

	public boolean isAudioOnly()
	{
		return this.audioOnly;
	}

	public boolean isVideoOnly()
	{
		return this.videoOnly;
	}

	public boolean isAudioVideo()
	{
		return !this.audioOnly && !this.videoOnly;
	}

	public boolean isKeyFrameOnly()
	{
		return this.keyFrameOnly;
	}
}
