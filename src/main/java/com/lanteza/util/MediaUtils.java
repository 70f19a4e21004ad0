package com.lanteza.util;

/*
 * Names of FLV codec ids.
 */
public class MediaUtils
{
	public static String audioCodecTypeToString(int audioCodecType)
	{
		return FLVUtils.audioCodecToString(audioCodecType);
	}

	public static String videoCodecTypeToString(int videoCodecType)
	{
		return FLVUtils.videoCodecToString(videoCodecType);
	}
}
