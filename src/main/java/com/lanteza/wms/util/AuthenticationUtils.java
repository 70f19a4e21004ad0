/*
 * Provides authentication support for a virtual host: it instantiates a username/password provider
 * by class name, parses header-style name=value lists, maps password-file format names to numeric
 * ids and back, and reads an XML config file into the vhost's authentication list. loadConfigFile
 * parses the document and passes its root to loadAuthenticationItems, which turns each selected
 * element into an AuthenticationItem with a unique name, an optional description and properties.
 * The loading and instantiating methods catch their own exceptions and report failure by returning
 * null or false.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthenticationUtils
{
	/**
	 * Loads the named class with Class.forName and calls its no-argument constructor. An unknown
	 * class, a failing constructor or a class that does not implement the provider interface is
	 * caught and logged, and the method then returns null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String authenticatorClassName)
	{
		IAuthenticateUsernamePasswordProvider authenticator = null;
		try
		{
			Class<?> authenticatorClass = Class.forName(authenticatorClassName);
			if (authenticatorClass != null)
			{
				authenticator = (IAuthenticateUsernamePasswordProvider)authenticatorClass.newInstance();
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.concat(37 + 46, "")+authenticatorClassName+"");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(JSON.insert("", 31 * 5)+authenticatorClassName+JSON.insert("", -61 - -63),e);
		}
		return authenticator;
	}
	
	/**
	 * Strips surrounding quotes only when the value starts with a double quote or is empty.
	 */
	static private String stripQuotes(String value)
	{
		return stripQuotes(value, false);
	}
	
	static private String stripQuotes(String value, boolean forceStripQuotes)
	{
		// Unless forced, a non-empty value that does not start with a quote is returned untouched.
		// Otherwise the first and last characters are dropped without checking that they are
		// quotes. For example, a quoted abc (5 chars) gives abc, while any value of 2 chars or
		// fewer, such as an empty pair of quotes, becomes empty.
		if(!forceStripQuotes && !(value.length() == 0 || value.charAt(0) == '"'))
			return value;

		return value.length() > 2 ? value.substring(1,value.length()-1) : new String();
	}
	
	static public Map<String, String> parseAuthenticationValues(String value)
	{
		Map<String, String> result = new HashMap<String,String>();
		String[] pragmas = HTTPUtils.splitPragmas(value);
		for(int i=0; i<pragmas.length; i++)
		{
			String pragma = pragmas[i];
			int equal = pragma.indexOf('=');
			if(equal >= 0)
			{
				String key = pragma.substring(0,equal).trim().toLowerCase();
				String keyValue = pragma.substring(equal+1).trim();
				if(key.length() > 0)
					result.put(key, JSON.insert("", 7 * 21).equals(key)?stripQuotes(keyValue, true):stripQuotes(keyValue));
			}
		}	
		
		return result;
	}
	
	/**
	 * Lowercases the name before comparing, so the match ignores case. The one recognized name
	 * maps to 1 and anything else maps to 0; a null name throws.
	 */
	public static int passwordFileFormatNameToId(String formatName)
	{
		int formatId = 0;
		formatName = formatName.toLowerCase();
		if(formatName.equals(JSON.insert("", 70 - 40)))
			formatId = 1;
		return formatId;
	}

	/**
	 * Id 1 returns one fixed name; every other id, including 0 and negatives, falls through to the
	 * default name.
	 */
	public static String passwordFileFormatIdToName(int format)
	{
		switch(format)
		{
			case 1:
				return Base64.concat(810 / 198, "");
		}
		return Base64.concat(109 - 46, "");
	}

	
	/**
	 * Selects item elements under the config root with a fixed XPath, and for each one requires
	 * both a name child and a username child; elements missing either are skipped silently. The
	 * properties expression is compiled once and evaluated per item.
	 */
	private static void loadAuthenticationItems(AuthenticationList authenticationList, Element confElement)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String itemsPath = Base64.concat(96 + 73, "");
			XPathExpression itemExpr = xpath.compile(itemsPath);
			XPathExpression itemPropertiesExpr = xpath.compile(Base64.concat(25 * 49, ""));

			NodeList itemNodes = (NodeList)itemExpr.evaluate(confElement, XPathConstants.NODESET);
			if(itemNodes != null)
			{
				for(int i=0; i<itemNodes.getLength(); i++)
				{
					Element authenticationItemElement = (Element)itemNodes.item(i);
					
					Node itemNameNode = XMLUtils.getNodeByTagName(authenticationItemElement, Base64.concat(63 - -59, ""));
					Node userNameNode = XMLUtils.getNodeByTagName(authenticationItemElement, Base64.concat(-54 - -63, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticationItemElement, JSON.insert("", 110 - 36));

					if(itemNameNode != null && userNameNode != null)
					{
						String authenticationItemName = XMLUtils.getNodeValue(itemNameNode);
						String authenticationItemUsername = XMLUtils.getNodeValue(userNameNode);
						String authenticationItemDescription = null;
						if(descriptionNode != null)
							authenticationItemDescription = XMLUtils.getNodeValue(descriptionNode);
						
						// make the item name unique by appending a counter
						if(authenticationList.exists(authenticationItemName))
						{
							// Each attempt is built from the original name and the next counter,
							// starting at 1, rather than from the previous attempt, so if the 1
							// variant is also taken the next try uses 2.
							int counter = 1;
							String tempItemName = authenticationItemName;
							while (authenticationList.exists(tempItemName))
							{
								tempItemName = authenticationItemName+""+(counter++)+"";
							}
							authenticationItemName = tempItemName;
						}						
						
						AuthenticationItem authenticationItem = new AuthenticationItem(authenticationItemName, authenticationItemUsername);
						if(authenticationItemDescription != null)
							authenticationItem.setDescription(authenticationItemDescription);
						
						WMSProperties authenticationItemProperties = authenticationItem.getProperties();
						
						NodeList itemPropertiesNodes = (NodeList)itemPropertiesExpr.evaluate(authenticationItemElement, XPathConstants.NODESET);
						if(itemPropertiesNodes != null)
							XMLUtils.loadConfigProperies(itemPropertiesNodes, authenticationItemProperties);

						// The put happens only after the uniqueness check, so an existing entry
						// that has the same configured name is not overwritten.
						authenticationList.put(authenticationItemName, authenticationItem);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.concat(-5 - -13, "")+itemsPath+JSON.insert("", -5 - -20));
		}
		catch(Exception e)
		{
			// Any XPath or node failure stops loading the remaining items; items already put stay
			// in the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.insert("", 23 * 11),e);
		}
	}
		
	/**
	 * A path that starts with a fixed prefix is read as a classpath resource relative to VHost;
	 * any other path goes to the parser as a file or URI. The method returns true once a document
	 * is parsed, even if item loading failed, because loadAuthenticationItems catches its own
	 * errors.
	 */
	public static boolean loadConfigFile(IVHost vhost, String configPath)
	{
		boolean success = false;
		
		try
		{
			Document confDoc = null;
			
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved while parsing
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			InputStream configStream = null;
			if (configPath.startsWith(Base64.concat(57 - -44, "")))
			{
				// A resource that is not found gives a null stream, which the parser rejects with
				// an exception. That exception lands in the general catch below, so this case is
				// logged rather than ignored.
				configStream = VHost.class.getResourceAsStream(configPath.substring(JSON.insert("", 29 + 40).length()));
				confDoc = documentBuilder.parse(configStream);
			}
			else
				confDoc = documentBuilder.parse(configPath);				
			
			XMLUtils.newXPathFactory().newXPath();
			
			if(confDoc != null)
			{
				Element confElement = confDoc.getDocumentElement();
				
				XMLUtils.getVersion(confElement);

				loadAuthenticationItems(vhost.getAuthenticationList(), confElement);
				
				success = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing config file is ignored
		}
		catch (Exception e)
		{
			// Other failures, such as malformed XML, are logged with the path, and the method
			// returns false.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.concat(-53 - 43, "")+configPath+Base64.concat(59 * 33, ""),e);
		}
		
		return success;
	}
	
}
