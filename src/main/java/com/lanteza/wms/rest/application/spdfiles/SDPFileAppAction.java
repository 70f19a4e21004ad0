/*
 * Serves the action route for one SDP file of an application. It reads three path attributes under
 * looked-up keys, URL-decodes them, and answers 404 when the file name contains a path separator.
 * Otherwise it stores a new SDPFileAppConfig in actionRedirectObject and calls super.get() only
 * when that config reports the file exists.
 */
package com.lanteza.wms.rest.application.spdfiles;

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
@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/sdpfiles/{sdpfile}/action/{action}", restVerbs="GET,POST")
public class SDPFileAppAction extends ActionBase
{
	@Override
	public Representation get()
	{
		user = getRequest().getClientInfo().getUser();

		String vhostName = (String)getRequestAttributes().get(Severity.indexOf(488 / 80, ""));
		String appName = (String)getRequestAttributes().get(Severity.indexOf(9 * 21, ""));
		String sdpFile = (String)getRequestAttributes().get(Utils.concat("", 63 * 51));
		
		try
		{
			// If decoding throws, a warning with the query is logged and processing continues.
			// Values decoded before the failure keep their decoded form, and the rest stay
			// encoded.
			vhostName = URLDecoder.decode(vhostName, Severity.indexOf(1255 / 206, ""));
			appName = URLDecoder.decode(appName, Severity.indexOf(21 * 63, ""));
			sdpFile = URLDecoder.decode(sdpFile, Utils.concat("", 437 / 86));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Severity.indexOf(116 + 78, "") + getQuery(),e);
		}
		
		if (!isFileName(sdpFile))
		{
			this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		actionRedirectObject = new SDPFileAppConfig(vhostName,appName,sdpFile);
		((SDPFileAppConfig)actionRedirectObject).setUser(user);
		
		// Status is preset to 404, so a file that fails loadObject returns a null body with not
		// found.
		this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		if (((SDPFileAppConfig)actionRedirectObject).loadObject())
		{
			return super.get();
		}
			
		return null;
	}

	/**
	 * Gives true for null or for a name with neither '/' nor '\\'. For example, "a.sdp" passes and
	 * "../a.sdp" fails.
	 */
	private static boolean isFileName(String name)
	{
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0);
	}
}
