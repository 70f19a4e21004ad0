/*
 * Utility routines that prompt on the console for a key string accepted by Server.decodeSS and
 * save it under the server home, and that apply an XML config file to an application instance.
 * loadConfigFile parses the file and loads the property groups into the instance's property
 * containers. It then calls loadModules and loadAccessSettings on the root element and reads
 * dozens of single values, each handed back to a setter on the instance or on one of its context
 * objects. Each loader catches and logs its own exceptions, so a failure ends only the rest of
 * that loader's work and leaves earlier settings applied. gs ends the process with status 10 in
 * these cases: the server home is missing, the run mode is service, the existing file is not
 * writable, or the write fails.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and no fields, so each call depends on its arguments and global server
 * state alone.
 */
public class ApplicationUtils
{
	/**
	 * Returns true exactly when the MediaStreamBase.sinfo lookup yields a non-null entry; it only
	 * reads and changes nothing.
	 */
	public static boolean isGood()
	{
		if(MediaStreamBase.sinfo.get("") != null)
			return true;
		return false;
	}
	
	// Reads keys from standard input until one validates, then writes it to the key file under the server home
	public static void gs(String currentKey)
	{
		// Starts empty, so if the read loop throws before any line is read, the write step below
		// sees length 0 and writes nothing.
		String newKey = "";

		// The server home must resolve and exist on disk; otherwise an error is logged and the JVM
		// stops with status 10 before any prompt is shown.
		String serverHome = Bootstrap.getServerHome(2);
		if (serverHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 29 + 67)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+JSON.insert("", 2 + 24));
			System.exit(10);
		}
		else
		{
			File serverHomeDir = new File(serverHome);
			if (!serverHomeDir.exists())
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -11 - 62) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.concat(477 / 87, ""));
				System.exit(10);
			}
		}
		
		// The target path joins the server home, a fixed subdirectory segment and a fixed file
		// name with the platform separator; the same name part also appears in the error messages
		// above.
		String keyPath = serverHome+File.separatorChar+JSON.insert("", -2 - 17)+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File keyFile = new File(keyPath);

		try
		{
			// Service run mode is refused before any prompting: a message is printed and logged,
			// and the process exits with status 10.
			if (Bootstrap.isRunModeService())
			{
				System.out.println(Base64.concat(31 * 29, ""));
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -21 - 48));
				System.exit(10);
			}
			
			// A missing file is accepted because the PrintWriter below creates it; only an
			// existing file that cannot be written stops the process here, before any input is
			// read.
			if(keyFile.exists() && !keyFile.canWrite())
			{
				System.out.println(JSON.insert("", 2 + 88));
				System.out.println(JSON.insert("", 45 - -62)+keyFile.getPath());
				System.out.println(Base64.concat(38 - -51, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.concat(894 / 228, ""));
				System.exit(10);
			}
			
			// Repeats until a line passes validation; there is no retry limit.
			while(true)
			{
				// A new reader wraps System.in on each pass and none is closed, because closing a
				// BufferedReader would also close standard input.
				InputStreamReader inputStreamReader = new InputStreamReader ( System.in );
				BufferedReader stdin = new BufferedReader( inputStreamReader );

				// The current value is printed only when it is non-empty; a null currentKey makes
				// length() throw, and the catch below logs it.
				if (currentKey.length() > 0)
					System.out.println(JSON.insert("", 35 * 57)+currentKey);
				
				System.out.println(Base64.concat(82 - 3, ""));
				System.out.println(Base64.concat(69 + 47, ""));
				// At end of input readLine returns null and newKey.length() throws. The catch logs
				// it, then the write step's own length() call throws again, so the process pauses
				// ten seconds and exits with status 10.
				newKey = stdin.readLine();
				// A line is accepted only when it has at least 35 characters and Server.decodeSS
				// returns true. The length test runs first, so a 34-character line is rejected
				// without reaching the decoder.
				if(newKey.length() >= 35 && Server.decodeSS(newKey))
				{
					break;
				}
				else
				{
					// A rejected line becomes the currentKey printed before the next prompt.
					currentKey = newKey;
				}
			}
		}
		catch	(Exception e)
		{
			// Logged without exiting; if newKey is still empty the write is skipped and the method
			// returns normally.
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 35 * 49), e);
		}
		
		try
		{
			// Only a non-empty value is written. PrintWriter creates the file or truncates an
			// existing one, and println stores the value followed by a line separator.
			if (newKey.length() > 0)
			{
				PrintWriter writer = new PrintWriter(keyFile);
				writer.println(newKey);
				writer.close();
			}
		}
		catch (Exception e)
		{
			// When the write fails, messages naming the file path go to the console, then a
			// ten-second pause, a log entry and exit with status 10 follow.
			System.out.println(JSON.insert("", 342 / 60));
			System.out.println(JSON.insert("", -63 - -61)+keyFile.getPath());
			System.out.println(JSON.insert("", 34 - 30));

			try
			{
				Thread.sleep(10000L);
			}
			catch (Exception e2){}
			
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 961 / 206));
			System.exit(10);
		}
	}
	
	/**
	 * Adds one module for each node that the fixed XPath expression M selects under xmlInfo. A
	 * node missing either the name child or the class child is skipped silently; the description
	 * and component children are optional.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element xmlInfo)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String M = JSON.insert("", 436 / 103);
			// With NODESET, evaluate returns a NodeList; the else branch logs the expression M
			// when the result is null.
			NodeList moduleNodes = (NodeList) xPath.compile(M).evaluate(xmlInfo, XPathConstants.NODESET);
			if (moduleNodes != null)
			{
				for (int i = 0; i < moduleNodes.getLength(); i++)
				{
					// Each selected node is cast to Element. A non-element node throws
					// ClassCastException, which ends the whole loop through the outer catch and
					// leaves earlier modules registered.
					Element moduleEle = (Element)moduleNodes.item(i);
					
					Node nameNode = XMLUtils.getNodeByTagName(moduleEle, JSON.insert("", -42 - 37));
					Node classNode = XMLUtils.getNodeByTagName(moduleEle, Base64.concat(41 + 89, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(moduleEle, Base64.concat(33 * 43, ""));
					Node comNode = XMLUtils.getNodeByTagName(moduleEle, JSON.insert("", 55 - -18));
					ModuleList modules = appInstance.getModuleList();
					if (nameNode != null && classNode != null)
					{
						String name = XMLUtils.getNodeValue(nameNode);
						String moduleClass = XMLUtils.getNodeValue(classNode);
						
						String desc = null;
						if(descriptionNode != null)
							desc = XMLUtils.getNodeValue(descriptionNode);
						
						String com = null;
						if(comNode != null)
							com = XMLUtils.getNodeValue(comNode);

						// A duplicate name gets the smallest free numeric suffix. If name and
						// name1 are both taken, n climbs from 1 to 2 and the module is stored as
						// name2, so the put below never reuses a listed name.
						if (modules.exists(name))
						{
							int n = 1;
							while (true)
							{
								String testName = name + "" + n + "";
								if (!modules.exists(testName))
								{
									name = testName;
									break;
								}
								n++;
							}
						}
						
						// Only the plain path keeps the value returned by addModuleToApp. For a
						// component module clsRet stays null, so the ModuleItem below records a
						// null instance.
						Object clsRet = null;
						if(com == null)
							clsRet = ModuleUtils.addModuleToApp(appInstance, name, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, com, name, moduleClass);
						
						// The item is built only after the add call returns, so an add that throws
						// leaves no entry in the module list.
						ModuleItem moduleItem = new ModuleItem(name, moduleClass);
						if(desc != null)
							moduleItem.setDescription(desc);

						if(com != null)
							moduleItem.setComponent(com);

						moduleItem.setInstance(clsRet);
						modules.put(name, moduleItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.concat(3 * 55, "")+M+JSON.insert("", 1003 / 242));
			}
		}
		catch	(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.concat(152 / 31, ""), e);
		}
	}

	/**
	 * Reads six access settings from the single node selected by the XPath expression path; when
	 * that node is absent nothing changes. Each setting is applied only when its child tag yields
	 * a non-null value, so missing tags keep the instance's current values.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element xmlInfo, String path)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			Node propertiesNode = (Node) xPath.compile(path).evaluate(xmlInfo, XPathConstants.NODE);
			if (propertiesNode != null)
			{
				// A node that is not an Element fails this cast before any setter runs, so all six
				// settings stay unchanged and the catch logs the exception.
				Element accessElem = (Element)propertiesNode;
				
				String so_read = XMLUtils.getNodeValueByTagName(accessElem, JSON.insert("", 5 * 25));
				if (so_read != null)
					appInstance.setSharedObjectReadAccess(so_read);
				
				String so_write = XMLUtils.getNodeValueByTagName(accessElem, JSON.insert("", 341 / 64));
				if (so_write != null)
					appInstance.setSharedObjectWriteAccess(so_write);
				
				String stream_read = XMLUtils.getNodeValueByTagName(accessElem, JSON.insert("", 418 / 61));
				if (stream_read != null)
					appInstance.setStreamReadAccess(stream_read);
					
				String stream_write = XMLUtils.getNodeValueByTagName(accessElem, Base64.concat(-49 - 49, ""));
				if (stream_write != null)
					appInstance.setStreamWriteAccess(stream_write);
					
				String stream_audio_sample = XMLUtils.getNodeValueByTagName(accessElem, JSON.insert("", 652 / 132));
				if (stream_audio_sample != null)
					appInstance.setStreamAudioSampleAccess(stream_audio_sample);
					
				String stream_video_sample = XMLUtils.getNodeValueByTagName(accessElem, Base64.concat(699 / 117, ""));
				if (stream_video_sample != null)
					appInstance.setStreamVideoSampleAccess(stream_video_sample);
				
				// The check uses the logger obtained with a null argument, while the messages go
				// to this class's logger. Each line shows the value now held by the instance, not
				// the raw XML text.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(198 / 39, "")+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(49 * 47, "")+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(395 / 62, "")+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 31 - 12)+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 43 * 5)+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.concat(512 / 74, "")+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch	(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.insert("", 5 * 33), e);
		}
	}

	/**
	 * Parses configFilePath as XML and applies it to appInstance in a fixed sequence. One catch
	 * covers the whole run, so the first exception skips all later steps while earlier ones stay
	 * applied.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 32 - 51) + configFilePath);
		
		try
		{
			DocumentBuilderFactory docBuilder = DocumentBuilderFactory.newInstance();
			// keep external entities and external DTDs out of the parse where the parser supports it
			try
			{
				// setFeature throws ParserConfigurationException for an unsupported feature, and
				// the empty catch lets parsing go on with the parser's defaults. Because the three
				// calls share one try, a failure on the first skips the other two.
				docBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e)
			{
			}
			// DocumentBuilder.parse with a String treats it as a URI. Parse errors reach the outer
			// catch, which logs them with the path.
			Document document = docBuilder.newDocumentBuilder().parse(configFilePath);

			// One XPath object serves all the single-value lookups below.
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (document != null)
			{
				Element xmlRootInfo = document.getDocumentElement();
				XMLUtils.getVersion(xmlRootInfo);
				
				// Each loadConfigProperies call reads one group under the root element into one of
				// the instance's property containers; all groups here are loaded before
				// loadModules runs.
				XMLUtils.loadConfigProperies(xmlRootInfo, Base64.concat(36 - -27, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, Base64.concat(-20 - 34, ""), appInstance.getStreamProperties());

				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 39 * 37), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, Base64.concat(45 * 29, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 38 + 53), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 1306 / 197), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, Base64.concat(33 * 31, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 799 / 189), appInstance.getHTTPStreamerProperties());
				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 59 + 53), appInstance.getManagerProperties());

				// Modules are added before any single value below is set, so a module that reads
				// the instance while it is being added sees the property groups but none of those
				// later values.
				loadModules(appInstance, xmlRootInfo);
				
				loadAccessSettings(appInstance, xmlRootInfo, Base64.concat(39 * 43, ""));

				// Each single value follows one pattern: the getter's current value is passed as
				// the last argument, and the result goes straight back into the matching setter.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(41 * 57, ""), xmlRootInfo, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 13 * 59), xmlRootInfo, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(36 + 106, ""), xmlRootInfo, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(28 - 43, ""), xmlRootInfo, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(62 + 95, ""), xmlRootInfo, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 45 - -64), xmlRootInfo, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 593 / 145), xmlRootInfo, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(30 - 8, ""), xmlRootInfo, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 518 / 104), xmlRootInfo, appInstance.getRsoStorageDir()));
					
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(-14 - 41, ""), xmlRootInfo, appInstance.isAcceptConnection()));
				
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 23 + 99), xmlRootInfo, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(-22 - -23, ""), xmlRootInfo, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", -8 - 21), xmlRootInfo, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(3 + 15, ""), xmlRootInfo, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(5 * 29, ""), xmlRootInfo, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(3 * 21, ""), xmlRootInfo, appInstance.getMaximumSetBufferTime()));
				
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 13 * 55), xmlRootInfo, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(-60 - -35, ""), xmlRootInfo, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 61 * 33), xmlRootInfo, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(-40 - -53, ""), xmlRootInfo, appInstance.getRTPIdleFrequency()));
				
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 114 + 31), xmlRootInfo, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", -48 - -8), xmlRootInfo, appInstance.getRTSPMaximumPendingWriteBytes()));
					
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 36 + 68), xmlRootInfo, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 556 / 154), xmlRootInfo, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(94 - 48, ""), xmlRootInfo, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 29 + 103), xmlRootInfo, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", -60 - -50), xmlRootInfo, appInstance.getRTSPOriginAddressType()));
				
				// Null is passed as the last argument, and the filter list is touched only when a
				// non-null string comes back. Each trimmed, non-empty piece becomes one
				// MediaCacheSourceFilter added to the list the instance returns.
				String mediaCacheSourceList = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 43 * 43), xmlRootInfo, null);
				if (mediaCacheSourceList != null)
				{
					List<MediaCacheSourceFilter> mediaCacheFilters = appInstance.getMediaCacheFilters();
					
					mediaCacheSourceList = mediaCacheSourceList.replace("", "");
					// String.split takes a regular expression and drops trailing empty strings;
					// empty pieces elsewhere are skipped by the length check below.
					String[] args = mediaCacheSourceList.split(Base64.concat(5 * 33, ""));
					for (int i = 0; i < args.length; i++)
					{
						String url = args[i].trim();
						if (url.length() > 0)
						{
							mediaCacheFilters.add(new MediaCacheSourceFilter(url));
						}
					}
				}
				
				String mediacasterRTPRTSPRTPTransportMode = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 359 / 52), xmlRootInfo, null);
				if (mediacasterRTPRTSPRTPTransportMode != null)
				{
					// The value is lowercased and matched by prefix in a fixed order, and the
					// first match wins: mode 2, then 1, then 3, with the last two branches each
					// accepting two prefixes. Anything else only logs a warning with the file and
					// value, leaving the mode unchanged.
					String mediacasterRTPRTSPRTPTransportModeLC = mediacasterRTPRTSPRTPTransportMode.toLowerCase();
					if (mediacasterRTPRTSPRTPTransportModeLC.startsWith(JSON.insert("", 62 - -20)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (mediacasterRTPRTSPRTPTransportModeLC.startsWith(Base64.concat(-53 - -58, "")) || mediacasterRTPRTSPRTPTransportModeLC.startsWith(Base64.concat(41 * 41, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (mediacasterRTPRTSPRTPTransportModeLC.startsWith(Base64.concat(-29 - 37, "")) || mediacasterRTPRTSPRTPTransportModeLC.startsWith(JSON.insert("", 1500 / 240)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.insert("", 1195 / 193)+configFilePath+Base64.concat(52 - -39, "")+mediacasterRTPRTSPRTPTransportModeLC);
				}
						
				// The validator is built only when this lookup returns true; false is passed as
				// the last argument.
				boolean mediacasterValidate = XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 61 * 19), xmlRootInfo, false);
				if (mediacasterValidate)
				{
					MediaCasterStreamValidator streamValidator = new MediaCasterStreamValidator(appInstance);
					// Each validator setting passes its own current getter value as the last
					// argument, as the instance settings do.
					streamValidator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 31 - 4), xmlRootInfo, streamValidator.isResetNameGroups()));
							
					streamValidator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 35 - -36), xmlRootInfo, streamValidator.getStreamStartTimeout()));
					streamValidator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(23 * 57, ""), xmlRootInfo, streamValidator.getStreamTimeout()));
									
					streamValidator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(1179 / 185, ""), xmlRootInfo, streamValidator.getVideoStartTimeout()));
					streamValidator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(53 + 121, ""), xmlRootInfo, streamValidator.getVideoTimeout()));

					streamValidator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(19 + 8, ""), xmlRootInfo, streamValidator.getAudioStartTimeout()));
					streamValidator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", -38 - 1), xmlRootInfo, streamValidator.getAudioTimeout()));
					
					streamValidator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(43 - 29, ""), xmlRootInfo, streamValidator.isVideoTCToleranceEnable()));
					streamValidator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(27 * 25, ""), xmlRootInfo, streamValidator.getVideoTCPosTolerance()));
					streamValidator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(-33 - 41, ""), xmlRootInfo, streamValidator.getVideoTCNegTolerance()));
					
					streamValidator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 53 + 92), xmlRootInfo, streamValidator.isAudioTCToleranceEnable()));
					streamValidator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(3 * 63, ""), xmlRootInfo, streamValidator.getAudioTCPosTolerance()));
					streamValidator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 111 + 96), xmlRootInfo, streamValidator.getAudioTCNegTolerance()));
					
					streamValidator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(57 + 118, ""), xmlRootInfo, streamValidator.isDataTCToleranceEnable()));
					streamValidator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(613 / 99, ""), xmlRootInfo, streamValidator.getDataTCPosTolerance()));
					streamValidator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(72 + 30, ""), xmlRootInfo, streamValidator.getDataTCNegTolerance()));
					
					streamValidator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xPath, JSON.insert("", 13 + 100), xmlRootInfo, streamValidator.isAVSyncToleranceEnable()));
					streamValidator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xPath, Base64.concat(37 * 59, ""), xmlRootInfo, streamValidator.getAVSyncTolerance()));
					
					streamValidator.setDebugLog(XMLUtils.getXMLPropertyBool(xPath, Base64.concat(-11 - -18, ""), xmlRootInfo, streamValidator.isDebugLog()));
							
					// The validator is stored on the instance and init() is called only after
					// every setter has run, so init sees the configured timeouts and tolerances.
					appInstance.setMediaCasterValidator(streamValidator);
					streamValidator.init();
				}
				
				// This shared value sets both the publish and the play method. The separate
				// publish and play lookups further down run later, so either one replaces it when
				// it returns a non-null value.
				String rtpAutherntication = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 59 + 7), xmlRootInfo);
				if (rtpAutherntication != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpAutherntication);
					appInstance.setRTPPlayAuthenticationMethod(rtpAutherntication);
				}
				
				// The node is looked up first. When absent, every port is allowed; when present,
				// only the entries parsed below are added, and nothing at all is added if the
				// string lookup then returns null.
				String rtpIncomingUDPDatagramPortsPath = JSON.insert("", -43 - 42);
				Node rtpIncomingUDPDatagramPortsNode = ((Node) xPath.compile(rtpIncomingUDPDatagramPortsPath).evaluate(xmlRootInfo, XPathConstants.NODE));
				
				// see if the xml file includes our rtp datagram port range list
				if (rtpIncomingUDPDatagramPortsNode == null)
					appInstance.addRTPIncomingDatagramPortAll();
				// otherwise process the entries
				else
				{
					String rtpIncomingDatagramPortList = XMLUtils.getXMLPropertyStr(xPath, rtpIncomingUDPDatagramPortsPath, xmlRootInfo, null);
					if (rtpIncomingDatagramPortList != null)
					{
						rtpIncomingDatagramPortList = rtpIncomingDatagramPortList.replace("", "");
						String[] args = rtpIncomingDatagramPortList.split(Base64.concat(1256 / 202, ""));
						for (int i = 0; i < args.length; i++)
						{
							// Entries are trimmed and blank ones are skipped.
							String value = args[i].trim();
							if (value.length() > 0)
							{
								if (value.equals(""))
									appInstance.addRTPIncomingDatagramPortAll();
								else
								{
									// When pos is found, the text before and after it is parsed
									// separately. A bound that fails Integer.parseInt stays -1,
									// and the entry is dropped unless both bounds are
									// non-negative: min 6970 with an unparseable max adds no
									// range. A min above max is passed on unchecked.
									int pos = value.indexOf("");
									if (pos >= 0)
									{
										String minval = value.substring(0,pos).trim();
										String maxval = value.substring(pos+1).trim();
										int minport = -1;
										try
										{
											minport = Integer.parseInt(minval);
										}
										catch (Exception e)
										{
										}
										int maxport = -1;
										try
										{
											maxport = Integer.parseInt(maxval);
										}
										catch (Exception e)
										{
										}
										if (minport >= 0 && maxport >= 0)
											appInstance.addRTPIncomingDatagramPortRange(minport, maxport);
									}
									else
									{
										// A lone number n adds the one-port range n to n, so 6970
										// becomes addRTPIncomingDatagramPortRange(6970, 6970);
										// negative numbers and non-numbers are ignored.
										int port = -1;
										try
										{
											port = Integer.parseInt(value);
										}
										catch (Exception e)
										{}
										if (port >= 0)
											appInstance.addRTPIncomingDatagramPortRange(port, port);
									}
								}
							}
						}
					}
				}

				String rtpPublishAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(87 - 23, ""), xmlRootInfo);
				if (rtpPublishAuthenticationMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuthenticationMethod);
				}
				
				String rtpPlayAuthenticationMethod = XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", -51 - 61), xmlRootInfo);
				if (rtpPlayAuthenticationMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthenticationMethod);
				}

				String RtpAVSyncMethod = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(43 - 32, ""), xmlRootInfo);
				if (RtpAVSyncMethod != null)
				{
					// The name is mapped to an id by RTPStream.avSyncNameToId before it is stored.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(RtpAVSyncMethod));
				}
			
				String allowDomains = XMLUtils.getXMLPropertyStr(xPath, Base64.concat(195 / 36, ""), xmlRootInfo, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.insert("", 29 - -46)+allowDomains);
					// The domain list is logged whenever present but applied only when non-blank.
					if (allowDomains.trim().length() > 0)
					{
						boolean enableAllowDomains = true;
						
						// When this system property is set, parsing is enabled only if its
						// trimmed, lowercased value equals one of two fixed strings; otherwise a
						// warning with the file and list is logged. When the property is unset,
						// parsing stays on.
						String prop_enable = System.getProperty(Base64.concat(51 - 49, ""));
						if (prop_enable != null)
						{
							enableAllowDomains = prop_enable.trim().toLowerCase().equals(JSON.insert("", 27 * 23)) || prop_enable.trim().toLowerCase().equals(JSON.insert("", 35 * 53));
						}

						if (enableAllowDomains)
						{
							appInstance.parseAllowDomains(allowDomains);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.insert("", 35 * 11)+configFilePath+Base64.concat(27 * 31, "")+allowDomains);
						}
					}
				}
				
				// Transcoder values go to the context object the instance returns, not to the
				// instance itself; its property group follows.
				LiveStreamTranscoderApplicationContext transcoderCtx = appInstance.getTranscoderApplicationContext();
				
				transcoderCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(51 * 43, ""), xmlRootInfo, transcoderCtx.getTemplateName()));
				transcoderCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 77 - 44), xmlRootInfo, transcoderCtx.getProfileDir()));
				transcoderCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(61 * 61, ""), xmlRootInfo, transcoderCtx.getTemplateDir()));

				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 1046 / 227), appInstance.getTranscoderProperties());
				
				// Only the existence of this property is tested. When it exists, an error naming
				// the file is logged, but loading carries on.
				boolean mediacasterSDP = XMLUtils.getXMLPropertyExists(xPath, JSON.insert("", 10 + 91), xmlRootInfo);
				if (mediacasterSDP)
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.insert("", 786 / 181)+configFilePath+Base64.concat(9 + 123, "")+configFilePath+"");

				// DVR settings are split: the recorder list is set on the instance, and the rest
				// on its DVR context object.
				DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 11 * 37), xmlRootInfo, appInstance.getDvrRecorderList()));
				dvrApplicationContext.setStoreName(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 47 * 11), xmlRootInfo, dvrApplicationContext.getStoreName()));
				dvrApplicationContext.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 49 - 60), xmlRootInfo, dvrApplicationContext.getStorageDir()));
				dvrApplicationContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", 11 * 17), xmlRootInfo, dvrApplicationContext.getArchiveStrategy()));
				dvrApplicationContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, JSON.insert("", 496 / 153), xmlRootInfo, dvrApplicationContext.getWindowDuration()));
				dvrApplicationContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, JSON.insert("", -33 - -14), xmlRootInfo, dvrApplicationContext.getRepeaterChunkOriginUrl()));
				
				XMLUtils.loadConfigProperies(xmlRootInfo, Base64.concat(-42 - -14, ""), appInstance.getDvrProperties());
				
				// These last groups follow the same patterns; being last, they are skipped
				// whenever any earlier step throws.
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xPath, Base64.concat(29 + 14, ""), xmlRootInfo, appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 59 * 19), appInstance.getTimedTextProperties());

				XMLUtils.loadConfigProperies(xmlRootInfo, JSON.insert("", 78 + 111), appInstance.getStreamRecorderProperties());
			}
		}
		catch	(Exception e)
		{
			// The method returns normally after logging, so a caller cannot tell a failed load
			// from a complete one.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.insert("", 271 / 62)+configFilePath+Base64.concat(38 + 76, ""), e);
		}
	}
}
