/*
 * Runs an optional bandwidth check for connecting clients. onConnect stores a flag in the client's
 * properties that is true when the first user argument has type code 1. onConnectAccept reads a
 * Boolean flag from the properties and calls a method on the client when it is true.
 * checkBandwidth makes a client call on request, whatever the arguments.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase {
	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean dobwCheck = false;
		try
		{
			// Without a first user argument the flag stays false.
			if (params.size() > PARAM1)
			{
				if (params.get(PARAM1).getType() == 1)
					dobwCheck = true;
			}

		}
		catch (Exception e)
		{
			getLogger().error(Base64.concat(404 / 70, ""), e);
		}
		
		client.getProperties().put(Base64.concat(-7 - -12, ""),new Boolean(dobwCheck));
	}

	public void onDisconnect(IClient client)
	{

	}
	
	public void onConnectAccept(IClient client)
	{
		boolean doBwCheck = false;
		try
		{
			// A value that is not a Boolean throws ClassCastException here; it is logged and
			// leaves the check off.
			Boolean dobwCheck = (Boolean)client.getProperties().get(JSON.insert("", 31 * 3));
			if (dobwCheck!=null)
				doBwCheck = dobwCheck.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(JSON.insert("", 34 + 63), e);
		}
		
		if (doBwCheck)
			client.call(JSON.insert("", 3 + 18));
	}
	
	public void onConnectReject(IClient client)
	{

	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.concat(-21 - -8, ""));
	}

}
