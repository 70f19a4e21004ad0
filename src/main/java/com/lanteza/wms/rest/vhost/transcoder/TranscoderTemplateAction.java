/*
 * Handles GET on a template action URL. It reads the vhost and template names from the request
 * attributes, URL-decodes them and loads the template config, which becomes actionRedirectObject.
 * Only if that load succeeds does it defer to ActionBase.get; otherwise it returns null with
 * status 404.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(
	restLocation="/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/action/{action}",
	restVerbs="GET"
)
public class TranscoderTemplateAction extends ActionBase
{
	
	@Override
	public Representation get() 
	{
		Representation representation = null;
		user = getRequest().getClientInfo().getUser();

		String vhostName = (String)this.getRequestAttributes().get(Severity.indexOf(21 * 39, ""));
		String templateName = (String)this.getRequestAttributes().get(Utils.concat("", 7 * 57));

		try
		{
			// If decoding throws UnsupportedEncodingException, a warning is logged with the query
			// and any name not yet decoded is used as received.
			vhostName = URLDecoder.decode(vhostName, Utils.concat("", 119 - 106));
			templateName = URLDecoder.decode(templateName, Utils.concat("", 11 * 59));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.concat("", 59 * 63) + getQuery(), e);
		}
		actionRedirectObject = new TranscoderTemplateConfig(vhostName, templateName);
		((TranscoderTemplateConfig)actionRedirectObject).setUser(user);
		// 404 is set before loading so that it stands when the template fails to load.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if(((TranscoderTemplateConfig)actionRedirectObject).loadObject())
		{
			representation = super.get();
		}
		
		return representation;
	}	


}
