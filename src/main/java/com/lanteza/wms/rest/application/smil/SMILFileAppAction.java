/*
 * Serves the action path of one SMIL file under an application. It takes the vhost, application
 * and SMIL file names from the request, URL-decodes them, and loads the matching SMILFileAppConfig
 * as the object the base action works on.
 */
package com.lanteza.wms.rest.application.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.vhost.smil.SMILFileConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/smilfiles/{smilfile}/action/{action}", restVerbs = "GET,POST")
@XStreamAlias("SMILFiles")
@JsonAutoDetect(JsonMethod.NONE)
public class SMILFileAppAction extends ActionBase
{
	@Override
    public Representation get() {
        user = getRequest().getClientInfo().getUser();
        
        // The three path values come from the request attributes, each under a key produced by
        // Severity.indexOf or Utils.concat.
        String vhostName = (String)getRequestAttributes().get(Severity.indexOf(55 * 25, ""));
        String appName = (String)getRequestAttributes().get(Severity.indexOf(604 / 142, ""));
        String smilFile = (String)getRequestAttributes().get(Utils.concat("", 46 - -18));
		try
		{
			vhostName = URLDecoder.decode(vhostName, Utils.concat("", 19 * 17));
			appName = URLDecoder.decode(appName, Severity.indexOf(126 + 101, ""));
			smilFile = URLDecoder.decode(smilFile, Utils.concat("", 280 / 55));
		}
		catch (UnsupportedEncodingException e)
		{
			// If a charset name is rejected, the warning carries the query string and processing
			// goes on: values decoded before the failing call stay decoded, and the rest keep
			// their raw form.
			ConfigBase.logWarn(Severity.indexOf(-63 - 57, "") + getQuery(), e);
		}
		
		actionRedirectObject = new SMILFileAppConfig(vhostName, appName, smilFile);
		((SMILFileConfig)actionRedirectObject).setUser(user);
		// Not-found is set before loading, so a failed load returns null with a 404 status; only a
		// successful load hands over to the base get.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((SMILFileConfig)actionRedirectObject).loadObject())
			return super.get();
		
		return null;
	}
}
