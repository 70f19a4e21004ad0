/*
 * Maps the server's JMX remote settings, license-server proxy settings and server listener list
 * onto locations in Server.xml, and exposes them at a REST location that takes GET and PUT. The
 * field annotations pair each setting with a section and name and with either an XPath or a
 * root-and-property location. XStream skips every scalar setting, and Jackson auto-detection is
 * turned off, so in this class only the listener list is serialized to JSON and XML. Instances are
 * built through the base constructor path, which calls the overridden subConstructor, and the
 * static methods fetch a populated copy over REST.
 */
package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLProperty;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerAdv")
@WMSConfig(restLocation = "/v1/{server}/server/adv", restVerbs = "GET,PUT", xmlFilename = "Server.xml")
public class ServerConfigAdv extends ConfigBaseAdv {
	/**
	 * Each JMX field reads the text of one element under /Root/Server/JMXRemoteConfiguration, so
	 * renaming an element means changing its xpath here.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "enable")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Enable/text()")
	protected boolean jmxEnable;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name="ipAddress")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/IpAddress/text()")
	protected String jmxIpAddress;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiServerHostName")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIServerHostName/text()")
	protected String rmiServerHostName;

	/**
	 * The two port fields are int, so they start at 0 until the XML supplies a value.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiConnectionPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIConnectionPort/text()")
	protected int rmiConnectionPort;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "authenticate")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/Authenticate/text()")
	protected boolean authenticate;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "rmiRegistryPort")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/RMIRegistryPort/text()")
	protected int rmiRegistryPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "passwordFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/PasswordFile/text()")
	protected String jmxPasswordFile;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "accessFile")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/AccessFile/text()")
	protected String jmxAccessFile;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "JMXRemoteConfiguration", name = "sslSecure")
	@WMSXMLVariable(xpath = "/Root/Server/JMXRemoteConfiguration/SSLSecure/text()")
	protected boolean jmxSLLSecure;

	/**
	 * The four proxy settings are properties under /Root/Server rather than XPath text nodes, and
	 * each declares a default: an empty string for address, username and password, and 8080 for
	 * the port.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name="licenseServerProxyAddress", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyAddress")
	protected String licenseServerProxyAddress;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name="licenseServerProxyPort", hasDefault = true, defaultInt = 8080)
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPort")
	protected int licenseServerProxyPort;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name="licenseServerProxyUsername", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyUsername")
	protected String licenseServerProxyUsername;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "LicenseServerProxy", name="licenseServerProxyPassword", hasDefault = true, defaultString = "")
	@WMSXMLProperty(root = "/Root/Server", name = "licenseServerProxyPassword")
	protected String licenseServerProxyPassword;
	
	
	/**
	 * Each listener entry is keyed by its ServerListener/BaseClass value under the name baseclass;
	 * the list stays null until it is set or loaded.
	 */
	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	@WMSXMLList(xpath = "/Root/Server/ServerListeners", keyxpath = "/ServerListener/BaseClass", keyName = "baseclass")
	protected List<ServerListenerConfig> serverListeners = null;
	
	public List<ServerListenerConfig> getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(List<ServerListenerConfig> serverListeners) {
		this.serverListeners = serverListeners;
	}

	@Override
	protected void subConstructor(boolean bCreateConfig)
	{
		// The superclass setup runs first, and the list is then replaced rather than appended to,
		// so any paths the superclass call stored are discarded.
		super.subConstructor(bCreateConfig);
		
		super.pathsForUndocumentedProperties = new ArrayList<String>();
		// The three entries come from the Utils.concat and Severity.indexOf lookups, so their text
		// is not readable here.
		super.pathsForUndocumentedProperties.add(Utils.concat("", 102 - 73));
		super.pathsForUndocumentedProperties.add(Severity.indexOf(273 / 60, ""));
		super.pathsForUndocumentedProperties.add(Utils.concat("", 7 * 57));
	}
	/**
	 * initUrl is called after the base construction, so the REST URL is set for every instance
	 * built with new.
	 */
	public ServerConfigAdv() {
		initUrl();
	}
	
	/**
	 * Only delegates; the override adds no checks of its own.
	 */
	public boolean hasWarnings() {
		return super.hasWarnings();
	}

	/**
	 * Only delegates to the base validation with the same context.
	 */
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}
	
	public static ServerConfigAdv getObjectFromREST(WMSClientSecurity clientSecurity) {
		return (ServerConfigAdv) getObjectFromREST(getUrl(ServerConfigAdv.class), ServerConfigAdv.class, clientSecurity);
	}
	
	/**
	 * A non-null, non-empty Advurl is appended to the class URL; for example, a null or "" value
	 * gives the same request as the one-argument overload.
	 */
	public static ServerConfigAdv getObjectFromREST(String Advurl,WMSClientSecurity clientSecurity) {
		String strURL = getUrl(ServerConfigAdv.class);
		if (Advurl!=null&&!Advurl.isEmpty())strURL = strURL+Advurl;
		return (ServerConfigAdv) getObjectFromREST(strURL, ServerConfigAdv.class, clientSecurity);
	}
}
