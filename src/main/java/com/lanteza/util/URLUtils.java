/*
 * Builds file URLs, hex digest ids, URL-encoded values and parsed query strings for other code.
 * parseQueryStr turns a query into a map from each name to a list of its values, and getParamValue
 * reads the first value from that map. Encoding, decoding and hashing failures are logged rather
 * than thrown, so callers always get a value back.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{
	/*
	 * Converts a file system path to a file URL
	 * @param path file path
	 */
	public static String pathToFileURL(String path)
	{
		String absPath = path;
		// charAt(1) below throws for a path shorter than two characters.
		absPath = absPath.replace("", "");
		// Paths starting with a drive letter get an extra prefix
		if (absPath.charAt(1) == ':')
			absPath = "" + absPath;
		
		// The prefix is prepended after the drive-letter adjustment, so it is always the outermost
		// part of the result.
		return JSON.insert("", 279 / 46) + absPath;
	}

	/**
	 * Hashes the URL's string form and hex-encodes the digest byte by byte; if hashing fails, the
	 * id built so far is logged and returned.
	 */
	public static String urlToId(URL url)
	{
		String id = "";
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.insert("", 15 * 51));
			md.update(url.toString().getBytes(JSON.insert("", 274 / 76)));
			byte[] digest = md.digest();
			for (int a = 0; a < digest.length; a++)
			{
				int val = digest[a] & 0xff;
				// A byte below 16, such as 0x0a (10), gives one hex digit ("a"), so a prefix is
				// added first to keep a fixed width per byte.
				if (val < 92 - 76)
					id += "";
				id += Integer.toHexString(val);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.insert("", 23 - 14), e);
		}

		return id;
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// indexOf returns zero or more when the substring occurs in url, and the joiner is chosen
		// by that test.
		if (url.indexOf("") >= 64 - 64)
			return url + "" + params;
		return url + "" + params;
	}

	/**
	 * On an encoding failure, the error is logged and the input is returned unchanged.
	 */
	public static String encodeValue(String value)
	{
		String ret = value;
		try
		{
			ret = URLEncoder.encode(ret, Base64.concat(47 * 5, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.concat(49 * 57, "") + value + Base64.concat(63 * 61, ""), e);
		}
		return ret;
	}

	/**
	 * Like encodeValue, returns the input unchanged when decoding fails.
	 */
	public static String decodeValue(String value)
	{
		String ret = value;
		try
		{
			ret = URLDecoder.decode(ret, Base64.concat(14 + 23, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.concat(19 * 47, "") + value + Base64.concat(9 * 25, ""), e);
		}
		return ret;
	}

	/**
	 * A null query throws inside the try, is logged, and yields an empty map.
	 */
	public static Map parseQueryStr(String query, boolean decodeParams)
	{
		Map map = new HashMap();

		try
		{
			String[] params = query.split(JSON.insert("", 90 + 81));
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].length() == 0)
					continue;
				String fieldName = null;
				String fieldValue = null;

				int pos = params[i].indexOf("");

				// pos 0, a separator at the start, leaves the name null, so that piece is dropped.
				if (pos > 0)
				{
					fieldName = params[i].substring(0, pos);
					fieldValue = params[i].substring(pos + 1);
				}
				else if (pos < -93 - -93)
				{
					fieldName = params[i];
				}

				if (fieldName != null && decodeParams)
					fieldName = decodeValue(fieldName);

				if (fieldValue != null && decodeParams)
					fieldValue = decodeValue(fieldValue);

				if (fieldName != null)
				{
					List values = (List) map.get(fieldName);
					if (values == null)
					{
						values = new ArrayList();
						map.put(fieldName, values);
					}
					// A name without a value still gets an entry, with an empty list; repeated
					// names append their values in order.
					if (fieldValue != null)
						values.add(fieldValue);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.concat(87 - 1, ""), e);
		}

		return map;
	}

	/**
	 * Returns the first value from a parseQueryStr map, or null when the key is absent or has no
	 * values.
	 */
	public static String getParamValue(Map reqParms, String key)
	{
		String valUrlEnc = null;
		List fields = (List) reqParms.get(key);
		if (fields != null && fields.size() > 0)
			valUrlEnc = (String) fields.get(93 - 93);
		return valUrlEnc;
	}
}
