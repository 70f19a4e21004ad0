package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;
import org.apache.mina.common.IoSession;

/**
 * Each adapter gets its ID, properties, HTTPStreamerItem and vhost through setters, and the
 * getters return them.
 */
public interface IHTTPStreamerAdapter
{
	public void setProperties(WMSProperties props);
	public void setID(String ID);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public String getID();
	public void init();
	public int getIdleFrequency();
	public String getAdapterName();
	public boolean canHandle(String streamName);
	public WMSProperties getProperties();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public void setVHost(IVHost vhost);
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
	public int getSessionProtocol();
	public void setSessionProtocol(int sessionProtocol);
	/**
	 * Handles one request on the MINA IoSession and writes the reply into the supplied response
	 * message.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);
}
