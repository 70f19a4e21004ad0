/*
 * Opens outbound TCP connections for media casters through one MINA SocketConnector per instance.
 * The connector and its config are created on the first connect from the virtual host's media
 * caster settings: processor count, thread pool executor and host/port socket configuration.
 * connect blocks until the attempt finishes and returns the session, or null after logging when
 * MINA reports an I/O failure.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	@SuppressWarnings("deprecation")
	private final SocketConnector getConnector() {
		// Created once and reused; connectorConfig is built in the same step, so both exist
		// together from the first connect on.
		if (connector == null) {
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
				
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);

		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeout) {
		return connect(handler, address, port, timeout, null);
	}

	public IoSession connect(IoHandlerAdapter handler, String address, int port, int timeout, String localAddress) {

		SocketConnector connector = getConnector();
		IoSession session = null;
		try {
			ConnectFuture connectFuture = null;
			// With a local address, binding to port 0 lets the operating system choose the local
			// port.
			if (localAddress != null)
				connectFuture = connector.connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, 0), handler, connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(address, port), handler, connectorConfig);
						
			// join blocks the caller until the attempt completes; a failed attempt surfaces as a
			// RuntimeIOException caught below.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch (RuntimeIOException e) {
			// Logs the target address and port, then returns null, so callers must check the
			// result.
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.insert("",26-36) + address + ""+ port+JSON.insert("",26+22),e);
			session = null;	
		}
		return session;
	}
}
