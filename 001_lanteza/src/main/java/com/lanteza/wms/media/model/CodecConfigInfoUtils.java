package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;

public class CodecConfigInfoUtils
{
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_H265 = 12;

	// decodes a video decoder configuration record (AVCC/HVCC) by codec id
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
		case CODEC_VIDEO_H264:
			return H264Utils.decodeAVCC(codecConfig, 0);
		case CODEC_VIDEO_H265:
			return H265Utils.decodeHVCC(codecConfig, 0);
		default:
			return null;
		}
	}
}
