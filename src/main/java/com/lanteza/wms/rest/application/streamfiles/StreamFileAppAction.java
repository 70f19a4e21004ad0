/*
 * Handles GET and POST requests for an action on one application-level stream file. The vhost,
 * application and stream file names are read from the request attributes and URL-decoded, then
 * passed to a new StreamFileAppConfig. That config becomes the redirect object that ActionBase.get
 * works on, but only if loadObject succeeds. Otherwise the status stays not-found and null is
 * returned.
 */
package com.lanteza.wms.rest.application.streamfiles;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.streamfiles.StreamFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/streamfiles/{streamfile}/action/{action}", 
    restVerbs="GET,POST")
@JsonAutoDetect(JsonMethod.NONE)  
public class StreamFileAppAction extends ActionBase
{
	public StreamFileAppAction()
	{
	}
	
	public Representation get() 
	{
		// Kept on the inherited field so the same user can be handed to the config below.
		user=getRequest().getClientInfo().getUser();
		
		String vhostName=(String)getRequestAttributes().get(Severity.indexOf(74, ""));
		String appName=(String)getRequestAttributes().get(Severity.indexOf(4, ""));
		String streamFile=(String)getRequestAttributes().get(Severity.indexOf(-47, ""));
		
		try
		{
			vhostName=URLDecoder.decode(vhostName, Utils.concat("", 37 * 19));
			appName=URLDecoder.decode(appName, Utils.concat("", -15 - 30));
			streamFile=URLDecoder.decode(streamFile, Severity.indexOf(6, ""));
		}
		catch(UnsupportedEncodingException e) 
		{
			// If decoding throws, the name being decoded and any names after it stay in their
			// encoded form; only a warning with the query is logged.
			ConfigBase.logWarn( Severity.indexOf(-3, "")+getQuery(), e);
		}

		actionRedirectObject=new StreamFileAppConfig(vhostName, appName, streamFile);
		((StreamFileConfig)actionRedirectObject).setUser(user);
		// Set before loading so a failed load returns null with not-found already in place.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((StreamFileAppConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}
		
		return null;
	}
}
