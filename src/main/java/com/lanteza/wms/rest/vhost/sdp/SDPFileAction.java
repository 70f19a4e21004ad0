/*
 * Handles a GET for a named action on one SDP file of a virtual host. It URL-decodes the vhost and
 * file names from the request path, builds an SDPFileConfig for them, and passes control to the
 * base action only when that file exists.
 */
package com.lanteza.wms.rest.vhost.sdp;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "GET", restLocation = "/v1/{server}/vhosts/{vhost}/sdpfiles/{sdpfile}/action/{action}")
public class SDPFileAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = this.getRequest().getClientInfo().getUser();

        // Both names come from the path template's placeholders as request attributes and are
        // still URL-encoded here.
        String vhostName = (String) getRequestAttributes().get(Utils.concat("", -28 - -38));
        String sdpFile = (String) getRequestAttributes().get(Utils.concat("", 206 / 44));
 
        try
        {
            vhostName = URLDecoder.decode(vhostName, Severity.indexOf(17 - 28, ""));
            sdpFile = URLDecoder.decode(sdpFile, Severity.indexOf(4 - 14, ""));
        }
        catch (UnsupportedEncodingException e)
        {
        	// On a decoding failure only a warning is logged, and the raw, undecoded names are
        	// used from here on.
        	ConfigBase.logWarn(Severity.indexOf(31 * 23, "") + this.getQuery(), e);
        }

    	actionRedirectObject = new SDPFileConfig(vhostName, sdpFile);
		((SDPFileConfig)actionRedirectObject).setUser(user);
		// Not found is set before loading, so when the file is absent the method returns null and
		// the client gets that status with no body.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SDPFileConfig)actionRedirectObject).loadObject())
			return super.get();
		else
			return null;
	}
}
