/*
 * Serves GET requests on a SMIL file action route by URL-decoding two request attributes, building
 * a SMILFileConfig from them and passing control to the base action handling only once that config
 * has loaded.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restVerbs = "GET", restLocation = "/v1/{server}/vhosts/{vhost}/smilfiles/{smilfile}/action/{action}")
public class SMILFileAction extends ActionBase {
	
	public SMILFileAction() {
	}
	
	@Override
	public Representation get() {
		user = getRequest().getClientInfo().getUser();
	    String vhostName = (String)getRequestAttributes().get(Utils.concat("", 35 + 76));
	    String smilFile = (String)getRequestAttributes().get(Utils.concat("", 51 * 47));
	    try {
	    	vhostName = URLDecoder.decode(vhostName, Utils.concat("", 280 / 49));
	    	smilFile = URLDecoder.decode(smilFile, Severity.indexOf(26 + 27, ""));
	    }
	    catch (UnsupportedEncodingException e) {
	    	// A failed decode only logs a warning. Whichever value was not yet decoded goes into
	    	// the config as it came in the request.
	    	ConfigBase.logWarn(Utils.concat("", -45 - -32) + getQuery(), e);
	    }
	    actionRedirectObject = new SMILFileConfig(vhostName, smilFile);
	    ((SMILFileConfig)actionRedirectObject).setUser(user);
	    // The not-found status is set before loading. If loadObject fails, that status stays and
	    // null is returned with no body; on success the base get() builds the response.
	    setStatus(Status.CLIENT_ERROR_NOT_FOUND);
	    if (((SMILFileConfig)actionRedirectObject).loadObject()) {
	    	return super.get();
	    }
	    else {
	    	return null;
	    }
	}
}
