package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Adds overloads that also receive the session or source making the request, one per connection
 * kind.
 */
public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	/**
	 * The requesting client of a player connection.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	/**
	 * The requesting HTTP streaming session.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	/**
	 * The requesting RTP session.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	/**
	 * The live packetizer that is requesting the name.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	/**
	 * The media caster that publishes the stream.
	 */
	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
