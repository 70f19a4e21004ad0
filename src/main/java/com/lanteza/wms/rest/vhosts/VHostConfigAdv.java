/*
 * Maps the advanced settings of one virtual host between a REST resource and that host's VHost.xml
 * file. Each protected field carries an xpath into the XML and a section/name pair, and plain
 * getters and setters expose the values to the machinery in ConfigBaseAdv. The host name enters a
 * string key map either through the one-argument constructor or, in doInit, from the incoming
 * request; getFilename later reads a string variable from that map to locate the host's directory.
 * The static getObjectFromREST methods build the resource URL for a host and fetch a populated
 * instance through VHostConfig.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;

import java.util.ArrayList;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

/**
 * The XStream alias names the serialized root element, while JsonAutoDetect with JsonMethod.NONE
 * turns off Jackson's automatic discovery of fields and accessors. The WMSConfig annotation ties
 * the class to the route with {server} and {vhost} placeholders, to GET and PUT, and to VHost.xml.
 */
@XStreamAlias("VhostAdv")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class VHostConfigAdv extends ConfigBaseAdv {
	
	/**
	 * Every field in the class is marked XStreamOmitField, so XStream writes none of them
	 * directly; values travel through the WMSXMLAdvSetting and WMSXMLVariable mapping instead.
	 * vhost itself has no xpath and only identifies which host the object describes.
	 */
	@XStreamOmitField
	protected String vhost;

	/**
	 * The only NetConnections setting that declares a default, 250, through hasDefault; none of
	 * the socket settings below declares one.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "idleFrequency", hasDefault = true, defaultInt = 250) 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/IdleFrequency/text()")
	protected int idleFrequency;

	/**
	 * The buffer sizes and keepAlive sit under SocketConfiguration in the XML, yet they share the
	 * NetConnections section name with idleFrequency, which is one level higher.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "receiveBufferSize") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "readBufferSize") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "sendBufferSize") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "keepAlive") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	
	/**
	 * hasDefault is off, so no annotated default is applied to this setting. canRemove is set on
	 * this and several other socket options but not on the buffer sizes or keepAlive. Keep that
	 * split when adding siblings.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "trafficClass", hasDefault = false, defaultInt = 1234567890) 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TrafficClass/text()", canRemove = true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "oobInline") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/OobInline/text()", canRemove = true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "soLingerTime") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "tcpNoDelay") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	protected boolean tcpNoDelay;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "NetConnections", name = "acceptorBackLog") 
	@WMSXMLVariable(xpath = "/Root/VHost/NetConnections/SocketConfiguration/AcceptorBackLog/text()", canRemove = true)
	protected int acceptorBackLog;

	/**
	 * The only HTTPTunnel setting in the class.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "HTTPTunnel", name = "keepAliveTimeout") 
	@WMSXMLVariable(xpath = "/Root/VHost/HTTPTunnel/KeepAliveTimeout/text()")
	protected int keepAliveTimeout;
	
	/**
	 * Six Application settings follow, and of these only unidentifiedSessionTimeout declares a
	 * default.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "applicationTimeout")
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ApplicationTimeout/text()")
	protected int applicationTimeout; 

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "pingTimeout") 
	@WMSXMLVariable(xpath = "/Root/VHost/Application/PingTimeout/text()")
	protected int pingTimeout;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "validationFrequency") 
	@WMSXMLVariable(xpath = "/Root/VHost/Application/ValidationFrequency/text()")
	protected int validationFrequency; 

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumPendingWriteBytes") 
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumPendingWriteBytes/text()")
	protected int maximumPendingWriteBytes; 
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "maximumSetBufferTime") 
	@WMSXMLVariable(xpath = "/Root/VHost/Application/MaximumSetBufferTime/text()")
	protected int maximumSetBufferTime;
	
	/**
	 * The declared default of 30000 is attached through hasDefault, as with idleFrequency.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "Application", name = "unidentifiedSessionTimeout", hasDefault = true, defaultInt = 30000) 
	@WMSXMLVariable(xpath = "/Root/VHost/Application/UnidentifiedSessionTimeout/text()")
	protected int unidentifiedSessionTimeout;

	/**
	 * Incoming RTP datagram settings. The _in suffix keeps these field and setting names distinct
	 * from the NetConnections socket fields and from the _out block, which mirrors this one under
	 * the Outgoing xpath.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "reuseAddress_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReuseAddress/text()")
	protected boolean reuseAddress_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "receiveBufferSize_in")
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/ReceiveBufferSize/text()")
	protected int receiveBufferSize_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "sendBufferSize_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/SendBufferSize/text()")
	protected int sendBufferSize_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastTimeout_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastTimeout/text()")
	protected int multicastTimeout_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "datagramMaximumPacketSize_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_in;

	/**
	 * In both datagram blocks canRemove is set only on the multicast bind, multicast interface and
	 * traffic class settings, not on reuse address, buffer sizes, multicast timeout or maximum
	 * packet size.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastBindToAddress_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastBindToAddress/text()", canRemove = true)
	protected boolean multicastBindToAddress_in;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "multicastInterfaceAddress_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/MulticastInterfaceAddress/text()", canRemove = true)
	protected int multicastInterfaceAddress_in;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramIncoming", name = "trafficClass_in") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Incoming/TrafficClass/text()", canRemove = true)
	protected int trafficClass_in;

	/**
	 * Mirrors the incoming block field for field, with names ending in _out and xpaths under
	 * Outgoing instead of Incoming.
	 */
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "reuseAddress_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReuseAddress/text()")
	protected boolean reuseAddress_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "receiveBufferSize_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/ReceiveBufferSize/text()")
	protected int receiveBufferSize_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "sendBufferSize_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/SendBufferSize/text()")
	protected int sendBufferSize_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastTimeout_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastTimeout/text()")
	protected int multicastTimeout_out;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "datagramMaximumPacketSize_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/DatagramMaximumPacketSize/text()")
	protected int datagramMaximumPacketSize_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastBindToAddress_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastBindToAddress/text()", canRemove = true)
	protected boolean multicastBindToAddress_out;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "multicastInterfaceAddress_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/MulticastInterfaceAddress/text()", canRemove = true)
	protected int multicastInterfaceAddress_out;
	
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "RTPDatagramOutgoing", name = "trafficClass_out") 
	@WMSXMLVariable(xpath = "/Root/VHost/RTP/DatagramConfiguration/Outgoing/TrafficClass/text()", canRemove = true)
	protected int trafficClass_out;

	/**
	 * Sets nothing: vhost stays null, no key map entry is added and initUrl is not called, so for
	 * an instance built this way the host value reaches the key map only through doInit.
	 */
	public VHostConfigAdv() {
	}

	/**
	 * Stores the host name and registers it in the string key map under the key built by
	 * Utils.concat. The entry is added before initUrl runs, so it is already present during URL
	 * initialisation.
	 */
	public VHostConfigAdv(String vhost) {
		this.vhost = vhost;
		addToStringKeyMap(Utils.concat("snh{}", 820 / 156), vhost);
		initUrl();
	}

	/**
	 * Calls the superclass first and only then assigns a fresh list. Any
	 * pathsForUndocumentedProperties list the superclass left behind is therefore replaced rather
	 * than extended, and on return the list holds exactly one path whether isput is true or false.
	 */
	@Override
	protected void subConstructor(boolean isput){
		super.subConstructor(isput);
		
		pathsForUndocumentedProperties = new ArrayList<String>();
		
		// The single path is the string returned by Utils.concat for these two arguments. Further
		// paths would be added here, after the list is created.
		pathsForUndocumentedProperties.add(Utils.concat("*Thg}%]Db}{", 1195 / 237));
	}
	
	/**
	 * These accessors read and write the fields one to one. No range check happens here, so zero,
	 * negative or very large ints are stored as given.
	 */
	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getReadBufferSize() {
		return readBufferSize;
	}

	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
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
	
	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}
	
	public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

	public int getSoLingerTime() {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public boolean isReuseAddress_in() {
		return reuseAddress_in;
	}

	public void setReuseAddress_in(boolean reuseAddress_in) {
		this.reuseAddress_in = reuseAddress_in;
	}

	public int getReceiveBufferSize_in() {
		return receiveBufferSize_in;
	}

	public void setReceiveBufferSize_in(int receiveBufferSize_in) {
		this.receiveBufferSize_in = receiveBufferSize_in;
	}

	public int getSendBufferSize_in() {
		return sendBufferSize_in;
	}

	public void setSendBufferSize_in(int sendBufferSize_in) {
		this.sendBufferSize_in = sendBufferSize_in;
	}

	public boolean isMulticastBindToAddress_in() {
		return multicastBindToAddress_in;
	}

	public void setMulticastBindToAddress_in(boolean multicastBindToAddress_in) {
		this.multicastBindToAddress_in = multicastBindToAddress_in;
	}

	public int getMulticastInterfaceAddress_in() {
		return multicastInterfaceAddress_in;
	}

	public void setMulticastInterfaceAddress_in(int multicastInterfaceAddress_in) {
		this.multicastInterfaceAddress_in = multicastInterfaceAddress_in;
	}

	public int getTrafficClass_in() {
		return trafficClass_in;
	}

	public void setTrafficClass_in(int trafficClass_in) {
		this.trafficClass_in = trafficClass_in;
	}

	public int isMulticastTimeout_in() {
		return multicastTimeout_in;
	}

	public void setMulticastTimeout_in(int multicastTimeout_in) {
		this.multicastTimeout_in = multicastTimeout_in;
	}

	public int getDatagramMaximumPacketSize_in() {
		return datagramMaximumPacketSize_in;
	}

	public void setDatagramMaximumPacketSize_in(int datagramMaximumPacketSize_in) {
		this.datagramMaximumPacketSize_in = datagramMaximumPacketSize_in;
	}

	public boolean isReuseAddress_out() {
		return reuseAddress_out;
	}

	public void setReuseAddress_out(boolean reuseAddress_out) {
		this.reuseAddress_out = reuseAddress_out;
	}

	public int getReceiveBufferSize_out() {
		return receiveBufferSize_out;
	}

	public void setReceiveBufferSize_out(int receiveBufferSize_out) {
		this.receiveBufferSize_out = receiveBufferSize_out;
	}

	public int getSendBufferSize_out() {
		return sendBufferSize_out;
	}

	public void setSendBufferSize_out(int sendBufferSize_out) {
		this.sendBufferSize_out = sendBufferSize_out;
	}

	public boolean isMulticastBindToAddress_out() {
		return multicastBindToAddress_out;
	}

	public void setMulticastBindToAddress_out(boolean multicastBindToAddress_out) {
		this.multicastBindToAddress_out = multicastBindToAddress_out;
	}

	public int getMulticastInterfaceAddress_out() {
		return multicastInterfaceAddress_out;
	}

	public void setMulticastInterfaceAddress_out(int multicastInterfaceAddress_out) {
		this.multicastInterfaceAddress_out = multicastInterfaceAddress_out;
	}

	public int getTrafficClass_out() {
		return trafficClass_out;
	}

	public void setTrafficClass_out(int trafficClass_out) {
		this.trafficClass_out = trafficClass_out;
	}

	public int isMulticastTimeout_out() {
		return multicastTimeout_out;
	}

	public void setMulticastTimeout_out(int multicastTimeout_out) {
		this.multicastTimeout_out = multicastTimeout_out;
	}

	public int getDatagramMaximumPacketSize_out() {
		return datagramMaximumPacketSize_out;
	}

	public void setDatagramMaximumPacketSize_out(int datagramMaximumPacketSize_out) {
		this.datagramMaximumPacketSize_out = datagramMaximumPacketSize_out;
	}

	/**
	 * Runs the superclass initialisation first, then copies a value from the request into the
	 * string key map under the key built by Severity.indexOf. An instance made with the
	 * no-argument constructor gets its key map entry this way.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(1 - -6, "q`fy\u007f"));
	}
	
	/**
	 * Builds the path by joining three parts: the host directory from VHostsConfig.getVHostDir, a
	 * separator string from Utils.concat, and the name returned by getXMLFilename.
	 */
	@Override
	public String getFilename() {
		// The value read here is whatever the string key map holds for this key. It is passed
		// unchanged to getVHostDir as the host name.
		String vhost = getStringVariable(Severity.indexOf(61 * 37, "':<'!"));
		String vHostDir = VHostsConfig.getVHostDir(vhost);
		
		String fl = vHostDir+Utils.concat("6ytr{1",5*37)+getXMLFilename();
		return fl;
	}
	
	/**
	 * Only delegates to the superclass. isValid and loadObject below do the same, so the behaviour
	 * of all three comes entirely from the superclass chain.
	 */
	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean loadObject() {
		return super.loadObject();
	}
	
	/**
	 * Builds the resource URL for the given host with getUrl and this class. It then fetches the
	 * object through VHostConfig.getObjectFromREST and casts the result. A null result passes the
	 * cast as null, and a result of another type throws ClassCastException.
	 */
	public static VHostConfigAdv getObjectFromREST(String vhost, WMSClientSecurity sec){
		String requestURL = getUrl(Utils.concat("pogz~", 1359 / 216), vhost, VHostConfigAdv.class);
		
		VHostConfigAdv vhc = (VHostConfigAdv)VHostConfig.getObjectFromREST(requestURL, VHostConfigAdv.class, sec);
		return vhc;
	}
	
	/**
	 * Works like the two-argument form, except that a non-empty query is joined after a question
	 * mark. For example, query "a=1" turns a URL u into "u?a=1", while a null or empty query
	 * leaves the URL as getUrl built it.
	 */
	public static VHostConfigAdv getObjectFromREST(String vhost, String query, WMSClientSecurity sec){
		String requestURL = getUrl(Utils.concat("gz|ga", 27 * 35), vhost, VHostConfigAdv.class);
		// append the optional query string
		if (query != null && !query.isEmpty())
			requestURL = requestURL + "?" + query;
		
		// The cast behaves as in the other overload: null passes through, and an object of another
		// type throws ClassCastException.
		VHostConfigAdv vhc = (VHostConfigAdv)VHostConfig.getObjectFromREST(requestURL, VHostConfigAdv.class, sec);
		return vhc;
	}

}
