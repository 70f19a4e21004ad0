package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

// the ServerListeners list of Server.xml
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/serverlisteners", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
@XStreamAlias("ServerListeners")
public class ServerListenersConfig extends ConfigBase
{
	/**
	 * Each listener is keyed by its BaseClass text, which fills the {baseclass} placeholder in
	 * ServerListenerConfig's REST location. This key path and that class's xpath must stay in
	 * step.
	 */
	@JsonProperty("serverListeners")
	@XStreamImplicit(itemFieldName = "ServerListener")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners = new ArrayList<ServerListenerConfig>();

	public ServerListenersConfig()
	{
	}

	public List<ServerListenerConfig> getServerListeners()
	{
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners)
	{
		this.serverListeners = serverListeners;
	}
}
