package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

/**
 * Server-wide settings, counters, thread pools, listeners and vhost start and stop.
 */
public interface IServer
{
	public WMSProperties getProperties();

	public WMSProperties getManagerProperties();

	public IOPerformanceCounter getIoPerformanceCounter();

	/**
	 * Indexed variant of the IO counter above.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int i);

	public ConnectionCounter getConnectionCounter();

	/**
	 * Indexed variant, returning the simple counter type.
	 */
	public ConnectionCounterSimple getConnectionCounter(int i);

	public ThreadPool getHandlerThreadPool();

	public ThreadPool getTransportThreadPool();

	public int getCoreTransportPoolSize();

	/**
	 * Pool sizes can be changed while the server is configured.
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public Properties getDynamicLogProperties();

	public boolean isDynamicLogContextLoaded(String contextName);

	public UDPPortManager getUDPPortManager();

	public boolean isAcceptWOWZConnections();

	public boolean isInitiateWOWZConnections();

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);

	/**
	 * Listeners get the lifecycle callbacks of IServerNotify.
	 */
	public void addServerListener(IServerNotify serverListener);

	public ServerTuningHandler getTuningHandler();

	public String getDefaultStreamPrefix();

	public void setDefaultStreamPrefix(String defaultStreamPrefix);

	public String[] getUserAgents();

	public void setUserAgents(String[] userAgents);

	public List<String> getAdminInterfaceObjectList();

	public void setRestServerEnabled(boolean restServerEnabled);

	/**
	 * VHosts are started and stopped by name.
	 */
	public void startVHost(String vhostName);

	public void stopVHost(String vhostName);
}
