package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

// One transcoding session's audio track.
public class TranscoderSessionAudio extends TranscoderSessionMediaBase
{
	private MediaCodecInfoAudio codecInfo = null;
	/**
	 * These describe the decoded input. Each output keeps its own encoder channels and sample
	 * rate.
	 */
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	/**
	 * Makes the base addEncodeSession build audio outputs, which is what lets the casts below
	 * hold.
	 */
	@Override
	protected TranscoderSessionDataEncode createEncode(String name)
	{
		return new TranscoderSessionAudioEncode(name);
	}

	@Override
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		return (TranscoderSessionAudioEncode)super.addEncodeSession(name);
	}

	@Override
	public TranscoderSessionAudioEncode getEncode(String name)
	{
		// Returns null when no output has that name; casting null does not throw.
		return (TranscoderSessionAudioEncode)super.getEncode(name);
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.decoderChannels = channels;
		this.decoderSampleRate = sampleRate;
	}
}
