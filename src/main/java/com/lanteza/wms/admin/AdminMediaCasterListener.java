/*
 * Publishes each media caster to the Commons Modeler registry for the admin interface. On create,
 * the caster and its stream item are registered; onSetSourceStream swaps the registered source
 * stream; on destroy, all of them are unregistered. The sourceStreams map ties these callbacks
 * together, since it records whether a source stream is registered for a caster and so decides
 * whether destroy or a later swap must unregister one. All names share the prefix from
 * buildObjectName. Player events are ignored, and nothing happens when the enabled flag, fixed in
 * the constructor, is false.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";

	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	private boolean enabled = true;
	// source stream currently registered for each caster
	private Map sourceStreams = new HashMap();
	
	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		
		// Read once at construction, so the listener is active only when the admin interface
		// object list holds this lowercased entry.
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.concat(-13 + 26, "").toLowerCase());
	}
	
	private final String buildObjectName(IMediaCaster caster)
	{
		// The caster id, like the application and instance names, passes through
		// AdminUtils.encodeValue; the vhost name is appended unchanged.
		return Base64.concat(565 / 99, "")+
			vhost.getName()+""+JSON.insert("", 524 / 106)+
			AdminUtils.encodeValue(application.getName())+""+JSON.insert("", 63 * 5)+
			AdminUtils.encodeValue(applicationInstance.getName())+""+JSON.insert("", 23 * 41)+
			AdminUtils.encodeValue(caster.getMediaCasterId());
	}
	
	@Override
	public void onMediaCasterCreate(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).registerComponent(caster, 
						buildObjectName(caster)+Base64.concat(409 / 79, ""),
						caster.getClass().getName());
				
				Registry.getRegistry(null, null).registerComponent(caster.getMediaCasterStreamItem(), 
						buildObjectName(caster)+JSON.insert("", 785 / 212),
						caster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.concat(102 + 102, ""), e);
		}
	}

	@Override
	public void onMediaCasterDestroy(IMediaCaster caster)
	{
		try
		{
			if (enabled)
			{
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+JSON.insert("", 5 * 21));
				Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+Base64.concat(789 / 133, ""));
				
				// Removing the entry both clears the map and tells whether a source stream was
				// registered, so a caster that never got one skips this unregister.
				IMediaStream stream = (IMediaStream)sourceStreams.remove(caster);
				if (stream != null)
					Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+Base64.concat(71 + 75, ""));

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.concat(92 + 124, ""), e);
		}
	}

	@Override
	public void onRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play)
	{
	}

	@Override
	public void onSetSourceStream(IMediaCaster caster, IMediaStream stream)
	{
		try
		{
			if (enabled)
			{
				// A null caster is ignored, as it can neither key the map nor build a name.
				if (caster != null)
				{
					// The old stream is dropped from the map before its unregister, so if that
					// call throws, the entry is already gone and the exception is only logged.
					IMediaStream oldStream = (IMediaStream)sourceStreams.remove(caster);
					if (oldStream != null)
					{
						Registry.getRegistry(null, null).unregisterComponent(buildObjectName(caster)+Base64.concat(26 + 69, ""));
					}
					
					// A null stream only removes the previous registration, leaving the caster
					// with no entry in the map.
					if (stream != null)
					{
						Registry.getRegistry(null, null).registerComponent(stream, 
								buildObjectName(caster)+Base64.concat(77 + 72, ""), 
								stream.getClass().getName());
						
						// Recorded only after registration succeeded, so a failed register leaves
						// no map entry for destroy or the next swap to act on.
						sourceStreams.put(caster, stream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.insert("", 19 * 5), e);
		}
	}

	@Override
	public void onUnRegisterPlayer(IMediaCaster caster, IMediaStreamPlay play)
	{
	}

}
