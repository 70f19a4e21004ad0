package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Transcodes a live stream into other renditions.
 */
public interface ILiveStreamTranscoder
{
	/**
	 * Unlike the packetizer and DVR recorder, init receives the stream itself, and close and
	 * shutdown also take a stream.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long onMetaDataTimecode, boolean onMetaDataSent);

	public void resetStream(IMediaStream stream);

	public void close(IMediaStream stream);

	public void shutdown(IMediaStream stream);

	public boolean isTemplateLoaded();

	public LicenseHolder getLicenseHolder();

	public void setTranscoderType(int type);

	public WMSProperties getProperties();
}
