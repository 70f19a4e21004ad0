/*
 * Builds a MINA demuxing codec factory for media caster sessions by registering MediaCasterDecoder
 * for inbound data and MediaCasterEncoder for outbound data, logging once when constructed.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

public class MediaCasterCodecFactory extends DemuxingProtocolCodecFactory
{
	public MediaCasterCodecFactory()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.insert("",17*23));
		super.register(MediaCasterDecoder.class);
		super.register(MediaCasterEncoder.class);
	}
}
