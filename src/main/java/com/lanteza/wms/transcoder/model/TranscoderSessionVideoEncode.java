package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// The video output of one transcoder destination: what its encoder produces and how many frames it skips.
public class TranscoderSessionVideoEncode extends TranscoderSessionDataEncode
{
	/**
	 * The codec this destination's encoder produces. It is separate from the session's decoder
	 * codec info.
	 */
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	/**
	 * How many frames to skip. framesSkipped is the count kept alongside it, and both are set only
	 * through the setters here.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	/**
	 * TranscoderSessionVideo.createEncode builds one of these with the destination name.
	 */
	public TranscoderSessionVideoEncode(String name)
	{
		super(name);
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	// there are no frame listeners in this program: nothing to tell
	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
