package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Creates a stream of a stream type of the VHost's stream type list: the stream class and its player class.
 */
public class MediaStreamFactory
{
	/**
	 * Returns null when there is no VHost or the stream type is unknown.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamIndex)
	{
		IVHost vhost = streams.getVHost();
		StreamItem def = vhost == null || vhost.getStreamTypes() == null ? null : vhost.getStreamTypes().getStreamDef(streamType);
		if (def == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: stream type not found: " + streamType);
			return null;
		}

		IMediaStream stream = null;
		try
		{
			// Both the stream and player classes need public constructors without arguments.
			stream = (IMediaStream) Class.forName(def.getBaseClass()).newInstance();
			// The stream type is set before init.
			stream.setStreamType(streamType);
			stream.init(streams, streamIndex, def.getProperties() == null ? new WMSProperties() : def.getProperties());

			// A null or empty player class leaves the stream without a player.
			String playClass = def.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay) Class.forName(playClass).newInstance();
				// The player is attached to the stream before the player's init runs.
				stream.setPlayer(player);
				player.init(stream, streams);
			}
		}
		catch (Exception e)
		{
			// When the stream class was built but a later step failed, that stream is still
			// returned.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: " + def.getBaseClass(), e);
		}
		return stream;
	}
}
