package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// one ServerListener of Server.xml
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/serverlisteners/{baseclass}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "Server.xml")
@XStreamAlias("ServerListener")
public class ServerListenerConfig extends ConfigBase
{
	/**
	 * The {baseclass} path value selects the ServerListener element whose BaseClass equals it. The
	 * base class therefore acts as the listener's key.
	 */
	@JsonProperty("baseClass")
	@XStreamAlias("BaseClass")
	@WMSXMLVariable(xpath = "/Root/Server/ServerListeners/ServerListener[BaseClass='{baseclass}']/BaseClass/text()")
	protected String baseClass;

	public ServerListenerConfig()
	{
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
}
