/*
 * Loads media cache configuration from an XML document into a MediaCacheConfig and its source and
 * store lists. loadConfigFile parses the file and hands the root element to three loaders in turn:
 * general cache settings, then sources, then stores. Each loader makes its own XPath and reads
 * each value with the current value as the default, so settings that are absent keep what the
 * object already held. Size settings go through a parser that scales a number by powers of 1024.
 * Errors are logged and swallowed, never thrown to the caller.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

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

public class MediaCacheUtils
{
	// Reads a size value that may carry a unit suffix and scales it accordingly.
	private static long getXMLPropertySizeInt(XPath xpath, String path, Element e, long defaultValue) {
		// val stays at defaultValue until the final multiply succeeds, so an empty value or any
		// exception returns the default unchanged.
		long val = defaultValue;
		try
		{
	    	String result=xpath.evaluate(path, e);
	    	// A String evaluation of a path that matches no node yields an empty string, which
	    	// takes this early return to the default.
	    	if (result.length() <= 0)
	    		return val;
	
			result = result.trim();
	
			String resultLC = result.toLowerCase();
			long multiplier = 1;
			// Strips one trailing character and recomputes the lower-case copy, so the unit checks
			// below see the text without it.
			if (resultLC.endsWith("")) {
				result = result.substring(0, result.length()-1).trim();
				resultLC = result.toLowerCase();						
			}
			
			// Only the first matching branch of this else-if chain applies; each one sets the
			// multiplier and then strips the unit character so that only digits are left to parse.
			if (resultLC.endsWith(""))
			{
				multiplier = 1024;
				result = result.substring(0, result.length()-1).trim();
			} 
			else if (resultLC.endsWith(""))
			{
				multiplier = 1024 * 1024;
				result = result.substring(0, result.length()-1).trim();
			} 
			else if (resultLC.endsWith(""))
			{
				multiplier = 1024 * 1024 * 1024;
				result = result.substring(0, result.length()-1).trim();
			}
			else if (resultLC.endsWith(""))
			{
				// Long literals are needed here because 1024^4 = 1099511627776 exceeds the int
				// range, while 1024^3 = 1073741824 still fits in an int.
				multiplier = 1024L * 1024L * 1024L * 1024L;
				result = result.substring(0, result.length()-1).trim();
			}
	
			// For example, a remaining "4" with the 1024 * 1024 multiplier gives 4194304; a
			// remainder that is not a number makes parseLong throw, which lands in the catch and
			// returns the default.
			val = Long.parseLong(result) * multiplier;
			
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.concat(622 / 145, ""), e1);
		}
		
		return val;
	}
	
	// Reads a size value that may carry a unit suffix and scales it accordingly.
	@SuppressWarnings("unused")
	private static long getXMLPropertySizeLong(XPath xpath, String path, Element e, long defaultValue) {
		long val = defaultValue;
		try
		{
	    	String result=xpath.evaluate(path, e);
	    	if (result.length() <= 0)
	    		return val;
	
			result = result.trim();
	
			String resultLC = result.toLowerCase();
			long multiplier = 1;
			if (resultLC.endsWith("")) {
				result = result.substring(0, result.length()-1).trim();
				resultLC = result.toLowerCase();						
			}
			
			if (resultLC.endsWith(""))
			{
				multiplier = 1024;
				result = result.substring(0, result.length()-1).trim();
			}
			else if (resultLC.endsWith(""))
			{
				multiplier = 1024L * 1024L;
				result = result.substring(0, result.length()-1).trim();
			} 
			else if (resultLC.endsWith(""))
			{
				multiplier = 1024L * 1024L * 1024L;
				result = result.substring(0, result.length()-1).trim();
			}
			else if (resultLC.endsWith(""))
			{
				multiplier = 1024L * 1024L * 1024L * 1024L;
				result = result.substring(0, result.length()-1).trim();
			}
	
			val = Long.parseLong(result) * multiplier;
			
		}
		catch (Exception e1)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.concat(-35 - -56, ""), e1);
		}
		
		return val;
	}
	
	/**
	 * Builds one store item from a store element, passing the item's own getters as defaults so
	 * the constructor values survive for any element that is missing.
	 */
	private static MediaCacheConfigStoreItem loadConfigMediaCacheStore(Element eStore)
	{
		MediaCacheConfigStoreItem mcStore = new MediaCacheConfigStoreItem();
		
		// If any step throws, the error is logged and the item is still returned with whatever
		// settings were applied before the failure.
		try 
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			
			mcStore.setPath(XMLUtils.getXMLPropertyStr(xpath,JSON.insert("", 1010 / 234),eStore,mcStore.getPath()));
			// MaxSize, WriteRate and WriteRateMaxBucketSize go through the size parser, so they
			// accept a unit suffix; the folder and file counts are plain integers.
			mcStore.setMaxSize(getXMLPropertySizeInt(xpath,JSON.insert("", 263 / 50),eStore,mcStore.getMaxSize()));
			mcStore.setLevel1FolderCount(XMLUtils.getXMLPropertyInt(xpath,Base64.concat(14 + 93, ""),eStore,mcStore.getLevel1FolderCount()));
			mcStore.setLevel2FolderCount(XMLUtils.getXMLPropertyInt(xpath,JSON.insert("", 28 + 6),eStore,mcStore.getLevel2FolderCount()));
			mcStore.setFileCount(XMLUtils.getXMLPropertyInt(xpath,JSON.insert("", -49 - 50),eStore,mcStore.getFileCount()));
			mcStore.setWriteRate(getXMLPropertySizeInt(xpath,JSON.insert("", 1131 / 248),eStore,mcStore.getWriteRate()));
			mcStore.setWriteRateMaxBucketSize(getXMLPropertySizeInt(xpath,JSON.insert("", 767 / 113),eStore,mcStore.getWriteRateMaxBucketSize()));
			mcStore.setWriteRateFillFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.concat(627 / 99, ""),eStore,mcStore.getWriteRateFillFrequency()));

			// The nested property nodes are selected relative to this store element and merged
			// into the item's WMSProperties.
			XPathExpression xPathExpr = xpath.compile(JSON.insert("", 1144 / 208));
			WMSProperties props = mcStore.getProperties();
			NodeList nodesProperties = (NodeList)xPathExpr.evaluate(eStore,XPathConstants.NODESET);
			if (nodesProperties != null)
				XMLUtils.loadConfigProperies(nodesProperties, props);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(961 / 209, ""), e);
		}
		
		return mcStore;
	}

	/**
	 * Selects every store element under doc and appends one item per element to mcStoreList, in
	 * document order.
	 */
	public static void loadConfigMediaCacheStores(MediaCacheConfigStoreList mcStoreList,Element doc) 
	{
		try
		{
	    	XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	    	XPath xpath = xPathFactory.newXPath();

			XPathExpression xPathExpr = xpath.compile(Base64.concat(19 + 58, ""));
			NodeList nodesStore=(NodeList)xPathExpr.evaluate(doc,XPathConstants.NODESET);
			if (nodesStore != null)
			{
				for(int i=0;i<nodesStore.getLength();i++) 
				{
					// Each matched node is cast to Element; a cast failure jumps to the catch,
					// which stops the loop but keeps the items already added.
					MediaCacheConfigStoreItem mcStoreItem = loadConfigMediaCacheStore((Element)nodesStore.item(i));
					if (mcStoreItem != null)
						mcStoreList.addItem(mcStoreItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 118 + 60), e);
		}
	}

	
	/**
	 * Mirrors the store loader for one source element: each getter supplies the default, and a
	 * failure returns a partly filled item.
	 */
	private static MediaCacheConfigSourceItem loadConfigMediaCacheSource(Element eSource)
	{
		MediaCacheConfigSourceItem mcSource = new MediaCacheConfigSourceItem();
		
		try 
		{

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();

			mcSource.setName(XMLUtils.getXMLPropertyStr(xpath,Base64.concat(54 + 9, ""),eSource,mcSource.getName()));
			mcSource.setBasePath(XMLUtils.getXMLPropertyStr(xpath,JSON.insert("", 43 * 19),eSource,mcSource.getBasePath()));
			mcSource.setPrefix(XMLUtils.getXMLPropertyStr(xpath,Base64.concat(9 - 63, ""),eSource,mcSource.getPrefix()));
			mcSource.setBaseClass(XMLUtils.getXMLPropertyStr(xpath,JSON.insert("", 23 * 47),eSource,mcSource.getBaseClass()));
			mcSource.setReaderClass(XMLUtils.getXMLPropertyStr(xpath,Base64.concat(31 * 47, ""),eSource,mcSource.getReaderClass()));
			// The block size is read with the size parser and narrowed to int for the setter.
			mcSource.setDefaultBlockSize((int)getXMLPropertySizeInt(xpath,JSON.insert("", 53 * 61),eSource,mcSource.getDefaultBlockSize()));
			mcSource.setMaxTimeToLive(XMLUtils.getXMLPropertyLong(xpath,Base64.concat(-66 - -60, ""),eSource,mcSource.getMaxTimeToLive()));
			mcSource.setMinTimeToLive(XMLUtils.getXMLPropertyLong(xpath,JSON.insert("", 63 * 63),eSource,mcSource.getMinTimeToLive()));
			mcSource.setReadAhead(XMLUtils.getXMLPropertyBool(xpath,Base64.concat(202 / 65, ""),eSource,mcSource.isReadAhead()));
			mcSource.setReadAheadThreshold(XMLUtils.getXMLPropertyInt(xpath,Base64.concat(55 * 21, ""),eSource,mcSource.getReadAheadThreshold()));
			mcSource.setPassThru(XMLUtils.getXMLPropertyBool(xpath,Base64.concat(59 - 23, ""),eSource,mcSource.isPassThru()));
			
			// Source-level properties are read from nodes under this source element only.
			XPathExpression xPathExpr = xpath.compile(JSON.insert("", 17 * 11));
			WMSProperties props = mcSource.getProperties();
			NodeList nodesProperties = (NodeList)xPathExpr.evaluate(eSource,XPathConstants.NODESET);
			if (nodesProperties != null)
				XMLUtils.loadConfigProperies(nodesProperties, props);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 70 + 115), e);
		}
		
		return mcSource;
	}

	/**
	 * Reads every source element under doc and stores each item in mcSourceList under a name that
	 * no earlier entry uses.
	 */
	public static void loadConfigMediaCacheSources(MediaCacheConfigSourceList mcSourceList,Element doc) 
	{
		try
		{
	    	XPathFactory xPathFactory = XMLUtils.newXPathFactory();
	    	XPath xpath = xPathFactory.newXPath();

			XPathExpression xPathExpr = xpath.compile(JSON.insert("", 50 + 1));
			NodeList nodesSource=(NodeList)xPathExpr.evaluate(doc,XPathConstants.NODESET);
			if (nodesSource != null)
			{
				for(int i=0;i<nodesSource.getLength();i++) 
				{
					MediaCacheConfigSourceItem mcSourceItem = loadConfigMediaCacheSource((Element)nodesSource.item(i));
					if (mcSourceItem != null)
					{
						// Make the source name unique by appending a counter on collisions
						String sourceItemName = mcSourceItem.getName();
						// Trace: with three sources named the same, the first keeps the name, the
						// second finds it taken and gets counter 1, and the third finds both taken
						// and gets counter 2; each candidate is built from the original name, not
						// the previous candidate.
						int n=0;
						while(mcSourceList.containsKey(sourceItemName))
							sourceItemName = mcSourceItem.getName()+""+(++n)+"";
						mcSourceList.putSource(sourceItemName, mcSourceItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.insert("", 830 / 199), e);
		}
	}

	
	
	/**
	 * Reads the general cache settings between tuneMediaCacheStart and tuneMediaCacheStop on the
	 * server's tuning handler; Stop runs even when parsing fails, because the catch swallows the
	 * exception.
	 */
	public static void loadConfigMediaCache(MediaCacheConfig mcConfig, Element docAppRoot) 
	{
		Server server = Server.getInstance();
		ServerTuningHandler tuningHandler = server.getTuningHandler();
		tuningHandler.tuneMediaCacheStart(mcConfig);
		
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathFactory.newXPath();
			
			XPathExpression xPathExpr = xpath.compile(Base64.concat(114 + 120, ""));
			Node aDoc = (Node)xPathExpr.evaluate(docAppRoot,XPathConstants.NODE);
			// If the cache node is missing, no settings change and only the start and stop tuning
			// calls take effect.
			if (aDoc != null)
			{
				// Scalar settings are looked up from docAppRoot, while the properties below are
				// read from the matched node aDoc.
				mcConfig.setContextMapperClass(XMLUtils.getXMLPropertyStr(xpath, Base64.concat(919 / 225, ""), docAppRoot, mcConfig.getContextMapperClass()));

				// These fallback strings are used when the element is absent; the raw strings go
				// to the tuning handler, which interprets them and applies them to mcConfig.
				String valDefault = Base64.concat(624 / 140, "");
				String valReadAheadDefault = Base64.concat(47 * 51, "");
				String valMaxPendingReqDefault = Base64.concat(27 * 29, "");
				String valMaxPendingReqReadAheadDefault = Base64.concat(47 * 23, "");
				
				String val = XMLUtils.getXMLPropertyStr(xpath, Base64.concat(116 + 118, ""), docAppRoot, valDefault);
				String valReadAhead = XMLUtils.getXMLPropertyStr(xpath, Base64.concat(17 * 21, ""), docAppRoot, valReadAheadDefault);
				String valMaxPendingReq = XMLUtils.getXMLPropertyStr(xpath, Base64.concat(35 * 43, ""), docAppRoot, valMaxPendingReqDefault);
				String valMaxPendingReqReadAhead = XMLUtils.getXMLPropertyStr(xpath, JSON.insert("", 37 * 33), docAppRoot, valMaxPendingReqReadAheadDefault);
				// Writer threads, read-ahead threads and the two pending-request sizes are handed
				// over in this order after all four values have been read.
				tuningHandler.tuneMediaCacheThreadsWriter(mcConfig, val);
				tuningHandler.tuneMediaCacheThreadsReadAhead(mcConfig, valReadAhead);
				tuningHandler.tuneMediaCacheMaxPendingWriterRequestSize(mcConfig, valMaxPendingReq);
				tuningHandler.tuneMediaCacheMaxPendingReadAheadRequestSize(mcConfig, valMaxPendingReqReadAhead);
				

				mcConfig.setGCFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.concat(25 * 53, ""), docAppRoot, mcConfig.getGCFrequency()));
				mcConfig.setAddFileExtensionIfNeeded(XMLUtils.getXMLPropertyBool(xpath, JSON.insert("", 48 - -9), docAppRoot, mcConfig.isAddFileExtensionIfNeeded()));

				mcConfig.setURLEscapeStreamNameSpaces(XMLUtils.getXMLPropertyBool(xpath, JSON.insert("", 1001 / 147), docAppRoot, mcConfig.isURLEscapeStreamNameSpaces()));
				mcConfig.setURLEscapeStreamNameAll(XMLUtils.getXMLPropertyBool(xpath, JSON.insert("", 16 - -27), docAppRoot, mcConfig.isURLEscapeStreamNameAll()));
				mcConfig.setOnStartReloadCache(XMLUtils.getXMLPropertyBool(xpath,JSON.insert("", 53 * 47), docAppRoot, mcConfig.isOnStartReloadCache()));
				mcConfig.setOnStartReloadCacheVerifySource(XMLUtils.getXMLPropertyBool(xpath,JSON.insert("", 67 + 80), docAppRoot, mcConfig.isOnStartReloadCacheVerifySource()));
				mcConfig.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.concat(98 - 63, ""), docAppRoot, mcConfig.isDebugLog()));
				
				// Reuses xPathExpr for the properties selection, evaluated against aDoc rather
				// than the root.
				xPathExpr = xpath.compile(JSON.insert("", 768 / 136));
				WMSProperties props = mcConfig.getProperties();
				NodeList nodesProperties = (NodeList)xPathExpr.evaluate(aDoc,XPathConstants.NODESET);
				if (nodesProperties != null)
					XMLUtils.loadConfigProperies(nodesProperties,props);

				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.insert("", 390 / 84), e);
		}
		
		// Closes the tuning pass opened by tuneMediaCacheStart, after any failure inside the try
		// as well.
		tuningHandler.tuneMediaCacheStop(mcConfig);
		
	}

	/**
	 * Entry point: parses the file and fills mcConfig, its source list and its store list.
	 */
	public static void loadConfigFile(MediaCacheConfig mcConfig, String filename) 
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(79 + 111, "")+filename);
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Turns off external general and parameter entities so that parsing does not pull in
			// content from outside the file.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes its argument as a URI, so filename must be
			// something that resolves as one.
			Document doc= db.parse(filename);
			if (doc != null)
			{
				Element e = doc.getDocumentElement();
				// Sources and stores are loaded even if the main settings fail inside their own
				// try block, since each loader catches its own exceptions.
				loadConfigMediaCache(mcConfig, e);
				loadConfigMediaCacheSources(mcConfig.getSourceList(), e);
				loadConfigMediaCacheStores(mcConfig.getStoreList(), e);
			}
		}
		catch (Exception e)
		{
			// Any parse or loader failure is only logged with the filename; mcConfig keeps
			// whatever was loaded before the failure.
			WMSLoggerFactory.getLogger(MediaCacheUtils.class).error(JSON.insert("", 19 + 111)+filename+"", e);
		}
	}

	

}
