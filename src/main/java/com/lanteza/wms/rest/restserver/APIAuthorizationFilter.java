/*
 * Rejects requests that fail the REST API header check before any later restlet sees them.
 * beforeHandle takes the status from WMSRESTAPILicense.checkRESTAPIHeader. Any status other than
 * 200 OK stops the chain, is sent to the client as the response status and is logged with the
 * request method and resource reference.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

public class APIAuthorizationFilter extends Filter 
{

	public APIAuthorizationFilter(Context context) 
	{
		super(context);
	}
	
	@Override
	protected int beforeHandle(Request request, Response response)
	{
		int status = CONTINUE;
		
        Status accessStatus = WMSRESTAPILicense.checkRESTAPIHeader(request);
		if( accessStatus != Status.SUCCESS_OK)
		{
			status = STOP;  
			response.setStatus(accessStatus, Utils.concat("", 17));
            ConfigBase.logError(Utils.concat("", -6) + request.getMethod().toString() + Severity.indexOf(5, "") + request.getResourceRef().toString());
		}

		return status;
	}

}
