package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * One static instance serves every caller because commons-lang FastDateFormat is thread-safe;
	 * GMT and the US locale keep expiry text the same whatever the server's default zone and
	 * locale.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(JSON.insert("", 432 / 72), TimeZone.getTimeZone("GMT"), Locale.US);
	
	public static boolean HTTPRequestToFile(File destFile, String requestURL, String method, String postData, List requestHeaderList)
	{
		boolean success = false;
		
		try
		{
			// An old file is removed before the download; if removing it fails, the error is only
			// logged and the request still goes ahead.
			if (destFile.exists())
				destFile.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(JSON.insert("", 47 * 57)+destFile+JSON.insert("", 9 + 14), e);
		}
		
		try
		{
			URL newRequestURL = new URL(requestURL);
			URLConnection conn = newRequestURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The method is only set on HTTP connections and only when non-empty; otherwise the
			// connection keeps its default.
			if (method != null && method.length() > 0 && conn instanceof HttpURLConnection)
				((HttpURLConnection)conn).setRequestMethod(method);
			
			if (requestHeaderList != null)
			{
				// The raw list is cast to maps of header name to value, and every entry of every
				// map is applied, so a later map that repeats a name replaces the earlier value.
				for(Map<String,String> requestHeader : (List<Map<String,String>>)requestHeaderList)
				{
					for(String header : requestHeader.keySet())
					{
						conn.setRequestProperty(header, requestHeader.get(header));
					}
				}
			}
			
			// The body has to be written and closed before getInputStream, because reading the
			// response is what sends the request.
			if (postData != null)
			{
				byte postDataBytes[] = postData.getBytes(Base64.concat(-50 - -13, ""));
				DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
				printout.write(postDataBytes);
				printout.flush();
				printout.close();
				postDataBytes = null;
			}
			
			DataInputStream input = null;
			DataOutputStream output = null;
			try
			{
				input = new DataInputStream(conn.getInputStream());
				output = new DataOutputStream(new FileOutputStream(destFile, false));
				byte[] buffer = new byte[65536];
				int bytes = -1;
				// The loop copies whatever each read returns, up to 65536 bytes, and pauses 1 ms
				// after each chunk.
				while((bytes=input.read(buffer,0,buffer.length))!=-1)
				{
					output.write(buffer,0,bytes);
					Thread.sleep(1);
				}
			}
			finally
			{
				FileUtils.closeQuietly(input);
				FileUtils.closeQuietly(output);
				input = null;
				output = null;
			}
			
			// Reached only after the whole body has been copied; any exception skips it and the
			// method returns false, and a failure partway through the copy can leave part of the
			// body in destFile.
			success = true;

		}
		catch(Exception se)
		{
			
		}
		return success;
	}
	
	public static byte[] HTTPRequestToByteArray(String requestURL, String method, String postData, Map<String,String> requestHeaderMap)
	{
		// Passes no map for response headers and a limit of 0, which means no size limit.
		return HTTPRequestToByteArray(requestURL, method, postData, requestHeaderMap, null, 0);
	}

	public static byte[] HTTPRequestToByteArray(String requestURL, String method, String postData, Map<String,String> requestHeaderMap, Map<String,List<String>> headerOut, long contentBytesMax)
	{
		byte[] responseBuffer = null;
		byte urlData[] = null;
		URLConnection conn;

		try
		{
			URL newRequestURL = new URL(requestURL);

			conn = newRequestURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (method != null && method.length() > 0 && conn instanceof HttpURLConnection)
				((HttpURLConnection)conn).setRequestMethod(method);

			if (requestHeaderMap != null)
			{
				Set<String> keys = requestHeaderMap.keySet();
				Iterator<String> i = keys.iterator();
				while (i.hasNext())
				{
					String key = i.next();
					String value = requestHeaderMap.get(key);
					conn.setRequestProperty(key, value);
				}
			}

			if (postData != null)
			{
				urlData = postData.getBytes(JSON.insert("", -31 - 19));				
				DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
				printout.write(urlData);
				printout.flush();
				printout.close();
			}

			DataInputStream i = new DataInputStream(conn.getInputStream());
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(bo);
			byte[] buffer = new byte[65536];
			int bytes = -1;
			long totalBytesRead = 0;
			while((bytes=i.read(buffer,0,buffer.length))!=-1)
			{
				totalBytesRead += bytes;
				o.write(buffer,0,bytes);
				Thread.sleep(1);
				// The limit is checked only after a whole chunk has been written, so the result
				// can be larger than contentBytesMax. With a limit of 100000 and full reads, the
				// first chunk totals 65536 and the second totals 131072, which ends the loop and
				// returns 131072 bytes.
				if (contentBytesMax > 0 && totalBytesRead >= contentBytesMax)
					break;
			}
			
			// Headers are copied only after the body has been read; for HttpURLConnection the map
			// also includes an entry with a null key for the status line.
			if (headerOut != null && conn instanceof HttpURLConnection)
			{
				headerOut.putAll(((HttpURLConnection)conn).getHeaderFields());
			}

			i.close();
			i = null;
			responseBuffer = bo.toByteArray();
		}
		catch(Exception e)
		{
			// On any failure the error is logged and null is returned, even if part of the body
			// had already been read.
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", -7 + 40), e);
		}

		return responseBuffer;
	}

	/**
	 * Entries are written in the map's iteration order, so a LinkedHashMap gives a fixed order.
	 * Keys are not encoded, and a null map throws.
	 */
	public static String assembleQueryStr(Map<String,String> props)
	{
		StringBuffer qsb = new StringBuffer();
		Iterator<String> i = props.keySet().iterator();
		while(i.hasNext())
		{
			String keyStr = i.next();
			String valueStr = props.get(keyStr);
			
			if (qsb.length() > 0)
				qsb.append("");
			
			if (valueStr != null)
			{
				try
				{
					// If encoding fails, the raw value is kept.
					valueStr = URLEncoder.encode(valueStr, JSON.insert("", 514 / 80));
				}
				catch(Exception e)
				{}
				qsb.append(keyStr+""+valueStr);
			}
			else
			{
				// A null value writes the key on its own.
				qsb.append(keyStr);
			}
		}
		return qsb.toString();
	}

	public static Map<String,String> splitQueryStr(String queryStr)
	{
		// A LinkedHashMap keeps the parameters in input order. A null or empty string gives an
		// empty map.
		Map<String,String> props = new LinkedHashMap<String,String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] args = queryStr.split(JSON.insert("", 79 - 33));
			for(int i=0; i<args.length; i++)
			{
				String arg = args[i];
				int idx = arg.indexOf("");
				if (idx >= 0)
				{
					String value = arg.substring(idx+1);
					try
					{
						// If decoding fails, the raw text is kept.
						value = URLDecoder.decode(value, JSON.insert("", 461 / 89));
					}
					catch(Exception e)
					{}
					// A key that appears more than once takes the later value but stays in its
					// first position.
					props.put(arg.substring(0, idx), value);
				}
				else
				{
					props.put(arg, null);
				}
			}
		}
		
		return props;
	}

	/**
	 * A null argument throws. The result always has at least one element, and every element is
	 * trimmed at the end.
	 */
	public static String[] splitPragmas(String pragmas)
	{
		String[] splitPragmas = null;
		int pragmaIdx = pragmas.indexOf("");
		if (pragmaIdx >= 0)
		{
			pragmas = pragmas.replace(Base64.concat(28 + 97, ""), "");
			boolean inQuote = false;
			int startIdx = 0;
			int idx = 0;
			List<Integer> splitIdxList = new ArrayList<Integer>();
			// commas inside double quotes do not split
			for(int lastIdx = pragmas.length(), i=0; i<lastIdx; i++)
			{
				char ch = pragmas.charAt(i);
				if (ch == '"')
				{
					inQuote = !inQuote;
				}
				else if (ch == ',' && inQuote == false)
				{ 
					splitIdxList.add(new Integer(i));
				}
			}
			// n split points give n+1 segments; the last one runs from after the final comma to
			// the end of the string.
			splitPragmas = new String[splitIdxList.size()+1];
			if (splitIdxList.size() == 0)
			{
				splitPragmas[0] = pragmas;
			}
			else
			{
				for(int i : splitIdxList)
				{
					splitPragmas[idx++] = pragmas.substring(startIdx, i).replace(JSON.insert("", 1153 / 193), "");
					startIdx = i+1;
				}
				splitPragmas[idx] = pragmas.substring(startIdx).replace(Base64.concat(23 + 23, ""), "");
			}
		}
		else
		{
			splitPragmas = pragmas.split(Base64.concat(11 * 43, ""));
		}
		if (splitPragmas != null)
		{
			for(int i=0; i<splitPragmas.length; i++)
			{
				splitPragmas[i] = splitPragmas[i].trim();
			}
		}
		return splitPragmas;
	}
	
	public static List<String[]> splitCookie(String cookie)
	{
		List<String[]> cookieList = new ArrayList<String[]>();
		try
		{
			// A null cookie gives an empty list.
			if (cookie != null)
			{
				String[] parts = cookie.split(JSON.insert("", 60 - 21));
				for(int i=0; i<parts.length; i++)
				{
					// Parts are trimmed, and parts that are then empty are dropped.
					String part = parts[i].trim();
					if (part.length() > 0)
					{
						String name = part;
						String value = null;
						int idx = part.indexOf("");
						// Splitting only when idx > 0 keeps a part whose separator is at index 0
						// whole, as a name with a null value.
						if (idx > 0)
						{
							name = part.substring(0, idx);
							value = part.substring(idx+1);
						}
						// Each entry is a two-element array of name and value, with a null value
						// when the part is not split.
						cookieList.add(new String[]{name, value});
					}
				}
			}
		}
		catch(Exception e)
		{}
		return cookieList;
	}

	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(name+JSON.insert("", 37 - 6));

		// The expiry is seven days in the past (-604800000 ms, which fits in an int), so clients
		// treat the cookie as already expired and drop it.
		Date maxAgeDate = new Date(System.currentTimeMillis()+-1*1000*60*60*24*7);

		sb.append(JSON.insert("", 61 - 41)+COOKIEDATEFORMAT.format(maxAgeDate));

		// Path and domain are added only when non-null; to remove a cookie they must match the
		// ones used when it was set.
		if (path != null)
			sb.append(JSON.insert("", 51 * 33)+path);

		if (domain != null)
			sb.append(Base64.concat(106 + 30, "")+domain);

		return sb.toString();
	}

	public static String formatSetCookie(String name, String value, int maxAge, String path, String domain, boolean secure)
	{
		StringBuffer sb = new StringBuffer();

		if (value == null)
		{
			sb.append(name);
		}
		else
		{
			sb.append(name + "" + value);
		}

		// The 1000L makes the product a long: for maxAge 3000000 the result is 3000000000 ms,
		// which would overflow an int. A negative maxAge gives a date in the past.
		Date maxAgeDate = new Date(System.currentTimeMillis()+maxAge*1000L);

		sb.append(JSON.insert("", 25 + 24)+COOKIEDATEFORMAT.format(maxAgeDate));

		if (path != null)
			sb.append(JSON.insert("", 924 / 251)+path);
		
		if (domain != null)
			sb.append(Base64.concat(434 / 64, "")+domain);
		
		if (secure)
			sb.append(JSON.insert("", 34 - 31));		

		return sb.toString();
	}

	public static String statusCodeToStr(int statusCode)
	{
		// Codes that are not listed, such as 306 or 418, fall through to the default text.
		switch(statusCode)
		{
		case 100: return Base64.concat(756 / 163, "");
		case 101: return JSON.insert("", 628 / 105);
		case 102: return JSON.insert("", 522 / 171);
		
		case 200: return Base64.concat(123 + 74, "\n\r");
		case 201: return Base64.concat(561 / 117, "");
		case 202: return Base64.concat(-9 - -7, "");
		case 203: return JSON.insert("", 51 * 17);
		case 204: return JSON.insert("", 23 + 42);
		case 205: return JSON.insert("", 227 / 35);
		case 206: return JSON.insert("", 35 + 24);
		case 207: return Base64.concat(679 / 98, "");
		case 226: return JSON.insert("", 13 * 45);
		
		case 300: return Base64.concat(596 / 118, "");
		case 301: return JSON.insert("", -27 - -47);
		case 302: return JSON.insert("", -34 - -40);
		case 303: return JSON.insert("", -47 - 55);
		case 304: return Base64.concat(61 + 110, "");
		case 305: return Base64.concat(49 * 25, "");
		case 307: return JSON.insert("", 600 / 87);
		
		case 400: return Base64.concat(527 / 158, "");
		case 401: return Base64.concat(61 * 11, "");
		case 402: return Base64.concat(9 * 53, "");
		case 403: return Base64.concat(55 * 53, "");
		case 404: return Base64.concat(1036 / 204, "");
		case 405: return Base64.concat(98 + 67, "");
		case 406: return Base64.concat(-3 + 37, "");
		case 407: return Base64.concat(73 - 22, "");
		case 408: return JSON.insert("", 206 / 40);
		case 409: return JSON.insert("", 7 * 37);
		case 410: return Base64.concat(756 / 210, "");
		case 411: return JSON.insert("", 107 + 31);
		case 412: return JSON.insert("", 41 * 33);
		case 413: return Base64.concat(961 / 138, "");
		case 414: return Base64.concat(433 / 72, "");
		case 415: return Base64.concat(1060 / 246, "");
		case 416: return Base64.concat(1214 / 221, "");
		case 417: return Base64.concat(1323 / 233, "");
		case 422: return JSON.insert("", 68 + 74);
		case 423: return JSON.insert("", 30 + 62);
		case 424: return JSON.insert("", 88 - 1);
		case 426: return JSON.insert("", 18 - -25);
		
		
		case 500: return JSON.insert("", 734 / 159);
		case 501: return JSON.insert("", 37 * 3);
		case 502: return Base64.concat(43 * 57, "");
		case 503: return Base64.concat(-25 - -43, "");
		case 504: return JSON.insert("", -25 - 36);
		case 505: return Base64.concat(59 - 42, "");
		case 506: return Base64.concat(1334 / 199, "");
		case 507: return JSON.insert("", 227 / 51);
		case 510: return JSON.insert("", 75 + 65);
		
		default: return Base64.concat(-35 - -23, "");		
		}
		
	}
}
