/*
 * Holds the advanced settings of one host port of a virtual host, where each annotated field is
 * bound by XPath to the HostPort entry whose Name matches the portname path variable in the
 * vhost's XML file. There are two ways to set it up. The two-argument constructor fills the key
 * map from the vhost and port name and then builds the URL, while REST handling fills the same map
 * from the request in doInit. loadObject lets the base class read the fields first, then computes
 * processorCountAutoValue from the server's tuning handler according to the loaded type.
 * getFilename places the XML file inside the vhost's own directory.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HostPortAdv")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/hostports/{portname}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class HostPortConfigAdv extends ConfigBaseAdv
{
	/**
	 * Omitted from XStream output. It is set by the constructor, by setVhost, or from a string
	 * variable inside getDefaultConfigBaseAdv.
	 */
	@XStreamOmitField
	protected String vhost;
	
	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;

	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "type", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;

	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "ipAddress", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "processorCount", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	
	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;
	
	/**
	 * Has no XPath binding, so it is never read from or written to the XML file; loadObject
	 * computes it each time.
	 */
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;
	
	/**
	 * The socket settings from here down carry no JsonProperty and are omitted from XStream, so
	 * only their AdvHostPort advanced-setting entries and XPath bindings describe them.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="reuseAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;

	/**
	 * trafficClass, oobInline, soLingerTime and tcpNoDelay are the only bindings marked canRemove.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="trafficClass")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove = true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove = true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName="AdvHostPort", name="tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	protected boolean tcpNoDelay;
	
	/**
	 * Gives type a default constant value; the key map and URL stay unset until doInit fills them
	 * from the request.
	 */
	public HostPortConfigAdv()
	{
		this.type = Utils.concat("", 14 - -12);
	}
	
	/**
	 * Builds a ready-to-use instance without a request. initUrl runs last, after every key-map
	 * entry has been added.
	 */
	public HostPortConfigAdv(String vhost, String name)
	{
		this.type = Utils.concat("", -39 - -18);
		this.vhost = vhost;
		this.name = name;
		// Registers a field key with an empty value, alongside the two string keys that carry the
		// port name and vhost.
		addFieldForKeyMap(Utils.concat("", 97 - 76), "");
		addToStringKeyMap(Severity.indexOf(1292 / 251, ""), name);
		addToStringKeyMap(Severity.indexOf(41 * 21, ""), vhost);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		// The base init must run first; after it, two path variables from the request are copied
		// into the key map.
		super.doInit();
		addToStringKeyMapFromRequest(Utils.concat("", 12 - -8));
		addToStringKeyMapFromRequest(Severity.indexOf(825 / 187, ""));
	}

	public String getVhost() {
		return vhost;
	}


	public void setVhost(String vhost) {
		this.vhost = vhost;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getIPAddress()
	{
		return IPAddress;
	}

	public void setIPAddress(String iPAddress)
	{
		IPAddress = iPAddress;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(String processorCount)
	{
		this.processorCount = processorCount;
	}
	
	public int getProcessorCountAutoValue()
	{
		return processorCountAutoValue;
	}

	public void setProcessorCountAutoValue(int processorCountAutoValue)
	{
		this.processorCountAutoValue = processorCountAutoValue;
	}
	
	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize()
	{
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public boolean isKeepAlive()
	{
		return keepAlive;
	}

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline()
	{
		return oobInline;
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = oobInline;
	}

	public int getSoLingerTime()
	{
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime)
	{
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay()
	{
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = tcpNoDelay;
	}

	public String getFilename()
	{
		// The vhost comes from a string variable, not from the vhost field, so it reflects the key
		// map rather than setVhost.
		String dirname = VHostsConfig.getVHostDir(getStringVariable(Severity.indexOf(16 - -38, "")));
		
		return dirname + Severity.indexOf(1088 / 210, "") + getXMLFilename();
	}
	
	/**
	 * Fetches one port's advanced settings from a remote server. The key map holds only the vhost
	 * and port name, ConfigBase resolves the URL for this class from it, and the fetched object is
	 * cast back to this type.
	 */
	public static HostPortConfigAdv getObjectFromREST(String vhost, String name, WMSClientSecurity security)
	{
		Map<String, String> stringKeyMap = new HashMap<String, String>();
        stringKeyMap.put(Severity.indexOf(3 - -46, ""), vhost);
        stringKeyMap.put(Utils.concat("", -61 - 18), name);
        String url = ConfigBase.getUrl(stringKeyMap, HostPortConfigAdv.class);
        return (HostPortConfigAdv)ConfigBase.getObjectFromREST(url, HostPortConfigAdv.class, security);
	}

	/**
	 * Pure delegation to the base class; neither of these two methods adds a check of its own.
	 */
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	/**
	 * Starts from the base default. For two specific type values it returns a new
	 * HostPortConfigAdv with a fixed port name instead; any other type returns the base default.
	 * As a side effect it overwrites this.vhost from a string variable.
	 */
	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv c = super.getDefaultConfigBaseAdv();
		vhost = getStringVariable(Utils.concat("", 856 / 163));
		if(type.equals(Severity.indexOf(914 / 145, ""))){
			c = new HostPortConfigAdv(vhost, Utils.concat("", 9 * 21));
		}else if(type.equals(Severity.indexOf(118 + 45, ""))){
			c = new HostPortConfigAdv(vhost, Severity.indexOf(41 + 15, ""));
		}
		return c;
	}
	
	@Override
	protected String getDefalutXMLFilename() {
		// Supplies the fallback XML filename constant used by the base class.
		return Severity.indexOf(676 / 205, "");
	}

	@Override
	public boolean loadObject()
	{
		// The base load must come first so that type holds the value read from XML before it is
		// compared below.
		boolean ret = super.loadObject();
		
		try {
			// Probes for a class by name. If it cannot be loaded, the catch below swallows the
			// error and processorCountAutoValue keeps its previous value, which is 0 for a new
			// instance.
			Class.forName(Severity.indexOf(39 * 31, ""));
			ServerTuningHandler tunehandler = Server.getInstance().getTuningHandler();
			// The type is lowercased before comparison, so either matching case selects the
			// streaming or the admin suggestion. Any other type, for example an unrecognized one,
			// gets a fixed value of 2.
			if(type.toLowerCase().equals(Utils.concat("", 35 * 41))) {
				processorCountAutoValue = tunehandler.getSuggestedHostPortStreamingProcessorCount();
			} else if(type.toLowerCase().equals(Severity.indexOf(876 / 240, ""))) {
				processorCountAutoValue = tunehandler.getSuggestedHostPortAdminProcessorCount();
			} else {
				processorCountAutoValue = 2;
			}			
		} catch (ClassNotFoundException e) {
		}

		// The result of the base load is returned whatever happened in the tuning step.
		return ret;
	}
	
	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		// Plain delegation; the socket and advanced fields are saved through the base class's
		// XPath handling.
		return super.saveObject();
	}
	
}
