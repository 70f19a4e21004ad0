package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * One application of a virtual host, holding named application instances; listeners are told as
 * instances are created and destroyed.
 */
public interface IApplication
{
	public void shutdown(boolean immediate);

	public void shutdownAppInstance(String name);

	public List<String> getAppInstanceNames();

	public void removeAppInstance(IApplicationInstance appInstance);

	public String getApplicationPath();

	public String getConfigPath();

	public boolean isAppInstanceLoaded(String name);

	public IApplicationInstance getAppInstance(String name);

	public String getName();

	public void setName(String name);

	public IVHost getVHost();

	public WMSProperties getProperties();

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);

	public ConnectionCounter getConnectionCounter();

	/**
	 * The overloads taking an int give the counter for that client type only.
	 */
	public ConnectionCounterSimple getConnectionCounter(int clientType);

	public String getDateStarted();

	public String getTimeRunning();

	public double getTimeRunningSeconds();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int clientType);

	public String readAppConfig(String rootElement);

	public boolean writeAppConfig(String rootElement, String appConfig);

	/**
	 * Results go into the array the caller passes in; nothing is returned.
	 */
	public void getProtocolUsage(boolean[] protocolTypes);

	public boolean isRunning();
}
