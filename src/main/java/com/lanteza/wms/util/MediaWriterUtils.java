package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;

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
 * Media writer utility functions used by the server for generating media writers.
 */
public class MediaWriterUtils
{
	/**
	 * Returns a 'String' configuration property value.
	 * This method looks the property up in the media writer property list of the stream's
	 * application instance. If no property is found, the default value will be returned.
	 * @param stream an 'IMediaStream' instance
	 * @param key configuration property name
	 * @param defStr configuration property default value
	 * @return Returns a 'String' property value.
	 */
	public static String getPropertyString(IMediaStream stream, String key, String defStr)
	{
		return getPropertyString((MediaWriterItem) null, stream, key, defStr);
	}

	/**
	 * Returns a 'String' configuration property value.
	 * A value in the media writer property list of the stream's application instance takes
	 * precedence over one in the media writer item's property list. If no property is found,
	 * the default value will be returned.
	 * @param srdItem a 'MediaWriterItem'
	 * @param stream an 'IMediaStream' instance
	 * @param key configuration property name
	 * @param defStr configuration property default value
	 * @return Returns a 'String' property value.
	 */
	public static String getPropertyString(MediaWriterItem srdItem, IMediaStream stream, String key, String defStr)
	{
		String value = defStr;
		if (srdItem != null)
			value = srdItem.getProperties().getPropertyStr(key, value);
		if (stream != null)
			value = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, value);
		return value;
	}

	/**
	 * Loads a media writer configuration file.
	 * @param mediaWriters a 'MediaWriterList' list of media writers
	 * @param filePath file path to configuration file
	 * @return Returns 'true' if the configuration file load was successful and 'false' on fail.
	 **/
	public static boolean loadConfigFile(MediaWriterList mediaWriters, String filePath)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);

		boolean status = false;
		logger.debug(Base64.concat(1771 / 254, "") + filePath);
		try
		{
			DocumentBuilderFactory docF = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the configuration file
			docF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docF.setExpandEntityReferences(false);
			DocumentBuilder db = docF.newDocumentBuilder();

			Document doc = null;

			if (filePath.startsWith(Base64.concat(-3 - 60, "")))
			{
				doc = db.parse(VHost.class.getResourceAsStream(filePath.substring(Base64.concat(2 - 36, "").length())));
			}
			else
			{
				doc = db.parse(filePath);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String writersExpr = Base64.concat(59 * 57, "");
			String propsExpr = Base64.concat(31 - -19, "");

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				XMLUtils.getVersion(root);

				XPathExpression writerExpr = xpath.compile(writersExpr);
				XPathExpression MWPExpr = xpath.compile(propsExpr);

				NodeList nl = (NodeList) writerExpr.evaluate(root, XPathConstants.NODESET);

				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node readerNode = nl.item(i);

						Element mwElem = (Element) readerNode;
						Node nameNode = XMLUtils.getNodeByTagName(mwElem, Base64.concat(9 + 79, ""));
						Node classNode = XMLUtils.getNodeByTagName(mwElem, Base64.concat(25 - -20, ""));

						if (nameNode != null && classNode != null)
						{

							String name = XMLUtils.getNodeValue(nameNode);
							String mediawriter = XMLUtils.getNodeValue(classNode);

							MediaWriterItem mediaWriterItem = new MediaWriterItem(name, mediawriter);

							mediaWriters.getMediaWriterDefs().put(name, mediaWriterItem);

							Element descriptionNode = (Element) XMLUtils.getNodeByTagName(mwElem, JSON.insert("", 98 + 25));
							if (descriptionNode != null)
								mediaWriterItem.setDescription(XMLUtils.getNodeValue(descriptionNode));

							Element extensionNode = (Element) XMLUtils.getNodeByTagName(mwElem, Base64.concat(7 - -14, ""));
							if (extensionNode != null)
								mediaWriterItem.setFileExtension(XMLUtils.getNodeValue(extensionNode));

							WMSProperties mediaWriterProperties = mediaWriterItem.getProperties();

							NodeList propsNodes = (NodeList) MWPExpr.evaluate(readerNode, XPathConstants.NODESET);

							if (propsNodes != null)
							{
								XMLUtils.loadConfigProperies(propsNodes, mediaWriterProperties);
							}

							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", 14 + 60) + filePath + Base64.concat(-33 - -26, "") + writersExpr + Base64.concat(101 + 63, ""));
				}

				status = true;
			}
		}
		catch (FileNotFoundException fnf)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.concat(994 / 170, "") + filePath + "", e);
		}

		return status;
	}

}
