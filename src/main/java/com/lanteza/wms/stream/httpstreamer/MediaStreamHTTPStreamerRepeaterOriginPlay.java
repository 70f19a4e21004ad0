/*
 * Plays a live stream at an origin through a player chosen at run time. init installs a
 * NullLivePlayer, and initLiveStreamRepeating replaces it with an instance of the repeater player
 * class named in the vhost's packetizer definition. Each lookup step that comes up empty or fails
 * logs and returns, leaving player unchanged.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		// placeholder player until the repeater player is created
		player = new NullLivePlayer();
		// player is assigned before super.init, so it holds the placeholder during superclass
		// initialization.
		super.init(stream, streamMap);
	}
	
	@Override
	public void initLiveStreamRepeating(String liveStreamName, String liveStreamPacketizer)
	{
		super.initLiveStreamRepeating(liveStreamName, liveStreamPacketizer);

		try
		{
			// The application instance is reached through the parent stream's stream map. A null
			// instance, vhost or packetizer list ends the method without logging.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
					if (livePacketizerList != null)
					{
						// An unknown packetizer name logs a warning with that name and keeps the
						// current player.
						LiveStreamPacketizerItem liveStreamPacketizerDef = livePacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
						if (liveStreamPacketizerDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.insert("", 2 - -61) + contextStr+ Base64.concat(549 / 146, "") + liveStreamPacketizer);
							return;
						}

						String liveRepeaterPlayerClass = liveStreamPacketizerDef.getLiveRepeaterPlayerClass();
						if (liveRepeaterPlayerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.concat(-24 - -22, "") + contextStr+ Base64.concat(23 * 21, "") + liveRepeaterPlayerClass);
							return;
						}
						
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(Base64.concat(875 / 209, "") + contextStr+ Base64.concat(15 * 33, "") + liveRepeaterPlayerClass);
						
						ILivePlayer repeaterPlayer = null;

						try
						{
							// newInstance needs an accessible no-argument constructor. A missing
							// class, a failed construction, or a class that is not an ILivePlayer
							// throws, is logged, and leaves repeaterPlayer null.
							Class<?> classHandler = Class.forName(liveRepeaterPlayerClass);
							if (classHandler == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.insert("", 1503 / 235) + contextStr+ Base64.concat(3 - 23, "") + liveRepeaterPlayerClass);
								return;
							}

							repeaterPlayer = (ILivePlayer)classHandler.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.concat(53 - 15, "") + contextStr + Base64.concat(49 * 27, ""), e);
						}

						if (repeaterPlayer == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.concat(39 * 39, "") + contextStr+ JSON.insert("", 66 - 60) + liveRepeaterPlayerClass);
							return;
						}
						
						// The field is set before the new player's init, which receives the parent
						// stream and the stream map.
						this.player = repeaterPlayer;
						repeaterPlayer.init(this.parent, this.streams);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any other exception is logged with its stack trace and swallowed.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.insert("", 54 - 8) + contextStr + JSON.insert("", -38 - 31), e);
		}
	}
}
