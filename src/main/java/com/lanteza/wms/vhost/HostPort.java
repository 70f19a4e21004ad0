/*
 * Describes one listening endpoint: a port, an optional bind address resolved from a domain name
 * or IP string, optional SSL settings, and socket options held in a HostPortConfig that
 * configureSocketAcceptor copies onto a MINA acceptor. It also carries the HTTP providers and HTTP
 * streamer adapter IDs registered for the endpoint, a type string tested by isAdmin and
 * isStreaming, and a name. The domain name and IP address setters resolve the host as soon as they
 * are called. The string methods prefer the domain name over the IP address when describing the
 * bind address.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort {
	public static final String TYPE_STREAMING = "";
	public static final String TYPE_ADMIN = "";
	
	private int port = 0;
    private String sslFactoryClass = "";
    private HostPortSSLConfig sslConfig = null;
	/**
	 * Null means no specific bind address; the string methods then print a fixed placeholder
	 * instead of a host.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = null;

	private boolean suspended = false;

	private String httpIdentResponse = null;
	private String httpIdent2Response = null;
	private String typeStr = Base64.concat(226 / 35, "");
	private String name = Base64.concat(32 - -16, "");

    /**
     * Resolution happens here through InetAddress.getByName, so a lookup failure is only logged:
     * domainName is already updated but address keeps its previous value.
     */
    public void setDomainName(String domainName) {
		try {
	    	this.domainName=domainName;
	    	if(domainName.equals(""))
	    		address = null;
	    	else
	    		address = InetAddress.getByName(domainName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.concat(57 - -8, ""), e);
		}
    }
    
    public InetAddress getAddress() {
		return address;
	}
    
    /**
     * A non-null address with both domainName and ipAddress null gives an empty string.
     */
    public String getAddressStr() {
    	String retAddression="";
    	if(address==null)
    		retAddression=Base64.concat(31 * 45, "");
    	else if(domainName!=null)
    		retAddression=domainName;
    	else if(ipAddress!=null)
    		retAddression=ipAddress;
    	return retAddression;
    }
       
    public String getAddressRawStr() {
    	String retAddression="";
    	if(address==null)
    		retAddression=Base64.concat(26 - -33, "");
    	else if(domainName!=null)
    		retAddression=domainName;
    	else if(ipAddress!=null)
    		retAddression=ipAddress;
    	return retAddression;
    }

    /**
     * Resolves the same way as setDomainName; when both setters are called, the later call decides
     * address, while the string methods still prefer domainName whenever it is non-null.
     */
    public void setIpAddress(String ipAddress) {
		try {
        	this.ipAddress=ipAddress;
	    	if(ipAddress.equals(""))
	    		address = null;
	    	else if(ipAddress!=null)
	    		address = InetAddress.getByName(ipAddress);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPort.class).error(JSON.insert("", 980 / 194), e);
		}
    }    

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSslFactoryClass() {
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass) {
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount() {
		return processorCount;
	}

    public void setProcessorCount(int processorCount) {
		this.processorCount = processorCount;
	}
	
    /**
     * Both branches build the same host text and differ only in the placeholder used when address
     * is null; the port is appended right after the host with no separator added here.
     */
    public String toString(boolean nullIsStar) {
    	String returnStr="";
    	
		if(nullIsStar) {
	    	if(address==null)
	    		returnStr+=Base64.concat(15 - -16, "");
	    	else if(domainName!=null)
	        	returnStr+=domainName;
	        else if(ipAddress!=null)
	       		returnStr+=ipAddress;
        	returnStr+=""+port;
    	}
		else {
	    	if(address==null)
	    		returnStr+=Base64.concat(59 * 51, "");
	    	else if(domainName!=null)
	        	returnStr+=domainName;
	        else if(ipAddress!=null)
	       		returnStr+=ipAddress;
	    	returnStr+=""+port;
		}
    	
    	return returnStr;
    }

    @Override
    public String toString() {
    	return toString(false);
    }
        
    public HostPortConfig getConfiguation() {
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig config) {
		configuration.configureSocketAcceptor(config);
	}

	/**
	 * Returns the live list, so changes the caller makes affect this endpoint's providers.
	 */
	public List<IHTTPProvider> getHttpProviders() {
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider) {
		httpProviders.add(httpProvider);
	}
	
	public void addHttpProvider(IHTTPProvider2 httpProvider) {
		httpProviders.add(httpProvider);
	}
	
    /**
     * Inserts at a given position, so index 0 puts the provider ahead of those already added; an
     * index beyond the list size throws IndexOutOfBoundsException.
     */
    public void addHttpProvider(int index, IHTTPProvider2 provider) {
		httpProviders.add(index, provider);
    }
	
	public int size(int index, IHTTPProvider2 provider) {
		return httpProviders.size();
    }
	
	public boolean isSuspended() {
		return suspended;
	}
	
	public void setSuspended(boolean suspended) {
		this.suspended=suspended;
	}
	
	/**
	 * Stays null until the first addHTTPStreamerAdapterID call, which creates the list.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String streamAdapterID) {
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(streamAdapterID);
	}

	public HostPortSSLConfig getSSLConfig() {
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig) {
		this.sslConfig = sslConfig;
	}

	public String getHTTPIdentResponse() {
		return httpIdentResponse;
	}

	public void setHTTPIdentResponse(String httpIdentResponse) {
		this.httpIdentResponse = httpIdentResponse;
	}

	public String getHTTPIdent2Response() {
		return httpIdent2Response;
	}

	public void setHTTPIdent2Response(String httpIdent2Response) {
		this.httpIdent2Response = httpIdent2Response;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public void setTypeStr(String typeStr)
	{
		this.typeStr = typeStr;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * typeStr is the argument to equals, so a null typeStr returns false instead of throwing.
	 */
	public boolean isAdmin()
	{
		return JSON.insert("", 52 + 70).equals(typeStr);
	}

	public boolean isStreaming()
	{
		return JSON.insert("", -1 + 73).equals(typeStr);
	}
}
