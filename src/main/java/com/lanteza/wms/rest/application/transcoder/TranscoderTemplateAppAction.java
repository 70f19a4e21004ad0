/*
 * Handles GET requests for actions on an application-level transcoder template. It reads the
 * vhost, application and template names from the request and URL-decodes the application and
 * template names. It then loads the matching template as the redirect target and passes control to
 * the base action handler only if the load succeeds.
 */
package com.lanteza.wms.rest.application.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/transcoder/templates/{templateName}/action/{action}", restVerbs="GET,POST")
public class TranscoderTemplateAppAction extends ActionBase {
	
	@Override
	public Representation get()
	{
		Representation retval = null;
		
		// The requesting user is stored and passed on to the template object.
		user = this.getRequest().getClientInfo().getUser();

		String vhostName = (String) this.getRequestAttributes().get(Utils.concat("", -58 - 12));
		String appName = (String) this.getRequestAttributes().get(Severity.indexOf(-31 - 59, ""));
		String templateName = (String) this.getRequestAttributes().get(Utils.concat("", 63 * 13));
		
		try {
			// Only the application and template names are decoded; the vhost name is used as
			// received.
			appName = URLDecoder.decode(appName, Utils.concat("", 98 + 75));
			templateName = URLDecoder.decode(templateName, Utils.concat("", 27 * 7));
		} catch (UnsupportedEncodingException e) {
			// On an unsupported encoding, a warning with the query is logged and the names stay
			// undecoded.
			ConfigBase.logWarn(Utils.concat("", 1612 / 241)+this.getQuery(), e);
		}
			
		this.actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)this.actionRedirectObject).setUser(user);
		
		// Set before loading so a failed load leaves a not-found status and a null result; on
		// success super.get produces the response.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig)this.actionRedirectObject).loadObject())
			retval = super.get();
		
		return retval;
	}
	
}
