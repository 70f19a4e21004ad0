/*
 * Answers a GET on an incoming-stream action route. It reads the vhost, application, instance and
 * stream path attributes, URL-decodes them, and builds an IncomingStreamConfig for the current
 * user. It hands off to ActionBase.get only when that config finds the stream.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/streams/{stream}/action/{action}", restVerbs = "GET")
public class IncomingStreamAction extends ActionBase {

	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();

		String vhost = (String) this.getRequestAttributes().get(Severity.indexOf(45 * 13, ""));
		String appName = (String) this.getRequestAttributes().get(Severity.indexOf(403 / 65, ""));
		String instanceName = (String) this.getRequestAttributes().get(Severity.indexOf(45 * 45, ""));
		String streamName = (String) this.getRequestAttributes().get(Utils.concat("", 54 + 19));

		try {
			vhost = URLDecoder.decode(vhost, Utils.concat("", 23 * 25));
			appName = URLDecoder.decode(appName, Utils.concat("", 488 / 124));
			instanceName = URLDecoder.decode(instanceName, Severity.indexOf(57 - 37, ""));
			streamName = URLDecoder.decode(streamName, Severity.indexOf(25 * 9, ""));
		} catch (UnsupportedEncodingException e) {
			// When decoding fails, the warning is logged and the values decoded so far, with the
			// rest still encoded, are passed on unchanged.
			ConfigBase.logWarn(Severity.indexOf(39 - 23, "") + this.getQuery(), e);
		}

		actionRedirectObject = new IncomingStreamConfig(vhost, appName, instanceName, streamName);
		((IncomingStreamConfig) actionRedirectObject).setUser(user);

		// The not-found status is set before loading. When loadObject returns false, that status
		// stays on the response and null is returned.
		setStatus(org.restlet.data.Status.CLIENT_ERROR_NOT_FOUND);
		if (((IncomingStreamConfig) actionRedirectObject).loadObject())
			return super.get();

		return null;
	}
}
