/*
 * Keeps a live stream whose receiver is chosen at run time. init installs a NullLiveReceiver, and
 * initLiveStreamRepeating later swaps in an instance of the repeater receiver class named by the
 * vhost's live stream packetizer definition. The lookup runs from the application instance to its
 * vhost, then to the packetizer list and the named definition. If any step fails, the method logs
 * and returns, and liveReceiver is left as it was.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	@Override
	public void init(MediaStreamMap streams, int appType, WMSProperties streamProps)
	{
		// placeholder receiver until the repeater receiver is created
		liveReceiver = new NullLiveReceiver();
		// liveReceiver is assigned before super.init, so it already holds the placeholder while
		// the superclass initializes.
		super.init(streams, appType, streamProps);
	}

	@Override
	public void initLiveStreamRepeating(String liveStreamName, String liveStreamPacketizer)
	{
		super.initLiveStreamRepeating(liveStreamName, liveStreamPacketizer);

		try
		{
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
			// A null application instance, vhost or packetizer list ends the method without any
			// log entry.
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList livePacketizerList = vhost.getLiveStreamPacketizerList();
					if (livePacketizerList != null)
					{
						// An unknown packetizer name logs a warning that includes the name and
						// keeps the current receiver.
						LiveStreamPacketizerItem liveStreamPacketizerDef = livePacketizerList.getLiveStreamPacketizerDef(liveStreamPacketizer);
						if (liveStreamPacketizerDef == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.concat(44 + 106, "") + getContextStr()+ JSON.insert("", 53 * 49) + liveStreamPacketizer);
							return;
						}

						String liveRepeaterBufferClass = liveStreamPacketizerDef.getLiveRepeaterReceiverClass();
						if (liveRepeaterBufferClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.concat(86 - 68, "") + getContextStr()+ JSON.insert("", 51 * 47) + liveRepeaterBufferClass);
							return;
						}
						
						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.insert("", -11 - 34) + getContextStr()+ JSON.insert("", 73 - 18) + liveRepeaterBufferClass);
						
						ILiveReceiver repeaterBuffer = null;

						try
						{
							// newInstance needs an accessible no-argument constructor. A missing
							// class, a failed construction, or a class that is not an
							// ILiveReceiver throws, is logged here, and leaves repeaterBuffer null
							// for the check below.
							Class<?> classHandler = Class.forName(liveRepeaterBufferClass);
							if (classHandler == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.insert("", 13 - 63) + getContextStr()+ JSON.insert("", 15 - 4) + liveRepeaterBufferClass);
								return;
							}

							repeaterBuffer = (ILiveReceiver)classHandler.newInstance();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.insert("", 313 / 90) + getContextStr() + Base64.concat(1097 / 166, ""), e);
						}

						if (repeaterBuffer == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.concat(9 * 45, "") + getContextStr()+ Base64.concat(1148 / 218, "") + liveRepeaterBufferClass);
							return;
						}
						
						// The field is set before init(this), so the new receiver is already this
						// stream's receiver while it initializes against it.
						this.liveReceiver = repeaterBuffer;
						repeaterBuffer.init(this);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any other exception is logged with its stack trace and not rethrown, so callers
			// never see it.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.concat(784 / 139, "") + getContextStr() + JSON.insert("", 122 - 63), e);
		}
	}
}
