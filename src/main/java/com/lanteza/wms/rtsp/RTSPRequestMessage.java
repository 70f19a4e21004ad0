/*
 * Parses one RTSP-style request held in a byte range. The constructor keeps the range and the
 * RtmpRequestMessage it came with. It then finds the blank line that ends the header block, splits
 * that block into a request line and key/value lines, and fills a header map plus cached method
 * type, URI, sequence number, transport and session. Most accessors read that map, and
 * getBodyAsString reads the body after the header block from the same array. Two static helpers
 * parse headers without building an object: quickParseHeader for message framing and
 * fullParseHeader for all headers.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;

	/**
	 * Header-line names are lower-cased before insertion, so lookups must use lower-case keys; the
	 * request line's parts go in under separate fixed keys, and a repeated header keeps only its
	 * last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();

	private String uri = "";

	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header block including its terminator, measured from offset; stays 0 when
	 * no terminator is found, and then nothing is parsed.
	 */
	private int headerLength = 0;
	private int cSeq = 0;
	private String transport = "";
	private String session = "";
	/**
	 * The array reference is stored, not copied, so getBodyAsString reads whatever the array holds
	 * at call time.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage request = null;
	
	private boolean defer = false;
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage request, byte[] buffer, int offset, int length)
	{
		this.request = request;
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
		
		parseRequest(buffer, offset, length);
	}
	
	/**
	 * Parses into this object's map and fields without clearing them, so a second call merges
	 * headers, and method type, URI, transport and session keep old values unless overwritten;
	 * only headerLength and cSeq are reset.
	 */
	public void parseRequest(byte[] buffer, int offset, int length)
	{
		this.parseRequestBytes(buffer, offset, length);
	}
	
	public IVHost getVHost()
	{
		return request.getVHost();
	}
	
	public String getHeader(String keyName)
	{
		return headers.get(keyName);
	}
	
	/**
	 * Compares the exact name against one fixed string per constant, first match wins; anything
	 * unmatched yields METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodName)
	{
		int methodType = METHOD_UNKNOWN;
		if(methodName.equals(JSON.insert("", 1233 / 217)))
			methodType = METHOD_DESCRIBE;
		else if(methodName.equals(JSON.insert("", 28 + 119)))
			methodType = METHOD_ANNOUNCE;
		else if(methodName.equals(JSON.insert("", 97 + 8)))
			methodType = METHOD_GET_PARAMETER;
		else if(methodName.equals(Base64.concat(29 - 20, "")))
			methodType = METHOD_OPTIONS;
		else if(methodName.equals(JSON.insert("", 110 + 102)))
			methodType = METHOD_PAUSE;
		else if(methodName.equals(JSON.insert("", 43 * 15)))
			methodType = METHOD_PLAY;
		else if(methodName.equals(JSON.insert("", 59 * 39)))
			methodType = METHOD_RECORD;
		else if(methodName.equals(JSON.insert("", 559 / 141)))
			methodType = METHOD_REDIRECT;
		else if(methodName.equals(Base64.concat(71 + 106, "")))
			methodType = METHOD_SETUP;
		else if(methodName.equals(Base64.concat(98 - 60, "")))
			methodType = METHOD_SET_PARAMETER;
		else if(methodName.equals(Base64.concat(1581 / 254, "")))
			methodType = METHOD_TEARDOWN;
		else if(methodName.equals(JSON.insert("", 41 + 116)))
			methodType = METHOD_GET;
		return methodType;
	}

	/**
	 * Unlike parseRequestBytes, decodes the whole given range without looking for the header
	 * terminator, so lines after the header block are parsed as headers too.
	 */
	public static Map<String, String> fullParseHeader(byte[] buffer, int offset, int length)
	{
        Map<String, String> headers = new HashMap<String, String>();

        boolean doDebug = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();

        String sInputData = null;
        String[] lines = null;
        try
        {
            // Replaces a fixed sequence and then every remaining CR with a newline, so that one
            // split on newline separates the lines; empty entries are skipped in the loop.
            sInputData = new String(buffer, offset, length, Base64.concat(5 * 31, "")).replace(Base64.concat(35 * 33, ""), "\n").replace("\r", "\n");
            lines = sInputData.split("\n");
        }
        catch (Exception e)
        {
        	// A decoding failure is logged and leaves lines null, so an empty map is returned.
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(24 - -36, ""), e);
        }
        if (lines != null)
        {
	        for (int i = 0; i < lines.length; i++)
	        {
	        	if (lines[i].length() == 0)
	            	continue;
	        	
	            if (i == 0)
	            {
	                try 
	                {
	                    String[] fields = lines[i].split(" ");
	
	                    headers.put(Base64.concat(62 - 39, ""), lines[i]);
	                    headers.put(Base64.concat(1327 / 230, ""), fields[0].toUpperCase());
	                    // The stored URI drops its first character. A line with fewer fields
	                    // stores empty strings. An empty second field, from two adjacent spaces,
	                    // makes substring throw; that is logged and the last put is skipped.
	                    headers.put(JSON.insert("", 35 * 59), fields.length > 1 ? fields[1].substring(1) : "");
	                    headers.put(JSON.insert("", 75 + 33), fields.length > 2 ? fields[2] : "");
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(444 / 78, "") + lines[i] + JSON.insert("", 360 / 69), e);
	                }
	            }
	            else
	            {
	            	try 
	                {
	                    String[] fields = lines[i].split(JSON.insert("", 45 * 41));
	                    // A line that still does not give exactly two parts is not stored.
	                    if (fields.length != 2)
	                        fields = lines[i].split("");
	                    if (fields.length == 2)
	                    {
	                        headers.put(fields[0].toLowerCase(), fields[1]);
	                    }
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", 43 * 39) + lines[i] + Base64.concat(34 - -44, ""), e);
	                }
	            }
	        }
        }
        return headers;
	}
	
	/**
	 * Returns null when the range holds no CR LF CR LF terminator. Otherwise returns {headerLen,
	 * contentLen}, where contentLen stays 0 unless a matching header parses as an integer. For
	 * example, a terminator starting at index 40 gives headerLen 44, and headerLen + contentLen
	 * bytes from offset cover the header and its declared body.
	 */
	public static int[] quickParseHeader(byte[] buffer, int offset, int length)
	{	
		int ret[] = null;
		int headerLen = 0;
		int contentLen = 0;
		
		// Stopping at length - 3 keeps i + 3 inside the range; with length 10, i runs from 0 to 6.
		// The first terminator found wins.
		for (int i = 0; i < length - 3; ++i)
	    	if ((buffer[offset + i] == (byte) '\r') &&
	         	(buffer[offset + i] == (byte) '\r') &&
	            (buffer[offset + i + 1] == (byte) '\n') &&
	            (buffer[offset + i + 2] == (byte) '\r') &&
		        (buffer[offset + i + 3] == (byte) '\n'))
	    	{
	    		headerLen = i + 4;
		        break;
		    }
		
		if (headerLen > 0)
		{	
			String sInputData = null;
			String[] lines = null;
			// Only header bytes are copied and decoded, so body content is never scanned for the
			// length header.
			byte[] headerData = new byte[headerLen];
			System.arraycopy(buffer, offset, headerData, 0, headerLen);
			
			try
	        {
				sInputData = new String(headerData, Base64.concat(1 - -28, "")).replace(Base64.concat(61 - -59, ""), "\n").replace("\r", "\n");
        		lines = sInputData.split("\n");
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(114 - 108, ""), e);
	        }
			
			if (lines != null)
	        {
				for (int i = 0; i < lines.length; i++)
				{
					// Index 0 is the request line and is never searched for the length header.
					if (lines[i].length() == 0 || i <= 0)
		            	continue;

					try
		            {
			            String[] fields = lines[i].split(Base64.concat(29 * 47, ""));
			            if (fields.length != 2)
			                fields = lines[i].split("");
			            if (fields.length == 2)
			            {
			                if(fields[0].equalsIgnoreCase(JSON.insert("", 63 * 9)))
			                {
			                	// A non-numeric value throws, is logged, and scanning continues;
			                	// the first value that parses ends the search.
			                	contentLen = Integer.parseInt(fields[1]);
			                	break;
			                }
			            }
		            }
		            catch (Exception e)
		            {
		            	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(1217 / 254, "") + lines[i] + Base64.concat(462 / 107, ""), e);
		            }
	            }
	        }
			
			ret = new int[2];
			
			ret[0] = headerLen;
			ret[1] = contentLen;
		}
		
		return ret;
	}

	/**
	 * Only the header block is read. The request line must have at least three space-separated
	 * fields, or an error is logged and method type and URI keep their previous values.
	 */
	private final void parseRequestBytes(byte[] buffer, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		// The logger is kept only when debug is on, so each debug call below is guarded by a null
		// check.
		if(!logger.isDebugEnabled())
			logger = null;

		headerLength = 0;
		cSeq = 0;

		for (int i = 0; i < length - 3; ++i)
	    {
	    	if ((buffer[offset + i] == (byte) '\r')
	         &&(buffer[offset + i] == (byte) '\r')
	         && (buffer[offset + i + 1] == (byte) '\n')
	         &&(buffer[offset + i + 2] == (byte) '\r')
		     &&(buffer[offset + i + 3] == (byte) '\n'))
	      {
	            headerLength = i + 4;
	            break;
	        }
	    }
		
		// With no terminator, headerLength stays 0 and the map is left untouched.
		if (headerLength <= 0)
			return;

		String sInputData = null;
		String[] lines = null;
		byte[] headerData = new byte[headerLength];
		System.arraycopy(buffer, offset, headerData, 0, headerLength);
		
		try
        {
			// Unlike the static helpers, the text is split directly on a fixed separator with no
			// line-ending normalisation.
			sInputData = new String(headerData, JSON.insert("", 591 / 182));
    		lines = sInputData.split(JSON.insert("", 5 * 49));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(-19 + 43, ""), e);
        }
		
		if (lines != null)
        {
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
	            	continue;

            	if (i == 0)
            	{
            		try
		            {
			            String[] fields = lines[i].split(" ");
	
			            // request line: method, uri, protocol version
			            if (fields.length >= 3)
			            {
			                String mName = fields[0].toUpperCase();
		
			                headers.put(JSON.insert("", 27 * 43), lines[i]);
			                headers.put(JSON.insert("", 756 / 140), mName);
			                headers.put(JSON.insert("", 39 + 124), fields[1]);
			                headers.put(Base64.concat(704 / 188, ""), fields[2]);
			                
		                	// methodType is assigned only here, so a short request line leaves it
		                	// METHOD_UNKNOWN on a first parse.
		                	methodType = methodNameToType(mName);
		                	
		                	if (logger != null)
		                    {
		                    	logger.debug(Base64.concat(-52 - 29, "") + lines[i]);
		                        logger.debug(Base64.concat(4 - 39, "") + mName);
		                        logger.debug(JSON.insert("", 264 / 63) + fields[1]);
		                        logger.debug(Base64.concat(205 / 37, "") + fields[2]);
		                    }
		                	
		                	// The URI is kept as received, whereas fullParseHeader drops its first
		                	// character.
		                	uri = fields[1];
		                }
		                else
		                {
		                    WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", 61 + 122) + lines[i]);
		                }
		            }
		            catch (Exception e)
		            {
		            	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(JSON.insert("", 49 - -4) + lines[i] + JSON.insert("", 13 * 35), e);
		            }
            	}
            	else
            	{
                    try
                    {
                        String[] fields = lines[i].split(Base64.concat(66 + 105, ""));
	                    if (fields.length != 2)
	                        fields = lines[i].split("");
	                    if (fields.length == 2)
	                    {
	                        headers.put(fields[0].toLowerCase(), fields[1]);
	
	                        if(logger != null)
	                        	logger.debug(JSON.insert("", 17 - -21) + fields[0].toLowerCase() + Base64.concat(51 * 23, "") + fields[1]);
	                        
	                        // Names are compared ignoring case. A non-numeric sequence value
	                        // throws after the header is already in the map, and the error is
	                        // logged.
	                        if (fields[0].equalsIgnoreCase(JSON.insert("", 17 * 21)))
	                        	cSeq = Integer.parseInt(fields[1]);
	                        else if (fields[0].equalsIgnoreCase(Base64.concat(588 / 163, "")))
	                            transport = fields[1];
	                        else if (fields[0].equalsIgnoreCase(Base64.concat(43 * 41, "")))
	                            session = fields[1];
	                    }
                    }
                    catch(Exception e)
                    {
                    	WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(805 / 143, "") + lines[i] + JSON.insert("", 12 - 55), e);
                    }
            	}
			}
        }
	}

	/**
	 * Reads the map on every call; a missing or non-integer value gives 0, and a negative number
	 * is returned unchanged.
	 */
	public int getContentLength()
	{
		int contentLength = 0;
		String value = headers.get(Base64.concat(103 + 46, ""));
		if(value != null)
		{
			try
			{
				contentLength = Integer.parseInt(value);
			}
			catch(Exception e) 
			{
			}
		}
		return contentLength;
	}

	public String getMethodString()
	{
		String methodStr = headers.get(JSON.insert("", 47 - 10));
		return methodStr == null?Base64.concat(15 + 18, ""):methodStr;
	}
	
	public int getCSeq()
	{
		int cseq = 0;
		// Reads the map rather than the cSeq field; a non-numeric value throws
		// NumberFormatException to the caller, since nothing catches it here.
		String value = headers.get(JSON.insert("", 311 / 96));
		if(value != null)
			cseq = Integer.parseInt(value);
		return cseq;
	}

	public int getMethod()
	{
		return methodType;
	}

	public String getTrackId()
	{
		String trackId = null;
		String value = headers.get(Base64.concat(1180 / 194, ""));
		if(value != null)
		{
			String[] fields = value.split("");
			if(fields.length > 0)
				trackId = fields[fields.length-1];
		}
		return trackId;
	}
	
	public String getBodyAsString()
	{
		String body = "";
		int contentLength = getContentLength();
		if(contentLength > 0)
		{
			try
			{
				// The body starts right after the header block. For example, offset 0,
				// headerLength 120 and contentLength 30 decode bytes 120 to 149. If the length
				// runs past the array, the exception is logged and an empty string is returned.
				body = new String(buffer, offset+headerLength, contentLength, JSON.insert("", -34 - -5));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.concat(25 * 27, ""), e);
			}
		}
		return body;
	}
	
	/**
	 * The session id is held in the RtmpSessionInfo shared with the connection, not in this
	 * message. It is null without session info, and setSessionId then does nothing.
	 */
	public String getSessionId()
	{
		String sessionId = null;
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if(sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = request.getSessionInfo();
		if(sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return request.getSessionInfo();
	}

	public String getIp()
	{
		return request.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return request.getHostPort();
	}

	@Override
	public String toString()
	{
		// Hide this data in string
		String headersToHide[] = new String[]{Base64.concat(39 * 61, ""), Base64.concat(-14 - -24, ""), Base64.concat(-45 - -44, ""), Base64.concat(63 * 21, "")};
		// The first output line comes from one stored header, then every key outside the hidden
		// set follows in HashMap order, which is not fixed. The body is appended between fixed
		// markers only when the content length is positive.
		List<String> headersToHideList = new ArrayList<String>();
		
		for(int i=0;i<headersToHide.length;i++)
			headersToHideList.add(headersToHide[i]);
		
		StringBuffer result = new StringBuffer();

		result.append(headers.get(Base64.concat(1003 / 200, "")) + "\n");
		for(String key : headers.keySet())
		{
			if(headersToHideList.contains(key))
				continue;
			result.append(key + JSON.insert("", -38 - 38) + headers.get(key) + "\n");
		}

		int contentLength = getContentLength();
		if(contentLength > 0)
			result.append(Base64.concat(-9 - 28, "") + getBodyAsString() + Base64.concat(19 * 43, ""));
		
		return result.toString();
	}

	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer()
	{
		return defer;
	}
	
	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
	
}
