/*
 * Exposes the server's state through JMX. Construction registers the server, its I/O and
 * connection counters and its handler and transport thread pools as components in the modeler
 * registry, registers the AdminServerNotifier MBean and attaches vhost listeners. start can bring
 * up a remote JMX connector over RMI, with optional SSL and password-file authentication, and
 * keeps the connector and the RMI registry in fields. shutdown undoes both, unregistering the
 * components and then stopping the connector and the registry. The static helpers read MBean
 * attributes from the same MBean server and fall back to a default on failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	private final String getDomain()
	{
		// Prefix for every object name this class registers or unregisters; each name is this
		// prefix plus a fixed suffix.
		return JSON.insert(AGENT_DOMAINNAME, 43*35);
	}
	
	private JMXRemoteConfig remoteConfig = null;
	private IServer server = null;
	/**
	 * Optional; when null, no AdminVHostItemListener is attached.
	 */
	private VHostList vhostList = null;
	/**
	 * Set only by configureJmx when the connector is created; stopJmxServer stops it and clears
	 * it.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Created on the configured registry port in configureJmx and kept so that stopJmxServer can
	 * unexport it.
	 */
	private Registry rmiRegistry = null;
	
	/**
	 * With no server, registerMBeans skips every component registration and only adds the vhost
	 * listener.
	 */
	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		
		registerMBeans();
	}

	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		
		registerMBeans();
	}
	
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * Returns null when the name is malformed, the MBean or attribute is missing or the read
	 * fails, because every exception is swallowed. Callers can't tell a failure from a null
	 * attribute.
	 */
	public static Object getMBeanValue(String MBeanName, String fieldName)
	{
		Object value = null;

		try
		{
			ObjectName objectName = new ObjectName(MBeanName);
			value = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, fieldName);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}

	/**
	 * A non-String attribute throws ClassCastException, which is caught, so defValue comes back. A
	 * null attribute returns null, not defValue.
	 */
	public static String getMBeanValueStr(String MBeanName, String fieldName, String defValue)
	{
		String value = defValue;

		try
		{
			ObjectName objectName = new ObjectName(MBeanName);
			value = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, fieldName);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * True when the modeler registry yields an MBean server; any exception while obtaining it
	 * counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
		} 
		catch (Exception e) 
		{
			return false;
		}
	}
	
	public static long getMBeanValueLong(String MBeanName, String fieldName, long defValue)
	{
		long value = defValue;

		try
		{
			ObjectName objectName = new ObjectName(MBeanName);
			// The cast to Long and its unboxing must both succeed. An Integer attribute of 5
			// throws ClassCastException, so the method returns defValue, not 5. A null attribute
			// fails on unboxing and also returns defValue.
			value = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, fieldName);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}

	public static int getMBeanValueInteger(String MBeanName, String fieldName, int defValue)
	{
		int value = defValue;

		try
		{
			ObjectName objectName = new ObjectName(MBeanName);
			// Same rule as the long reader: only an Integer attribute counts, and a null or other
			// type yields defValue.
			value = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, fieldName);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}
	
	public static double getMBeanValueDouble(String MBeanName, String fieldName, double defValue)
	{
		double value = defValue;

		try
		{
			ObjectName objectName = new ObjectName(MBeanName);
			// Only an exact Double is accepted; a Float or Long attribute yields defValue.
			value = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, fieldName);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}

	public static float getMBeanValueFloat(String MBeanName, String fieldName, float defValue)
	{
		float value = defValue;

		try
		{
			ObjectName objectName = new ObjectName(MBeanName);
			// Only an exact Float is accepted; a Double attribute yields defValue.
			value = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, fieldName);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}

	/**
	 * Each registration passes the object, its name (domain plus suffix) and its class name as the
	 * type. All registrations share one try, so the first failure skips the rest, including the
	 * notifier. The vhost listeners below are added regardless.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domain = getDomain();
				// The server must return non-null counters and pools. A null one throws
				// NullPointerException at getClass(), which is caught below and ends the
				// registrations.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domain+Base64.concat(-10-(-60), ""), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domain+Base64.concat(-15-53, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domain+Base64.concat(112+42, ""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domain+JSON.insert(AGENT_DOMAINNAME, 21*49), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domain+Base64.concat(-18-(-52), ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domain+JSON.insert(AGENT_DOMAINNAME, 1222/196), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domain+JSON.insert(AGENT_DOMAINNAME, 40+60), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domain+Base64.concat(48-46, ""), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domain+Base64.concat(48-11, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domain+Base64.concat(-21-(-60), ""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domain+Base64.concat(79+26, ""), server.getConnectionCounter(2).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domain+Base64.concat(245/61, ""), server.getConnectionCounter(4).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domain+Base64.concat(799/178, ""), server.getConnectionCounter(3).getClass().getName());		
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domain+JSON.insert(AGENT_DOMAINNAME, -28-(-12)), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domain+Base64.concat(15*23, ""), server.getTransportThreadPool().getClass().getName());
				
				// The notifier goes straight to the MBean server rather than through
				// registerComponent, which is why shutdown removes it with unregisterMBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomain()+Base64.concat(-3-3, "")));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert(AGENT_DOMAINNAME, 59*13), e);
		}
		
		// Added on every construction, whether or not a server was given.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vhostList != null)
		{
			AdminVHostItemListener vh = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vh);
		}
	}
	
	/**
	 * A null config leaves remote JMX off. The config is stored in remoteConfig either way.
	 */
	public void start(JMXRemoteConfig jmxRemoteConfig)
	{
		this.remoteConfig = jmxRemoteConfig;
		
		if (jmxRemoteConfig != null)
			configureJmx(jmxRemoteConfig);
	}

	private final void configureJmx(JMXRemoteConfig jmxRemoteConfig)
	{
		// All settings are read before the enabled check; when it is false nothing is created,
		// including the RMI registry.
		boolean enable = jmxRemoteConfig.isEnabled();
		int cport = jmxRemoteConfig.getRmiConnectionPort();
		int rmiPort = jmxRemoteConfig.getRmiRegistryPort();
		String ipAddress = jmxRemoteConfig.getIpAddress();
		String hostname = jmxRemoteConfig.getRmiServerHostName();
		String pwFile = jmxRemoteConfig.getPasswordFile();
		String akFile = jmxRemoteConfig.getAccessFile();
		boolean SSLImpl = jmxRemoteConfig.isSSL();
		boolean authenticate = jmxRemoteConfig.isAuthenticate();
			
		if (enable == false)
			return;
		
		// Collects the connector options as each setting applies; it is handed to the connector
		// factory at the end.
		Map<String, Object> env = new HashMap<String, Object>();
		
		// Defaults to the IP address, so with a null or empty RMI host name the logged realm shows
		// ipAddress.
		String hostnameRealm = ipAddress;
		
		System.setProperty(Base64.concat(23-(-38), ""), "");
		env.put(JSON.insert(AGENT_DOMAINNAME, 15-(-14)), "");

		System.setProperty(JSON.insert(AGENT_DOMAINNAME, 59*35), "");
		env.put(JSON.insert(AGENT_DOMAINNAME, -64-(-63)), "");
		
		// A non-empty host name is set both as a system property and in env, and replaces the IP
		// address in the logged realm.
		if (hostname != null && hostname.length() > 0)
		{
			System.setProperty(Base64.concat(29-(-62), ""), hostname);
			env.put(Base64.concat(9-33, ""), hostname);
			hostnameRealm = hostname;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.insert(AGENT_DOMAINNAME, 1233/220) + hostname);
		}
		
		// The service URL uses ipAddress with both the connection port and the registry port. The
		// realm uses hostnameRealm with the same two ports and is only logged.
		String connectionURL = JSON.insert(AGENT_DOMAINNAME, 24+36)+ipAddress+AGENT_DOMAINNAME+cport+JSON.insert(AGENT_DOMAINNAME, 15+77)+ipAddress+AGENT_DOMAINNAME+rmiPort+Base64.concat(82+50, "");
		String realm = Base64.concat(106-74, "")+hostnameRealm+AGENT_DOMAINNAME+cport+Base64.concat(58-5, "")+hostnameRealm+AGENT_DOMAINNAME+rmiPort+JSON.insert(AGENT_DOMAINNAME, 45*47);
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.concat(1103/242, "")+realm);
		
		try
		{
			// Creates an RMI registry inside this JVM on rmiPort. If that fails, for instance
			// because the port is taken, the error is logged and the connector is still attempted.
			rmiRegistry = LocateRegistry.createRegistry(rmiPort);	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.concat(62-24, ""), e);
		}
		
		
		try
		{
			// Socket factories for both the client and server sides are passed to the connector
			// through env.
			if (SSLImpl)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.concat(59+70, ""));
				RMIClientSocketFactory csf = new SslRMIClientSocketFactory();
				RMIServerSocketFactory ssf = new SslRMIServerSocketFactory();
				env.put(JSON.insert(AGENT_DOMAINNAME, 653/102), csf);
				env.put(JSON.insert(AGENT_DOMAINNAME, 850/131), ssf);
			}
			
			if (authenticate)
			{
				try
				{
					// without its password file the connector would take anyone: it does not start
					if (pwFile == null || new File(pwFile).exists() == false)
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.insert(AGENT_DOMAINNAME, 41*23) + pwFile);
						// Returning here skips creation of the connector, but the RMI registry
						// created above stays exported until stopJmxServer.
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.concat(67-7, "") + pwFile.replace(AGENT_DOMAINNAME, AGENT_DOMAINNAME));
						env.put(JSON.insert(AGENT_DOMAINNAME, -6-13), pwFile);
					}
							
					// An empty access-file path adds no access file. A path that does not exist is
					// warned about and also left out, while the password file still applies.
					if (akFile.length() > 0)			
					{
						if (new File(akFile).exists() == false)
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(JSON.insert(AGENT_DOMAINNAME, 17*49) + akFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(JSON.insert(AGENT_DOMAINNAME, 37*51) + akFile.replace(AGENT_DOMAINNAME, AGENT_DOMAINNAME));
							env.put(JSON.insert(AGENT_DOMAINNAME, 22+96), akFile);
						}
					}
				}
				catch (Exception ex)
				{
					// The error is logged and execution carries on, so the connector is built with
					// whatever env holds at that point.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.concat(59-54, ""), ex);
				}
			}
			
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			
			// Uses the same MBean server the components were registered in, so remote clients see
			// those components.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(connectionURL), env, mbeanServer);
			
			if (connectorServer != null)
				connectorServer.start();
			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.concat(9-(-21), ""));
			
		}
		catch (Exception ex)
		{
			// A failure to build or start the connector is logged. connectorServer keeps whatever
			// was assigned, so stopJmxServer still tries to stop it.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.concat(98-29, ""), ex);				
		}
	}

	/**
	 * Stops the connector before unexporting the registry. unexportObject with true forces removal
	 * even while calls are in progress. Each field is cleared after its step, even if that step
	 * failed, so a second call does nothing.
	 */
	private final void stopJmxServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.concat(1153/192, ""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert(AGENT_DOMAINNAME, 59+54), e);
			}
			
			connectorServer = null;
		}
		
		if (rmiRegistry != null)
		{
			try
			{
				UnicastRemoteObject.unexportObject(rmiRegistry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(JSON.insert(AGENT_DOMAINNAME, 557/148), e);
			}
			
			rmiRegistry = null;
		}
	}
	
	
	/**
	 * Each phase has its own try, so a failed unregistration still lets the connector and registry
	 * shut down. Components are unregistered only when the agent was built with a server, as in
	 * registerMBeans.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(412/61, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 25*5));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(59*3, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 56-16));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 91+8));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(-59-9, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(11+106, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 504/96));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(29*3, ""));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 31*11));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 61*31));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(35*53, ""));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(51-35, ""));		
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+JSON.insert(AGENT_DOMAINNAME, 74+70));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomain()+Base64.concat(340/68, ""));
				// Removed directly from the MBean server, matching how registerMBeans added the
				// notifier.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getDomain() + JSON.insert(AGENT_DOMAINNAME, 18-43)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.concat(877/128, ""), e);
		}
		
		try
		{
			stopJmxServer();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.concat(93+33, ""), e);
		}
	}
}
