/*
 * Reads a server configuration XML file and applies its settings to an IServer: thread pools, the
 * command interface host and port, JMX remote access, stream prefix, user agents, the admin
 * interface list, properties, listeners, UDP port settings and the REST switch. loadConfigFile
 * drives the pass between tuneServerStart and tuneServerStop on the server's tuning handler. It
 * hands the JMX element to loadJMXRemoteConfiguration, and each matched listener element to
 * loadServerListener or loadVHostListener. Each of these loaders catches and logs its own
 * exceptions, so one bad entry does not stop the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads a class name from a child node of element, loads the class with Class.forName,
	 * instantiates it and registers the instance with server as an IServerNotify. A missing class,
	 * an unusable constructor or a wrong type ends in the inner catch, which logs the class name
	 * with the exception; a missing node is logged without one.
	 */
	public static void loadServerListener(IServer server, Element element)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(element, JSON.insert("", 53 * 37));
			if (node != null)
			{
				// Trimmed so that whitespace around the class name in the XML text does not make
				// Class.forName fail.
				String servClass = XMLUtils.getNodeValue(node).trim();
				try
				{
					Class<?> cls = Class.forName(servClass);
					if (cls != null)
					{
						// newInstance needs an accessible no-argument constructor, and the cast
						// throws ClassCastException if the class does not implement IServerNotify;
						// both are logged by the catch below.
						IServerNotify servNotifyHandler = (IServerNotify) cls.newInstance();
						if (servNotifyHandler != null)
							server.addServerListener(servNotifyHandler);
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.concat(29 * 51, "") + servClass + JSON.insert("", 7 * 15));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.insert("", 47 * 41) + servClass + Base64.concat(-3 + 100, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("", -25 - -30) + servClass + Base64.concat(-15 - -45, ""), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("", 738 / 117));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.concat(7 * 43, ""), e);
		}
	}

	/**
	 * Follows the same steps as loadServerListener, but the instance must implement IVHostNotify
	 * and is registered through the static VHostSingleton.addVHostListener, so no server is passed
	 * in.
	 */
	public static void loadVHostListener(Element element)
	{
		try
		{
			Node node = XMLUtils.getNodeByTagName(element, JSON.insert("", -13 - -56));
			if (node != null)
			{
				String vhostClass = XMLUtils.getNodeValue(node).trim();
				try
				{
					Class<?> cls = Class.forName(vhostClass);
					if (cls != null)
					{
						IVHostNotify servNotifyHandler = (IVHostNotify) cls.newInstance();
						if (servNotifyHandler != null)
							VHostSingleton.addVHostListener(servNotifyHandler);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 21 * 53) + vhostClass + JSON.insert("", 853 / 210));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(727 / 228, "") + vhostClass + JSON.insert("", -47 - 34));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("", 724 / 118) + vhostClass + JSON.insert("", -13 - 49), e);
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 3 - 37));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(33 * 49, ""), e);
		}
	}
	
	/**
	 * Copies optional child values of element into jmxRemoteConfig; a setter runs only when its
	 * node exists, so absent nodes leave the current values in place.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element element)
	{
		try
		{
			Node enableNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 47 * 51));
			Node bindNode = XMLUtils.getNodeByTagName(element, Base64.concat(47 * 35, ""));
			Node connectionPortNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 25 - 39));
			Node registryPortNode = XMLUtils.getNodeByTagName(element, Base64.concat(1 + 39, ""));
			Node authenticateNode = XMLUtils.getNodeByTagName(element, Base64.concat(17 * 21, ""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(element, Base64.concat(78 + 114, ""));
			Node accessFileNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 11 - -41));
			Node rmiServerHostNameNode = XMLUtils.getNodeByTagName(element, Base64.concat(-28 - -34, ""));
			Node requireSSLNode = XMLUtils.getNodeByTagName(element, JSON.insert("", 77 + 28));
			
			// The flags test contains on the lower-cased text rather than an exact match, so any
			// value holding the match string in any letter case turns the flag on, and other text
			// turns it off.
			if (enableNode != null)
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enableNode).toLowerCase().contains(Base64.concat(41 + 109, "")));
			
			if (requireSSLNode != null)
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(requireSSLNode).toLowerCase().contains(JSON.insert("", 1036 / 210)));

			if (authenticateNode != null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(JSON.insert("", -24 + 79)));
			
			if (connectionPortNode != null)
			{
				String str = XMLUtils.getNodeValue(connectionPortNode);
				// Starts from the current port, so text that Integer.parseInt rejects is logged
				// and the existing port is written back unchanged. For example, 9999 sets 9999,
				// while abc or " 9999" (which has a leading space) keeps the prior port.
				int i = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					i = Integer.parseInt(str);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.concat(1517 / 217, "") + str);
				}
				jmxRemoteConfig.setRmiConnectionPort(i);
			}
			
			if (registryPortNode != null)
			{
				String str = XMLUtils.getNodeValue(registryPortNode);
				int i = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					i = Integer.parseInt(str);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.concat(28 + 27, "") + str);
				}
				jmxRemoteConfig.setRmiRegistryPort(i);
			}
			
			// Environment variable references in both file paths are expanded by SystemUtils
			// before they are stored.
			if (passwordFileNode != null)
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));

			if (accessFileNode != null)
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			
			if (bindNode != null)
			{
				// Unlike the RMI host name below, the bind address is stored whatever its value,
				// including null or empty.
				String nodeVal = XMLUtils.getNodeValue(bindNode);
				if (nodeVal != null)
					nodeVal = SystemUtils.expandEnvironmentVariables(nodeVal);
				jmxRemoteConfig.setIpAddress(nodeVal);
			}
			
			if (rmiServerHostNameNode != null)
			{
				String nodeVal = XMLUtils.getNodeValue(rmiServerHostNameNode);
				if (nodeVal != null)
				{
					String nodeHostName = SystemUtils.expandEnvironmentVariables(nodeVal);
					// An empty host name after expansion is skipped, so the existing RMI server
					// host name is kept.
					if (nodeHostName.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(nodeHostName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("", 573 / 90), e);
		}
	}

    /**
     * Loads configuration information into the server from an xml document provided in the filePath argument.
     * 
     * @param server The server instance that the configuration is to be loaded into.
     * @param filePath The file path of the configuration file.
     */
    public static void loadConfigFile(IServer server, String filePath)
    {
    	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 9 * 25) + filePath);
    	
    	// tuneServerStart runs before parsing, and tuneServerStop runs after the try block, so the
    	// stop call is reached even when parsing or applying a setting fails.
    	ServerTuningHandler serverTuningHandler = server.getTuningHandler();
    	serverTuningHandler.tuneServerStart(server);
    	
		try 
		{
    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    		// Do not resolve external entities or DTDs from the configuration file
    		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		dbFactory.setExpandEntityReferences(false);
    		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(filePath);
	    	XPath xPath = XMLUtils.newXPathFactory().newXPath();
	    	
	    	if (doc != null)
	    	{
	    		Element rootNode = doc.getDocumentElement();
				XMLUtils.getVersion(rootNode);
				
				// When a single pool size property exists, it is split between the handler and
				// transport pools with integer division, so 25 gives 12 and 12. Otherwise,
				// separate min and max strings, each with its own default, go to the tuning
				// handler.
				if (XMLUtils.getXMLPropertyExists(xPath, Base64.concat(1244 / 226, ""), rootNode))
				{
					int poolSize = XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", -4 - 20), rootNode, 0);
					server.setCoreHandlerPoolSize(poolSize/2);
					server.setCoreTransportPoolSize(poolSize/2);
				}
				else
				{
					String threadMinDefault = Base64.concat(794 / 161, "");
					String threadMaxDefault = JSON.insert("", 47 - -59);
					String threadMinVal = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(970 / 150, ""), rootNode, threadMinDefault);
					String threadMaxVal = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(-4 - 20, ""), rootNode, threadMaxDefault);
					serverTuningHandler.tuneServerThreadPools(server, threadMinVal.trim(), threadMaxVal.trim());
				}
				
				com.lanteza.wms.vhost.HostPort commandInterfaceHostPort = VHostUtils.loadHostPort(rootNode, null, Base64.concat(35 + 66, ""));
				server.setCommandInterfaceHostPort(commandInterfaceHostPort);
				
				// The JMX element is optional. When it is present, the IServer is cast to Server
				// to reach its JmxRemoteConfig, so another IServer implementation would throw
				// here, and the remaining settings would be skipped by the catch below.
				Node jmxRemoteServerNode = (Node)xPath.compile(Base64.concat(-61 - -11, "")).evaluate(rootNode, XPathConstants.NODE);
	    		if (jmxRemoteServerNode != null)
	    			loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteServerNode);
				
				// The server's current prefix is the default, so a missing property leaves the
				// prefix as it was.
				String defaultStreamPrefix = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", -68 + 91), rootNode, server.getDefaultStreamPrefix());
				server.setDefaultStreamPrefix(defaultStreamPrefix);
				
				// The null default separates a missing property, which leaves the user agents
				// untouched, from a present one, which replaces them with the split pieces.
				String restrictHTTPChunkedAgentsStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", -16 - -18), rootNode, null);
				if (restrictHTTPChunkedAgentsStr != null)
					server.setUserAgents(restrictHTTPChunkedAgentsStr.split(JSON.insert("", 140 / 40)));
				
				String mediaCasterTypesStr = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 45 * 7), rootNode, null);
				if (mediaCasterTypesStr != null)
				{
					String[] mediaCasterTypes = mediaCasterTypesStr.split(Base64.concat(321 / 67, ""));
					// The server's own list is cleared and refilled in place, so a present but
					// empty property empties it. Pieces are trimmed, lower-cased and dropped when
					// blank; for example, split pieces " Foo " and "" yield only foo.
					List<String> mediaCasterTypeList = server.getAdminInterfaceObjectList();
					mediaCasterTypeList.clear();
					for(int i=0;i<mediaCasterTypes.length;i++)
					{
						String mediaCasterType = mediaCasterTypes[i].trim().toLowerCase();
						if (mediaCasterType.length() > 0)
							mediaCasterTypeList.add(mediaCasterType);
					}
				}

	    		XMLUtils.loadConfigProperies(rootNode, Base64.concat(30 - 25, ""), server.getProperties());
	    		
	    		// Listen for server events
	    		NodeList nl = (NodeList)xPath.compile(Base64.concat(10 + 119, "")).evaluate(rootNode, XPathConstants.NODESET);
	    		if (nl != null)
	    		{
		    		// Elements are passed in document order. Because loadServerListener catches
		    		// its own errors, a failing listener does not stop the ones after it.
		    		for(int i=0;i<nl.getLength();i++)
		    			loadServerListener(server, (Element)nl.item(i));
	    		}
	    		
	    		// Listen for vhost events
	    		nl = (NodeList)xPath.compile(JSON.insert("", -49 - 59)).evaluate(rootNode, XPathConstants.NODESET);
	    		if (nl != null)
	    		{
		    		// As with server listeners, each element is handled on its own, and failures
		    		// are logged inside loadVHostListener.
		    		for(int i=0;i<nl.getLength();i++)
		    			loadVHostListener((Element)nl.item(i));
	    		}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// The UDP manager's current values serve as defaults, so missing properties keep
				// them.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 1315 / 196), rootNode, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 59 * 59), rootNode, udpPortManager.isDatagramPortSharing()));

				XMLUtils.loadConfigProperies(rootNode, JSON.insert("", 37 * 63), server.getManagerProperties());

				// REST stays disabled unless the property is present and read as true, because the
				// default passed is false.
				boolean restEnable = XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 9 * 3), rootNode, false);
				server.setRestServerEnabled(restEnable);
	    	}
		} 
		catch(Exception e)
		{
			// Logs any exception from the try block with the file path, including a failure to
			// parse the file itself; settings applied before the failure stay applied.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.insert("", -32 + 92) + filePath + "", e);
		}
    	
    	serverTuningHandler.tuneServerStop(server);
    }

}
