/*
 * Reads a virtual-host XML config file and merges each entry into the map held by the given
 * VHostList. The file is parsed with external entities and external DTD loading turned off, and an
 * XPath expression selects the vhost elements. Each element needs a name and a config-directory
 * child, or it is logged and skipped. Items are found or created under a lock on the shared map,
 * then reset and refilled, and the list is told whether each one is new or updated. Any exception
 * ends the load and is logged together with the file path.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList theVHostList, String vhostFile)
	{
		// The path is logged before parsing so that a failed load can be traced to its file.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(47 * 11, "")+vhostFile);
			
		try
		{
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(vhostFile);
			XPathFactory xpfactory = XMLUtils.newXPathFactory();
			XPath xpath = xpfactory.newXPath();

	    	// The map belongs to the VHostList and is changed in place: names found in the file
	    	// are added or refreshed, and names not in the file stay in the map untouched.
	    	Map<String, VHostItem> map = theVHostList.getVHostMap();
			if (doc != null)
			{
		    	Element doce = doc.getDocumentElement();
				XMLUtils.getVersion(doce);
				
				NodeList vhosts = (NodeList) xpath.compile(Base64.concat(-53 - -52, "")).evaluate(doce, XPathConstants.NODESET);
				if (vhosts != null)
				{
					for(int i=0;i<vhosts.getLength();i++)
					{
						Element vhost = (Element)vhosts.item(i);
						Node vhostName = XMLUtils.getNodeByTagName(vhost, Base64.concat(-14 - 49, ""));
						Node vhostConfigDir = XMLUtils.getNodeByTagName(vhost, JSON.insert("", 997 / 149));
						Node vhostConnectionLimit = XMLUtils.getNodeByTagName(vhost, Base64.concat(-47 - 29, ""));
						// Name and config directory are required, while the connection limit is
						// optional and is simply not set when it is absent.
						if (vhostName == null || vhostConfigDir == null)
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.concat(61 * 63, "")+vhostFile+JSON.insert("", 241 / 38));
							continue;
						}
						
						String name = XMLUtils.getNodeValue(vhostName);
						String configDir = XMLUtils.getNodeValue(vhostConfigDir);
						String connectionLimit = null;
						if (vhostConnectionLimit != null)
						{
							connectionLimit = XMLUtils.getNodeValue(vhostConnectionLimit);
						}
						
						VHostItem vhostItem = null;
						boolean isNew = false;
						// Lookup and insert share one lock on the map, so two loads cannot create
						// two items for one name. The item's fields are filled in afterwards,
						// outside the lock.
						synchronized(map)
						{
							vhostItem = map.get(name);
							if (vhostItem == null)
							{
								vhostItem = new VHostItem();
								map.put(name, vhostItem);
								isNew = true;
							}
						}
						
						if (vhostItem != null)
						{
							vhostItem.reset();
							vhostItem.setVisited(true);
							vhostItem.setName(name);
							if (connectionLimit != null)
								vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
							// Environment variables in the config directory are expanded before it
							// is stored.
							vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(configDir));
							// isNew, captured inside the lock, chooses between the create and
							// update notifications.
							if (isNew)
								theVHostList.notifyVHostItemCreate(vhostItem);
							else
								theVHostList.notifyVHostItemUpdate(vhostItem);
							
						}
						
						WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
					}
				}
			}
		}
		catch(Exception e)
		{
			// Parser, XPath and number errors all end up here and are logged the same way.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.concat(950 / 179, "")+vhostFile+"", e);
		}	
	}
}
