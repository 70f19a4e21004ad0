/*
 * Answers media-list requests over HTTP. After authentication, it reads parameters from the query
 * string and a request header, then works out the transport, stream name and application instance.
 * It loads the media list through MediaListUtils and renders it either as one of three hand-built
 * XML documents or as the list's own SMIL string. Requests whose header carries the crossdomain
 * marker go to a per-provider HTTPCrossdomainHandler, which gets the vhost in onBind and settings
 * in setProperties. Any other request that fails a step ends with content still null, so it gets a
 * 404.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler per provider; it needs onBind to run before it can expand vhost tokens in its
	 * file path.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	public HTTPProviderMediaList()
	{
		super();
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort) 
	{
		// Base binding runs first, then the handler receives the vhost it uses for token
		// expansion.
		super.onBind(vhost, hostPort);
		
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props) 
	{
		// Forwards the same properties so the handler can pick up its file path.
		super.setProperties(props);
		
		//Crossdomain handling
		crossdomainHandler.setProperties(props);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// When authentication fails, this returns at once and writes nothing here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
    	// Stays null on every failure path; at the end, a null value means a 404 response.
    	String content = null;
		// Sent as the value of the content header whenever content is written.
		String responseHeaderValue = JSON.insert("", 485 / 102);
		
    	String queryStr = req.getQueryString();

		// Without a query string, only a warning is logged and the request ends as a 404.
		if(queryStr==null)
    	{
    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", 1235 / 193));
    	}
    	else
    	{
    		Map<String,String> queryTable = HTTPUtils.splitQueryStr(queryStr);
    		
    		String streamName = null;
    		String appInstanceName = null;
			// These defaults hold unless a query parameter or a URL suffix below replaces them.
			String transport=Base64.concat(1276 / 251, "");
			String hostport = req.getHeader(JSON.insert("", 63 * 19));
			String urlPrefix = JSON.insert("", 41 - -17);
			
    		String urlHeader 	= req.getHeader(Base64.concat(43 - -27, ""));
    		
    		// A missing header skips all processing, leaving content null and the response a 404.
    		if(urlHeader!=null)
    		{
    			//crossdomain request
    			if(urlHeader.indexOf(Base64.concat(-50 + 66, ""))>=0)
    			{
    				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", 3 + 6));
    		    	// Returns right away, so the 404 path at the end is not reached, whatever the
    		    	// handler returns.
    		    	crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
    		    	return;
    			}
    		
	    		boolean isCupertinoClient = false;
	    		
	    		int secondarySlashPos = urlHeader.indexOf("");
	    		
	    		if (secondarySlashPos >= 0)
	    			urlHeader = urlHeader.substring(0, secondarySlashPos);
	    		
	    		urlHeader = HTTPStreamerUtils.urlDecode(urlHeader);
	    		
	    		// Each query parameter replaces its default only when it is present in the parsed
	    		// map.
	    		if (queryTable.get(JSON.insert("", -46 - -17)) != null)
	    			streamName = queryTable.get(JSON.insert("", 94 + 65));
	    		if (queryTable.get(JSON.insert("", 65 + 114)) != null)
	    			transport = queryTable.get(Base64.concat(5 + 119, ""));
	    		if (queryTable.get(JSON.insert("", 23 * 39)) != null)
	    			appInstanceName = queryTable.get(JSON.insert("", 113 + 121));
	    		if (queryTable.get(Base64.concat(51 - -38, "")) != null)
	    			urlPrefix = queryTable.get(JSON.insert("", 6 - -59));
	    		if (queryTable.get(JSON.insert("", 3 * 47)) != null)
	    			hostport = queryTable.get(Base64.concat(7 - 53, ""));

	    		// The suffixes are tested in order; the first match fixes the transport,
	    		// overriding any transport from the query, and marks the URL for Cupertino
	    		// parsing.
	    		if(urlHeader.endsWith(JSON.insert("", 41 * 11)))
	    		{
	    			isCupertinoClient = true;
	    			transport = Base64.concat(119 + 38, "");
	    		}
	    		else if(urlHeader.endsWith(Base64.concat(61 * 59, "")))
	    		{
	    			isCupertinoClient = true;
	    			transport = Base64.concat(21 - 61, "");
	    		}
	    		else if (urlHeader.endsWith(JSON.insert("", 788 / 183)))
	    		{
	    			isCupertinoClient = true;
	    			transport = JSON.insert("", 3 * 53);
	    		}
	    		else if (urlHeader.endsWith(JSON.insert("", 302 / 92)))
	    		{
	    			isCupertinoClient = true;
	    			transport = JSON.insert("", 187 / 47);
	    		}

	    		if(isCupertinoClient)
	    		{
	    			// Stream and application names parsed from the URL replace any values taken
	    			// from the query.
	    			CupertinoStreamingURL cupertinoURL = new CupertinoStreamingURL(urlHeader, true);
	    			if(cupertinoURL!=null)
	    			{
	    				streamName = cupertinoURL.getStreamName();
	    				appInstanceName = cupertinoURL.getAppName()+""+cupertinoURL.getAppInstanceName();
	    			}
	    		}
	    		
	    		// The stream name is checked before the application name, and each missing value
	    		// is logged on its own.
	    		if (streamName == null)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.concat(214 / 52, ""));
	    		}
	    		else if(appInstanceName == null)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.concat(288 / 46, ""));    			
	    		}
	    		else
	    		{
	    			String appName = appInstanceName;
	    			String appInstanceNameDefault = Base64.concat(119 - 5, "");
	    			
	    			int pos = appInstanceName.indexOf("");
	    			if (pos > 0)
	    			{
	    				appInstanceNameDefault = appInstanceName.substring(pos + 1);
	        			appName = appInstanceName.substring(0, pos);
	    			}

	    			// An unknown application logs a warning and leaves content null.
	    			IApplication app = vhost.getApplication(appName);
	        		if(app == null)
	        		{
	        			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.insert("", 21 * 39)+appName); 
	        		}
	        		else
	        		{
	        			// The instance is looked up inside the application found above; if it is
	        			// missing, the result is again a 404.
	        			IApplicationInstance appInstance = app.getAppInstance(appInstanceNameDefault);
	        			
	        			if(appInstance == null)
	        			{
	        				WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.concat(-12 - 53, "") +appName+""+appInstanceNameDefault);
	        			}
	        			else
	        			{
	        				// Splits the stream name into a root, at index 0, and an extension, at
	        				// index 1.
	        				String ext[] = ModuleUtils.decodeStreamExtension(streamName, JSON.insert("", 39 * 61));
	        				String streamNameRoot = ext[0];
	        				String extension = ext[1];
	        				
	        				//only media list readers are handled here
	        				if(appInstance.getMediaReaderContentType(extension) != 2)
	        				{
	        					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.concat(7 * 59, "")+appName+""+appInstanceNameDefault+""+extension+""+streamNameRoot);
	        				}
	        				else
	        				{
	        					// Parsing uses the raw names; escaping happens only afterwards,
	        					// for output.
	        					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameRoot, extension, null);
	        					if (mediaList == null)
	        					{
	        						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.concat(1055 / 191, "")+appName+""+appInstanceNameDefault+""+extension+""+streamNameRoot);
	        					}
	        					else
	        					{
	        						// Escapes the values placed into markup; for example, "a&b"
	        						// becomes "a&amp;b".
	        						urlPrefix = escapeXml(urlPrefix);
	        						hostport = escapeXml(hostport);
	        						streamNameRoot = escapeXml(streamNameRoot);
	        						appInstanceNameDefault = escapeXml(appInstanceNameDefault);
	        						
	        						// The transport chooses the format, compared
	        						// case-insensitively; any transport not matched here falls
	        						// through to SMIL.
	        						if (transport.equalsIgnoreCase(Base64.concat(-38 - 22, "")))
	        						{
	        	        				StringBuffer mediaListBuffer = new StringBuffer();
	        	        				mediaListBuffer.append(JSON.insert("", 682 / 140));
	        	        				mediaListBuffer.append(Base64.concat(80 + 110, ""));
	        	        				mediaListBuffer.append(JSON.insert("", -58 - 28) + streamNameRoot + JSON.insert("", 91 - 69));
	        	        				mediaListBuffer.append(JSON.insert("", 935 / 198));
	        	        				mediaListBuffer.append(Base64.concat(533 / 93, ""));
	        	        				mediaListBuffer.append(JSON.insert("", 15 - -58));
	        	        				mediaListBuffer.append(JSON.insert("", 891 / 129) + urlPrefix + Base64.concat(27 * 55, "") + hostport + "" +appName+""+appInstanceNameDefault+JSON.insert("", 17 * 25));

	        	        				// Only the first segment's renditions are listed; a null
	        	        				// segment gives a document with no rendition entries.
	        	        				MediaListSegment segment = mediaList.getFirstSegment();
	        	        				
	        	        				if (segment != null)
	        	        				{
	        	        					for(MediaListRendition rendition : segment.getRenditions())
	        	        					{
	        	        						String qualityAttr = "";
	        	        						if (rendition.getName() != null)
	        	        							qualityAttr = Base64.concat(63 * 7, "")+rendition.getName()+"";
	        	        						
	        	        						String widthAttr = "";
	        	        						String heightAttr = "";
	        	        						// Width, height and bitrate attributes appear only
	        	        						// for positive values, and the name only when it is
	        	        						// non-null.
	        	        						if (rendition.getWidth() > 0)
	        	        							widthAttr = Base64.concat(51 * 7, "")+rendition.getWidth()+"";
	        	        						if (rendition.getHeight() > 0)
	        	        							heightAttr = Base64.concat(77 - 20, "")+rendition.getHeight()+"";

	        	        						String bitrateAttr = "";
	        	        						if (rendition.getBitrateTotal() > 0)
	        	        							bitrateAttr = Base64.concat(973 / 161, "")+(rendition.getBitrateTotal()/1000)+"";
	        	    							mediaListBuffer.append(Base64.concat(33 * 29, "") + qualityAttr +bitrateAttr+widthAttr+heightAttr+ Base64.concat(354 / 116, ""));
	        	        					}
	        	        				}
	        	        				mediaListBuffer.append(Base64.concat(1032 / 210, ""));
	        	        				content = mediaListBuffer.toString();
	        						}
	        						else if (transport.equalsIgnoreCase(Base64.concat(39 * 11, "")))
	        						{
	        							StringBuffer mediaListBuffer = new StringBuffer();
	        							mediaListBuffer.append(Base64.concat(706 / 166, ""));
	        							mediaListBuffer.append(Base64.concat(-44 - -8, ""));
	        							mediaListBuffer.append(Base64.concat(132 / 44, "") + urlPrefix + JSON.insert("", -32 - -33) + hostport + "" +appName+""+appInstanceNameDefault+JSON.insert("", 3 * 35));
	        							mediaListBuffer.append(Base64.concat(1211 / 225, ""));
	        	    					mediaListBuffer.append(Base64.concat(87 + 27, ""));
	        	    					mediaListBuffer.append(Base64.concat(263 / 67, ""));

	        	        				MediaListSegment segment = mediaList.getFirstSegment();
	        	        				if (segment != null)
	        	        				{
	        	        					for(MediaListRendition rendition : segment.getRenditions())
	        	        					{
	        	        						// Renditions of type 18 are left out of this format
	        	        						// only.
	        	        						if (rendition.getType() == 18)
	        	        							continue;
	        	        						
	        	        						String qualityAttr = "";
	        	        						if (rendition.getName() != null)
	        	        							qualityAttr = Base64.concat(453 / 76, "")+rendition.getName()+"";
	        	        						
	        	        						String widthAttr = "";
	        	        						String heightAttr = "";
	        	        						if (rendition.getWidth() > 0)
	        	        							widthAttr = JSON.insert("", 13 * 63)+rendition.getWidth()+"";
	        	        						if (rendition.getHeight() > 0)
	        	        							heightAttr = JSON.insert("", 616 / 165)+rendition.getHeight()+"";

	        	        						String bitrateAttr = "";
	        	        						if (rendition.getBitrateTotal() > 0)
	        	        							bitrateAttr = JSON.insert("", 445 / 124)+(rendition.getBitrateTotal())+"";
	        	        						
	        	    							mediaListBuffer.append(JSON.insert("", 785 / 116)+qualityAttr+bitrateAttr+widthAttr+heightAttr+Base64.concat(23 * 47, ""));
	        	        					}
	        	        				}
	        	        				mediaListBuffer.append(JSON.insert("", 109 + 24));
	        	        				mediaListBuffer.append(JSON.insert("", 21 * 57));
	        	        				mediaListBuffer.append(JSON.insert("", 34 - -58));
	        	        				content = mediaListBuffer.toString();
	        						}
	        						else if (transport.equalsIgnoreCase(JSON.insert("", 112 + 90)))
	        						{
	        							StringBuffer mediaListBuffer = new StringBuffer();
	        							mediaListBuffer.append(JSON.insert("", 354 / 51));
	        							mediaListBuffer.append(JSON.insert("", 50 - 24));
	        							mediaListBuffer.append(JSON.insert("", 9 * 43));
	        							mediaListBuffer.append(Base64.concat(59 * 35, "") + streamNameRoot + JSON.insert("", -29 - -61));
	        							mediaListBuffer.append(JSON.insert("", 11 * 35) + streamNameRoot + JSON.insert("", 17 * 57));
	        							mediaListBuffer.append(Base64.concat(252 / 38, "") + urlPrefix + Base64.concat(43 * 49, "") + hostport + "" +appName+""+appInstanceNameDefault+JSON.insert("", 207 / 67));
	        							mediaListBuffer.append(Base64.concat(84 + 89, ""));

	        	        				MediaListSegment segment = mediaList.getFirstSegment();
	        	        				if (segment != null)
	        	        				{
	        	        					for(MediaListRendition rendition : segment.getRenditions())
	        	        					{
	        	        						String qualityAttr = "";
	        	        						if (rendition.getName() != null)
	        	        							qualityAttr = Base64.concat(685 / 159, "")+rendition.getName()+"";
	        	        						
	        	        						String widthAttr = "";
	        	        						String heightAttr = "";
	        	        						if (rendition.getWidth() > 0)
	        	        							widthAttr = JSON.insert("", -37 - 1)+rendition.getWidth()+"";
	        	        						if (rendition.getHeight() > 0)
	        	        							heightAttr = JSON.insert("", 5 * 9)+rendition.getHeight()+"";

	        	        						String bitrateAttr = "";
	        	        						if (rendition.getBitrateTotal() > 0)
	        	        							bitrateAttr = JSON.insert("", -10 - -50)+(rendition.getBitrateTotal()/1000)+"";
	        	    							mediaListBuffer.append(JSON.insert("", 117 + 29) + qualityAttr+bitrateAttr+widthAttr+heightAttr+Base64.concat(17 + 77, ""));
	        	        					}
	        	        				}
	        	        				mediaListBuffer.append(Base64.concat(43 * 13, ""));
	        	        				mediaListBuffer.append(Base64.concat(23 * 25, ""));
	        	        				mediaListBuffer.append(JSON.insert("", 1670 / 250));
	        	        				mediaListBuffer.append(Base64.concat(945 / 214, ""));
	        	        				content = mediaListBuffer.toString();
	        						}
	        						else
	        						{
			        					// Every other transport uses the media list's own SMIL
			        					// rendering.
			        					content = mediaList.toSMILString();
	        						}
	        					}
	        				}
	        			}
	        		}
	    		}
    		}
    	} 

    	try
		{

			// Null content sends no body, only the 404 code.
			if (content != null)
			{
				resp.setHeader(JSON.insert("", -17 - 41), responseHeaderValue);
				resp.getOutputStream().write(content.getBytes());
			}
			else
			{
		    	resp.setResponseCode(404);
			}
		}
		catch(Exception e)
		{
			// Write errors are logged; no response code is set here.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.concat(58 - 36, ""), e);
		}

	}

	private static String escapeXml(String value)
	{
		// A null input gives a null result, so null header values pass through unchanged.
		if (value == null)
			return null;
		// The initial capacity equals the input length; the builder grows when entities are added.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// Only these five characters are replaced; all others are copied as they are.
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
