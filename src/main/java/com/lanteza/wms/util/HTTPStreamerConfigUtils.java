/*
 * Loads HTTP streamer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file, either as a resource relative to VHost when the path starts with
 * a given prefix or straight from the path. It then passes the root element and a fixed XPath to
 * loadHTTPStreamerList. That method evaluates the XPath and, for each matched element, builds an
 * item with loadHTTStreamerItem, stores it in the host's streamer map by name and appends the name
 * to the host's order list. Each method catches and logs its own exceptions instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerConfigUtils
{

	public static HTTPStreamerItem loadHTTStreamerItem(Element xmlVHostItemHTTPStreamer)
	{
		// Stays null when a required node is missing or an exception occurs, so callers get null
		// in both cases.
		HTTPStreamerItem httpStreamer = null;
        try
        {
        	Element xmlVHostItemHTTPStrmr = xmlVHostItemHTTPStreamer;
            // Each lookup yields null when its tag is absent; only the name and base class nodes
            // are required, as checked below.
            Node xmlVHostItemHTTPStrmrName = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(45-33, ""));
            Node xmlVHostItemHTTPStrmrDesc = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(29*39, ""));
            Node xmlVHostItemHTTPStrmrBaseClass = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(964/187, ""));
            Node xmlVHostItemHTTPStrmrCtxClass = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(253/67, ""));
            Node xmlVHostItemHTTPStrmrIdleFreq = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(21*61, ""));
            Node xmlVHostItemHTTPStrmrFilter = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(19+107, ""));
            Node xmlVHostItemHTTPStrmrLiveStreamPacketizer = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(386/95, ""));
            Node xmlVHostItemHTTPStrmrLiveStreamRepeater = XMLUtils.getNodeByTagName(xmlVHostItemHTTPStrmr, Base64.concat(763/242, ""));
            
            XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled once per item and evaluated against this item's own element to collect its
			// property nodes.
			XPathExpression xpathItemRepeaterProperties = xpath.compile(JSON.insert("", 86+96));

			// Without both a name and a base class no item is built; an error is logged and null
			// is returned.
			if (xmlVHostItemHTTPStrmrName!=null && xmlVHostItemHTTPStrmrBaseClass!=null)
			{
				String httpStreamerName = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrName);
				String strmrDesc = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrDesc);
				String fullClassPath = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrBaseClass);
				String httpStreamerCtxClass = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrCtxClass);
				String httpStreamerFilter = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrFilter);
				String httpStreamerLiveStreamPacketizer = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrLiveStreamPacketizer);
				String httpStreamerLiveStreamRepeater = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrLiveStreamRepeater);
				String httpStreamerIdleFreqStr = XMLUtils.getNodeValue(xmlVHostItemHTTPStrmrIdleFreq);
				
				httpStreamer  = new HTTPStreamerItem(httpStreamerName, fullClassPath);
				
				// Optional values: each setter below runs only when its value is non-null, so
				// absent tags leave the item's defaults in place.
				if (httpStreamerCtxClass != null)
					httpStreamer.setApplicationContextClass(httpStreamerCtxClass);

				if (strmrDesc != null)
					httpStreamer.setDescription(strmrDesc);
				
				if (httpStreamerFilter != null)
					httpStreamer.setRequestFilter(httpStreamerFilter);
				
				if (httpStreamerLiveStreamPacketizer != null)
					httpStreamer.setLiveStreamPacketizer(httpStreamerLiveStreamPacketizer);
				
				if (httpStreamerLiveStreamRepeater != null)
					httpStreamer.setLiveStreamRepeater(httpStreamerLiveStreamRepeater);
				
				if (httpStreamerIdleFreqStr != null)
				{
					// The idle frequency changes only when the text parses to a positive int:
					// "250" sets 250, while "0", "-5" or "abc" leave the default, because parse
					// failures are swallowed and freq stays -1.
					int freq = -1;
					try
					{
						freq = Integer.parseInt(httpStreamerIdleFreqStr);
					}
					catch (Exception e)
					{}
					
					if (freq > 0)
						httpStreamer.setIdleFrequency(freq);
				}
				
				WMSProperties  repProperties = httpStreamer.getProperties();
				
		        // Property nodes under this item element are loaded into the item's own
		        // WMSProperties, so they travel with the definition.
		        NodeList xmlVHostItemHTTPStrmrProperties = (NodeList)xpathItemRepeaterProperties.evaluate(xmlVHostItemHTTPStreamer, XPathConstants.NODESET);
		        if (xmlVHostItemHTTPStrmrProperties != null)
		        	XMLUtils.loadConfigProperies(xmlVHostItemHTTPStrmrProperties, repProperties);
		        
		        // Debug, error and exception messages from this method all go to the
		        // MediaCasterUtils logger.
		        WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamer.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 37*9));
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 49*63), e);
        }
		
        return httpStreamer;
	}

	public static void loadHTTPStreamerList(Element xmlVHost, String xpathExpr, IVHost vhost) 
	{
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xpathExpr);

			// When the expression matches nothing, the list is empty and no streamers are added.
			NodeList xmlVHostItems = (NodeList)expr.evaluate(xmlVHost, XPathConstants.NODESET);
			
			if (xmlVHostItems != null)
			{
		        for (int i = 0; i < xmlVHostItems.getLength(); i++)
		        {
		        	// The cast requires the expression to select elements; any other node type
		        	// throws, the catch below logs it, and items already added stay in the host.
		        	Element xmlVHostItem = (Element)xmlVHostItems.item(i);

		        	HTTPStreamerItem httpStreamerDef = loadHTTStreamerItem(xmlVHostItem);
		        	// put replaces an earlier definition with the same name, but the name is still
		        	// appended to the order list, so a duplicate name appears in the order twice.
		        	vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerDef.getName(), httpStreamerDef);
		        	vhost.getHTTPStreamerList().getOrder().add(httpStreamerDef.getName());
		        }
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", 16+36), e);
		}
	}


	public static boolean loadConfigFile(IVHost vhost, String xmlConfigFile)
	{
    	Document xmlVhostDoc = null;
    	// True only when a document was parsed and handed to the list loader; errors inside the
    	// list loader are logged there and do not change it.
    	boolean result = false;
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities while parsing the configuration
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream is = null;
            // Prefixed paths are read from a stream obtained through
            // VHost.class.getResourceAsStream, after cutting a leading part by the length of a
            // string; any other path goes to DocumentBuilder.parse as a URI string.
            if (xmlConfigFile.startsWith(Base64.concat(57*63, "")))
            {
            	is = VHost.class.getResourceAsStream(xmlConfigFile.substring(Base64.concat(-61-32, "").length()));
	            xmlVhostDoc = db.parse(is);
            }
            else
            {
	            xmlVhostDoc = db.parse(xmlConfigFile);
            }
            
            XPathFactory xPathfactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathfactory.newXPath();
            
            if (xmlVhostDoc!=null)
            {
                Element xmlVHost = xmlVhostDoc.getDocumentElement();
                
                XMLUtils.getVersion(xmlVHost);

                String xpathAddHttpStreamerContexts = Base64.concat(50+124, "");
                loadHTTPStreamerList(xmlVHost, xpathAddHttpStreamerContexts, vhost);
                
                result = true;
            }
        }
        catch (FileNotFoundException e)
        {
        }
        catch (Exception e)
        {
            // A missing file is caught above and returns false without logging; every other
            // failure is logged with the file path.
            WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", 47*25)+xmlConfigFile+Base64.concat(-48-53, ""), e);
        }   
        
        return result;
	}
}
