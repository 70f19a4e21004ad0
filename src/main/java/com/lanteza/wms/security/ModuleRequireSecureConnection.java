/*
 * Refuses connections made over a non-secure socket unless the client's version string starts with
 * one of the configured prefixes. onAppStart parses the prefix list once, and onConnect checks
 * each client against it and logs each refusal.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

public class ModuleRequireSecureConnection extends ModuleBase
{
	public static final String AUTHFLASHVERSIONS = "";
	
	private String flashVersionProp = JSON.insert("",(-55 - (-2)));
	/**
	 * Empty until onAppStart fills it, so before that every non-secure client is refused.
	 */
	private String[] flashVersions = new String[0];
		

	
	public ModuleRequireSecureConnection()
	{
		super();
	}

	
	public void onAppStart(IApplicationInstance appInstance)
	{
		flashVersionProp = appInstance.getProperties().getPropertyStr(JSON.insert("",(1034/235)),flashVersionProp);
		if (flashVersionProp != null && flashVersionProp.trim().length() > 0)
		{
			// Entries are trimmed, and any entry left empty is ignored by the length check in
			// onConnect.
			flashVersions = flashVersionProp.split(Base64.concat((59*17),""));
			for (int i=0; i<flashVersions.length; i++)
				flashVersions[i] = flashVersions[i].trim();
		}
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean mainAuth = false;
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i = 0; i < flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					mainAuth = true;
					break;
				}
			}
		}			
		
		// Matching clients are exempt whatever socket they use; a refused client is only rejected
		// and logged here, not shut down.
		if (!mainAuth && !client.isSecure())
		{
			client.rejectConnection(JSON.insert("",(-55 - (-1))));
			getLogger().info(Base64.concat((-46-(-37)),"")+client.getClientId(), JSON.insert("",(90+72)), "", 403, client.getClientId()+"");
		}
	}	
}
