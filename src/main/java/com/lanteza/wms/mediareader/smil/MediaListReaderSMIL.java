/*
 * Reads an XML media-list file through a random-access reader and turns its matching elements into
 * renditions of one MediaList segment. init must run first: it creates the reader and the logging
 * context, but does not open the reader. open closes any open reader, opens it and, if that works,
 * calls readMediaList. readMediaList resets the list, reads the whole file under a size cap,
 * parses it with external entity loading turned off, picks a list title, and builds one
 * MediaListRendition per accepted element from its attributes and child parameters. open and close
 * synchronize on the inherited lock, and mediaList is the one object that callers get back from
 * getMediaList.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	private static final Class<MediaListReaderSMIL> LOG_CLASS = MediaListReaderSMIL.class;

	// 1 MB max
	public static final long MAXFILELENGTH = 1048576;

	/**
	 * Created once and refilled in place by each readMediaList, so a reference taken from
	 * getMediaList sees the newest contents.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Stays null until init runs; isOpen allows for that, but open, close and getPath are meant to
	 * be called after init.
	 */
	protected IRandomAccessReader fileStream = null;

	/**
	 * Class name passed to RandomAccessReaderFactory in init. A value from setProperties only
	 * reaches the reader if it is set before init.
	 */
	protected String randomAccessReaderClass = JSON.insert("", 45 + 66);
	/**
	 * Set after the first failed open so that later failures do not log the warning again; a
	 * successful open clears it.
	 */
	protected boolean errorReported = false;
	/**
	 * Byte limit checked against the file length on every read, so a new value from setProperties
	 * applies at the next open.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	
	/**
	 * Logging prefix built in init from the application context string and the media name.
	 */
	protected String contextStr = "";
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String appendToStreamName, String mediaName, IHTTPStreamerSession httpSession)
	{
		// The base class must run first because the factory call below reads this.appInstance,
		// basePath, mediaName and stream, which it sets.
		super.init(appInstance, stream, basePath, appendToStreamName, mediaName, httpSession);

		// The reader is only created here; it is opened later by open.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, this.stream);
		contextStr = appInstance.getContextStr()+""+mediaName;
		mediaList.setName(mediaName);
	}

	/**
	 * Each call rereads the file from the start, so calling it again after the file changes
	 * refreshes mediaList.
	 */
	public void open(String extension, String mediaNameMangledStr)
	{
		synchronized(lock)
		{
			// Closing an already open reader first means open can be called again without leaking
			// the earlier handle.
			if (fileStream.isOpen())
				close();
			
			boolean res = false;
			try
			{
				fileStream.open();
				errorReported = false;
				res = true;
			}
			catch(Exception e)
			{
				// The warning carries 404 and the media name; the open exception is absorbed, so
				// mediaList keeps its previous contents.
				if (!errorReported)
					WMSLoggerFactory.getLogger(LOG_CLASS).log(Level.WARN, Base64.concat(49 * 45, "")+e.toString(), null, Base64.concat(37 - -36, ""), "", 404, mediaName);
				errorReported=true;
			}

			// The list is parsed only after a successful open; a failed open leaves mediaList as
			// it was.
			if (res && fileStream != null)
				readMediaList();
			
		}

	}

	/**
	 * Holds the same lock as open, so it cannot close the reader while readMediaList is reading
	 * it; exceptions are logged, not thrown.
	 */
	public void close()
	{
		synchronized(lock)
		{
			try
			{ 
				if (fileStream!=null)
					fileStream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.concat(3 * 35, "")+contextStr+JSON.insert("", 29 * 53), e);
			}
		}
	}

	/**
	 * Returns false before init has created a reader, rather than failing on the null field.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * The current values are passed as defaults, so properties that are not set keep the existing
	 * class name and size limit.
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.concat(9 - 53, ""), randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.concat(47 - 42, ""), maxFileLength);
	}
	
	public String getPath()
	{
		return fileStream.getPath();
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so both missing and empty
	 * come back as null. That lets callers chain fallbacks with plain null checks.
	 */
	protected String getAttributeCheckEmpty(Element e,String key)
	{
		String value = e.getAttribute(key);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}
	
	/**
	 * Runs an XPath relative to refNode and keeps each matched element's name/value attribute
	 * pair. Keys are lowercased with the English locale, so the map lookups in readMediaList are
	 * case-insensitive. Pairs missing either attribute are dropped, and a later duplicate key
	 * overwrites an earlier one. Any exception, such as a matched node that is not an Element,
	 * returns the pairs collected so far.
	 */
	protected Map<String, String> getSMILParams(XPath xPath, Node refNode)
	{
		Map<String, String> params = new HashMap<String, String>();
		try
		{
			XPathExpression xPathObj = xPath.compile(Base64.concat(488 / 116, ""));
			NodeList nodes = (NodeList)xPathObj.evaluate(refNode, XPathConstants.NODESET);
			
			for (int n=0;n<nodes.getLength();n++)
			{ 
				Element p = (Element)nodes.item(n);
				String key = getAttributeCheckEmpty(p,JSON.insert("", 34 + 28));
				String value = getAttributeCheckEmpty(p,Base64.concat(1211 / 181, ""));
				if (key != null && value != null)
					params.put(key.toLowerCase(Locale.ENGLISH),value);
			}
		}
		catch (Exception e)
		{}
		return params;
	}

	/**
	 * Converts a clock string to milliseconds, rounding, and returns 0 for null. Parts that do not
	 * parse add 0 instead of failing. With the separator form, the rightmost part counts as
	 * seconds and the one before it is multiplied by 60. For example, parts 2 and 30 give 30 + 120
	 * = 150 s, which is 150000 ms.
	 */
	protected long parseClockValue(String clockValue)
	{
		long valueMS = 0;
		
		if (clockValue != null)
		{
        	clockValue=clockValue.trim();
        	// This branch drops one trailing character and then falls through to the plain-seconds
        	// parse below.
        	if (clockValue.toLowerCase(Locale.ENGLISH).endsWith(""))
        		clockValue=clockValue.substring(0, clockValue.length()-1);
        	else if (clockValue.indexOf("") >= 0)
        	{
        		String[] clockParts = clockValue.trim().split("");
        		double value = 0.0;
        		// Works from the rightmost part leftwards, applying a larger multiplier at each
        		// step; each break stops as soon as the parts run out.
        		for(int i=clockParts.length-1;i>=0;)
        		{
	        		String sec = clockParts[i].trim();
	        		try
	        		{
	        			value += Double.parseDouble(sec);
	        		}
	        		catch (Exception e) {}
	            	if (--i < 0)
	            		break;

	        		sec = clockParts[i].trim();
	        		try
	        		{
	        			value += Double.parseDouble(sec)*60.0;
	        		}
	        		catch (Exception e) {}
	            	if (--i < 0)
	            		break;

	        		sec = clockParts[i].trim();
	        		try
	        		{
	        			value += Double.parseDouble(sec)*60.0*60.0;
	        		}
	        		catch (Exception e) {}
        		}
        		return Math.round(value*1000.0);
        	}
        	// Plain form: "2.5" gives 2.5 * 1000 = 2500 ms, and an unparsable string gives 0.
        	double value = 0.0;
    		try
    		{
    			value = Double.parseDouble(clockValue);
    		}
    		catch (Exception e) {}
    		valueMS = Math.round(value*1000.0);
		}

		return valueMS;
	}

	/**
	 * Same empty-to-null mapping as getAttributeCheckEmpty.
	 */
	private final String getAttributeOrNull(Element e,String key)
	{
		String value = e.getAttribute(key);
		if (value != null && value.length() <= 0)
			value = null;
		return value;
	}

	/**
	 * Runs with the lock held, from open. Any exception ends parsing at the outer catch, and
	 * renditions added before that point stay in the list.
	 */
	protected void readMediaList()
	{
		try
		{
			// Clearing first means an oversized, short-read or unparsable file leaves an empty
			// list rather than the previous one.
			mediaList.reset();
			
			long length = fileStream.length();
			// For example, with the default cap, a 2,000,000-byte file is larger than 1,048,576,
			// so it is only logged and the list stays empty.
			if (length > maxFileLength)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 1215 / 250)+contextStr+Base64.concat(11 * 25, "")+length+""+maxFileLength);
			}
			else
			{
				// The buffer is sized to the whole file so the XML is parsed from memory in one
				// piece.
				byte[] data = new byte[(int)fileStream.length()];
				int read = fileStream.read(data,0,data.length);
				
				// Only one read call is made; a short read is logged and nothing is parsed, rather
				// than parsing a truncated document.
				if (read != data.length)
				{
					WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", -15 - -11)+contextStr+Base64.concat(-31 - 30, "")+read+JSON.insert("", -7 - 44)+data.length);
				}
				else
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);
	
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// keep the parser from resolving external entities and DTDs
					try
					{
						dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
						dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					}
					catch (Exception e) {}
					// Kept in a separate try so that a parser lacking this feature still applies
					// the two entity settings, and the reverse; failures are ignored.
					try
					{
						dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					}
					catch (Exception e) {}
					dbf.setXIncludeAware(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document xmlDoc = db.parse(dis);

					// One XPath instance is shared by the title lookup, the node selection and
					// every getSMILParams call.
					XPath xPath = XMLUtils.newXPathFactory().newXPath();

					String mediaFolder = "";
					// The folder is the part of mediaName up to the last separator. A separator at
					// index 0, or none at all, leaves the folder empty.
					int mIdx = mediaName.lastIndexOf("");
					if (mIdx > 0)
					{
						mediaFolder = mediaName.substring(0, mIdx)+"";
					}

					// Created only when the first rendition is accepted, so a file with no usable
					// elements adds no segment; all renditions share this one segment.
					MediaListSegment segment = null;

					String title = null;
					// The candidate expressions are tried in order, and the first node with a
					// non-empty attribute sets the title; otherwise the list keeps no title.
					String xPathTitles[] = { JSON.insert("", 1059 / 165), JSON.insert("", 88 - 13), JSON.insert("", 35 * 31) };
					for(int x=0;x<xPathTitles.length;x++)
					{
						XPathExpression xPathReq = xPath.compile(xPathTitles[x]);
						Node node = (Node)xPathReq.evaluate(xmlDoc, XPathConstants.NODE);
						if (node != null)
						{
							Element videoElem = (Element)node;
							String str = videoElem.getAttribute(JSON.insert("", -37 - -38));
							if (str!=null && str.length() > 0)
							{
								title = str;
								if (title != null)
									break;
							}
						}
					}
					if (title != null)
						mediaList.setTitle(title);

					// Selects the candidate media elements; their element names are checked below.
					XPathExpression xPathReq = xPath.compile(Base64.concat(309 / 91, ""));
					NodeList nodes = (NodeList)xPathReq.evaluate(xmlDoc, XPathConstants.NODESET);

					if (nodes != null)
					{
						for (int n=0;n<nodes.getLength();n++)
						{
							Node node = nodes.item(n);
							
							Element videoElem = (Element)node;
	
							String videoNodeName = videoElem.getNodeName();
							if (videoNodeName != null)
							{
	
								// The element name is matched without regard to case and sets type
								// code 9, 8 or 18; elements with any other name are skipped.
								int mediaType = 0;
								if (videoNodeName.equalsIgnoreCase(Base64.concat(53 * 41, "")))
									mediaType = 9;
								else if (videoNodeName.equalsIgnoreCase(JSON.insert("", -46 - 61)))
									mediaType = 8;
								else if (videoNodeName.equalsIgnoreCase(JSON.insert("", 53 * 55)))
									mediaType = 18;
								else
									continue;
	
								String src = videoElem.getAttribute(Base64.concat(667 / 151, ""));
	
								// Starting extension; decodeStreamExtension below may replace it
								// with one taken from the path.
								String mediaExt = Base64.concat(23 + 35, "");
								// type 18 sources are used as given, others are relative to the list's folder
								String mediaPath = ((mediaType==18)?src:(mediaFolder+src));
								
								// For types other than 18, the path is empty only when both folder
								// and src are empty. A missing src with a non-empty folder yields
								// the folder itself.
								if (mediaPath.length() <= 0)
									mediaPath = null;
	
								if (mediaPath == null)
								{
									WMSLoggerFactory.getLogger(LOG_CLASS).warn(JSON.insert("", 710 / 168)+contextStr+Base64.concat(33 * 15, ""));
								}
								else
								{
	
									// -1 for bitrates and 0 for sizes mean not given. The three
									// flags are tri-state (1 true, -1 false, 0 unset), so a setter
									// is called only for values that were actually given.
									int bitrateTotal = -1;
									int bitrateAudio = -1;
									int bitrateVideo = -1;
									int audioOnly = 0;
									int videoOnly = 0;									
									int keyFrameOnly = 0;
									String audioCodec = null;
									String videoCodec = null;
									int width=0;
									int height=0;
	
									long playStart = 0;
									// -1 stands for play to the end; it stays -1 unless clipEnd
									// gives a value.
									long playDuration = -1;
									long playSeek = 0;
									
									String vodTranscodeNgrp = null;
									String language = null;
	
									// Parameters are read from the nodes under this element only,
									// and serve as the last fallback for most settings below.
									Map<String, String> smilParams = getSMILParams(xPath, node);
	
									String title2 = getAttributeOrNull(videoElem, Base64.concat(48 + 104, ""));
									
									String clipBegin = getAttributeOrNull(videoElem, JSON.insert("", 606 / 114));
									if (clipBegin != null)
									{
										playStart = parseClockValue(clipBegin);
									}
									String clipEnd = getAttributeOrNull(videoElem, JSON.insert("", 1152 / 194));
									if (clipEnd != null)
									{
										// One reserved clipEnd value keeps the -1 default; any
										// other value is parsed as a clock value and stored
										// directly as playDuration.
										if (clipEnd.equals(JSON.insert("", 467 / 123)))
											playDuration = -1;
										else
											playDuration = parseClockValue(clipEnd);
									}
	
									// Lookup order is the first attribute name, then the second,
									// then the lowercased parameter; the first non-empty value
									// wins. The bitrate, language, flag and codec lookups follow
									// the same pattern.
									if (vodTranscodeNgrp == null)
										vodTranscodeNgrp = getAttributeOrNull(videoElem, Base64.concat(35 * 19, ""));
									if (vodTranscodeNgrp == null)
										vodTranscodeNgrp = getAttributeOrNull(videoElem, Base64.concat(25 - -25, ""));
									if (vodTranscodeNgrp == null)
										vodTranscodeNgrp = smilParams.get(Base64.concat(7 * 35, ""));
	
									String sBitratesTotal = getAttributeOrNull(videoElem, Base64.concat(126 - 48, ""));
									if (sBitratesTotal == null)
									{
										sBitratesTotal = getAttributeOrNull(videoElem, JSON.insert("", 92 - 31));
									}
									if (sBitratesTotal == null)
									{
										sBitratesTotal = smilParams.get(JSON.insert("", -65 - 12));
									}
									// A non-numeric bitrate stays at -1, exactly as if it had been
									// left out.
									if (sBitratesTotal != null)
									{
										try
										{
											bitrateTotal = Integer.parseInt(sBitratesTotal);
										}
										catch (Exception e) {}
									}
	
									String sBitratesAudio = getAttributeOrNull(videoElem, Base64.concat(32 + 57, ""));
									if (sBitratesAudio == null)
										sBitratesAudio = getAttributeOrNull(videoElem, Base64.concat(15 * 19, ""));
									if (sBitratesAudio == null)
										sBitratesAudio = smilParams.get(Base64.concat(1051 / 159, ""));
									if (sBitratesAudio != null)
									{
										try
										{
											bitrateAudio = Integer.parseInt(sBitratesAudio);
										}
										catch (Exception e) {}
									}
	
									String sBitratesVideo = getAttributeOrNull(videoElem, Base64.concat(13 * 7, ""));
									if (sBitratesVideo == null)
										sBitratesVideo = getAttributeOrNull(videoElem, Base64.concat(37 * 63, ""));
									if (sBitratesVideo == null)
										sBitratesVideo = smilParams.get(Base64.concat(52 - 55, ""));
									if (sBitratesVideo != null)
									{
										try
										{
											bitrateVideo = Integer.parseInt(sBitratesVideo);
										}
										catch (Exception e) {}
									}
	
									// Types other than 18 need at least one positive bitrate. For
									// example, with all three missing, every value is -1, so the
									// element is logged and skipped; type 18 is accepted without
									// any.
									if (mediaType != 18 && bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
									{
										WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.concat(14 + 19, "")+contextStr+Base64.concat(112 - 81, ""));
									}
									else
									{
										// Width and height stay 0 when missing or non-numeric, and
										// only positive values are set on the rendition.
										String sVideoWidth = getAttributeCheckEmpty(videoElem,Base64.concat(501 / 165, ""));
										if (sVideoWidth != null)
										{
											try
											{
												width = Integer.parseInt(sVideoWidth);
											}
											catch (Exception e) {}
										}
	
										String sVideoHeight = getAttributeCheckEmpty(videoElem,JSON.insert("", 2 + 80));
										if (sVideoHeight != null)
										{
											try
											{
												height = Integer.parseInt(sVideoHeight);
											}
											catch (Exception e) {}
										}
	
										language = getAttributeOrNull(videoElem, Base64.concat(99 + 10, ""));
										if (language == null)
											language = getAttributeOrNull(videoElem, Base64.concat(43 * 15, ""));
										if (language == null)
											language = smilParams.get(JSON.insert("", 19 * 63));
	
										String sIsWowzaAudioOnly = null;
										if (sIsWowzaAudioOnly == null)
											sIsWowzaAudioOnly = getAttributeCheckEmpty(videoElem,JSON.insert("", 24 - -7));
										if (sIsWowzaAudioOnly == null)
											sIsWowzaAudioOnly = getAttributeCheckEmpty(videoElem,Base64.concat(1532 / 224, ""));
										if (sIsWowzaAudioOnly == null)
											sIsWowzaAudioOnly = smilParams.get(Base64.concat(829 / 137, ""));
										if (sIsWowzaAudioOnly != null)
										{
											String s = sIsWowzaAudioOnly.trim().toLowerCase(Locale.ENGLISH);
											// The value is trimmed and lowercased, then compared
											// against two prefixes; any other non-empty value
											// counts as an explicit false (-1).
											if (s.startsWith("") || s.startsWith(""))
												audioOnly = 1;
											else
												audioOnly = -1;								
										}									
	
										String sIsWowzaVideoOnly = null;
										if (sIsWowzaVideoOnly == null)
											sIsWowzaVideoOnly = getAttributeCheckEmpty(videoElem,JSON.insert("", -66 - -10));
										if (sIsWowzaVideoOnly == null)
											sIsWowzaVideoOnly = getAttributeCheckEmpty(videoElem,Base64.concat(48 + 29, ""));
										if (sIsWowzaVideoOnly == null)
											sIsWowzaVideoOnly = smilParams.get(Base64.concat(7 * 45, ""));
										if (sIsWowzaVideoOnly != null)
										{
											String s = sIsWowzaVideoOnly.trim().toLowerCase(Locale.ENGLISH);
											if (s.startsWith("") || s.startsWith(""))
												videoOnly = 1;
											else
												videoOnly = -1;								
										}
	
										String sIsWowzaKeyFrameOnly = null;
										if (sIsWowzaKeyFrameOnly == null)
											sIsWowzaKeyFrameOnly = getAttributeCheckEmpty(videoElem,JSON.insert("", 57 * 19));
										if (sIsWowzaKeyFrameOnly == null)
											sIsWowzaKeyFrameOnly = getAttributeCheckEmpty(videoElem,Base64.concat(19 * 11, ""));
										if (sIsWowzaKeyFrameOnly == null)
											sIsWowzaKeyFrameOnly = smilParams.get(Base64.concat(381 / 56, ""));
										if (sIsWowzaKeyFrameOnly != null)
										{
											String s = sIsWowzaKeyFrameOnly.trim().toLowerCase(Locale.ENGLISH);
											if (s.startsWith("") || s.startsWith(""))
												keyFrameOnly = 1;
											else
												keyFrameOnly = -1;	
										}
	
										// attribute values are clock values, param values are plain milliseconds
										String sPlaySeek = null;
										// Only the attribute forms are clock values. A parameter
										// value goes through Long.parseLong, so "5000" gives 5000
										// ms, while "5.5" throws and leaves v at -1.
										boolean isPlaySeekClock = false;
										if (sPlaySeek == null)
											sPlaySeek = getAttributeCheckEmpty(videoElem,JSON.insert("", -38 - 45));
										if (sPlaySeek == null)
											sPlaySeek = getAttributeCheckEmpty(videoElem,JSON.insert("", 35 * 45));
										if (sPlaySeek != null)
											isPlaySeekClock = true;
										if (sPlaySeek == null)
											sPlaySeek = smilParams.get(JSON.insert("", 409 / 121));
										if (sPlaySeek != null)
										{
											long v = -1;
											try
											{
												if (isPlaySeekClock)
													v = parseClockValue(sPlaySeek);
												else
													v = Long.parseLong(sPlaySeek);
											}
											catch (Exception e) {}
											// Zero, negative or unparsable values leave playSeek
											// at 0.
											if (v > 0)
												playSeek = v;
										}
	
										if (audioCodec == null)
											audioCodec = getAttributeCheckEmpty(videoElem,Base64.concat(15 * 53, ""));
										if (audioCodec == null)
											audioCodec = getAttributeCheckEmpty(videoElem,JSON.insert("", 58 - -24));
										if (audioCodec == null)
											audioCodec = smilParams.get(Base64.concat(35 * 59, ""));
										if (videoCodec == null)
											videoCodec = getAttributeCheckEmpty(videoElem,Base64.concat(35 + 6, ""));
										if (videoCodec == null)
											videoCodec = getAttributeCheckEmpty(videoElem,Base64.concat(48 - -18, ""));
										if (videoCodec == null)
											videoCodec = smilParams.get(Base64.concat(14 + 41, ""));
	
										String qs = "";
	
										// Returns the path with the extension split off; index 0
										// is the path and index 1 the extension.
										String[] mediaParts = ModuleUtils.decodeStreamExtension(mediaPath, mediaExt);
										mediaPath=mediaParts[0];
										mediaExt=mediaParts[1];
	
										// When this marker is in the path, the query split below
										// is skipped and the whole path is kept.
										boolean hasVersion = (mediaPath.indexOf(Base64.concat(75 + 111, ""))>=0)?true:false;
	
										int qIdx = mediaPath.indexOf("");
										if (!hasVersion && qIdx >= 0)
										{
											// Everything after the first separator becomes the
											// query string, which is appended to the name again
											// below.
											qs = mediaPath.substring(qIdx+1);
											mediaPath = mediaPath.substring(0, qIdx);
										}
	
										// Other types get the extension joined before the path;
										// type 18 uses the path alone.
										String name = mediaExt+""+mediaPath;
										if (mediaType == 18)
											name = mediaPath;
										if (qs.length() > 0)
											name += ""+qs;
	
										if (segment == null)
										{
											segment = new MediaListSegment();
											mediaList.addSegment(segment);
										}
	
										MediaListRendition rendition = new MediaListRendition();
										rendition.setName(name);
	
										rendition.setType(mediaType);
										rendition.setPlayStart(playStart);
										rendition.setPlayDuration(playDuration);
										rendition.setPlaySeek(playSeek);
										rendition.setVODTranscodeNGRP(vodTranscodeNgrp);
	
										if (bitrateTotal > 0)
											rendition.setBitrateTotal(bitrateTotal);
										if (bitrateAudio > 0)
											rendition.setBitrateAudio(bitrateAudio);
										if (bitrateVideo > 0)
											rendition.setBitrateVideo(bitrateVideo);
	
										if (audioOnly != 0)
											rendition.setWowzaAudioOnly(audioOnly > 0);
										if (videoOnly != 0)
											rendition.setWowzaVideoOnly(videoOnly > 0);
										if (keyFrameOnly != 0)
											rendition.setWowzaKeyFrameOnly(keyFrameOnly > 0);
										
										if (audioCodec != null)
											rendition.setAudioCodecId(audioCodec);
										if (videoCodec != null)
											rendition.setVideoCodecId(videoCodec);
	
										if (language != null)
											rendition.setLanguage(language);
	
										if (width > 0)
											rendition.setWidth(width);
										if (height > 0)
											rendition.setHeight(height);
	
										if (title2 != null)
											rendition.setTitle(title2);
	
										// All parameters are copied into the rendition's
										// properties, including those already used for the fields
										// above.
										if (smilParams.size() > 0)
											rendition.getProperties(true).putAll(smilParams);
										
										segment.addRendition(rendition);
	
									}
								}
							}
	
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Parse and XPath errors end up here. The reader stays open, and mediaList keeps
			// whatever renditions were added before the failure.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.concat(610 / 202, "")+contextStr+JSON.insert("", 29 - 20), e);
		}
	}

}
