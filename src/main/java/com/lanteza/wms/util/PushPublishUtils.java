/*
 * Reads push-publish profile definitions from an XML document, taken either from a classpath
 * resource or from a file path, and stores each profile's settings as a flat string map in the
 * virtual host's PushPublishContext, keyed by the lowercased profile name. For each profile node
 * selected by XPath, loadConfigFile reads the name, type and description children. It flattens an
 * optional version element with collectLowerCaseNodeValues and the type-specific element with
 * collectNodeValues, then adds description and version entries. Flattened keys are built by
 * concatenating element names along the path. The map lookup helpers find a stored key that
 * differs from the requested one only in the first-letter case of its parts.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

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

public final class PushPublishUtils
{
    private static final Class<PushPublishUtils> loggerClass = PushPublishUtils.class;
   	public static final String CLASSNAME = "";
      
    public static String removeMapString(HashMap<String,String> propMap, String key) 
    {
    	return findMapString(propMap, key, true);
    }
      
    public static String getMapString(HashMap<String,String> propMap, String key) 
    {
    	return findMapString(propMap, key, false);
    }
      
    /**
     * Returns null when no matching key exists; otherwise returns the stored value, removing the
     * entry first when remove is true.
     */
    public static String findMapString(HashMap<String,String> propMap, String key, boolean remove) 
    {
    	String foundValue = "";
       	String actualKey = GetMapStringKey(propMap.keySet(), key);
    	if (actualKey != null)
    	{
    		if (remove == true)
    		{
    			foundValue = propMap.remove(actualKey);
    		}
    		else
    		{
    			foundValue = propMap.get(actualKey);
    		}
    	} 		
       	else
      	{
       		foundValue = null;
       	}
       	return foundValue;      	
    }
      
    /**
     * Tries every combination of first-letter case flips across the parts of key. Bit j of the
     * counter i decides whether part j is flipped. For two parts, i=1 flips part 0, i=2 flips part
     * 1, i=3 flips both, and i=4 flips neither. Because a later match overwrites foundKey and the
     * last round reproduces the unchanged key, an exact match always wins. The work grows as
     * 2^parts.
     */
    public static String GetMapStringKey(Set<String> propMapKeys, String key) 
    {
    	String foundKey = null; 
    	String newkey = "";
    	// A null or empty key never matches, so findMapString returns null for it.
    	if ((key == null) || (key.length() == 0))
    	{
    		return null;
    	}
    	newkey = key;
    	int origBitCheck = 1;
    	String newPart = "";
    	String [] keysParts = key.split(JSON.insert("", 5 * 9));
    	// try every combination of first-character case changes across the key parts
    	int totalCount = (int) Math.pow(2.0, keysParts.length);
    	for(int i = 1; i <= totalCount; i++)
    	{
    		newPart = "";
    		for(int j = 0; j < keysParts.length; j++)
    		{
    			if (((i/(int) Math.pow(2.0, j)%2) == 0))
    			{
    				newPart = newPart + keysParts[j];
    			}
    			else
    			{
    				newPart = newPart + changeFirstCharCase(keysParts[j]);
    			}
    			if (j < (keysParts.length - origBitCheck) )
    			{
    				newPart = newPart + "";
    			}
     		}
    		if (propMapKeys.contains(newPart))
    		{
    			foundKey = newPart;
    		}
    	}
    	return foundKey;
    }
    
    /**
     * Requires a non-empty string: charAt(0) throws on an empty part, for example one produced by
     * a key that starts with the split separator.
     */
    public static String changeFirstCharCase(String inString)
    {
    	String newPart = "";
    	if (Character.isLowerCase(inString.charAt(0)))
    	{
    		// Locale.ENGLISH keeps the case mapping independent of the default locale, which could
    		// otherwise map letters such as i differently.
    		newPart = inString.substring(0, 1).toUpperCase(Locale.ENGLISH);
    	}
    	else
    	{
    		newPart = inString.substring(0, 1).toLowerCase(Locale.ENGLISH);
    	}
    	newPart =  newPart + inString.substring(1);
    	return newPart;
    }
    
    /**
     * Recursively flattens the element children of node into name-to-text pairs, prefixing each
     * key with title plus the names of all enclosing elements. An element with more than one child
     * node is treated as a container; whitespace text between nested elements counts toward that
     * total. An element with at most one child node is a leaf, and its trimmed text content is
     * stored. When keys repeat, later ones overwrite earlier ones.
     */
    private static HashMap<String,String> collectNodeValues(Node node, String title)
    {
    	HashMap<String,String> nodes = new HashMap<String,String>();
    	String newtitle = "";
    	NodeList nl = node.getChildNodes();
    	for(int i = 0; i < nl.getLength(); i++)
    	{
    		Node child = nl.item(i);
    		if (child.getNodeType() == Node.ELEMENT_NODE)
    		{
    			Element elem = (Element) child;
    			String key = elem.getNodeName();
				if (elem.getChildNodes().getLength() > 1)
				{
		    		nodes.putAll(collectNodeValues(child, title+key+""));
				}
				else
				{
					String value = elem.getTextContent();
					newtitle = title + key;
					// remove leading and trailing spaces etc
					nodes.put(newtitle, value.trim());
				}
    		}
    	}
       	return nodes;
     	
    }
 
    /**
     * Works like collectNodeValues for leaves, but lowercases the stored keys, drops leaves whose
     * lowercased name matches the pattern, and keeps values untrimmed. Nested containers are
     * handed to collectNodeValues, so their keys are neither lowercased nor filtered.
     */
    private static HashMap<String,String> collectLowerCaseNodeValues(Node node, String title)
    {
    	HashMap<String,String> nodes = new HashMap<String,String>();
    	String newtitle = "";
    	String type = "";
    	NodeList nl = node.getChildNodes();
    	for(int i = 0; i < nl.getLength(); i++)
    	{
    		Node child = nl.item(i);
    		if (child.getNodeType() == Node.ELEMENT_NODE)
    		{
    			Element elem = (Element) child;
    			String key = elem.getNodeName();
				if (elem.getChildNodes().getLength() > 1)
				{
		    		nodes.putAll(collectNodeValues(child, title+key+""));
				}
				else
				{
					String value = elem.getTextContent();
					newtitle = title + key;					
					// skip elements whose name matches the excluded pattern
					type = key.toLowerCase();					
					if (!type.matches(JSON.insert("", 655 / 94)))
					{
						nodes.put(newtitle.toLowerCase(Locale.ENGLISH), value);
					}
				}
    		}
    	}
       	return nodes;
     	
    }
      
    @SuppressWarnings("resource")
	public static boolean loadConfigFile(IVHost vhost, String fileName)
    {
    	InputStream input = null;
       	boolean bResult = false;
    	try
       	{
    		PushPublishContext ppContext = vhost.getPushPublishContext();
    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
   			DocumentBuilder db = dbf.newDocumentBuilder();
   			Document doc = null;
   			
   			// For the resource case, the resource name keeps fileName minus as many leading
   			// characters as the other string's length. If the resource is absent, the stream is
   			// null, parse throws, and the outer generic handler logs it.
   			if (fileName.startsWith(Base64.concat(-57 - 9, "")))
   			{
   				long tstTabLen = Base64.concat(-25 - 51, "").length();
   				input = VHost.class.getResourceAsStream(fileName.substring((int) tstTabLen));
   				doc = db.parse(input);
   			}
   			else
   			{
   				doc = db.parse(fileName);
   			}
   			XPathFactory factory = XMLUtils.newXPathFactory();
   			XPath xpath = factory.newXPath();
   			String xDocPath;
			if (doc != null)
   			{
   				Element elemDoc = doc.getDocumentElement();
   				xDocPath = Base64.concat(57 * 17, "");     	
   				XPathExpression exprWmsConfig;
   				NodeList nlProfiles = null;
 				Element elemProfile = null;

				try
				{
					exprWmsConfig = xpath.compile(xDocPath);
					nlProfiles = (NodeList)exprWmsConfig.evaluate(elemDoc, XPathConstants.NODESET);
					if (nlProfiles != null)
					{
						for(int n = 0; n < nlProfiles.getLength(); n++)
						{
							Node nodeProfile = nlProfiles.item(n);
							if (nodeProfile != null)
							{
								elemProfile = (Element) nodeProfile;
								String name = XMLUtils.getNodeValueByTagName(elemProfile, JSON.insert("", 93 + 93));
								// A profile without a name is logged and skipped.
								if (name == null)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(4 - -6, ""));
								}
								else							
								{
									// Lowercasing makes profile names case-insensitive as keys in
									// the context.
									name = name.toLowerCase(Locale.ENGLISH);
									String type = XMLUtils.getNodeValueByTagName(elemProfile, JSON.insert("", -53 - -12));
									if (type == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(81 - 21, "")+name);
									}
									else
									{
										// The default version applies only when the profile has no
										// version-list element. If that element exists but lacks a
										// version child, version becomes null, its values are not
										// collected, and null is stored below.
										String version = JSON.insert("", 4 + 81);
										HashMap<String,String> nodeList = new HashMap<String,String>();
										
										Node elemVerList = XMLUtils.getNodeByTagName(elemProfile, JSON.insert("", 63 * 31));
										if (elemVerList != null)
										{
											version = XMLUtils.getNodeValueByTagName((Element) elemVerList, JSON.insert("", 51 * 59));
											if (version != null)
											{
							    				// Version-list values are keyed with the version
							    				// string as prefix, keeping them apart from the
							    				// unprefixed type values.
							    				nodeList.putAll(collectLowerCaseNodeValues(elemVerList, version+""));
											}
										}

										String description = XMLUtils.getNodeValueByTagName(elemProfile, Base64.concat(-46 - -57, ""));
										if (description == null)
					   					{
											WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(55 * 53, "")+name);
					   					}
										else
					   					{
											description = description.trim();
											// The type-specific element is located by the type
											// value plus a suffix. When it is absent, the profile
											// is not stored at all.
											Node elemType = XMLUtils.getNodeByTagName(elemProfile, type+Base64.concat(729 / 132, ""));
											if (elemType != null)
					   						{
												nodeList.putAll(collectNodeValues(elemType, ""));
												// These two puts come after the flattened values, so
												// they overwrite any collected keys with the same
												// names.
												nodeList.put(JSON.insert("", 19 * 17), description);
												nodeList.put(JSON.insert("", 31 * 29), version);
												
												ppContext.putProfileData(name, nodeList);
					   						}
					   					}
									}
								}
							}
						}								
					}
					bResult = true;
				}
				catch(Exception e)
				{
					// An error here is logged and leaves bResult false; profiles already stored in
					// the context remain.
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.insert("", 31 * 5)+e.toString(),e);
				}
   			}
       	}
       	catch(FileNotFoundException e)
       	{
       	}
       	catch(Exception e)
       	{
       		WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(93 + 24, "")+fileName+JSON.insert("", -14 - 32)+e.toString(),e);
       	}
       	return bResult;
    }

}
