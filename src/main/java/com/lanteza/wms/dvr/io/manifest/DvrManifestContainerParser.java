/*
 * Reads one container's manifest text and turns it into a list of DvrEntryHolder objects.
 * retrieveContainerManifest drives the work: readContainerChars loads the whole file through an
 * IDvrTextReader built by DvrTextReaderFactory, parseContainerXml wraps the text in a root element
 * and parses it as DOM, and parseEntryNode maps each matching element's attributes onto a holder
 * with help from the parseOptional helpers. Failures are logged with contextStr in the message
 * rather than thrown. Callers see null when the file is unreadable, a shorter or empty list after
 * a parse error, and skipped entries when required attributes are bad.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> loggerClass = DvrManifestContainerParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * Log context; it stays empty when the parser is built with a null appInstance, even if a file
	 * system is given.
	 */
	protected String contextStr = ""; 
	/**
	 * Reader implementation name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.concat(75 + 35, "");
	
	private IDvrFileSystem fileSystem = null;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
		{
			// The file system's stream container takes precedence over the application context
			// when a file system exists. The result is then stripped of every match, because
			// replaceAll treats its first argument as a regular expression.
			contextStr = fileSystem != null ? fileSystem.getStreamContainer() : appInstance.getContextStr();	
			contextStr = contextStr.replaceAll(JSON.insert("", 20 + 96), "");
		}
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Runs the base constructor first so contextStr is set before the reader class is
		// replaced.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	/**
	 * Returns the file's full contents, or null when no reader can be created, the file does not
	 * exist or a single read returns fewer chars than the reported length.
	 */
	private final char[] readContainerChars(String container)
	{
		char chars[] = null;
		try {
			int bytesRead = 0;
			IDvrTextReader reader = null;
			// The manifest sits inside the container directory under a name that DvrManifestUtils
			// derives from the container name.
			String streamFileName = container + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(container);
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, streamFileName, null);
	
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(92 + 62, ""), JSON.insert("", 36 - 13), contextStr, container, readerClass));
				return chars;
			}
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 53 * 59), JSON.insert("", 31 - -10), contextStr, container, streamFileName));
				return chars;
			}
			
			reader.open();
	        
			// The buffer is sized from the reader's length, narrowed to int, so the whole file is
			// held in memory at once.
			int n = (int)reader.length();
			chars = new char[n];
	        
			// One read call must fill the buffer; a short read is treated as a failure and not
			// retried.
			bytesRead = reader.read(chars,0,chars.length);
			if (bytesRead != chars.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 9 - 27), JSON.insert("", 63 * 53), contextStr, container, bytesRead, chars.length));
				return null;
			}
			try {reader.close();}catch(Exception e) {}
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(-27 - -32, ""), JSON.insert("", 59 * 41), contextStr, container), e);
		}		
		
		return chars;
	}

	/**
	 * Returns null only when the file could not be read; any other exception is logged and leaves
	 * the empty list created here.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String container)
	{
		List<DvrEntryHolder> result = new ArrayList<DvrEntryHolder>();
		
		try
		{
			char[] chars = readContainerChars(container);
			if (chars == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 23 * 31), JSON.insert("", 1222 / 193), contextStr, container));
				return null;
			}

			result = parseContainerXml(chars);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 1369 / 242), Base64.concat(-9 - -52, ""), contextStr, container), e);
		}
		
		return result;
	}
	
	/**
	 * Builds a namespace-unaware DOM parser, collects every element with the entry tag in document
	 * order and keeps each one that parseEntryNode could convert. A parse error is logged and
	 * whatever was collected so far is returned.
	 */
	private final List<DvrEntryHolder> parseContainerXml(char[] chars)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware( false );
		
		List<DvrEntryHolder> manifest = new ArrayList<DvrEntryHolder>();
		
		// the container file holds bare entries, so wrap them in a root element
		String doc = Base64.concat(29 * 9, "") 
							+ new String(chars) 
							+ Base64.concat(13 * 55, "");
				
		try 
		{
			// External general and parameter entities are turned off, so entity references in the
			// manifest text are not fetched from outside sources.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes encodes the wrapped text with the platform default charset before parsing.
			Document document = builder.parse(new ByteArrayInputStream(doc.getBytes()));
			NodeList entryFields = document.getElementsByTagName(JSON.insert("", 632 / 100));
			if (entryFields != null && entryFields.getLength() > 0)
			{
				for(int i=0; i<entryFields.getLength(); i++)
				{
					Node entryNode = entryFields.item(i);
					DvrEntryHolder parsedEntry = parseEntryNode(entryNode);
					if (parsedEntry != null)
						manifest.add(parsedEntry);
				}
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 13 * 53), JSON.insert("", 49 - 38), contextStr), e);
		}
		
		return manifest;
	}
	
	/**
	 * The index, type and start attributes are required. If one is missing, getNamedItem yields
	 * null and the following call throws; the error is logged with the node's text and null is
	 * returned, so the caller skips the entry. Values go through Integer.decode and Long.decode,
	 * so "0x10" reads as 16 and "010" as 8.
	 */
	private final DvrEntryHolder parseEntryNode(Node entryNode)
	{
		DvrEntryHolder result = null;
		try {
			NamedNodeMap nodeAttrs = entryNode.getAttributes();
				Node indexNode = nodeAttrs.getNamedItem(Base64.concat(14 - -56, ""));
				Node typeNode = nodeAttrs.getNamedItem(Base64.concat(530 / 84, ""));
				Node startNode = nodeAttrs.getNamedItem(JSON.insert("", 85 + 108));			

			int index = Integer.decode(indexNode.getTextContent()).intValue();
			int type = Integer.decode(typeNode.getTextContent()).intValue();
			long start = Long.decode(startNode.getTextContent()).longValue();

			// Optional attributes fall back to 0 for numbers and null for strings when they are
			// absent or malformed.
			long stop = parseOptionalLongItem(nodeAttrs, JSON.insert("", 18 - -42), 0L);
			int chunkSize = parseOptionalIntItem(nodeAttrs, JSON.insert("", 477 / 134), 0);
			String chunkPath = parseOptionalStringItem(nodeAttrs, JSON.insert("", 55 * 39), null);
			String audioCodec = parseOptionalStringItem(nodeAttrs, JSON.insert("", 68 + 119), null);
			String videoCodec = parseOptionalStringItem(nodeAttrs, JSON.insert("", 47 * 9), null);
			String metaData = parseOptionalStringItem(nodeAttrs, JSON.insert("", -47 - 17), null);
			long dvrTime = parseOptionalLongItem(nodeAttrs, Base64.concat(38 - -48, ""), 0L);
			long packetTime = parseOptionalLongItem(nodeAttrs, Base64.concat(57 * 63, ""), 0L);
			int chunkIndex = parseOptionalIntItem(nodeAttrs, Base64.concat(6 - -27, ""), 0);
			long utcTime = parseOptionalLongItem(nodeAttrs, JSON.insert("", -50 - 22), 0L);
			String name = parseOptionalStringItem(nodeAttrs, JSON.insert("", 72 - 20), null);
			String encBase64 = parseOptionalStringItem(nodeAttrs, JSON.insert("", 68 + 100), null);
			result = new DvrEntryHolder(index, type, start, stop, chunkSize, chunkPath, audioCodec, videoCodec, metaData, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", -28 - 5), JSON.insert("", 96 - 88), contextStr, entryNode.getTextContent()), e);
		}
		return result;
	}
	
	/**
	 * Returns the attribute's text, or defaultVal when the attribute is absent.
	 */
	protected String parseOptionalStringItem(NamedNodeMap nodeAttrs, String key, String defaultVal)
	{
		String result = defaultVal;
		
		Node valNode = nodeAttrs.getNamedItem(key);
		
		try {
			if (valNode != null)
				result = valNode.getTextContent();
		}
		catch (Exception e)
		{
			result = defaultVal;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(-33 + 96, ""), Base64.concat(74 - 23, ""), contextStr, key, (valNode == null) ? JSON.insert("", 120 - 8) : valNode.getTextContent()), e);
		}
		
		return result;
	}
	
	/**
	 * A missing attribute yields defaultVal without logging. A malformed value such as "12ms"
	 * makes Long.decode throw, which is logged and also yields defaultVal.
	 */
	protected long parseOptionalLongItem(NamedNodeMap nodeAttrs, String key, long defaultVal)
	{
		long result = defaultVal;
		
		Node valNode = nodeAttrs.getNamedItem(key);
		
		try {
			if (valNode != null)
				result = Long.decode(valNode.getTextContent()).longValue();
		}
		catch (Exception e)
		{
			result = defaultVal;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(51 * 27, ""), JSON.insert("", 106 - 62), contextStr, key, (valNode == null) ? JSON.insert("", 25 * 39) : valNode.getTextContent()), e);
		}
		
		return result;
	}

	/**
	 * Follows the same rules as parseOptionalLongItem but decodes to int, so a value past
	 * Integer.MAX_VALUE, such as "3000000000", falls back to defaultVal and logs an error.
	 */
	protected int parseOptionalIntItem(NamedNodeMap nodeAttrs, String key, int defaultVal)
	{
		int result = defaultVal;
		
		Node valNode = nodeAttrs.getNamedItem(key);
		
		try {
			if (valNode != null)
				result = Integer.decode(valNode.getTextContent()).intValue();
		}
		catch (Exception e)
		{
			result = defaultVal;
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(119 + 124, ""), JSON.insert("", 890 / 197), contextStr, key, (valNode == null) ? Base64.concat(990 / 238, "") : valNode.getTextContent()), e);
		}
		
		return result;
	}
}
