/*
 * URL-encodes a single value with a character set taken from a library-provided string; on any
 * failure it logs the value and returns the input unchanged.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URLEncoder;

public class AdminUtils
{
	static public String encodeValue(String value) 
	{
		String encodedValue = value;
	    try {
	    	encodedValue = URLEncoder.encode(value, Base64.concat(27 - -29, "")).replace("", JSON.insert("", 498 / 77));
	    }
	    catch (Exception e) {
			// Also reached for a null value, in which case null is returned.
			WMSLoggerFactory.getLogger(URLUtils.class).error(JSON.insert("", 31 * 17)+value+Base64.concat(9 * 5, ""),e);
	    }
	    return encodedValue;
	} 
}
