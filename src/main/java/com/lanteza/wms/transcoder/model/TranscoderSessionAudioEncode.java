package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

// The audio output of one transcoder destination: what its encoder produces.
public class TranscoderSessionAudioEncode extends TranscoderSessionDataEncode
{
	/**
	 * Codec info for this one destination, kept apart from the session's decoder codec info.
	 */
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;

	public TranscoderSessionAudioEncode(String name)
	{
		super(name);
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * Keeps the caller's array itself, not a copy.
	 */
	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	/**
	 * The encoder's output format, stored apart from the decoder's channels and sample rate.
	 */
	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}
}
