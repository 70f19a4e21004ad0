package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Callbacks from the decoder. pos is where the frame starts within data.
 */
public interface IShoutCastFrameReceiver
{
	public void onMetaData(Map<String, String> params);

	public void onHeaderData(Map<String, String> params);

	public void onCodecConfigAAC(AACFrame aacFrame, byte[] data, long pos);

	public void onFrameAAC(AACFrame aacFrame, byte[] data, long pos);

	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] sideInfo, byte[] header, byte[] mainData);

	public void onTrim();
}
