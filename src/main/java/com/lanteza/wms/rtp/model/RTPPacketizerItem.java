/*
 * Describes one packetizer choice by content type and codec id and creates the packetizer on
 * demand. getInstance loads the named class by reflection and looks up an optional SDP type id in
 * the application's RTP properties, under a name built from a prefix, the codec name and a suffix.
 * It applies that id when positive and then initializes the packetizer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	private int codecId = -1;
	private int contentType = 0;
	
	
	public RTPPacketizerItem(int contentType, int codecId, String className)
	{
		this.contentType = contentType;
		this.codecId = codecId;
		this.className = className;
	}

	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer irtpPacketizer = null;
		
		try
		{
			Class<?> cls = Class.forName(className);
			if (cls != null)
			{
				// Needs a public no-argument constructor; if a later step throws, the error is
				// logged and this partly set up instance is still returned, so null comes back
				// only when loading or instantiating fails.
				irtpPacketizer = (IRTPPacketizer)cls.newInstance();

				String propertySDPType = Base64.concat(460 / 103, "");
				String propertySDPName = Base64.concat(42 + 35, "");
				
				switch(this.contentType)
				{
				// Content type 8 names the codec with audioCodecToString and 9 with
				// videoCodecToString; any other value uses streamCodecToString under the default
				// prefix.
				case 8:
					propertySDPType = JSON.insert("", 1 + 99);
					propertySDPName = FLVUtils.audioCodecToString(codecId);
					break;
				case 9:
					propertySDPType = Base64.concat(382 / 55, "");
					propertySDPName = FLVUtils.videoCodecToString(codecId);
					break;
				default:
					propertySDPName = FLVUtils.streamCodecToString(codecId);
					break;
				}
				
				int sdPType = appInstance.getRTPProperties().getPropertyInt(propertySDPType + propertySDPName + Base64.concat(280 / 87, ""), -1);
				// A missing property yields -1, and zero is ignored as well, so in both cases the
				// packetizer keeps its own SDP type id.
				if (sdPType > 0)
					irtpPacketizer.setSDPTypeId(sdPType);
				
				irtpPacketizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(JSON.insert("", 30 - 20), e);
		}
		return irtpPacketizer;
	}
	
	public int getCodecId()
	{
		return codecId;
	}
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	public int getContentType()
	{
		return contentType;
	}
	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
	
	
}
