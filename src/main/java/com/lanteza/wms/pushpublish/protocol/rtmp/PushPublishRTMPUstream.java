/*
 * Extends the profile handler with an optional ping exchange that is on by default and can be
 * switched off through a key read in load. When it is enabled, a callback is registered on the
 * outgoing net connection. The callback answers each incoming call of one remote method by calling
 * another with the destination stream name. A registration flag keeps internalConnect from
 * registering the callback more than once, and callConnect clears it so the next connection
 * registers again.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
	public static final Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
	public static final String CLASSNAME = "";
	boolean ustreamPingPong = true;
	boolean pingRegistered = false;

	public boolean isUseUstreamPingPong()
	{
		return ustreamPingPong;
	}
	public void setUseUstreamPingPong(boolean useUstreamPingPong)
	{
		this.ustreamPingPong = useUstreamPingPong;
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(25 - -16, "")+ustreamPingPong+Base64.concat(251 / 57, "")+appInstance.getContextStr());
	}
	public PushPublishRTMPUstream() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String streamType, IMediaStream stream, HashMap<String, String> properties, HashMap<String, String> params, boolean isCustomPush)
	{
		// Only delegates; the ping setting is read in load, not here.
		super.init(appInstance, streamType, stream, properties, params, isCustomPush);
	}
	
	@Override
	public void load(HashMap<String, String> properties)
	{
		super.load(properties);
		String tmpValue = null;
		// Only a present key changes the flag; Boolean.parseBoolean turns any value other than
		// "true" into false, and an absent key keeps the default of true.
		if ((tmpValue = PushPublishUtils.removeMapString(properties, Base64.concat(695 / 180, ""))) != null)
			this.setUseUstreamPingPong(Boolean.parseBoolean(tmpValue));		
		
	}
	
	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession ns)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.concat(73 + 13, "")+ustreamPingPong+Base64.concat(123 - 110, "")+appInstance.getContextStr());

		// Registration happens at most once until callConnect clears pingRegistered, which keeps
		// repeated internalConnect calls from stacking callbacks.
		if (ustreamPingPong && !pingRegistered)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.insert("", 1248 / 229)+appInstance.getContextStr());
			
			pingRegistered = true;
			ns.getNetConnection().registerCallback(Base64.concat(41 * 41, ""), new UstreamPing(ns));
		}
		return super.internalConnect(ns);
	}
	
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		public UstreamPing(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(Base64.concat(51 * 63, "")+PushPublishRTMPUstream.this.appInstance.getContextStr());
			// The destination stream name is read each time a ping arrives, so the reply carries
			// the current value rather than the value at registration.
			connection.call(JSON.insert("", 59 * 27), null, new Object[] {PushPublishRTMPUstream.this.dstStreamName});
		}
	}
	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession ns, String url)
	{
		// Cleared before delegating so that the next internalConnect registers the ping callback
		// on the new session.
		this.pingRegistered = false;
		super.callConnect(ns, url);
	}
}
