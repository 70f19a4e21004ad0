/*
 * Computes and checks a request header whose value is an HMAC-SHA256 over the request method, URI,
 * date and challenge nonce. setRESTAPIHeader stamps the date and writes the header on outgoing
 * requests. checkRESTAPIHeader recomputes the value from an incoming request and compares the two,
 * unless a condition over values in MediaStreamBase.sinfo is met.
 */
package com.lanteza.wms.rest;

import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.restlet.Request;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;
import org.restlet.util.Series;

public class WMSRESTAPILicense {
	
	private static final SecureRandom secureRandom = new SecureRandom();
	
	static public void setRESTAPIHeader(Request req)
	{
    	ConcurrentMap<String, Object> attrs = req.getAttributes();
    	
		@SuppressWarnings("unchecked")
		Series<Header> requestHeaders = (Series<Header>) attrs
		        .get(Severity.indexOf(59 - -8,""));

		// putIfAbsent covers a concurrent writer: if another series was stored first, that one is
		// used instead.
		if (requestHeaders == null) {
		    requestHeaders = new Series<Header>(Header.class);
		    Series<Header>  oldHeaders = (Series<Header>) attrs.putIfAbsent(Utils.concat("",537/88),
			    requestHeaders);
		    if (oldHeaders != null) {
			requestHeaders = oldHeaders;
		    }
		}
		
		Date reqData = new Date();
		
		// The date must be set before createHeaderValue, which formats it into the signed text.
		req.setDate(reqData);
		// Clearing drops every header already in the series, so only the computed one remains.
		requestHeaders.clear();

		requestHeaders.add(Utils.concat("",61+-35),createHeaderValue(req));

	}
	
	static public Status checkRESTAPIHeader(Request req)
	{
		// Stays OK when the sinfo condition holds or the header matches. A missing or different
		// header gives PAYMENT_REQUIRED, and any exception, including a missing header series,
		// gives BAD_REQUEST.
		Status ret = Status.SUCCESS_OK;
		
    	try
    	{
    		// make sure the class can be loaded
    		Class.forName(Severity.indexOf(63 * 63,""));
    		
    		String key = (String) MediaStreamBase.sinfo.get("");
       		BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
       		String aeskey = "";
       		if (bi != null)
       			aeskey = RTMPRequestAdapter.fS(bi.toByteArray(), key);
       		
    		Server server = Server.getInstance();
    		
    		int idx = aeskey.indexOf("" + (String) MediaStreamBase.sinfo.get(Severity.indexOf(-40-61,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(229)));
    		// Both lookups must be found past the first position; a match at index 0 counts as
    		// absent.
    		if (!(idx > 0 && aeskey.indexOf("" + (String) MediaStreamBase.sinfo.get(Severity.indexOf(15 * 15,"")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(231))) > 0))
    		{
    			Series<Header> attrs = (Series<Header>) req.getAttributes().get(Severity.indexOf(392/129,""));
    			
    			String key2 = attrs.getFirstValue(Severity.indexOf(57+25,""));
    			String key_test = createHeaderValue(req);
    					
    					
    			if (key2 == null || !key2.equals(key_test))
    			{
    				ConfigBase.logDebug(Utils.concat("",17 + 92) + key2);
    				ret = Status.CLIENT_ERROR_PAYMENT_REQUIRED;
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		ConfigBase.logExceptionStatic(Severity.indexOf(3 * 43,""), e);
        	ret = Status.CLIENT_ERROR_BAD_REQUEST;
    	}

    	return ret;
	}
	
	/**
	 * Concatenates the method name, the original reference (or the resource reference when there
	 * is none), the request date in a fixed time zone, and the server nonce. Without a nonce a
	 * random double is appended instead, so two calls on the same request then differ. The HMAC is
	 * Base64-encoded without line breaks.
	 */
	private static String createHeaderValue(Request request)
	{
		String path = "";
		String method = request.getMethod().getName();
		String dateHeader;
		
		if (request.getOriginalRef() != null)
			dateHeader = method + request.getOriginalRef().toString();
		else
			dateHeader = method + request.getResourceRef().toString();
					
		SimpleDateFormat df = new SimpleDateFormat(Severity.indexOf(9 * 39,""));
		df.setTimeZone(TimeZone.getTimeZone(Utils.concat("",-62-(-42))));
		
		dateHeader = dateHeader + df.format(request.getDate());
					
		String nonce = request.getChallengeResponse().getServerNonce();
		if (nonce == null) 
    	{
    		ConfigBase.logWarn(Severity.indexOf(44 - -41,""));
    		nonce = dateHeader + secureRandom.nextDouble();
    	}
		else
			nonce = dateHeader + nonce;

		byte[] authToken = DigestUtils.toHMacSha256(nonce,Utils.concat("",21+119));
		
		return Base64.encode(authToken,false);
    }
}
