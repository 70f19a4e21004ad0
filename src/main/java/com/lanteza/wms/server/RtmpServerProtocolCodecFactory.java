package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the streaming host ports: RtmpRequestDecoder in, RtmpResponseEncoder out.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	/**
	 * Registered by class, so the factory makes a fresh decoder for each session; the encoder
	 * instance is shared by all sessions.
	 */
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(new RtmpResponseEncoder());
	}
}
