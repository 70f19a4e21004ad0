/*
 * Parses an XML configuration file and registers one MediaReaderItem per selected reader element
 * in the given MediaReaderList, keyed by its name. The file is read from the classpath, relative
 * to VHost, when the path starts with a fixed prefix, and from the path itself otherwise. A reader
 * element needs both a name child and a class child. Its optional description, file extension and
 * content type children are copied onto the item, and its property nodes are loaded into the
 * item's properties.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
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
 * Media reader utility functions used by the server for generating media readers.
 */
public class MediaReaderUtils
{
	/**
	 * Loads 'MediaReader' configuration file.
	 * @param mediaReaders a 'MediaReaderList' list of media readers
	 * @param filePath file path to configuration file
	 * @return Returns 'true' if the configuration file load was successful and 'false' on fail.
	 **/
	public static boolean loadConfigFile(MediaReaderList mediaReaders, String filePath)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);

		// Becomes true only once the document has been parsed and walked, so every exception path
		// returns false.
		boolean status = false;
		logger.debug(Base64.concat(113 + 10, "") + filePath);
		try
		{
			DocumentBuilderFactory docF = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the configuration file
			docF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docF.setExpandEntityReferences(false);
			// The builder is created after the entity features are set, because a builder takes
			// the factory's settings when it is made.
			DocumentBuilder db = docF.newDocumentBuilder();

			Document doc = null;

			if (filePath.startsWith(JSON.insert("", 686 / 121)))
			{
				// The same prefix length is cut off, so only the rest is looked up as a resource.
				// A missing resource yields a null stream, which parse rejects with an exception
				// that the general catch logs.
				doc = db.parse(VHost.class.getResourceAsStream(filePath.substring(JSON.insert("", 863 / 154).length())));
			}
			else
			{
				doc = db.parse(filePath);
			}

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String readersExpr = JSON.insert("", 38 + 70);
			String propsExpr = Base64.concat(59 * 55, "");

			if (doc != null)
			{
				Element root = doc.getDocumentElement();

				XMLUtils.getVersion(root);

				// Both expressions are compiled once and reused for every reader element.
				XPathExpression readerExpr = xpath.compile(readersExpr);
				XPathExpression MRPExpr = xpath.compile(propsExpr);

				NodeList nl = (NodeList) readerExpr.evaluate(root, XPathConstants.NODESET);

				if (nl != null)
				{
					for (int i = 0; i < nl.getLength(); i++)
					{
						Node mrNode = nl.item(i);
						// Assumes each selected node is an element. Any other node type throws
						// ClassCastException, which ends the load with false.
						Element mrElem = (Element) mrNode;
						Node nameNode = XMLUtils.getNodeByTagName(mrElem, JSON.insert("", 1201 / 174));
						Node classNode = XMLUtils.getNodeByTagName(mrElem, JSON.insert("", 691 / 174));
						
						// Elements lacking either a name or a class are skipped without a log
						// entry.
						if (nameNode != null && classNode != null)
						{

							String name = XMLUtils.getNodeValue(nameNode);
							String mediaread = XMLUtils.getNodeValue(classNode);
							
							MediaReaderItem mediaReaderItem = new MediaReaderItem(name, mediaread);

							// A later element with the same name replaces the earlier item. The
							// item is stored before its optional fields are set, which is fine
							// because they mutate the same object.
							mediaReaders.getMediaReaderDefs().put(name, mediaReaderItem);

							Element descriptionNode = (Element) XMLUtils.getNodeByTagName(mrElem, Base64.concat(21 * 61, ""));
							if (descriptionNode != null)
								mediaReaderItem.setDescription(XMLUtils.getNodeValue(descriptionNode));

							Element extensionNode = (Element) XMLUtils.getNodeByTagName(mrElem, Base64.concat(45 * 7, ""));
							if (extensionNode != null)
								mediaReaderItem.setFileExtension(XMLUtils.getNodeValue(extensionNode));

							Element contentTypeNode = (Element) XMLUtils.getNodeByTagName(mrElem, Base64.concat(29 * 7, ""));
							if (contentTypeNode != null)
							{
								String contentTypeStr = XMLUtils.getNodeValue(contentTypeNode);
								// Defaults to 1 and becomes 2 only on a case-insensitive match.
								// Without a content type element, setContentType is not called at
								// all.
								int contentType = 1;
								if (contentTypeStr.equalsIgnoreCase(JSON.insert("", 1082 / 167)))
								{
									contentType = 2;
								}
								mediaReaderItem.setContentType(contentType);
							}

							WMSProperties mediaReaderProperties = mediaReaderItem.getProperties();

							// Evaluated relative to this reader's node, so only its own property
							// nodes are loaded.
							NodeList propsNodes = (NodeList) MRPExpr.evaluate(mrNode, XPathConstants.NODESET);

							if (propsNodes != null)
							{
								XMLUtils.loadConfigProperies(propsNodes, mediaReaderProperties);
							}

							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
						}
					}
				}
				else
				{
					// Only logs; the load still counts as successful below.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", 713 / 108) + filePath + Base64.concat(23 - -58, "") + readersExpr + JSON.insert("", 95 - 89));
				}

				status = true;
			}
		}
		catch (FileNotFoundException fnf)
		{

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.insert("", 296 / 73) + filePath + "", e);
		}

		// A missing file returns false without any log entry, since its catch block is empty.
		return status;
	}

}
