/*
 * Reads an XML configuration document and registers each transcoder definition it selects into the
 * virtual host's transcoder list. loadConfigFile parses a file or a classpath resource, then hands
 * the root element and a fixed XPath to loadLiveStreamTranscoderList. That method calls
 * loadLiveStreamTranscoderItem once per matched element and stores each result by name. Parse and
 * load errors are logged rather than thrown, so callers only see the boolean from loadConfigFile.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Builds one item from the child elements of lstE. The name and template nodes are required
	 * and the description node is optional. Any property nodes matched by the compiled XPath are
	 * copied into the item's properties. Returns null, with a log entry, when a required node is
	 * absent or when anything throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element lstE)
	{
		LiveStreamTranscoderItem lst = null;
		try
		{
			Node loadE = XMLUtils.getNodeByTagName(lstE, JSON.insert("", 999 / 223));
			Node descriptionE = XMLUtils.getNodeByTagName(lstE, Base64.concat(330 / 91, ""));
			Node templateNameE = XMLUtils.getNodeByTagName(lstE, JSON.insert("", 13 - 49));
			XMLUtils.getNodeByTagName(lstE, JSON.insert("", 580 / 118));
			XMLUtils.getNodeByTagName(lstE, JSON.insert("", 13 - 2));
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPathExpression xPropertiesList = xPathFactory.newXPath().compile(Base64.concat(61 * 63, ""));
			
			if (loadE != null && templateNameE != null)
			{
			    String name = XMLUtils.getNodeValue(loadE);
			    String description = XMLUtils.getNodeValue(descriptionE);
			    String lstTemplateName = XMLUtils.getNodeValue(templateNameE);
	
			    lst = new LiveStreamTranscoderItem(name, lstTemplateName);
	
			    if (description != null)
			    	lst.setDescription(description);
				
				WMSProperties properties = lst.getProperties();
				
				// The XPath is evaluated relative to lstE, so only property nodes under this one
				// definition are read.
				NodeList nodes = (NodeList)xPropertiesList.evaluate(lstE, XPathConstants.NODESET);
	
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, properties);
			    
			    WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(lst.toString());
			}
			else
			{
			    WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 27 * 15));
			}
		}
		catch (Exception e)
		{
		    WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 30 + 105), e);
		}		

		return lst;
	}

	public static void loadLiveStreamTranscoderList(Element docElem, String xpstr, IVHost vhost)
	{
		try
		{
			Element lstsE = null;
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPathExpression xPathExpression = xPathFactory.newXPath().compile(xpstr);
			
			LiveStreamTranscoderList lstList = vhost.getLiveStreamTranscoderList();
			
			NodeList nodes = (NodeList)xPathExpression.evaluate(docElem, XPathConstants.NODESET);
			
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					lstsE = (Element)nodes.item(i);
					
					LiveStreamTranscoderItem item = loadLiveStreamTranscoderItem(vhost, lstsE);
					// Items are keyed by name, so a later definition with the same name replaces
					// an earlier one. An exception here or in the item load ends the loop through
					// the outer catch, and the entries already added stay in place.
					lstList.getLiveStreamTranscoderDefs().put(item.getName(), item);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", -29 + 75), e);
		}
	}
	
	public static boolean loadConfigFile(IVHost vhost, String configPath)
	{
		boolean ret = false;
		
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the configuration file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	
			Document docEle = null;
			
			// A path with this prefix is read as a classpath resource resolved against VHost, with
			// the prefix stripped by the length of a separately built string. Any other path is
			// parsed directly as a URI.
			if (configPath.startsWith(JSON.insert("", 57 - 8)))
				docEle = docBuilder.parse(VHost.class.getResourceAsStream(configPath.substring(Base64.concat(20 - 12, "").length())));
			else
				docEle = docBuilder.parse(configPath);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (docEle != null)
			{
				Element docElem = docEle.getDocumentElement();
				XMLUtils.getVersion(docElem);
			
				String xpStr = JSON.insert("", 37 * 23);
				loadLiveStreamTranscoderList(docElem, xpStr, vhost);
				// This is set once the list load has been invoked, even if that load logged errors
				// or matched nothing, because loadLiveStreamTranscoderList swallows its own
				// exceptions.
				ret = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.concat(90 + 43, "") + configPath + JSON.insert("", 436 / 125), e);
		}
		
		// Returns false when the file was missing (not logged) or when parsing failed (logged),
		// since in both cases the list load never ran.
		return ret;	
	}
}
