package com.lanteza.wms.media.ac3;

// fields of an AC-3 or E-AC-3 sync frame header
public class AC3Frame
{
	/**
	 * Raw header codes. sampleRate, frameSize (in bytes) and channels are derived from them.
	 */
	public int fscod = 0;
	public int frmsizecod = 0;
	public int bsid = 0;
	public int bsmod = 0;
	public int acmod = 0;
	public int lfeon = 0;
	public int bitRateCode = 0;
	public int sampleRate = 0;
	public int frameSize = 0;
	public int samplesPerFrame = 1536;
	public int channels = 0;
	// channel map (16 bits, L first) of the audio channel configuration
	public int channelLayout = 0;

	/**
	 * bsid above 10 marks E-AC-3, the same test the parser uses.
	 */
	public boolean isEAC3()
	{
		return bsid > 10;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	public int getFrameSize()
	{
		return frameSize;
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
}
