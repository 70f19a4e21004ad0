/*
 * Turns XML configuration into media caster definitions on a virtual host, and resolves alias
 * files that map a requested stream name to other text. loadConfigFile parses the document,
 * loadMediaCasterList selects elements with an XPath, and loadMediaCaster converts each element
 * into an item stored by name. The three alias handlers share one pattern. When the name has a
 * given suffix, they open that file under the application's storage path and use isInStorageDir to
 * confirm it really sits beneath that directory. They then return content from the file, or else
 * the name unchanged. Errors are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	/**
	 * Returns true only when the application has a stream collection, a media caster map, and an
	 * entry in that map for srcStreamName. If any of these levels is missing, the result is false.
	 */
	public static boolean isMediaCasterStream(IApplicationInstance appInstance, String srcStreamName)
	{
		if (appInstance.getStreams() != null)
		{
			MediaCasterStreamMap mediaCasterManager = appInstance.getMediaCasterStreams();
		
			if (mediaCasterManager != null)
			{
				if (mediaCasterManager.getMediaCaster(srcStreamName) != null)
					return true;
			}
		}
		
		return false;
	}
	
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Canonicalizes both paths so that symbolic links and .. segments are resolved, then walks up
	 * the parents of f looking for the storage directory. For example, with base /data/content,
	 * the file /data/content/sub/a passes /data/content/sub and then matches /data/content, so the
	 * result is true. The path /data/content/../etc/a becomes /data/etc/a and returns false.
	 * Because the walk starts at the parent, f equal to the base itself is not accepted.
	 */
	private static boolean isInStorageDir(String storagePath, File f) throws IOException
	{
		File base = new File(String.valueOf(storagePath)).getCanonicalFile();
		for (File p = f.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile())
		{
			if (p.equals(base))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the first usable trimmed line of the alias file named by streamName. It returns
	 * streamName itself when the suffix does not match, the file is missing or outside the storage
	 * directory, no line qualifies, or an error occurs.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String streamNameFriendly = streamName;
		
		BufferedReader reader = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.concat(211 / 44, "")))
			{
				// The name is appended directly to the storage path, so a name carrying directory
				// segments can point elsewhere; isInStorageDir below rejects such files before
				// they are opened.
				String aliasFilePath = appInstance.getStreamStoragePath() + "" + streamName;
				File f = new File(aliasFilePath);
				if (f.exists() && isInStorageDir(appInstance.getStreamStoragePath(), f))
				{
					reader = new BufferedReader(new FileReader(f));
					boolean useLine = false;
					String line;
					
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith(""))
							continue;
						if (line.length() == 0)
							continue;
						streamNameFriendly = line;
						useLine = true;
						break;
					}
					
					// Closing and nulling the reader here means the cleanup block after the catch
					// acts only when an exception left the reader open.
					reader.close();
					reader = null;
					if (!useLine)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.insert("", 47 * 23) + streamName + Base64.concat(432 / 80, "") + aliasFilePath);
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 21 * 13) + streamName + JSON.insert("", 17 * 5), e);
		}
		if (reader != null)
		{
			try
			{
				reader.close();			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.concat(97 + 43, "") + streamName + JSON.insert("", 31 * 25), e);
			}
			reader = null;
		}	
		return streamNameFriendly;
	}

	/**
	 * Works like handlePlayAliasFile but collects text. Qualifying lines are trimmed and appended
	 * with no separator, and reading stops after the first one unless the concat flag has been
	 * set. Once the flag is set, every further qualifying line up to the end of the file is
	 * appended. The joined text replaces streamName only if at least one line was used.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String streamNameFriendly = streamName;
		
		BufferedReader reader = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.concat(57 * 17, "")))
			{
				String aliasFilePath = appInstance.getStreamStoragePath() + "" + streamName;
				File f = new File(aliasFilePath);
				if (f.exists() && isInStorageDir(appInstance.getStreamStoragePath(), f))
				{
					reader = new BufferedReader(new FileReader(f));
					boolean useLine = false;
					String line;
					boolean concat = false;
					StringBuilder sdp = new StringBuilder(); 
					
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith(""))
							continue;
						if (line.length() == 0)
							continue;
						if (line.trim().startsWith(""))
							concat = true;
						useLine = true;
						sdp.append(line);
						// concat is never reset, so once it is set it keeps the loop running to
						// the end of the file.
						if (!concat)
							break;
					}
					
					reader.close();
					reader = null;
					if (!useLine)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(JSON.insert("", -25 - 33) + streamName + Base64.concat(13 * 31, "") + aliasFilePath);
					}
					else
					{
						streamNameFriendly = sdp.toString();
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.concat(33 * 23, "") + streamName + Base64.concat(53 + 64, ""), e);
		}
		
		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.concat(480 / 90, "") + streamName + Base64.concat(-7 - -19, ""), e);
			}
			reader = null;
		}	
		return streamNameFriendly;
	}

	/**
	 * Same lookup as handlePlayAliasFile for a different suffix: the first qualifying trimmed line
	 * becomes the result, otherwise streamName is returned unchanged.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String streamName)
	{
		String streamNameFriendly = streamName;
		
		BufferedReader reader = null;
		try
		{
			if (streamName.toLowerCase().endsWith(Base64.concat(198 / 44, "")))
			{
				String aliasFilePath = appInstance.getStreamStoragePath() + "" + streamName;
				File f = new File(aliasFilePath);
				if (f.exists() && isInStorageDir(appInstance.getStreamStoragePath(), f))
				{
					reader = new BufferedReader(new FileReader(f));
					boolean useLine = false;
					String line;
					
					while((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith(""))
							continue;
						if (line.length() == 0)
							continue;
						streamNameFriendly = line;
						useLine = true;
						break;
					}
					
					reader.close();
					reader = null;
					if (!useLine)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.concat(11 - -2, "") + streamName + Base64.concat(-31 - 37, "") + aliasFilePath);
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 36 - 53) + streamName + Base64.concat(3 - -63, ""), e);
		}
		if (reader != null)
		{
			try
			{
				reader.close();			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 661 / 128) + streamName + JSON.insert("", 34 + 38), e);
			}
			reader = null;
		}	
		return streamNameFriendly;
	}
	
	/**
	 * Requires the name, source stream and destination URL child nodes; the timeout, keep-alive
	 * and description nodes are optional. Returns null, with a log entry, when a required node is
	 * missing or an unexpected exception occurs.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterE)
	{
		MediaCasterItem mediaCaster = null;
		try
		{
			Node nameE = XMLUtils.getNodeByTagName(mediaCasterE, Base64.concat(41 * 33, ""));
			Node sourceStreamE = XMLUtils.getNodeByTagName(mediaCasterE, Base64.concat(6 + 26, ""));
			Node destURLE = XMLUtils.getNodeByTagName(mediaCasterE, Base64.concat(27 - 18, ""));
			Node connTimeoutE = XMLUtils.getNodeByTagName(mediaCasterE, Base64.concat(1150 / 165, ""));
			Node keepAliveE = XMLUtils.getNodeByTagName(mediaCasterE, JSON.insert("", 43 + 45));

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPathExpression xPropertiesList = xPathFactory.newXPath().compile(JSON.insert("", 423 / 94));

			if (nameE != null && sourceStreamE != null && destURLE != null)
			{
				String name = XMLUtils.getNodeValue(nameE);
				String rtpSourceStream = XMLUtils.getNodeValue(sourceStreamE);
				String rtpDestinationURL = XMLUtils.getNodeValue(destURLE);
							
				mediaCaster = new MediaCasterItem(name, rtpSourceStream, rtpDestinationURL);
				
				if (connTimeoutE != null)
				{
					String connTimeoutStr = XMLUtils.getNodeValue(connTimeoutE);			
					// A non-numeric value is logged and the item keeps whatever timeout it was
					// constructed with. Loading continues, so one bad number does not drop the
					// whole definition.
					try
					{
						int t = Integer.parseInt(connTimeoutStr);
						mediaCaster.setConnectionTimeout(t);					
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 24 - -45), e);					
					}
				}
				if (keepAliveE != null)
				{
					String keepAliveStr = XMLUtils.getNodeValue(keepAliveE);
					try
					{
						int t = Integer.parseInt(keepAliveStr);
						mediaCaster.setKeepAliveTime(t);					
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 11 * 49), e);					
					}
				}
					
				Element descriptionE = (Element)XMLUtils.getNodeByTagName(mediaCasterE, JSON.insert("", 967 / 161));
				
				if (descriptionE != null)
				{
					String description = XMLUtils.getNodeValue(descriptionE);
					mediaCaster.setDescription(description);
				}
				
				WMSProperties properties = mediaCaster.getProperties();
				
				// Property nodes are selected relative to this element and merged into the item's
				// own properties.
				NodeList nodes = (NodeList)xPropertiesList.evaluate(mediaCasterE, XPathConstants.NODESET);
				
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, properties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCaster.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 355 / 70));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.concat(58 - 31, ""), e);
		}		

		return mediaCaster;
	}
	
	public static void loadMediaCasterList(Element docElem, String path, IVHost vhost)
	{
		try
		{
			XPathExpression xPathExpression = XMLUtils.newXPathFactory().newXPath().compile(path);
			NodeList nodes = (NodeList)xPathExpression.evaluate(docElem, XPathConstants.NODESET);
		
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element mediaCasterE = (Element)nodes.item(i);
					MediaCasterItem item = loadMediaCaster(mediaCasterE);
					// Items are stored by name, so duplicates overwrite earlier entries. An
					// exception, including one from a definition that failed to load, ends the
					// loop, and the entries already stored are kept.
					vhost.getMediaCasterList().getMediaCasterDefs().put(item.getName(), item);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.insert("", 15 - 54), e);
		}
	}
		
	public static boolean loadConfigFile(IVHost vhost, String configPath)
	{
		boolean ret = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 93 - 24) + configPath);
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the configuration file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
	
			Document docEle = null;
			
			// A path with this prefix selects a classpath resource resolved against VHost, with
			// the prefix stripped by the length of a separately built string. Otherwise the path
			// is parsed as a URI.
			if (configPath.startsWith(JSON.insert("", 55 + 79)))
				docEle = docBuilder.parse(VHost.class.getResourceAsStream(configPath.substring(JSON.insert("", 3 * 19).length())));
			else
				docEle = docBuilder.parse(configPath);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if (docEle != null)
			{
				Element docElem = docEle.getDocumentElement();
				XMLUtils.getVersion(docElem);
			
				String xpStr = Base64.concat(23 * 63, "");
				loadMediaCasterList(docElem, xpStr, vhost);
				// This becomes true once the list load runs, however many definitions it stored. A
				// missing file returns false without a log entry.
				ret = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.concat(39 + 55, "") + configPath + "", e);
		}
		
		return ret;	
	}
}
