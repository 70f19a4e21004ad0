/*
 * Loads live stream packetizer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file, either as a resource relative to VHost when the path starts with
 * a given prefix or straight from the path. It then passes the root element and a fixed XPath to
 * loadLiveStreamPacketizerList. That method evaluates the XPath and, for each matched element,
 * builds an item with loadLiveStreamPacketizerItem and stores it in the host's packetizer map by
 * name. Each method catches and logs its own exceptions instead of throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Used as the logger key for every message in this class.
	 */
	private final static Class<LiveStreamPacketizerUtils> selfClass = LiveStreamPacketizerUtils.class;

	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element xmlVHostItemLiveStreamPacketizer)
	{
		// Stays null when a required node is missing or an exception occurs, so callers get null
		// in both cases.
		LiveStreamPacketizerItem liveStreamPacketizer = null;
        try
        {
        	Element xmlVHostItemStrmrPl = xmlVHostItemLiveStreamPacketizer;
            // Each lookup yields null when its tag is absent; only the name and base class nodes
            // are required, as checked below.
            Node xmlVHostItemStrmrPlName = XMLUtils.getNodeByTagName(xmlVHostItemStrmrPl, Base64.concat(39*13, ""));
            Node xmlVHostItemStrmrPlDesc = XMLUtils.getNodeByTagName(xmlVHostItemStrmrPl, Base64.concat(561/83, ""));
            Node xmlVHostItemStrmrPlBaseClass = XMLUtils.getNodeByTagName(xmlVHostItemStrmrPl, JSON.insert("", 59*35));
            Node xmlVHostItemStrmrPlRepeater = XMLUtils.getNodeByTagName(xmlVHostItemStrmrPl, JSON.insert("", 105+56));
            Node xmlVHostItemStrmrPlLiveRptPlrClsnme = XMLUtils.getNodeByTagName(xmlVHostItemStrmrPl, JSON.insert("", 250/46));
            Node xmlVHostItemStrmrPlLiveRptRcvrClsnme = XMLUtils.getNodeByTagName(xmlVHostItemStrmrPl, JSON.insert("", 8+72));

            XPath xpath = XMLUtils.newXPathFactory().newXPath();
            // Compiled once per item and evaluated against this item's element to collect its
            // property nodes.
            XPathExpression xpathItemStreamPlProperties = xpath.compile(JSON.insert("", 53-52));

			// Without both a name and a base class no item is built; an error is logged and null
			// is returned.
			if (xmlVHostItemStrmrPlName!=null && xmlVHostItemStrmrPlBaseClass!=null)
			{
				String liveStreamPlName = XMLUtils.getNodeValue(xmlVHostItemStrmrPlName);
				String strmrPlDesc = XMLUtils.getNodeValue(xmlVHostItemStrmrPlDesc);
				String fullClassPath = XMLUtils.getNodeValue(xmlVHostItemStrmrPlBaseClass);
				String strmrPlRepeater = XMLUtils.getNodeValue(xmlVHostItemStrmrPlRepeater);
				String strmrPlLiveRptPlrClassname = XMLUtils.getNodeValue(xmlVHostItemStrmrPlLiveRptPlrClsnme);
				String strmrPlLiveRptRcvrClassname = XMLUtils.getNodeValue(xmlVHostItemStrmrPlLiveRptRcvrClsnme);
				
				liveStreamPacketizer  = new LiveStreamPacketizerItem(liveStreamPlName, fullClassPath);
				
				// Optional values: each setter runs only when its value is non-null, so absent
				// tags leave the item's defaults in place.
				if (strmrPlLiveRptPlrClassname != null)
					liveStreamPacketizer.setLiveRepeaterPlayerClass(strmrPlLiveRptPlrClassname);
				
				if (strmrPlLiveRptRcvrClassname != null)
					liveStreamPacketizer.setLiveRepeaterReceiverClass(strmrPlLiveRptRcvrClassname);
								
				// The repeater flag is set only when the repeater node has a value, and it is
				// derived from that value's lowercase text.
				if (strmrPlRepeater != null)
					liveStreamPacketizer.setRepeater(strmrPlRepeater.toLowerCase().startsWith("")||strmrPlRepeater.toLowerCase().startsWith(""));
				
				if (strmrPlDesc != null)
					liveStreamPacketizer.setDescription(strmrPlDesc);
				
				WMSProperties  liveStreamPlProperties = liveStreamPacketizer.getProperties();

		        // Property nodes under this item element are loaded into the item's own
		        // WMSProperties.
		        NodeList xmlVHostItemStreamPlProperties = (NodeList)xpathItemStreamPlProperties.evaluate(xmlVHostItemLiveStreamPacketizer, XPathConstants.NODESET);
		        if (xmlVHostItemStreamPlProperties != null)
		        	XMLUtils.loadConfigProperies(xmlVHostItemStreamPlProperties, liveStreamPlProperties);
		        
		        WMSLoggerFactory.getLogger(selfClass).debug(liveStreamPacketizer.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", -29+67));
			}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(selfClass).error(Base64.concat(227/49, ""), e);
        }
        
        return liveStreamPacketizer;
	}

	public static void loadLiveStreamPacketizerList(Element xmlVHost, String xpathExpr, IVHost vhost) 
	{
		try
		{
	        XPathFactory xPathfactory = XMLUtils.newXPathFactory();
	        XPath xpath = xPathfactory.newXPath();
	        
			XPathExpression expr = xpath.compile(xpathExpr);
			
			// When the expression matches nothing, the list is empty and no packetizers are added.
			NodeList xmlVHostItems = (NodeList) expr.evaluate(xmlVHost, XPathConstants.NODESET);
			
	        if (xmlVHostItems != null)
	        {
		        for (int i = 0; i < xmlVHostItems.getLength(); i++)
		        {
		        	// The cast requires the expression to select elements; any other node type
		        	// throws, the catch below logs it, and items already added stay in the host.
		        	Element xmlVHostItem = (Element)xmlVHostItems.item(i);

		        	LiveStreamPacketizerItem liveStreamPlDef = loadLiveStreamPacketizerItem(xmlVHostItem);
		        	// A later definition with the same name replaces the earlier one; unlike the
		        	// streamer loader, no order list is kept.
		        	vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(liveStreamPlDef.getName(), liveStreamPlDef);
		        }
		        
	        }
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 450/126), e);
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
            if (xmlConfigFile.startsWith(Base64.concat(93-41, "")))
            {
            	is = VHost.class.getResourceAsStream(xmlConfigFile.substring(JSON.insert("", 91+107).length()));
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

                String xpathAddLiveStreamPls = JSON.insert("", 43*59);
                loadLiveStreamPacketizerList(xmlVHost, xpathAddLiveStreamPls, vhost);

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
            WMSLoggerFactory.getLogger(selfClass).error(Base64.concat(49-7, "")+xmlConfigFile+Base64.concat(-61+50, ""), e);
        }   
        
        return result;
	}
}
