package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Turns a live stream's packets into chunks for an HTTP streaming format.
 */
public interface ILiveStreamPacketizer
{
	/**
	 * The item carries the configured packetizer name, class, repeater settings and properties.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getAndSetStartStream(IMediaStream newStream);

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public void shutdown();

	public boolean isActive();

	public void touch(long touchTimestamp);

	public long getRepeaterLastSeqence();

	public int getLiveStreamPacketizerId();

	public void setLiveStreamPacketizerId(int id);

	/**
	 * The repeater-edge flag and the audio, video and data packetize flags are all set from
	 * outside, each through its own setter.
	 */
	public boolean isRepeaterEdge();

	public void setRepeaterEdge(boolean isRepeaterEdge);

	public boolean isPacketizeAudio();

	public void setPacketizeAudio(boolean packetizeAudio);

	public boolean isPacketizeVideo();

	public void setPacketizeVideo(boolean packetizeVideo);

	public boolean isPacketizeData();

	public void setPacketizeData(boolean packetizeData);
}
