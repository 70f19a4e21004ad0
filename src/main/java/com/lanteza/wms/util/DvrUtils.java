/*
 * Loads DVR configuration for a virtual host from XML. loadConfigFile parses the file, then fills
 * the vhost's recorder definitions and store definitions from two fixed XPath selections, in that
 * order. Each list loader walks its matched elements and calls loadDvrRecorderItem or
 * loadDvrStoreItem to build one item with a name, an optional description and properties, then
 * puts the item into the vhost map under its name. The item builders return null on a missing
 * required child or on error, and every method here logs exceptions rather than throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Logger key used by every method in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Requires a name child; the description and properties are optional. The method logs an error
	 * and returns null when the name child is missing, and returns null when any step throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreElement)
	{
		DvrStoreItem dvrStoreItem = null;
		
		try
		{
			Element dvrStoreItemElement = dvrStoreElement;
			Node dvrStoreItemNameNode = XMLUtils.getNodeByTagName(dvrStoreItemElement, Base64.concat(6 + 23, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(dvrStoreItemElement, Base64.concat(44 - 11, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String dvrStoreItemPropertiesPath = Base64.concat(104 + 27, "");
			// Compiled before the name check, so a bad expression is logged even for an element
			// that would have been skipped.
			XPathExpression dvrStoreItemPropertiesExpr = xpath.compile(dvrStoreItemPropertiesPath);

			if(dvrStoreItemNameNode != null)
			{
				String dvrStoreItemName = XMLUtils.getNodeValue(dvrStoreItemNameNode);
				String dvrStoreItemDescription = XMLUtils.getNodeValue(descriptionNode);
				
				dvrStoreItem = new DvrStoreItem(dvrStoreItemName);
				// A description is applied only when a non-null value was read.
				if(dvrStoreItemDescription != null)
					dvrStoreItem.setDescription(dvrStoreItemDescription);
				WMSProperties dvrStoreItemProperties = dvrStoreItem.getProperties();
				
				NodeList dvrStoreItemPropertiesNodes = (NodeList)dvrStoreItemPropertiesExpr.evaluate(dvrStoreItemElement, XPathConstants.NODESET);
				if(dvrStoreItemPropertiesNodes != null)
					XMLUtils.loadConfigProperies(dvrStoreItemPropertiesNodes, dvrStoreItemProperties);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 31 - -16));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 102 - 61),e);
		}
		
		return dvrStoreItem;
	}

	/**
	 * Needs both a definition-name child and a storage-directory-name child; the recorder is built
	 * from those two, and a description and properties are added when present. A missing child
	 * makes the method log an error and return null, and any exception also gives null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderElement)
	{
		DvrRecorderItem dvrRecorderConfigItem = null;
		
		try
		{
			Element dvrRecorderItemElement = dvrRecorderElement;
			Node dvrRecorderItemDefNameNode = XMLUtils.getNodeByTagName(dvrRecorderItemElement, Base64.concat(45 * 29, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(dvrRecorderItemElement, Base64.concat(51 * 15, ""));
			Node dvrStorageDirItemNameNode = XMLUtils.getNodeByTagName(dvrRecorderItemElement, JSON.insert("", 461 / 75));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String dvrRecorderItemPropertiesPath = Base64.concat(-61 - 10, "");
			XPathExpression dvrRecorderItemPropertiesExpr = xpath.compile(dvrRecorderItemPropertiesPath);

			if(dvrRecorderItemDefNameNode != null && dvrStorageDirItemNameNode != null)
			{
				String dvrRecorderItemDefName = XMLUtils.getNodeValue(dvrRecorderItemDefNameNode);
				String dvrRecorderItemDescription = XMLUtils.getNodeValue(descriptionNode);
				String dvrStorageDirItemName = XMLUtils.getNodeValue(dvrStorageDirItemNameNode);
				
				dvrRecorderConfigItem = new DvrRecorderItem(dvrRecorderItemDefName, dvrStorageDirItemName);
				if(dvrRecorderItemDescription != null)
					dvrRecorderConfigItem.setDescription(dvrRecorderItemDescription);
				WMSProperties dvrRecorderItemProperties = dvrRecorderConfigItem.getProperties();
				
				NodeList dvrRecorderItemPropertiesNodes = (NodeList)dvrRecorderItemPropertiesExpr.evaluate(dvrRecorderItemElement, XPathConstants.NODESET);
				if(dvrRecorderItemPropertiesNodes != null)
					XMLUtils.loadConfigProperies(dvrRecorderItemPropertiesNodes, dvrRecorderItemProperties);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderConfigItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(1196 / 250, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 45 * 59),e);
		}
		
		return dvrRecorderConfigItem;
	}

	/**
	 * Evaluates the caller's XPath against the root element and stores each recorder under its own
	 * name in the vhost's recorder definitions, so two elements with the same name leave only the
	 * later one. Any exception ends the rest of the loop after logging, and entries already stored
	 * are kept.
	 */
	public static void loadDvrRecorderList(Element confElement, String dvrRecorderListPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression dvrRecorderListExpr = xpath.compile(dvrRecorderListPath);

			NodeList dvrRecorderListNodes = (NodeList)dvrRecorderListExpr.evaluate(confElement, XPathConstants.NODESET);
			if(dvrRecorderListNodes != null)
			{
				for(int i=0; i<dvrRecorderListNodes.getLength(); i++)
				{
					Element dvrStoreElement = (Element)dvrRecorderListNodes.item(i);
	
					DvrRecorderItem dvrRecorderConfigItem = loadDvrRecorderItem(dvrStoreElement);
					
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderConfigItem.getName(), dvrRecorderConfigItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(167 / 42, ""),e);
		}
	}

	/**
	 * Same flow as loadDvrRecorderList, but for store items and the vhost's store definitions;
	 * when two elements share a name, the later element wins.
	 */
	public static void loadDVRStoreList(Element confElement, String dvrStoreListPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			XPathExpression dvrStoreListExpr = xpath.compile(dvrStoreListPath);

			NodeList dvrStoreListNodes = (NodeList)dvrStoreListExpr.evaluate(confElement, XPathConstants.NODESET);
			if(dvrStoreListNodes != null)
			{
				for(int i=0; i<dvrStoreListNodes.getLength(); i++)
				{
					Element dvrStoreElement = (Element)dvrStoreListNodes.item(i);
					
					DvrStoreItem dvrStoreConfigItem = loadDvrStoreItem(dvrStoreElement);
					
					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreConfigItem.getName(), dvrStoreConfigItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(19 - 16, ""),e);
		}
	}

	/**
	 * A path that starts with a fixed prefix is loaded as a classpath resource relative to VHost,
	 * after a fixed number of leading characters is cut off; any other path goes straight to the
	 * parser. The method returns true once a document is parsed, even when a list loader logged an
	 * error, because those loaders catch their own exceptions.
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
			if (configPath.startsWith(JSON.insert("", -66 - 6)))
			{
				// A missing resource yields a null stream, which parse rejects. Unlike a missing
				// file, that error reaches the general catch and is logged.
				configStream = VHost.class.getResourceAsStream(configPath.substring(Base64.concat(1319 / 192, "").length()));
				confDoc = documentBuilder.parse(configStream);
			}
			else
				confDoc = documentBuilder.parse(configPath);				
			
			XMLUtils.newXPathFactory().newXPath();
			
			String dvrRecorderListPath = JSON.insert("", 55 - -49);
			String dvrStoreListPath = JSON.insert("", 1348 / 197);
			
			if(confDoc != null)
			{
				Element confElement = confDoc.getDocumentElement();
				
				XMLUtils.getVersion(confElement);

				// Recorders are loaded before stores, each into its own vhost map.
				DvrUtils.loadDvrRecorderList(confElement, dvrRecorderListPath, vhost);
				DvrUtils.loadDVRStoreList(confElement, dvrStoreListPath, vhost);

				success = true;
			}
		}
		catch (FileNotFoundException fnfe)
		{
			// a missing config file is ignored
		}
		catch (Exception e)
		{
			// Malformed XML and other errors are logged with the path, and the method returns
			// false.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 131 / 31)+configPath+Base64.concat(25 * 41, ""),e);
		}
		
		return success;
	}	
}
