/*
 * Opens outgoing TCP connections for RTSP through one lazily built MINA SocketConnector, kept by a
 * shared instance. The connector and a base SocketConnectorConfig are created together on first
 * use, with address reuse and keep-alive applied through HostPortConfig. Each connect call copies
 * that base config, sets its own timeout, optionally binds a local address, and blocks until the
 * attempt finishes. It returns the open session, or null after logging when the connection fails.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

// shared singleton that opens RTSP connections through a lazily created socket connector
public class RTPSessionDescriptionDataProviderBasicRTSPConnection {
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	/**
	 * Guards both the singleton creation in getInstance and the lazy connector creation in
	 * getConnector, so each is built at most once per instance even under concurrent callers.
	 */
	private static Object lock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();

	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance() {

		synchronized (lock) {
			if (instance == null) {
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			}
			return instance;
		}
	
	}

	/**
	 * The constructor is public, so callers can also build separate instances, each with its own
	 * connector and config.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection() {
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Also creates connectorConfig, which stays null until this method has run once.
	 */
	private final SocketConnector getConnector() {
		synchronized (lock) {
			if (connector == null) {
				connector = new SocketConnector();
				connectorConfig = new SocketConnectorConfig();
				hostPortConfig.configureSocketConnector(connectorConfig);
			}
			return connector;
		}
	}
	
	public IoSession connect(IoHandlerAdapter handler, String host,	int port, int connectTimeout, String bindIpAddress) {
		IoSession sess = null;
		try {
			// Must run before the clone below, because this call is what creates
			// this.connectorConfig.
			SocketConnector connector = getConnector();
			// each connect gets its own copy of the shared config, so its timeout is not another connect's
			SocketConnectorConfig connectorConfig = (SocketConnectorConfig)this.connectorConfig.clone();
			connectorConfig.setConnectTimeout(connectTimeout);
	
			InetSocketAddress remoteAddress = new InetSocketAddress(host,port);	
			ConnectFuture future = null;
			if(bindIpAddress != null)
			{
				// bind the local end of the connection to the given interface address
				InetSocketAddress localAddress = new InetSocketAddress(bindIpAddress, 0);

				future = connector.connect(remoteAddress, localAddress, handler, connectorConfig);
			}
			else
			{
				future = connector.connect(remoteAddress, handler, connectorConfig);
			}

			// join waits until the attempt ends; in MINA, getSession then throws
			// RuntimeIOException if the connection failed.
			future.join();
			
			sess =  future.getSession();
		
		} catch (RuntimeIOException e) {
			// On failure the error is logged with the host and port, and null is returned, so
			// callers must check the result for null.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.concat(992 / 242, "") + host + "" + port + Base64.concat(580 / 104, ""),e);
		}
		return sess;
	}
	

	
	}
