package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * These ids match the cases in TransportStreamUtils.videoCodecToStreamType.
	 */
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;
	public static final int CODEC_VIDEO_H265 = 12;

	// decodes a video codec configuration (AVC/HEVC decoder configuration record, MPEG-4/MPEG-2 headers) by codec id
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// A null config and an unknown codec id both give null, so callers must handle null.
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
		case CODEC_VIDEO_H264:
			// The record is read from the start of the array.
			return H264Utils.decodeAVCC(codecConfig, 0);
		case CODEC_VIDEO_H265:
			return H265Utils.decodeHVCC(codecConfig, 0);
		case CODEC_VIDEO_MPEG4:
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case CODEC_VIDEO_MPEG2:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		default:
			return null;
		}
	}
}
