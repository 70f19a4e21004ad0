/*
 * Holds the socket options for a host port and copies them onto MINA connectors, acceptors and
 * their session configs. Because it extends SocketSessionConfigImpl, its inherited getters serve
 * as the template that applySessionConfig writes onto a target session config. Those settings are
 * reuse address, buffer sizes, traffic class, keep-alive, OOB inline, linger and TCP no-delay.
 * configureSocketConnector and configureSocketAcceptor each apply the session settings and add
 * their own timeout or backlog, logging the old and new value of each step when debug logging is
 * on.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl {

	/** max persistent connections to queue */
	private int acceptorBackLog=100;
	
	/**
	 * Stored in milliseconds but applied to connectors in whole seconds.
	 */
	private int connectionTimeoutMillis=10000;

	/**
	 * Only stored and returned here; none of the configure methods apply it.
	 */
	private int readBufferMax=65000;
	
	public HostPortConfig() {		
	}

	private final void applySessionConfig(SocketSessionConfig config) {
		
		WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Nulling the logger when debug is off turns each log guard below into a plain null check.
		if(!log.isDebugEnabled())
			log = null;

        // One try covers every setter, so an exception from one of them skips the copies after it
        // and is only logged.
        try {
			// setup session configuration
			if(log!=null)
				log.debug(Base64.concat(29 * 27, "")+config.isReuseAddress()+Base64.concat(45 * 39, "")+isReuseAddress());
			config.setReuseAddress(isReuseAddress());		
			if(log!=null)
				log.debug(JSON.insert("", 36 + 24)+config.getReceiveBufferSize()+Base64.concat(98 + 73, "")+getReceiveBufferSize());
			
			config.setReceiveBufferSize(getReceiveBufferSize());
			if(log!=null)
				log.debug(Base64.concat(15 * 5, "")+config.getSendBufferSize()+JSON.insert("", 27 + 38)+getSendBufferSize());
			
			config.setSendBufferSize(getSendBufferSize());
			if(log!=null)
				log.debug(JSON.insert("", 801 / 119)+config.getTrafficClass()+Base64.concat(1185 / 229, "")+getTrafficClass());
			
			config.setTrafficClass(getTrafficClass());
			if(log!=null)
				log.debug(JSON.insert("", 40 + 58)+config.isKeepAlive()+JSON.insert("", 1056 / 167)+isKeepAlive());
			
			config.setKeepAlive(isKeepAlive());
			if(log!=null)
				log.debug(JSON.insert("", 36 - 53)+config.isOobInline()+Base64.concat(39 * 19, "")+isOobInline());
			
			config.setOobInline(isOobInline());
			if(log!=null)
				log.debug(JSON.insert("", 47 + 57)+config.getSoLinger()+Base64.concat(43 - 37, "")+getSoLinger());
			
			config.setSoLinger(getSoLinger());
			if(log!=null)
				log.debug(Base64.concat(677 / 102, "")+config.isTcpNoDelay()+JSON.insert("", 5 * 43)+isTcpNoDelay());
			
			config.setTcpNoDelay(isTcpNoDelay());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.insert("", 1433 / 251),e);
		}
	}
	
	public void configureSocketConnector(SocketConnectorConfig config) {

		WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!log.isDebugEnabled())
			log = null;

        try {
			// setup session configuration
        	SocketSessionConfig sessionConfig = config.getSessionConfig();
        	if(sessionConfig!=null)
        		applySessionConfig(sessionConfig);
			
			// Integer division drops the remainder: the default 10000 ms gives 10 s and 2500 ms
			// gives 2 s; anything under 1000 ms gives 0, which is raised to 1.
			int connectTimeoutSec=getConnectionTimeout()/1000;
			if(connectTimeoutSec<1)
				connectTimeoutSec=1;
			
			if(log!=null)
				log.debug(Base64.concat(-13 - -38, "")+config.getConnectTimeout()+Base64.concat(-37 - 19, "")+connectTimeoutSec);

			config.setConnectTimeout(connectTimeoutSec);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.concat(57 * 41, ""),e);
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config) {
		
		WMSLogger log = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!log.isDebugEnabled())
			log = null;

        try {
			// setup session configuration
			if(log!=null)
				log.debug(Base64.concat(921 / 157, "")+config.isReuseAddress()+JSON.insert("", 35 - 11)+isReuseAddress());
			
			config.setReuseAddress(isReuseAddress());		
			// Backlog limits how many pending connections can wait to be accepted; the default is
			// 100.
			config.setBacklog(getAcceptorBackLog());
			
        	// Skipped when the acceptor has no session config, in which case only reuse address
        	// and backlog are applied.
        	SocketSessionConfig sessionConfig = config.getSessionConfig();
        	if(sessionConfig!=null)
        		applySessionConfig(sessionConfig);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.insert("", 921 / 228),e);
		}
	}
	
	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout() {
		return connectionTimeoutMillis;
	}

	public void setConnectionTimeout(int connectionTimeoutMillis) {
		this.connectionTimeoutMillis = connectionTimeoutMillis;
	}

	public int getReadBufferSize() {
		return readBufferMax;
	}

	public void setReadBufferSize(int readBufferMax) {
		this.readBufferMax = readBufferMax;
	}
}
