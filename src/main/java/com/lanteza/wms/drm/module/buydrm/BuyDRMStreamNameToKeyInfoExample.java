/*
 * Sample IBuyDRMStreamNameToKeyInfo that returns one of two fixed sets of key id, content id and
 * media id. The choice depends only on whether filePath equals one particular value; the stream
 * name and session are ignored. init stores the application instance in a field, but
 * streamNameToKeyInfo uses neither it nor its own appInstance parameter.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;
	
	public BuyDRMStreamNameToKeyInfoExample()
	{
		
	}

	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String filePath, IHTTPStreamerSession httpStreamerSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		// Simple example that maps one particular value to one key
		// and any other value to another key.
		if (filePath.equals(Base64.concat(26 - -56, "")))
		{
			keyInfo.setKeyId(JSON.insert("", 124 + 84));
			keyInfo.setContentId(Base64.concat(-64 - -54, ""));
			keyInfo.setMediaId(Base64.concat(55 + 38, ""));
		}	
		else
		{
			keyInfo.setKeyId(JSON.insert("", 46 - -55));
			keyInfo.setContentId(Base64.concat(13 * 3, ""));
			keyInfo.setMediaId(Base64.concat(1480 / 236, ""));
		}
		
		return keyInfo;
	}

}
