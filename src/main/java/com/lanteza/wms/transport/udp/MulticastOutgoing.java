package com.lanteza.wms.transport.udp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * <p>MulticastOutgoing</p>
 */
public class MulticastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}	
	
	private int connectorCount = -1;
	@SuppressWarnings("unused")
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	/**
	 * Initialize the module
	 * @param maxConnectors the maximum number of UDPSender objects to allocate
	 * @param vhost the host configured for this module
	 */
    public void init(int maxConnectors, IVHost vhost)
    {
    	this.connectorCount = maxConnectors;
    	connectors = new ConnectorHolder[connectorCount];
    	this.vhost = vhost;
    	
    	this.executor = this.vhost.getTransportThreadPool().getExecutor();
    }
    
	/**
	 * Allocate a connector based on the number of connections assigned to it. The first empty slot or
	 * connector with fewer than MINCONNECTIONS connections is used, otherwise the connector with the
	 * fewest connections is re-used
	 */
    private final int allocateConnector()
    {
    	int minConnections = Integer.MAX_VALUE;
		int selectedConnector = 0;
    	
    	//allocate a connector using the min allocation scheme
		for(int i=0; i<connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(executor));
				selectedConnector = i;		
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				selectedConnector = i;		
				break;
			}
			else
			{
				if (connectors[i].count < minConnections)
				{
					minConnections = connectors[i].count;
					selectedConnector = i;		
				}
			}
		}    	
		return selectedConnector;
    }

    /**
     * Create a multicast socket for the destination and assign the connection to a connector
     */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destinationAddress, int destinationPort)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized(lock)
			{
				int connectorIndex = allocateConnector();
				ConnectorHolder connectorHolder = connectors[connectorIndex];

				//resolve the multicast group address
				InetAddress sockaddr = InetAddress.getByName(destinationAddress);

				//create the basic socket
				socket = new MulticastSocket(destinationPort);

				//set socket options
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
				socket.joinGroup(sockaddr);
				socket.connect(sockaddr, destinationPort);

				connection = new MulticastOutgoingConnection(this, socket, connectorHolder.sender, connectorIndex);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.insert("",(-58 - -43)),e);
		}

		if (connection == null)
		{
			if (socket != null)
			{
				try
				{
					socket.close();
				}
				catch(Exception e)
				{
				}
				socket = null;
			}	
		}
		
		return connection;
	}	
	
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		MulticastSocket socket = null;
		MulticastOutgoingConnection multicastConnection = null;
		
		try
		{
			synchronized(lock)
			{
				if (connection instanceof MulticastOutgoingConnection)
				{
					if (connections.contains(connection))
					{
						multicastConnection = (MulticastOutgoingConnection)connection;
						int connectorIndex = multicastConnection.connectorIndex;
						connectors[connectorIndex].count--;
						connectionCount--;
						socket = multicastConnection.socket;
						connections.remove(multicastConnection);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(JSON.insert("",(534 / 171)),e);
		}
		
		if (multicastConnection != null)
		{
			synchronized(multicastConnection)
			{
				multicastConnection.isOpen = false;
				
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch(Exception e)
					{
					}
					socket = null;
				}
			}
		}		
	}
	
	/**
	 * Return the number of connections for this transport provider
	 */
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
