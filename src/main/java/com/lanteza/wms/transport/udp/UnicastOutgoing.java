package com.lanteza.wms.transport.udp;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

// unicast sending sockets spread over a few datagram connectors
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A connector takes new connections until it holds this many. Only after every slot reaches it
	 * does allocation pick the least loaded connector.
	 */
	public static int MINCONNECTIONS = 20;

	private DatagramConnector[] connectors = null;
	private int[] counts = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	public void init(int maxConnectors, IVHost vhost)
	{
		// There is at least one connector even when maxConnectors is zero or negative, so
		// allocateConnector always has a slot to return.
		connectors = new DatagramConnector[Math.max(maxConnectors, 1)];
		counts = new int[connectors.length];
		executor = vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Must be called under lock. Picks the first empty slot and creates its connector, else the
	 * first connector below MINCONNECTIONS, else the one with the fewest connections (the lowest
	 * index wins ties). Example: two slots holding 22 and 21 give slot 1.
	 */
	private int allocateConnector()
	{
		int selected = 0;
		int min = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new DatagramConnector(executor);
				return i;
			}
			if (counts[i] < MINCONNECTIONS)
				return i;
			if (counts[i] < min)
			{
				min = counts[i];
				selected = i;
			}
		}
		return selected;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String destinationAddress, int destinationPort)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized (lock)
			{
				int index = allocateConnector();
				InetSocketAddress address = new InetSocketAddress(destinationAddress, destinationPort);
				DatagramConnectorConfig udpConfig = new DatagramConnectorConfig();
				udpConfig.setThreadModel(ThreadModel.MANUAL);
				// Session options come from config only when a config is given.
				if (config != null && udpConfig.getSessionConfig() instanceof DatagramSessionConfig)
					config.configureSessionConfig(udpConfig.getSessionConfig());
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, null, null);
				ConnectFuture future = connectors[index].connect(address, handlerAdapter, udpConfig);
				// Blocks until the connect completes while lock is held, so concurrent connect,
				// disconnect and getConnectionCount calls wait for it.
				future.join();
				connection = new UnicastOutgoingConnection(this, connectors[index], index, handlerAdapter, future);
				connections.add(connection);
				// Counts change only after a completed connect. On an exception nothing is
				// recorded and null is returned.
				counts[index]++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(e.toString(), e);
		}
		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection unicastConnection = null;
		synchronized (lock)
		{
			// A connection that is not in the list is ignored, so a repeated disconnect does not
			// decrement the counts twice.
			if (connection instanceof UnicastOutgoingConnection && connections.remove(connection))
			{
				unicastConnection = (UnicastOutgoingConnection)connection;
				counts[unicastConnection.connectorIndex]--;
				connectionCount--;
			}
		}
		if (unicastConnection != null)
		{
			// Closing happens outside lock, under the connection's own monitor. isOpen is cleared
			// before the session closes.
			synchronized (unicastConnection)
			{
				unicastConnection.isOpen = false;
				if (unicastConnection.connectFuture != null && unicastConnection.connectFuture.getSession() != null)
					unicastConnection.connectFuture.getSession().close();
			}
		}
	}

	public long getConnectionCount()
	{
		synchronized (lock)
		{
			return connectionCount;
		}
	}
}
