/*
 * Builds media casters by reflection: it loads the class named by the definition's base class,
 * creates it through its public no-argument constructor and calls init with the stream item,
 * definition, application instance, stream name and extension. An exception while loading,
 * constructing or casting is logged with the definition name and yields null. If init itself
 * throws, the error is logged but the already constructed caster is still returned.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{

	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName,String streamExt)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> mediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
			if (mediaCasterClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.concat(3-28,"")+mediaCasterDef.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster)mediaCasterClass.newInstance();
				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.concat(182/37,"")+mediaCasterDef.getBaseClass());
				}
				else
				{
					// The stream name goes into init's mediaCasterId parameter, so it becomes the
					// caster's id and part of its context string.
					mediaCaster.init(mediaCasterStreamItem,mediaCasterDef,appInstance,streamName,streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.concat(35*17,"")+mediaCasterDef.getName()+"", e);
		}

		return mediaCaster;
	}
}
