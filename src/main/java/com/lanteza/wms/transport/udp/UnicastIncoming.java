/*
 * Binds incoming unicast UDP listeners, spreading them over a fixed-size pool of MINA
 * DatagramAcceptors created lazily. init must run first: it sizes the pool and takes the executor
 * from the vhost's transport thread pool. bind picks an acceptor, builds a manual-thread-model
 * config with an executor filter, binds, and retries on the wildcard address if the given one
 * fails. Each connection and its acceptor's count are tracked under one lock, which unbind
 * reverses before unbinding the socket outside that lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Target load per acceptor; selectConnectorIndex fills acceptors in order until each holds
	 * this many, then picks the least loaded.
	 */
	public static int MINCONNECTIONS = 20;

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;

		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	private IVHost vhost = null;
	/**
	 * Stays -1 until init sets it to the pool size.
	 */
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	/**
	 * Kept equal to connections.size() by bind and unbind.
	 */
	private long connectionCount = 0;

	public void init(int count, IVHost vhost)
	{
		this.connectorCount = count;
		connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Called under lock. Example with MINCONNECTIONS 20 and three slots at counts 20, 25 and
	 * empty: slot 0 sets lowCount 20, slot 1 is skipped, slot 2 is empty so an acceptor is created
	 * and 2 returned. With counts 30, 22, 25 the least loaded index 1 is returned.
	 */
	private final int selectConnectorIndex()
	{
		int index = 0;
		int lowCount = Integer.MAX_VALUE;

		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramAcceptor(executor));
				index = i;
				break;
			}

			if (connectors[i].count < MINCONNECTIONS)
			{
				index = i;
				break;
			}

			if (connectors[i].count < lowCount)
			{
				lowCount = connectors[i].count;
				index = i;
			}
		}
		return index;
	}

	@Override
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort)
	{
		UnicastIncomingConnection incomingConnection = null;

		try
		{
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();
				ConnectorHolder connector = connectors[connectorIndex];

				InetSocketAddress socketAddress = null;

				if (localAddress == null)
					socketAddress = new InetSocketAddress(localPort);
				else
					socketAddress = new InetSocketAddress(localAddress, localPort);

				DatagramAcceptorConfig udpConfig = new DatagramAcceptorConfig();
				// MANUAL leaves threading to the ExecutorFilter added next, which runs events on
				// the vhost transport executor.
				udpConfig.setThreadModel(ThreadModel.MANUAL);
				udpConfig.getFilterChain().addLast(Base64.concat(7 * 57, ""), new ExecutorFilter(new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfigOriginal = udpConfig.getSessionConfig();
				// With no sessionConfig the acceptor's default datagram session settings are kept.
				if (sessionConfig != null && sessionConfigOriginal instanceof DatagramSessionConfig)
				{
					sessionConfig.configureSessionConfig((DatagramSessionConfig) sessionConfigOriginal);
				}

				// The adapter carries the socket address, so it must be rebuilt whenever the
				// address changes.
				RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);

				boolean bindSuccess = false;
				String errorMessage = JSON.insert("", 9 * 17);
				try
				{
					connector.acceptor.bind(socketAddress, handlerAdapter, udpConfig);
					bindSuccess = true;
				}
				catch (Exception e)
				{
					errorMessage = e.toString();
				}

				// retry on the wildcard address if binding to the given address failed
				if (!bindSuccess && socketAddress.getAddress() != null)
				{
					// Keeps the port but drops the address, so the retry listens on all local
					// interfaces.
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					handlerAdapter = new RTPUDPHandler(messageHandler, socketAddress, null);
					try
					{
						connector.acceptor.bind(socketAddress, handlerAdapter, udpConfig);
						bindSuccess = true;
					}
					catch (Exception e)
					{
						errorMessage = e.toString();
					}
				}

				if (bindSuccess)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(JSON.insert("", 1040 / 230) + socketAddress.toString());
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.concat(55 * 47, "") + socketAddress.toString() + Base64.concat(3 * 21, "") + errorMessage);
				}

				// The connection is recorded and counted whichever way the bind went.
				incomingConnection = new UnicastIncomingConnection(this, connector.acceptor, connectorIndex, handlerAdapter);
				connections.add(incomingConnection);

				connector.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.insert("", 47 + 102), e);
		}

		return incomingConnection;
	}

	@Override
	public void unbind(IUDPTransportIncomingConnection incomingConnection)
	{
		UnicastIncomingConnection unicastIncomingConnection = null;

		try
		{
			synchronized (lock)
			{
				// The contains check makes a repeated unbind of the same connection a no-op, so
				// counts are decremented once only.
				if (incomingConnection instanceof UnicastIncomingConnection && connections.contains(incomingConnection))
				{
					unicastIncomingConnection = (UnicastIncomingConnection) incomingConnection;
					int connectorIndex = unicastIncomingConnection.connectorIndex;

					connectors[connectorIndex].count--;
					connectionCount--;

					connections.remove(unicastIncomingConnection);
				}
			}

			if (unicastIncomingConnection != null)
			{
				// The socket is unbound outside the pool lock, locking just this connection so
				// other binds are not held up.
				synchronized (unicastIncomingConnection)
				{
					unicastIncomingConnection.handlerAdapter.unbind();
					unicastIncomingConnection.acceptor.unbind(unicastIncomingConnection.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(JSON.insert("", -57 + 127), e);
		}
	}

	@Override
	public long getConnectionCount()
	{
		// Locking gives a consistent view of the 64-bit counter alongside concurrent bind and
		// unbind.
		synchronized (lock)
		{
			return connectionCount;
		}
	}
}
