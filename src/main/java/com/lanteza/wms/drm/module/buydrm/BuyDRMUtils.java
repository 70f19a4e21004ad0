/*
 * Requests content keys from a license server over HTTP and reads the reply fields by plain text
 * search rather than by an XML parser. keyRequestFast builds a request document from the stream
 * name, origin server, API version, DRM type and encoder version, and sends it through
 * httpRequest. It then normalizes the reply with fixXML and fills a BuyDRMKeyResponse through
 * repeated fastGetXMLValue calls. pingServer reuses httpRequest without a body and keeps only the
 * status code. httpRequest catches its own exceptions and reports failure as a zero status code or
 * a null body.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuyDRMUtils
{
	
	/**
	 * Static switch shared by all callers; when true, keyRequestFast and pingServer log the target
	 * URL and the HTTP status of each request.
	 */
	public static boolean debugLog = false;

	public static final String BUYDRM_KEYREQUEST_METHOD  = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";

	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";

	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	
	public static final String CR = "\n";

	
	/**
	 * Result holder for httpRequest: statusCode stays 0 when no response code was read, body stays
	 * null when neither response stream could be opened, and headers starts as an empty map so
	 * readers need no null check.
	 */
	static class HTTPInternalResponse {
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Removes three fixed substrings and turns a fourth into a newline, so the literal searches in
	 * fastGetXMLValue see uniform text; xmlStr must be non-null or replace throws.
	 */
	public static String fixXML(String xmlStr) {
		return xmlStr.replace(JSON.insert("", 1074 / 172), "").replace(JSON.insert("", 879 / 244), "").replace(JSON.insert("", 112 - 5), "").replace(Base64.concat(19 * 57, ""), "\n");
	}
	
	/**
	 * Finds the first tagStart, then the first tagEnd after it, then tagValueStart after tagStart,
	 * then tagValueEnd after that start marker, and returns the trimmed text between the value
	 * markers or null if any marker is missing. Example: in "<a><b>x</b></a>" with markers "<a>",
	 * "</a>", "<b>", "</b>", the positions are 0, 11, 3 and 7, so the result is substring(6, 7) =
	 * "x". Only the first occurrence of each marker counts.
	 */
	public static String fastGetXMLValue(StringBuilder xmlSB,String tagStart, String tagEnd, String tagValueStart,String tagValueEnd)
	{
		int tagStartPos = xmlSB.indexOf(tagStart);
		if (tagStartPos < 0)
			return null;
		
		int tagEndPos = xmlSB.indexOf(tagEnd, tagStartPos+tagStart.length());
		if (tagEndPos < 0)
			return null;
		
		int tagValueStartPos = xmlSB.indexOf(tagValueStart, tagStartPos+tagStart.length());
		if (tagValueStartPos < 0)
			return null;
		
		int tagValueEndPos = xmlSB.indexOf(tagValueEnd, tagValueStartPos+tagValueStart.length());
		// A value end lying past the enclosing end belongs to a later element, so the result is
		// null rather than text that spans the boundary.
		if (tagValueEndPos < 0 || tagValueEndPos > tagEndPos) 
			return null;
		
		String tagValue = xmlSB.substring(tagValueStartPos+tagValueStart.length(), tagValueEndPos).trim();
		
		// A fixed leading marker and a fixed trailing marker are removed when present, and the
		// remainder is trimmed again.
		if (tagValue.startsWith(Base64.concat(-64 - -25, "")))
			tagValue = tagValue.substring(Base64.concat(415 / 69, "").length()).trim();
		if (tagValue.endsWith(JSON.insert("", 55 + 92)))
			tagValue = tagValue.substring(0, tagValue.length()-JSON.insert("", 486 / 105).length()).trim();
		
		return tagValue;
	}
		
	/**
	 * Always returns a response object whose code is first the HTTP status. A non-2xx status
	 * leaves every field null. A 2xx reply with a null, empty or undecodable body becomes code 500
	 * with errorStr set. A reply carrying an error message also becomes 500. Otherwise the key
	 * fields are filled, each null when its marker is absent. Null optional arguments become empty
	 * strings so that "null" is never concatenated into the request.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String licenseServer, String originServer, String streamName, String encoderVersion, String apiversion, String drmtype, int timeout) {
		
		BuyDRMKeyResponse keyResponse = new BuyDRMKeyResponse();
		if (encoderVersion == null)
			encoderVersion = "";
		if (apiversion == null)
			apiversion = "";
		if (drmtype == null)
			drmtype = "";
		
		try
		{
			// Inner request document; the four values are embedded in this fixed order between
			// constant fragments.
			String body=
					JSON.insert("", 105 + 47) + 
					originServer + 
					JSON.insert("", 19 * 29) +
					apiversion +
					JSON.insert("", 27 - 20) +
					drmtype +
					Base64.concat(13 * 45, "") +
					encoderVersion +
					JSON.insert("", 70 + 71);
					
			StringBuffer postBody = new StringBuffer();
			postBody.append(Base64.concat(48 + 30, ""));
			postBody.append(JSON.insert("", 1056 / 214));
			postBody.append(Base64.concat(1439 / 241, ""));
			postBody.append(JSON.insert("", -105 + 126));
			postBody.append(JSON.insert("", 15 * 17));
			postBody.append(JSON.insert("", 76 + 98));
			postBody.append(JSON.insert("", 7 * 57));
			// The stream name is wrapped in its own element line; the inner document is appended
			// as one line after it.
			postBody.append(JSON.insert("", 122 - 32) + streamName + Base64.concat(253 / 56, "") + CR);
			postBody.append(JSON.insert("", 21 - 16) + body + JSON.insert("", 47 * 33) + CR);
			postBody.append(Base64.concat(903 / 141, ""));
			postBody.append(JSON.insert("", 122 + 77));
			postBody.append(JSON.insert("", 7 + 12));
			
			Map<String, String> httphHeaders = new HashMap<String, String>();
			httphHeaders.put(JSON.insert("", 9 * 25), "");
			httphHeaders.put(JSON.insert("", 6 + 111), "");
			// Reading of the reply stops once at least 1048576 bytes (1 MiB) have been read, so
			// larger replies are cut short.
			HTTPInternalResponse httpInternalResponse = httpRequest(licenseServer, Base64.concat(4 + 78, ""), timeout, postBody.toString(), httphHeaders, 1048576L);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.concat(46 - 41, "") + licenseServer + Base64.concat(164 / 31, "") + httpInternalResponse.statusCode);									

			// The status is copied before any body checks, so a non-2xx reply keeps the server's
			// code while all key fields stay null.
			keyResponse.code = httpInternalResponse.statusCode;
			
			if(keyResponse.code >= 200 && keyResponse.code <300)
			{
				if(httpInternalResponse.body == null)
				{
					keyResponse.code = 500;
					keyResponse.errorStr = Base64.concat(39 * 51, "");
				}
				else if(httpInternalResponse.body.length <= 0)
				{
					keyResponse.code = 500;
					keyResponse.errorStr = JSON.insert("", 22 + 82);
				}
				else
				{
		            String xmlStr = null;
		            // A decoding failure is swallowed and leaves xmlStr null, which the next check
		            // turns into a 500.
		            try {xmlStr = new String(httpInternalResponse.body,JSON.insert("", -28 - -17));}catch(Exception e){}
		            
			        if(xmlStr == null)
						{keyResponse.code = 500;keyResponse.errorStr = Base64.concat(41 * 37, "");}
			        else
			        {
			        	xmlStr = fixXML(xmlStr);

			        	StringBuilder xmlSB = new StringBuilder(xmlStr);
			        	
			    		// A non-empty error message takes precedence over a 2xx status: the reply
			    		// counts as failed and no key fields are read.
			    		String errorMessage = fastGetXMLValue(xmlSB, JSON.insert("", 15 * 13), "", Base64.concat(61 * 47, ""), "");
			    		if (errorMessage == null)
			    			errorMessage = "";
			    		
			    		if (!errorMessage.equals(""))
			    		{
			    			
			    			String errorDetail = fastGetXMLValue(xmlSB, JSON.insert("", -2 - -38), "", Base64.concat(18 - -38, ""), "");
			    			// A missing or empty detail is replaced by fixed text, so errorStr
			    			// always has a detail part after the message.
			    			if(errorDetail == null)
			    				errorDetail = JSON.insert("", -59 - 13);
			    			if(errorDetail.length() <= 0)
				    			errorDetail = JSON.insert("", 1446 / 231);				    		
								keyResponse.code = 500;
								keyResponse.errorStr = Base64.concat(88 + 99, "") + errorMessage + Base64.concat(-36 - -54, "") + errorDetail;
			    		}
			    		else
			    		{
			    			
			    			// we just search literally for the return values.
			    			keyResponse.keyChecksum  = fastGetXMLValue(xmlSB, Base64.concat(45 * 25, ""), "", JSON.insert("", 108 - 70), "");											    			
			    			keyResponse.wrmDSID  = fastGetXMLValue(xmlSB, JSON.insert("", 49 * 43), "", JSON.insert("", -28 - 7), "");
			    			keyResponse.wrmCustomAttrbitueCID  = fastGetXMLValue(xmlSB, Base64.concat(19 * 27, ""), "", JSON.insert("", 2 - 17), "");
			    			keyResponse.wrmCustomAttrbitueDRMTYPE  = fastGetXMLValue(xmlSB, Base64.concat(385 / 93, ""), "", Base64.concat(67 + 25, ""), "");
			    			keyResponse.contentKey = fastGetXMLValue(xmlSB, Base64.concat(28 + 112, ""), "", Base64.concat(32 + 82, ""), "");							    			
			    			keyResponse.licenseURL = fastGetXMLValue(xmlSB, Base64.concat(23 * 19, ""), "", JSON.insert("", 61 - -16), "");							    			
							keyResponse.keyId = fastGetXMLValue(xmlSB, Base64.concat(44 + 81, ""), "", JSON.insert("", 11 * 33), "");
			    			// Only keyId is upper-cased; the other fields are kept exactly as
			    			// found.
			    			if(keyResponse.keyId != null)
			    				keyResponse.keyId = keyResponse.keyId.toUpperCase();			    			
			    		}
			        	
			        }
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and the partly filled response is still returned, so callers
			// must check code rather than rely on non-null fields.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.concat(22 + 64, ""), e);
		}

		return keyResponse;
	}
		
	/**
	 * Returns the HTTP status of a bodiless request, or 0 when no status could be obtained,
	 * because httpRequest leaves statusCode at 0 on failure.
	 */
	public static int pingServer(String url, int timeout) {
		int result = 0;
		try
		{
			HTTPInternalResponse response = httpRequest(url, Base64.concat(-54 - 10, ""), timeout, null, null, 1048576L);
			if(debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.concat(-47 - -11, "") + url + Base64.concat(102 + 93, "") + response.statusCode);									
			result = response.statusCode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.concat(119 + 82, ""), e);
		}
		return result;
	}
	
	/**
	 * Opens the URL, returning an empty result for non-HTTP connections. It applies the method,
	 * timeout and headers, writes bodyStr if given, then reads the success stream or the error
	 * stream into memory before taking the status code and headers. maxContentLen caps the read,
	 * and a value of zero or less means no cap.
	 */
	public static HTTPInternalResponse httpRequest(String urlValue, String method, int timeout, String bodyStr, Map<String, String> requestHeaders, long maxContentLen) {
        
		HTTPInternalResponse result = new HTTPInternalResponse();

		try
		{            
            boolean success = true;
                       
            URLConnection urlConn = null;
            URL urlObj = null;
            HttpURLConnection httpConn = null;
            
            urlObj = new URL(urlValue);
            urlConn = urlObj.openConnection();
                    
            if (urlConn == null)
            	return (result);
            
            if(urlConn instanceof HttpURLConnection)
            	httpConn = (HttpURLConnection)urlConn;
            else
            	return (result);
  
            httpConn.setRequestMethod(method);
            // The same millisecond timeout is used for both connecting and each read; 0 means
            // waiting without limit under URLConnection rules.
            urlConn.setConnectTimeout(timeout);
            urlConn.setReadTimeout(timeout);
            
            urlConn.setDoInput(true);
            urlConn.setDoOutput(true);
            urlConn.setUseCaches(false);
  
            if (requestHeaders != null)
            {
                for (String key : requestHeaders.keySet())
                	urlConn.setRequestProperty(key, requestHeaders.get(key));
            }
            
            if(bodyStr != null)
            {
                try
                {
                    byte[] bodyBytes = bodyStr.getBytes(Base64.concat(104 + 59, ""));
                    DataOutputStream dataOutputStream = new DataOutputStream(urlConn.getOutputStream());
                    dataOutputStream.write(bodyBytes);
                    dataOutputStream.flush();
                    dataOutputStream.close();
                    dataOutputStream = null;
                } 
                catch(Exception e)
                {
                	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.concat(704 / 202, ""), e);									
                	// A failed write skips reading the body, but the status code is still
                	// requested below and the result may keep a null body.
                	success = false;
                }
            }
            
    		DataInputStream dataInputStream = null;
    		ByteArrayOutputStream baos = null;
    		
            if (success)
            {
        		InputStream inputStream = null;
        		
            	if (inputStream == null)
					try {inputStream = httpConn.getInputStream();} catch (Exception e) {}
            	// HttpURLConnection throws from getInputStream for error statuses, so the error
            	// stream is tried next to keep 4xx and 5xx bodies.
            	if (inputStream == null)
					try {inputStream = httpConn.getErrorStream();} catch (Exception e) {}
							
				if (inputStream != null)
        			dataInputStream = new DataInputStream(inputStream);
	
	    		if (dataInputStream != null)
	    		{
					baos = new ByteArrayOutputStream();
		            DataOutputStream baosDataOutputStream = new DataOutputStream(baos);
		            
		            try
	            	{
		                
	                    long totalReadLen = 0;

	                    int bufferLen = 1024 * 64; 
		                byte[] buffer = new byte[bufferLen];
		                int len = 0;
		                while ((len = dataInputStream.read(buffer, 0, bufferLen)) != -1)
		                {
		                	
		                    totalReadLen += len;
		                	baosDataOutputStream.write(buffer, 0, len);
		                	
		                    // Pauses 1 ms after every chunk; a 1 MiB body read in full 64 KiB
		                    // chunks (16 chunks) therefore takes at least 16 ms extra.
		                    Thread.sleep(1);
		                    
		                    // stop once the content limit is reached (no limit when not positive)
		                    if (maxContentLen > 0)
		                    {
			                    // The limit is checked only after a whole chunk has been stored,
			                    // so the body can exceed maxContentLen by less than one chunk.
			                    if (totalReadLen >= maxContentLen)
		                    		break;
		                    }
		                }
		            }
		            catch (Exception e)
		            {
		            	// A read error is logged, and the bytes gathered so far are still returned
		            	// as the body.
		            	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.insert("", 607 / 109), e);									
		            }
	    		}
            }
            
            if (dataInputStream != null)
            {
                try 
                {
                	dataInputStream.close();
                } 
                catch (Exception e) 
                {
                	WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(JSON.insert("", 44 - -45), e);									
                }
            }
            dataInputStream = null;
            
            result.statusCode = httpConn.getResponseCode();

            Map<String, List<String>> headerMap = httpConn.getHeaderFields();
            if (headerMap != null)
            	result.headers.putAll(headerMap);

            // baos stays null when no stream could be opened or the write failed, giving a null
            // body that keyRequestFast reports as a 500.
            if (baos != null)
            	result.body = baos.toByteArray();

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.concat(310 / 52, ""), e);									
		}

		return result;
        
	}

	
}
