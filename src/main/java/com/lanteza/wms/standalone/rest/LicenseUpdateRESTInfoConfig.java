package com.lanteza.wms.standalone.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.RESTInfoConfig;
import com.lanteza.wms.rest.WMSConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

// REST info of the licence update server: it runs without a licensed engine, so it reports the licence as not valid
@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("RESTInfo")
@WMSConfig(xmlFilename = "Server.xml", restLocation = "/restinfo", restVerbs = "GET")
public class LicenseUpdateRESTInfoConfig extends RESTInfoConfig
{
	// The load result is passed through unchanged, but the licence flag is always forced to false
	// afterwards.
	@Override
	public boolean loadObject()
	{
		boolean ret = super.loadObject();
		setLicenseValid(false);
		return ret;
	}
}
