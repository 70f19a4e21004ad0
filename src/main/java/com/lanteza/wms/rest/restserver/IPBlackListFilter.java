/*
 * Refuses requests whose client address matches an entry of a blocked set. beforeHandle checks the
 * entries in turn and stops at the first hit. An entry hits when it equals the address as text, or
 * when both split into segments that agree. A hit answers 403 Forbidden and logs the method,
 * address and resource; no hit lets the request continue. The set starts empty and is filled
 * through getBlockedAddresses.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class IPBlackListFilter extends Filter 
{
	/**
	 * Copy-on-write lets entries be added while requests are iterating the set.
	 */
	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();
	
	public IPBlackListFilter(Context context) 
	{
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int status = CONTINUE;
		String clientAddress = request.getClientInfo().getAddress();
		
		for(String ipAddress : getBlockedAddresses())
		{
			if(ipAddress.equals(""))
				status = STOP;
			if (clientAddress.equals(ipAddress))
				status = STOP;
    		else if(ipAddress.contains(""))
    		{
    		    String[] parts = ipAddress.split(Utils.concat("", 86));
    		    String[] testParts = clientAddress.split(Severity.indexOf(1827, ""));
    		    // An entry whose segment count differs from the client address never matches here.
    		    if (parts.length == testParts.length)
    		    {
        		    boolean matches = true;
        			for(int i = 0;i < parts.length; i++) 
        			{
        				// Entry segments equal to the literal are not compared, so they accept any
        				// client segment.
        				if (!parts[i].equals(""))
        				{
        					matches &= (parts[i].equals(testParts[i]));
        				}
        			}		
        			if (matches)
        			{
        				status = STOP;
        			}
    		    }
    		}
			if (status == STOP)
				break;
    	}
			
		if(status == STOP)
		{
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.concat("", 81) + clientAddress + Severity.indexOf(3, ""));
            ConfigBase.logError(Utils.concat("", 1369) + request.getMethod().toString() + Utils.concat("", 3) + clientAddress + Severity.indexOf(13, "") + request.getResourceRef().toString());
		}
		
		return status;
	}
	
	public Set<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}

}
