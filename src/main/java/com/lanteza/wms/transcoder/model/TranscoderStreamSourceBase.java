package com.lanteza.wms.transcoder.model;

// What the audio, video and data sources of a transcoded stream share.
public abstract class TranscoderStreamSourceBase
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcoderStream = null;
	protected int implementation = 0;
	protected boolean logStop = false;

	/**
	 * Must run before use: the transcoder and stream stay null until then.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * Plain setter. The video decoder sets it to true once it has logged the source codec info.
	 */
	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
