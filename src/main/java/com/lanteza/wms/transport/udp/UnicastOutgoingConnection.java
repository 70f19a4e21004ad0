/*
 * Unicast UDP sender that writes byte ranges to a MINA session taken from a connect future
 * supplied at construction. The constructor stores the connector, its index, the RTP handler and
 * the future, and marks the connection as non-multicast through inherited state. sendMessage later
 * reads the inherited open flag and the stored future to decide whether to write. The accessors
 * let an owner swap any of these parts after construction.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;
		isMulticast = false;
	}
	
	public DatagramConnector getConnector()
	{
		return connector;
	}

	public void setConnector(DatagramConnector connector)
	{
		this.connector = connector;
	}

	public RTPUDPHandler getHandlerAdapter()
	{
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter)
	{
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture()
	{
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture)
	{
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}

	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	@Override
	public synchronized void sendMessage(byte[] buf, int offs, int len)
	{
		try
		{
			if(!isOpen || connectFuture == null)
				return;
			
			IoSession session = connectFuture.getSession();
			if(session == null || !session.isConnected())
				return;

			// Only the slice starting at offs and running for len bytes is wrapped; for example,
			// offs 12 and len 100 sends bytes 12 through 111 of buf.
			ByteBuffer bufout = ByteBuffer.wrap(buf, offs, len);
			session.write(bufout);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so a failed write never reaches the caller.
			WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(JSON.insert("", 21 + 104),e);
		}
	}
}
