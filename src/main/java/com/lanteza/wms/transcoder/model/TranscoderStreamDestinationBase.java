package com.lanteza.wms.transcoder.model;

// What the audio, video and data outputs of a transcoder destination share.
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * Starts disabled, so a destination never given a codec reports isDisable() as true.
	 */
	protected int codec = TranscoderStream.TRANSCODING_DISABLE;
	protected int implementation = 0;
	protected int bitrate = 0;
	/**
	 * Kept apart from the int bitrate. Setting one does not change the other.
	 */
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	// true once the stop was logged: the first caller logs it
	public synchronized boolean getAndSetLogStop()
	{
		// Synchronized so only one caller ever sees false. The first call returns false and should
		// log the stop, and every later call returns true.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
