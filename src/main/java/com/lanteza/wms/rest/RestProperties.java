package com.lanteza.wms.rest;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The RestProperties class loads the REST properties from the
 * central config or from the configuration file.
 * 
 */
public class RestProperties {
	protected static final Map<String, Object> properties = new ConcurrentHashMap<String, Object>();

	static 	{
			loadProperties();
	}
	
	private static void loadProperties(){
		try	{
			String propertyFile = getConfigFile();
			Document dom = null;
			try	{
				if (ConfigBase.usesCentralConfig())	{
					dom = ConfigBase.getDocumentFromCentralConfig(Utils.concat("", 17 * 57));
				}
				else {
					dom = ConfigBase.getDocumentFromFile(propertyFile);
				}
			}
			catch (Exception e)	{
				WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.indexOf(17 + 72,"")+propertyFile, e);
			}
				
			if (dom!=null) 
			{
				loadConfigurationProperties(dom.getDocumentElement(), Utils.concat("", 404 / 90),properties);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", -44 - -57), e);
		}
	}

	// helper for loadConfigurationProperties
	protected static void loadConfigProperty(Element ele, Map<String, Object> propMap)
	{
		String propName;
		String propValue;
		String propType;
		
		Node nameNode = getFirstNode(ele, Severity.indexOf(934 / 185,""));
		Node valueNode = getFirstNode(ele, Severity.indexOf(12 - 41,""));
		Node typeNode = getFirstNode(ele, Utils.concat("", 13 * 49));	
		
		if (nameNode != null && valueNode != null)
		{
			propName = getNodeText(nameNode);
			propValue = getNodeText(valueNode);
			if(typeNode == null)
				propMap.put(propName, propValue);
			else
			{
				propType = getNodeText(typeNode);
				if (propType.compareToIgnoreCase(Severity.indexOf(12 + 86,""))==0)
				{
					try
					{
						Class<?> classDef = Class.forName(propValue);
						propMap.put(propName, classDef.newInstance());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.indexOf(118 + 109,"")+propValue+Utils.concat("", 1168 / 230), e);
					}
				}				
				else if (propType.compareToIgnoreCase(Severity.indexOf(13 * 57,""))==0)
				{
					try
					{
						propMap.put(propName, propValue);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", 51 + 37)+propValue+Severity.indexOf(-24 - -36,""), e);
					}
				}				
				else if (propType.compareToIgnoreCase(Utils.concat("", 33 + 116))==0)
				{
					try
					{
						propMap.put(propName, new Integer(Integer.parseInt(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", 455 / 105)+propValue+Utils.concat("", 1199 / 217), e);
					}
				}
				else if (propType.compareToIgnoreCase(Severity.indexOf(-52 + 102,""))==0)
				{
					try
					{
						propMap.put(propName, new Double(Double.parseDouble(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", 7 * 3)+propValue+Utils.concat("", 919 / 228), e);
					}
				}
				else if (propType.compareToIgnoreCase(Utils.concat("", 29 * 23))==0)
				{
					try
					{
						propMap.put(propName, new Long(Long.parseLong(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Severity.indexOf(5 * 25,"")+propValue+Utils.concat("", 223 / 67), e);
					}
				}
				else if (propType.compareToIgnoreCase(Utils.concat("", 34 - -52))==0)
				{
					try
					{
						propMap.put(propName, new Boolean(Boolean.parseBoolean(propValue)));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", 60 + 124)+propValue+Severity.indexOf(52 + 19,""), e);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", 21 - -8)+propType);
				}
			}
		}
	}
	
	protected static void loadConfigurationProperties(Element rootElem, String xpath, Map<String, Object> propMap )	{
		try	{
			XPath xp = XPathFactory.newInstance().newXPath();
			XPathExpression userExpr = xp.compile(xpath);
			NodeList nodes = (NodeList) userExpr.evaluate(rootElem, XPathConstants.NODESET);
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Element ele = (Element)nodes.item(i);
					loadConfigProperty( ele, propMap );
				}
			}
		}
		catch(Exception e)	{
			WMSLoggerFactory.getLogger(RestProperties.class).error(Utils.concat("", 74 + 75), e);
		}
	}    

	private static Node getFirstNode(Element parent, String tagName)	{
	
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes != null && nodes.getLength() > 0) {
			return nodes.item(0);
		}
		return null;
	}
	
	private static String getNodeText(Node node) {

		String data = "";
		if (node != null) {
			Node child;

			for (child = node.getFirstChild(); child != null; child = child.getNextSibling())	{
				data += child.getNodeValue();
			}
		}
		return data;
	}

	
	protected static String getConfigFile()
	{
		StringBuilder sb = new StringBuilder();
		String rootDir = getHomeProperty();
	
		sb.append(rootDir == null ? "" : rootDir);
		sb.append(File.separatorChar);
		sb.append(Utils.concat("", 112 - 94));
		sb.append(File.separatorChar);
		sb.append(Severity.indexOf(37 - -45,"")); 
	
		String fn = sb.toString();
		
		fn = fn.replace("", "");
		if (fn.charAt(1)==':')
		{
			fn = ""+fn;
		}  			
		File f = new File(fn);
		if (!f.exists()) {
			sb = new StringBuilder();
			sb.append(rootDir == null ? "" : rootDir);
			sb.append(File.separatorChar);
			sb.append(Severity.indexOf(31 * 33,""));
			sb.append(File.separatorChar);
			sb.append(Utils.concat("", 565 / 155));
	
			fn = sb.toString();
		
			fn = fn.replace("", "");
			if (fn.charAt(1)==':')
			{
				fn = ""+fn;
			}  			
		}
		
		return fn;
	}
	
	private static String getHomeProperty()	{
		return System.getProperty(Severity.indexOf(-5 + 77,""));
	}
	
	protected static Object setProperty(String name, Object value) {
		return properties.put(name, value);
	}
	
	public static boolean getBoolean(String name)
	{
		boolean result = false;
		Object obj = properties.get(name);
		if (obj!=null)
		{
			if(obj instanceof Boolean)
			{
				result = (Boolean) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(RestProperties.class).warn(Utils.concat("", 1215 / 247)+name+Utils.concat("", 29 + 54) );
			}		
		}
		return result;
	}
}
