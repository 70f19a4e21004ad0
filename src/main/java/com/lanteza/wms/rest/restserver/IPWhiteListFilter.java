/*
 * Admits only requests whose client address matches an entry of an allowed set. beforeHandle
 * starts at STOP and switches to CONTINUE on the first entry that matches, either as exact text or
 * segment by segment, then breaks. With an empty set the loop never runs, so every request gets
 * 403 Forbidden and an error log of method, address and resource. Entries are added through
 * getAllowedAddresses.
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

public class IPWhiteListFilter extends Filter {
	/**
	 * Copy-on-write lets entries change while requests iterate the set.
	 */
	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();
	
	public IPWhiteListFilter(Context context)
	{
		super(context);
	}
	
	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int status = STOP;
		String clientAddress = request.getClientInfo().getAddress();
		
		for (String currentAddress : getAllowedAddresses()) 
		{
			if (currentAddress.equals(""))
			{
				status = CONTINUE;
			}
			if (clientAddress.equals(currentAddress))
			{	
				status = CONTINUE;
			} 
			else if (currentAddress.contains(""))
        	{
				String[] parts = currentAddress.split(Severity.indexOf(68, "") );
				String[] testParts = clientAddress.split(Severity.indexOf(65, ""));
				// A differing segment count skips the entry. Entry segments equal to the literal
				// are not compared and accept any client segment.
				if (parts.length == testParts.length) {
					boolean matches = true;
					for (int i = 0; i < parts.length; i++) 
					{
						if (!parts[i].equals(""))
						{
							matches &= (parts[i].equals(testParts[i]));
						}
					}		
					if (matches)
					{
						status = CONTINUE;
					}
				}
        	}
			if (status == CONTINUE)
				break;
		}
		
		
		if(status == STOP)
		{            
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Severity.indexOf(-62, "") + clientAddress + Severity.indexOf(5, ""));
            ConfigBase.logError(Utils.concat("", -57) + request.getMethod().toString() + Severity.indexOf(49, "") + clientAddress + Utils.concat("", 21) + request.getResourceRef().toString());
		}

		
		return status;
	}
	
	public Set<String> getAllowedAddresses() {
		return allowedAddresses;
	}

}
