/*
 * Extends MINA's datagram session config with multicast settings: receive timeout, bind-to-address
 * flag, maximum packet size and interface address. configureSessionConfig copies this object's
 * reuse-address, buffer-size, traffic-class and packet-size values onto another session config,
 * logging each old and new value when debug is on. The listener classes read the multicast
 * settings directly when they open their sockets.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.transport.socket.nio.support.DatagramSessionConfigImpl;

public class RTPUDPDatagramConfig extends DatagramSessionConfigImpl
{
	/**
	 * RTPUDPListener uses this as its socket read timeout, so its receive loop wakes at least this
	 * often to flush queued sends and check for quit.
	 */
	private int multicastTimeout = 250;		// Multicast receive timeout in mS
	private boolean multicastBindToAddress = true;
	/**
	 * RTPUDPListener allocates a buffer of this many bytes for each receive; a longer datagram is
	 * truncated to this size by DatagramSocket.
	 */
	private int datagramMaximumPacketSize = 8192;
	private String multicastInterfaceAddress = null;
	
	@Override
	public RTPUDPDatagramConfig clone()
	{
		// The covariant return type lets callers clone without casting.
		return (RTPUDPDatagramConfig) super.clone();
	}
	
	public void configureSessionConfig(DatagramSessionConfig sc)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is dropped when debug is off, so the string-building debug lines below are
		// skipped entirely.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger!=null) logger.debug(JSON.insert("", 38 - -4)+sc.isReuseAddress()+Base64.concat(662 / 95, "")+isReuseAddress());
			sc.setReuseAddress(isReuseAddress());
			if (logger!=null) logger.debug(JSON.insert("", 59 * 49)+sc.getReceiveBufferSize()+Base64.concat(13 - 35, "")+getReceiveBufferSize());
			sc.setReceiveBufferSize(getReceiveBufferSize());
			if (logger!=null) logger.debug(JSON.insert("", 55 * 45)+sc.getSendBufferSize()+Base64.concat(592 / 156, "")+getSendBufferSize());
			sc.setSendBufferSize(getSendBufferSize());
			if (logger!=null) logger.debug(Base64.concat(54 - 59, "")+sc.getTrafficClass()+JSON.insert("", 1707 / 248)+getTrafficClass());
			sc.setTrafficClass(getTrafficClass());
			// The packet size is copied without a matching debug line.
			sc.setDatagramMaximumPacketSize(getDatagramMaximumPacketSize());			
		}
		catch (Exception e)
		{
			// An exception from any setter stops the remaining copies, while the settings already
			// applied stay in place.
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.concat(29 + 7, ""), e);
		}
	}
	
	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}
	
	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
	
    public String getMulticastInterfaceAddress() 
    {
        return multicastInterfaceAddress;
    }

    public void setMulticastInterfaceAddress(String multicastInterfaceAddress) 
    {
        this.multicastInterfaceAddress = multicastInterfaceAddress;
    }	
}
