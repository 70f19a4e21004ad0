package com.lanteza.wms.mediareader.webm;

// receives what WebMReaderParser finds; override the calls wanted
public class WebMReaderParserNotifyBase
{
	/**
	 * From WebMReaderParser, trackOffset is always 0. This call comes after the entry's video or
	 * audio call.
	 */
	public void onTrack(long trackUID, long trackOffset, byte[] trackTimecodeScale, long trackDefaultDuration, String trackName, String trackLanguage, byte[] trackCodecPrivate)
	{
	}

	/**
	 * displayValues holds display width, display height and display unit, in that order.
	 */
	public void onTrackVideo(long interlaceFlag, long stereoMode, long pixelWidth, long pixelHeight, long[] displayValues, double frameRate, boolean colour)
	{
	}

	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
	{
	}
}
