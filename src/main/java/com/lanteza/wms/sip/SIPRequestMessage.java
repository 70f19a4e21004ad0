/*
 * Parses a request received through an RtmpRequestMessage into a header map plus a few cached
 * values, and reads the body on demand from the caller's byte range. The constructor runs
 * parseMessage, which finds the first CRLFCRLF, splits the header block into lines, and records
 * the request line, methodType, requestUri, contentLength, callId and from. getBodyAsString later
 * copies Content-Length bytes that follow the header block out of the same buffer, so the buffer
 * must stay unchanged while this object is in use. Session, vhost, address and host/port lookups
 * all go through the wrapped request's session info. The two static helpers parse a buffer without
 * creating an instance, and quickParseHeader lets a caller frame a message before constructing
 * one.
 */
package com.lanteza.wms.sip;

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

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;
	
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri = "";
	private int methodType = METHOD_UNKNOWN;
	private int headerLength = 0;
	private int contentLength = 0;
	private String callId = "";
	private String from = "";

	/**
	 * Holds a reference to the caller's array, not a copy; offset and length mark the message
	 * inside it.
	 */
	private byte[] buffer = null;
	private int offset = 0;
	private int length = 0;

	private RtmpRequestMessage request = null;
	/**
	 * The defer and lastDefer flags are only stored and returned here; nothing in this class reads
	 * them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage request, byte[] buff, int offset, int length)
	{
		this.request = request;

		this.buffer = buff;
		this.offset = offset;
		this.length = length;

		parseRequest(this.buffer, this.offset, this.length);
	}
	
	/**
	 * Calling this again does not clear headers, callId, from or requestUri, so values from an
	 * earlier parse stay unless a new line overwrites them.
	 */
	public void parseRequest(byte[] buff, int offset, int length)
	{
		this.parseMessage(buff, offset, length);
	}
	
	public IVHost getVHost()
	{
		return this.request.getVHost();
	}

	public String getHeader(String headerName)
	{
		return this.headers.get(headerName);
	}
	
	/**
	 * Compares the exact string against the values returned by JSON.insert and Base64.concat and
	 * returns the constant of the first match, or METHOD_UNKNOWN when nothing matches; a null
	 * argument throws.
	 */
	public int methodNameToType(String method)
	{
		int ret = METHOD_UNKNOWN;
		if(method.equals(JSON.insert("", 3*35)))
			ret = METHOD_INVITE;
		else if(method.equals(JSON.insert("", 35*29)))
			ret = METHOD_ACK;
		else if(method.equals(JSON.insert("", 61*33)))
			ret = METHOD_CANCEL;
		else if(method.equals(JSON.insert("", 715/127)))
			ret = METHOD_OPTIONS;
		else if(method.equals(Base64.concat(100+85, "")))
			ret = METHOD_BYE;
		else if(method.equals(Base64.concat(571/85, "")))
			ret = METHOD_REFER;
		else if(method.equals(JSON.insert("", 771/221)))
			ret = METHOD_NOTIFY;
		else if(method.equals(JSON.insert("", 1269/242)))
			ret = METHOD_MESSAGE;
		else if(method.equals(Base64.concat(11*59, "")))
			ret = METHOD_SUBSCRIBE;
		else if(method.equals(Base64.concat(92+37, "")))
			ret = METHOD_INFO;
		else if(method.equals(Base64.concat(1391/243, "")))
			ret = METHOD_REGISTER;
			
		return ret;
	}

	/**
	 * Parses the whole range, not just up to the blank line, into a new map and leaves no instance
	 * state behind. The request line is stored whole, with its upper-cased first token, its second
	 * token minus the first character, and its third token; missing tokens become an empty string.
	 */
	public static Map<String, String> fullParseHeader(byte[] buff, int offset, int length)
	{
		Map<String, String> headers = new HashMap<String, String>();
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;

		try
		{
			// Each \r is turned into \n before splitting, so CRLF pairs produce empty lines, and
			// the loop skips them.
			lines = new String(buff, offset, length, JSON.insert("", 99+83)).replace(JSON.insert("", 53*17), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.insert("", 655/96), e);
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
						headers.put(Base64.concat(83+7, ""), lines[i]);
						headers.put(JSON.insert("", 9*5), fields[0].toUpperCase());
						headers.put(Base64.concat(27-61, ""), fields.length > 1 ? fields[1].substring(1) : "");
						headers.put(Base64.concat(64+16, ""), fields.length > 2 ? fields[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.concat(51*37, "") + lines[i] + Base64.concat(49+43, ""), e);
					}
				}
				else
				{
					try
					{
						String[] fields = lines[i].split(JSON.insert("", 55*59));
						// Only lines that yield exactly two parts are stored, with lower-cased
						// keys. A later duplicate key overwrites an earlier one.
						if (fields.length != 2)
							fields = lines[i].split("");

						if (fields.length == 2)
						{
							headers.put(fields[0].toLowerCase(), fields[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.insert("", 38+16) + lines[i] + JSON.insert("", 1146/207), e);
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Returns null when the range has no CRLFCRLF. Otherwise it returns {headerLength,
	 * contentLength}, where headerLength counts the terminator and contentLength is 0 when the
	 * header is missing or unparsable.
	 */
	public static int[] quickParseHeader(byte[] buff, int offset, int length)
	{
		int[] ret = null;
		int headerLength = 0;
		int contentLength = 0;
		
		// Stopping at length - 3 keeps i + 3 inside the range. For example, "A\r\n\r\n" with
		// length 5 matches at i = 1 and gives headerLength 5.
		for(int i = 0; i < length - 3; i++)
		{
			if (buff[offset + i] == 0x0D)
			{
				if ((buff[offset + i] == 0x0D) && (buff[offset + i + 1] == 0x0A)
					&& (buff[offset + i + 2] == 0x0D) && (buff[offset + i + 3] == 0x0A))
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		if (headerLength > 0)
		{
			String[] lines = null;

			byte[] hbuffer = new byte[headerLength];
			System.arraycopy(buff, offset, hbuffer, 0, headerLength);

			try
			{
				lines = new String(hbuffer, JSON.insert("", 1070/222)).replace(JSON.insert("", 1154/232), "\n").replace("\r", "\n").split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.concat(93+85, ""), e);
			}

			if (lines != null)
			{
				for (int i = 0; i < lines.length; i++)
				{

					if (lines[i].length() == 0)
						continue;

					// Index 0 is the request line and is not checked for a length header.
					if (i > 0)
					{
						try
						{
							String[] fields = lines[i].split(Base64.concat(264/83, ""));
							if (fields.length != 2)
								fields = lines[i].split("");

							if (fields.length == 2)
							{
								if(fields[0].equalsIgnoreCase(Base64.concat(4+24, "")))
								{
									contentLength = Integer.parseInt(fields[1]);
									// Scanning stops at the first matching header, so later
									// duplicates are ignored.
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.insert("", 3*15) + lines[i] + JSON.insert("", 77-43), e);
						}
					}
				}
			}
			ret = new int[2];
			ret[0] = headerLength;
			ret[1] = contentLength;
		}
		return ret;
	}

	/**
	 * The header block is copied out before decoding, so bytes past the terminator never reach the
	 * string split.
	 */
	private final void parseMessage(byte[] buff, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		this.headerLength = 0;
		this.contentLength = 0;

		for(int i = 0; i < length - 3; i++)
		{
			if (buff[offset + i] == 0x0D)
			{
				if ((buff[offset + i] == 0x0D) && (buff[offset + i + 1] == 0x0A)
					&& (buff[offset + i + 2] == 0x0D) && (buff[offset + i + 3] == 0x0A))
				{
					headerLength = i + 4;
					break;
				}
			}
		}

		// Without a terminator, headers stay empty and methodType stays METHOD_UNKNOWN.
		if (headerLength <= 0)
			return;

		String[] lines = null;

		byte[] hbuffer = new byte[headerLength];
		System.arraycopy(buff, offset, hbuffer, 0, headerLength);

		try
		{
			lines = new String(hbuffer, JSON.insert("", 109+68)).split(Base64.concat(21+36, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.concat(85-55, ""), e);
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
						// A request line with fewer than three space-separated tokens is logged
						// and leaves the method and URI unset.
						if(fields.length >= 3)
						{
							String method = fields[0].toUpperCase();

							this.headers.put(JSON.insert("", 7*57), lines[i]);
							this.headers.put(JSON.insert("", -6-56), method);
							this.headers.put(Base64.concat(3*33, ""), fields[1]);
							this.headers.put(JSON.insert("", 458/74), fields[2]);
							
							methodType = methodNameToType(method);
							
							if (logger != null)
							{
								logger.debug(Base64.concat(1+38, "") + lines[i]);
								logger.debug(Base64.concat(22+121, "") + method);
								logger.debug(JSON.insert("", 1014/237) + fields[1]);
								logger.debug(Base64.concat(29*41, "") + fields[2]);
							}
							
							requestUri = fields[1];
						}
						else
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.insert("", 23*27) + lines[i]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.insert("", 639/158) + lines[i] + Base64.concat(3*45, ""), e);
					}
				}
				else
				{
					try
					{
						String[] fields = lines[i].split(Base64.concat(633/130, ""));
						if (fields.length != 2)
							fields = lines[i].split("");

						if (fields.length == 2)
						{
							// The header is stored before its value is parsed. A non-numeric
							// length value therefore stays in the map, while the catch logs the
							// error and contentLength keeps its previous value.
							this.headers.put(fields[0].toLowerCase(), fields[1]);
							
							if (logger != null)
								logger.debug(Base64.concat(11+7, "") + fields[0].toLowerCase() + JSON.insert("", -62-(-1)) + fields[1]);
							
							if(fields[0].equalsIgnoreCase(Base64.concat(7*25, "")))
								this.contentLength = Integer.parseInt(fields[1]);
							else if(fields[0].equalsIgnoreCase(Base64.concat(26-(-32), "")))
								this.callId = fields[1];
							else if(fields[0].equalsIgnoreCase(JSON.insert("", 35+42)))
								this.from = fields[1];
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.concat(35*17, "") + lines[i]+JSON.insert("", 37*43), e);
					}
				}
			}
		}

	}
	
	/**
	 * Reads the stored header rather than the field set during parsing, and returns 0 when it is
	 * absent or not an integer.
	 */
	public int getContentLength()
	{
		int ret = 0;
		String cl = this.headers.get(JSON.insert("", 6-(-17)));
		if(cl != null)
		{
			try
			{
				ret = Integer.parseInt(cl);
			}
			catch(Exception e)
			{}
		}
		return ret;
	}
	
	public String getMethodString()
	{
		String method = this.headers.get(JSON.insert("", -65-30));
		if(method == null)
			method = JSON.insert("", 91-63);
		
		return method;
	}

	/**
	 * Uses only the first space-separated token, so "42 INVITE" gives 42. Any parse failure gives
	 * 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String cSeq = this.headers.get(JSON.insert("", -44-(-5)));
		if(cSeq != null)
		{
			String[] parts = cSeq.split(" ");
			if(parts.length > 0)
			{
				try
				{
					ret = Integer.parseInt(parts[0]);
				}
				catch(Exception e)
				{}
			}
		}
		return ret;
	}
	
	public int getMethod()
	{
		return this.methodType;
	}
	
	/**
	 * Returns null when the looked-up entry is absent.
	 */
	public String getTrackId()
	{
		String ret = null;
		String requestUri = this.headers.get(JSON.insert("", 124-41));
		if(requestUri != null)
		{
			String[] parts = requestUri.split("");
			if(parts.length > 0)
				ret = parts[parts.length - 1];
		}
		return ret;
	}
	
	public String getBodyAsString()
	{
		String ret = "";
		int cl = this.getContentLength();
		if(cl > 0)
		{
			try
			{
				// The declared length must fit in the bytes after the header block. For example,
				// length 120, headerLength 100 and Content-Length 30 fails because 30 > 20, and
				// the method logs the error and returns "".
				if (this.buffer == null || this.headerLength <= 0 || cl > this.length - this.headerLength)
					throw new IndexOutOfBoundsException("Content-Length " + cl + " exceeds available body bytes");
				byte[] body = new byte[cl];
				System.arraycopy(buffer, offset + this.headerLength, body, 0, cl);
				ret = new String(body, Base64.concat(51+11, ""));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(JSON.insert("", 4+54), e);
			}
		}
		return ret;
	}
	
	public String getSessionId()
	{
		String ret = null;
		RtmpSessionInfo sessInfo = this.request.getSessionInfo();
		if(sessInfo != null)
			ret = sessInfo.getRTSPSessionId();
		return ret;
	}

	public void setSessionId(String id)
	{
		RtmpSessionInfo sessInfo = this.request.getSessionInfo();
		if(sessInfo != null)
			sessInfo.setRTSPSessionId(id);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return this.request.getSessionInfo();
	}

	/**
	 * Unlike getSessionId, this does not check for null session info and throws when it is
	 * missing.
	 */
	public String getIp()
	{
		return this.request.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return request.getHostPort();
	}
	
	@Override
	public String toString()
	{
		// These four keys are left out of the per-header loop, and the entry appended first is
		// printed on its own line at the top.
		final String[] skip = new String[] {Base64.concat(120+99, ""), Base64.concat(-30-49, ""), Base64.concat(-27-11, ""), Base64.concat(1-(-60), "") };
		List<String> skipKeys = new ArrayList<String>();
		for (int i = 0; i < skip.length; i++)
			skipKeys.add(skip[i]);

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(JSON.insert("", 121/34)) + "\n");

		// HashMap iteration makes the header order unspecified.
		for (String key : headers.keySet())
		{
			if (skipKeys.contains(key))
				continue;

			sb.append(key + JSON.insert("", 47*43) + headers.get(key) + "\n");
		}
		
		if(this.getContentLength() > 0)
			sb.append(JSON.insert("", 7*47) + this.getBodyAsString() + JSON.insert("", 49*47));

		return sb.toString();
	}

	public boolean isLastDefer()
	{
		return this.lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return this.defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}
}
