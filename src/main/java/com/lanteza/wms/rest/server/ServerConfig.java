package com.lanteza.wms.rest.server;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ServerConfig")
@WMSConfig(restVerbs = "GET,PUT", restLocation = "/v1/{server}/server", xmlFilename = "Server.xml")
public class ServerConfig extends ConfigBase {

	public ServerConfig() {
		initUrl();
	}

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Server/Name/text()")
	protected String name;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Server/Description/text()")
	protected String description;

	@JsonProperty("defaultStreamPrefix")
	@XStreamAlias("DefaultStreamPrefix")
	@WMSXMLVariable(xpath = "/Root/Server/Streams/DefaultStreamPrefix/text()")
	protected String defaultStreamPrefix;

	@NotNull
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/IpAddress/text()")
	protected String ipAddress;

	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLVariable(xpath = "/Root/Server/CommandInterface/HostPort/Port/text()")
	protected int port;

	@JsonProperty("handlerThreadPool")
	@XStreamAlias("HandlerThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/HandlerThreadPool/PoolSize/text()")
	protected String handlerThreadPool;

	@JsonProperty("handlerThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String handlerThreadPoolAutoValue;

	@JsonProperty("transportThreadPool")
	@XStreamAlias("TransportThreadPool")
	@WMSXMLVariable(xpath = "/Root/Server/TransportThreadPool/PoolSize/text()")
	protected String transportThreadPool;

	@JsonProperty("transportThreadPoolAutoValue")
	@XStreamAlias("HandlerThreadPoolAutoValue")
	protected String transportThreadPoolAutoValue;

	@JsonProperty("rtpDataPortSharing")
	@XStreamAlias("RTPDataPortSharing")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramPortSharing/text()")
	protected boolean rtpDataPortSharing;

	@JsonProperty("rtpDataPortSharingPort")
	@XStreamAlias("RTPDataPortSharingPort")
	@WMSXMLVariable(xpath = "/Root/Server/RTP/DatagramStartingPort/text()")
	protected int rtpDataPortSharingPort;

	@JsonProperty("serverListeners")
	@XStreamAlias("ServerListeners")
	protected ServerListenersConfig serverListeners = new ServerListenersConfig();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDefaultStreamPrefix() {
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix) {
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	@Override
	public String getVersion() {
		return version;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getHandlerThreadPool() {
		return handlerThreadPool;
	}

	public void setHandlerThreadPool(String handlerThreadPool) {
		this.handlerThreadPool = handlerThreadPool;
	}

	public String getHandlerThreadPoolAutoValue() {
		return handlerThreadPoolAutoValue;
	}

	public void setHandlerThreadPoolAutoValue(String handlerThreadPoolAutoValue) {
		this.handlerThreadPoolAutoValue = handlerThreadPoolAutoValue;
	}

	public String getTransportThreadPool() {
		return transportThreadPool;
	}

	public void setTransportThreadPool(String transportThreadPool) {
		this.transportThreadPool = transportThreadPool;
	}

	public String getTransportThreadPoolAutoValue() {
		return transportThreadPoolAutoValue;
	}

	public void setTransportThreadPoolAutoValue(String transportThreadPoolAutoValue) {
		this.transportThreadPoolAutoValue = transportThreadPoolAutoValue;
	}

	public boolean isRtpDataPortSharing() {
		return rtpDataPortSharing;
	}

	public void setRtpDataPortSharing(boolean rtpDataPortSharing) {
		this.rtpDataPortSharing = rtpDataPortSharing;
	}

	public int getRtpDataPortSharingPort() {
		return rtpDataPortSharingPort;
	}

	public void setRtpDataPortSharingPort(int rtpDataPortSharingPort) {
		this.rtpDataPortSharingPort = rtpDataPortSharingPort;
	}

	public ServerListenersConfig getServerListeners() {
		return serverListeners;
	}

	public void setServerListeners(ServerListenersConfig serverListeners) {
		this.serverListeners = serverListeners;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	@Override
	public boolean loadObject() {
		try {
			Class.forName(Utils.concat("$'$d<#:4.~&? z&3%.<(u\u000f8,)esVvjlh`@hdo`h|", 2279));
	        ServerTuningHandler handler = Server.getInstance().getTuningHandler();
	        handlerThreadPoolAutoValue = handler.getSuggestedServerHandlerThreadCount() + "";
	        transportThreadPoolAutoValue = handler.getSuggestedServerTransportThreadCount() + "";
		} catch (ClassNotFoundException e) {}
		return super.loadObject();
	}

	public static ServerConfig getObjectFromREST(WMSClientSecurity security) {
		return (ServerConfig) getObjectFromREST(getUrl(ServerConfig.class), ServerConfig.class, security);
	}
}
