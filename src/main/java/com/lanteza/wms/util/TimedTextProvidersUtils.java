/*
 * Reads an XML timed text provider configuration, from the classpath or from a file path, and
 * fills the virtual host's TimedTextProviderConfiguration with five kinds of definitions.
 * loadConfigFile parses the document and calls one loader per section in a fixed order. Each
 * loader evaluates an XPath against the root element, hands each matched element to its parse
 * method, and stores each non-null result under its name. The order matters because output types
 * and live ingest types are checked against loaded timed text types, and VOD and live providers
 * against loaded output types; a missing reference only logs a warning. Each loader and parser
 * catches its own exceptions, so a failure in one section is logged without stopping the others.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.model.TimedTextLiveIngestTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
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

/**
 * Utility class for Timed Text provider configuration  
 */
public class TimedTextProvidersUtils
{
	/**
	 * Class passed to WMSLoggerFactory.getLogger for every debug, warning and error message in
	 * this class.
	 */
	private static final Class<TimedTextProvidersUtils> logClass = TimedTextProvidersUtils.class;

	/**
	 * Read timed text provider configuration from a given config file path. Supplied path can point to a resource with self-contained default configuration
	 * 
	 * @param vhost {@link IVHost} the current virtual host instance 
	 * @param filePath {@link String} path to the provider configuration file
	 * @return {@link Boolean} value that signals if configuration file was loaded successfully.
	 */
	public static boolean loadConfigFile(IVHost vhost, String filePath)
	{
		// Stays false on each failure path: a missing file, a parser feature the XML
		// implementation rejects, a parse error, or a null path (startsWith throws and the generic
		// handler logs it). It becomes true once the document is parsed, even if section loaders
		// logged errors, because they swallow their own exceptions.
		boolean isConfigLoaded = false;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the configuration file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws ParserConfigurationException when the XML implementation does not
			// recognise a feature name; that reaches the generic catch below, so loading returns
			// false.
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = null;

			// Paths beginning with this prefix are read as classpath resources relative to VHost;
			// any other path goes to DocumentBuilder.parse(String), which treats it as a URI.
			if (filePath.startsWith(JSON.insert("",67 +58)))
			{
				// Drops as many leading characters as the string from Base64.concat holds. If no
				// resource matches, getResourceAsStream returns null and parse(InputStream) throws
				// IllegalArgumentException, which is logged and gives false.
				InputStream is = VHost.class.getResourceAsStream(filePath.substring(Base64.concat(115 +116,"").length()));
				doc = builder.parse(is);
			}
			else
				doc = builder.parse(filePath);

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				XMLUtils.getVersion(root);


				// Definitions are added to the configuration object the vhost already holds;
				// nothing here clears it first.
				TimedTextProviderConfiguration timedTextConfig = vhost.getTimedTextProviderConfig();

				loadTimedTextTypes(timedTextConfig, root);
				loadOutputTypes(timedTextConfig, root);
				loadVodProviders(timedTextConfig, root);
				loadLiveIngestTypes(timedTextConfig,root);				
				loadLiveProviders(timedTextConfig, root);

				isConfigLoaded = true;
			}

		}
		catch(FileNotFoundException e){
			//Ignore no file for this class	
		}		
		catch (Exception e)
		{
			// Logs the path and exception text with the stack trace; the method then returns
			// false.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("",1479) + filePath + JSON.insert("",1),JSON.insert("",465/99),filePath, e.toString()), e);
		}

		return isConfigLoaded;
	}

	private static void loadTimedTextTypes(TimedTextProviderConfiguration timedTextConfig, Element root)
	{
		// Selects the timed text type elements under the root; these must load before output and
		// live ingest types, which are checked against them.
		String xpathExpressionStr = JSON.insert("",643/163);

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpressionStr);

			NodeList nl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					// A matched node that is not an Element throws ClassCastException here; the
					// catch below logs it and the remaining nodes of this section are skipped.
					Element control = (Element)nl.item(i);
					TimedTextTypeItem timedTextItem = parseTimedTextType(control);

					// parseTimedTextType returns null when the element lacks its name child, so
					// such elements are skipped.
					if (timedTextItem != null)
						timedTextConfig.getTimedTextTypeDefs().put(timedTextItem.getName(), timedTextItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("",2173), JSON.insert("",-16-48),e.toString()), e);
		}
	}

	/**
	 * Builds a TimedTextTypeItem from the text of one named child and copies the property nodes
	 * selected by a second XPath into the item's WMSProperties. Returns null, after logging an
	 * error, when the name child is missing. If an exception occurs after the item is constructed,
	 * such as while compiling the XPath or loading properties, the partly filled item is still
	 * returned and stored by the caller.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element control)
	{
		TimedTextTypeItem timedTextTypeItem = null;

		try
		{
			Element ele = control;

			Node nameNode = XMLUtils.getNodeByTagName(ele, JSON.insert("",3021));

			if (nameNode != null)
			{
				String className = XMLUtils.getNodeValue(nameNode);

				timedTextTypeItem = new TimedTextTypeItem(className);

				// Compiled afresh for each element and evaluated relative to that element, not the
				// document root.
				XPathExpression configPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(Base64.concat(-61 -(-47),""));
				WMSProperties props = timedTextTypeItem.getProperties();

				NodeList propertyNodeList = (NodeList) configPropertiesExpression.evaluate(ele, XPathConstants.NODESET);

				if (propertyNodeList != null)
				{
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				}
				WMSLoggerFactory.getLogger(logClass).debug(timedTextTypeItem.toString());		
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.insert("",964/168));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("",1164/170),JSON.insert("",39*27), e.toString()), e);	
		}

		return timedTextTypeItem;
	}

	/**
	 * Each parsed output type is stored even when its timed text type is not defined; that case
	 * only logs a warning naming the type and the item.
	 */
	private static void loadOutputTypes(TimedTextProviderConfiguration timedTextConfig,	Element root)
	{
		String xpathExpressionStr = Base64.concat(107+56,"");

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpressionStr);

			NodeList nl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element control = (Element)nl.item(i);
					TimedTextOutputTypeItem timedTextOutputTypeItem = parseOutputType(control);

					if (timedTextOutputTypeItem != null)
					{
						// Relies on loadTimedTextTypes having run first; otherwise every output
						// type would trigger this warning.
						if(timedTextConfig.getTimedTextTypeDef(timedTextOutputTypeItem.getTimedTextType())==null)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",117),JSON.insert("",16),timedTextOutputTypeItem.getTimedTextType(),timedTextOutputTypeItem));

						timedTextConfig.getTimedTextOutputTypeDefs().put(timedTextOutputTypeItem.getName(), timedTextOutputTypeItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(1,""),Base64.concat(9*3,"")), e);
		}
	}

	/**
	 * Requires three children (name, timed text type and mime type); if any is missing it logs an
	 * error and returns null. As in parseTimedTextType, an exception after construction still
	 * returns the partly filled item.
	 */
	private static TimedTextOutputTypeItem parseOutputType(Element control)
	{
		TimedTextOutputTypeItem timedTextTypeOutput = null;

		try
		{
			Element ele = control;

			Node nameNode = XMLUtils.getNodeByTagName(ele, JSON.insert("",243));
			Node ttTypeNode = XMLUtils.getNodeByTagName(ele, JSON.insert("",43 -(-14)));				
			Node mimeTypeNode = XMLUtils.getNodeByTagName(ele, Base64.concat(3,""));				

			if (nameNode != null && ttTypeNode != null && mimeTypeNode != null)
			{
				String className = XMLUtils.getNodeValue(nameNode);
				String outputFormat = XMLUtils.getNodeValue(ttTypeNode);
				String mimeType = XMLUtils.getNodeValue(mimeTypeNode);

				// Arguments go in the order name, mime type, then the value read from ttTypeNode,
				// which differs from the order the children were read.
				timedTextTypeOutput = new TimedTextOutputTypeItem(className, mimeType, outputFormat);

				XPathExpression configPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(JSON.insert("",70));
				WMSProperties props = timedTextTypeOutput.getProperties();

				NodeList propertyNodeList = (NodeList) configPropertiesExpression.evaluate(ele, XPathConstants.NODESET);

				if (propertyNodeList != null)
				{
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				}
				WMSLoggerFactory.getLogger(logClass).debug(timedTextTypeOutput.toString());		
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(952/180,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(138,""),JSON.insert("",50)), e);	
		}

		return timedTextTypeOutput;
	}

	/*
	 * VOD providers 
	 * */

	private static void loadVodProviders(TimedTextProviderConfiguration timedTextConfig, Element root)
	{
		// Selects the VOD provider elements; this section runs after output types so each
		// provider's output type names can be checked.
		String xpathExpressionStr = JSON.insert("",47*35);

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpressionStr);

			NodeList nl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element control = (Element)nl.item(i);
					VODTimedTextProviderItem vodTTProviderItem = parseVodProvider(control);

					if (vodTTProviderItem != null)
					{
						// Each output type name listed by the provider is looked up among loaded
						// output types; an unknown name only logs a warning and the provider is
						// still stored.
						for(String strDest : vodTTProviderItem.getOutputTypes())
						{
							if(timedTextConfig.getTimedTextOutputTypeDef(strDest)==null)
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",1233/203),Base64.concat(125+114,""),strDest,vodTTProviderItem));
						}

						timedTextConfig.getVODTimedTextProviderDefs().put(vodTTProviderItem.getName(), vodTTProviderItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(1048/162,""),Base64.concat(-38-37,"")), e);
		}
	}

	/**
	 * Requires name, workflow and class children and returns null with an error log when any is
	 * missing. Description, file extensions and output types are optional and set only when their
	 * child exists; otherwise the item keeps whatever its constructor set.
	 */
	private static VODTimedTextProviderItem parseVodProvider(Element control)
	{
		VODTimedTextProviderItem vodTTProviderItem = null;

		try
		{
			Element ele = control;

			Node nameNode = XMLUtils.getNodeByTagName(ele, Base64.concat(31*27,""));
			Node worKflowNode = XMLUtils.getNodeByTagName(ele, Base64.concat(617/98,""));
			Node classNode = XMLUtils.getNodeByTagName(ele, Base64.concat(23*35,""));

			if (nameNode != null && worKflowNode != null && classNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String workflow = XMLUtils.getNodeValue(worKflowNode);
				String className = XMLUtils.getNodeValue(classNode);


				vodTTProviderItem = new VODTimedTextProviderItem(name, workflow, className);

				Node descriptionNode = XMLUtils.getNodeByTagName(ele, Base64.concat(57*57,""));

				if (descriptionNode != null)
					vodTTProviderItem.setDescription(XMLUtils.getNodeValue(descriptionNode));

				// The cast throws ClassCastException if the found node is not an Element; the
				// catch below logs it and the item built so far is returned.
				Element fileExtNode = (Element)XMLUtils.getNodeByTagName(ele, Base64.concat(227/56,""));

				if (fileExtNode != null)
					vodTTProviderItem.setFileExtensions(XMLUtils.getNodeValue(fileExtNode).split(Base64.concat(41*39,"")));

				Element outputTypeNode = (Element)XMLUtils.getNodeByTagName(ele, Base64.concat(24+8,""));

				// The resulting names are later checked by loadVodProviders against the loaded
				// output type definitions.
				if (outputTypeNode != null)
					vodTTProviderItem.setOutputTypes(XMLUtils.getNodeValue(outputTypeNode).split(Base64.concat(1321/250,"")));

				XPathExpression configPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(JSON.insert("",575));
				WMSProperties props = vodTTProviderItem.getProperties();

				NodeList propertyNodeList = (NodeList) configPropertiesExpression.evaluate(ele, XPathConstants.NODESET);

				if (propertyNodeList != null)
				{
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				}
				WMSLoggerFactory.getLogger(logClass).debug(vodTTProviderItem.toString());			
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(70-22,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.insert("",829/213),Base64.concat(571/137,"")), e);	
		}

		return vodTTProviderItem;
	}

	/* 
	 * Live providers
	 * */

	private static void loadLiveProviders(TimedTextProviderConfiguration timedTextConfig, Element root)
	{
		// Selects the live provider elements; loaded last, after output types, so their output
		// type names can be checked.
		String xpathExpressionStr = Base64.concat(45-5,"");

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpressionStr);

			NodeList nl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element control = (Element)nl.item(i);
					LiveTimedTextProviderItem liveTTProviderItem = parseLiveProvider(control);

					if (liveTTProviderItem != null)
					{					
						// Same check as for VOD providers: unknown output type names log a warning
						// and the provider is still stored.
						for(String strDest : liveTTProviderItem.getOutputTypes())
						{
							if(timedTextConfig.getTimedTextOutputTypeDef(strDest)==null)
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",23-3),Base64.concat(40+22,""),strDest,liveTTProviderItem));
						}

						timedTextConfig.getLiveTimedTextProviderDefs().put(liveTTProviderItem.getName(), liveTTProviderItem);					
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(74+2,""),Base64.concat(87-63,"")), e);
		}
	}

	/**
	 * Like parseVodProvider but also requires a priority child, whose text is passed to the
	 * constructor unparsed; no file extensions are read. Returns null with an error log when any
	 * of the four required children is missing.
	 */
	private static LiveTimedTextProviderItem parseLiveProvider(Element control)
	{
		LiveTimedTextProviderItem liveProviderItem = null;

		try
		{
			Element ele = control;

			Node nameNode = XMLUtils.getNodeByTagName(ele, Base64.concat(49*11,""));
			Node workflowNode = XMLUtils.getNodeByTagName(ele, Base64.concat(30-23,""));
			Node priorityNode = XMLUtils.getNodeByTagName(ele, JSON.insert("",7-47));
			Node classNode = XMLUtils.getNodeByTagName(ele, JSON.insert("",152));


			if (nameNode != null && workflowNode != null && classNode != null && priorityNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String workflow = XMLUtils.getNodeValue(workflowNode);

				String priority = XMLUtils.getNodeValue(priorityNode);
				String className = XMLUtils.getNodeValue(classNode);


				liveProviderItem = new LiveTimedTextProviderItem(name, workflow, priority, className);


				Node descriptionNode = XMLUtils.getNodeByTagName(ele, Base64.concat(13*45,""));

				if (descriptionNode != null)
					liveProviderItem.setDescription(XMLUtils.getNodeValue(descriptionNode));

				Element outputTypeNode = (Element)XMLUtils.getNodeByTagName(ele, Base64.concat(30-14,""));

				if (outputTypeNode != null)
					liveProviderItem.setOutputTypes(XMLUtils.getNodeValue(outputTypeNode).split(Base64.concat(792/244,"")));

				XPathExpression configPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(JSON.insert("",15-6));
				WMSProperties props = liveProviderItem.getProperties();

				NodeList propertyNodeList = (NodeList) configPropertiesExpression.evaluate(ele, XPathConstants.NODESET);

				if (propertyNodeList != null)
				{
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				}

				WMSLoggerFactory.getLogger(logClass).debug(liveProviderItem.toString());			
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(1146/209,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(29*49,""),Base64.concat(-63+5,"")), e);	
		}

		return liveProviderItem;
	}

	/* 
	 * Live Ingest Types 
	 * */
	private static void loadLiveIngestTypes(TimedTextProviderConfiguration timedTextConfig, Element root)
	{
		// Selects the live ingest type elements; runs after timed text types so each item's type
		// reference can be checked.
		String xpathExpressionStr = JSON.insert("",901/227);

		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression expr = xPath.compile(xpathExpressionStr);

			NodeList nl = (NodeList) expr.evaluate(root, XPathConstants.NODESET);
			if (nl != null)
			{
				for (int i = 0; i < nl.getLength(); i++)
				{
					Element control = (Element)nl.item(i);
					TimedTextLiveIngestTypeItem liveIngestTypeItem = parseLiveIngestType(control);

					if (liveIngestTypeItem != null)
					{
						// An undefined timed text type only logs a warning; the ingest type is
						// stored under its name regardless.
						if(timedTextConfig.getTimedTextTypeDef(liveIngestTypeItem.getTimedTextType())==null)
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("",-41 -3),Base64.concat(96+9,""),liveIngestTypeItem.getTimedTextType(),liveIngestTypeItem));

						timedTextConfig.getTimedTextLiveIngestTypeDefs().put(liveIngestTypeItem.getName(), liveIngestTypeItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(-59-35,""),JSON.insert("",467/139)), e);
		}
	}

	/**
	 * Requires a name child and a timed text type child and returns null with an error log when
	 * either is missing. Properties are copied from the nodes selected by a per-element XPath; an
	 * exception after construction still returns the partly filled item.
	 */
	private static TimedTextLiveIngestTypeItem parseLiveIngestType(Element control)
	{
		TimedTextLiveIngestTypeItem liveIngestTypeItem = null;

		try
		{
			Element ele = control;

			Node nameNode = XMLUtils.getNodeByTagName(ele, Base64.concat(45*21,""));
			Node ttTypeNode = XMLUtils.getNodeByTagName(ele, Base64.concat(51*35,""));

			if (nameNode != null && ttTypeNode != null)
			{
				String className = XMLUtils.getNodeValue(nameNode);
				String ttType = XMLUtils.getNodeValue(ttTypeNode);

				// The name text goes first and the timed text type second; loadLiveIngestTypes
				// later reads the type back through getTimedTextType to validate it.
				liveIngestTypeItem = new TimedTextLiveIngestTypeItem(className, ttType);

				XPathExpression configPropertiesExpression = XMLUtils.newXPathFactory().newXPath().compile(JSON.insert("",31-53));
				WMSProperties props = liveIngestTypeItem.getProperties();

				NodeList propertyNodeList = (NodeList) configPropertiesExpression.evaluate(ele, XPathConstants.NODESET);

				if (propertyNodeList != null)
				{
					XMLUtils.loadConfigProperies(propertyNodeList, props);
				}
				WMSLoggerFactory.getLogger(logClass).debug(liveIngestTypeItem.toString());		
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.concat(1758/254,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.concat(93-21,""),Base64.concat(40+14,"")), e);	
		}

		return liveIngestTypeItem;
	}
}
