/*
 * Runs the server's license check. cs runs it once on the caller's thread: it checks the given key
 * array, gathers host details, then tests locally listed keys against a device reached through
 * reflection or, when that list does not settle it, contacts remote servers one after another.
 * Each server exchange runs authenticate, exchangeKey and validateLicense on one SubSes, whose
 * stored nonce, realm and key state carry from step to step, and then posts reports with
 * sendReport. Reports that cannot be delivered go, encrypted and hex-encoded, into a cache file
 * that is consumed on every read and rewritten with at most ten entries. Once cs succeeds it sets
 * lastCheckTime, and from then on each pg call may start an MR thread that repeats the check once
 * per interval; several failure paths log and end the process with System.exit.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Instance state is shared by the thread that calls cs and pg and by each MR thread.
 * lastCheckTime, checkRunning and monitorThread change only inside blocks synchronized on this
 * instance. The host fields and checkIntervalMillis are written by cs and collectSystemInfo
 * without a lock.
 */
public class SubCL
{
    
    // session info
	private String wowzaProVersion = null;
	/**
	 * Hex hardware addresses of the network interfaces, sorted and joined by collectSystemInfo, or
	 * a fallback string when none qualify. It stays null if enumeration itself failed, and it is
	 * copied into every SubSes.
	 */
	private String macAddress = null;
	/**
	 * Read from MediaStreamBase.sinfo by collectSystemInfo. validateLicense sends it encoded and
	 * also uses it to compute the reply it expects from the server.
	 */
	private String serialNumber = null;
    /**
     * Server and session identifiers copied from the Server instance by collectSystemInfo; they
     * are only written out as lines of buildLicenseReport.
     */
    private String serverGuid = null;
    private String sessionGuid = null;
    /**
     * -1 until cs finishes a successful check. While it is -1, pg never schedules a repeat. pg
     * later moves it to the start time of each MR thread, so intervals are measured between check
     * starts.
     */
    private long lastCheckTime = -1L;
    /**
     * True from the moment pg starts an MR thread until that thread clears it under this
     * instance's lock, so at most one repeat check runs at a time.
     */
    private boolean checkRunning = false;
    /**
     * Written into each license report and then incremented at the end of buildLicenseReport, so
     * the first report carries 0, the second 1, and so on. A report that fails partway leaves it
     * unchanged.
     */
    private int licenseState = 0;
	
    // connect settings
    private int connectTimeout = 8000;
    
    // default proxy settings
    public static final String DEFAULT_LICENSESERVERPROXYADDRESS = "";
    /**
     * Used only when a proxy address property is present but no port property is set.
     */
    public static final int DEFAULT_LICENSESERVERPROXYPORT = 8080;
    public static final String DEFAULT_LICENSESERVERPROXYUSERNAME = "";
    public static final String DEFAULT_LICENSESERVERPROXYPASSWORD = "";
    
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms. cs may replace it with an hour count read from the
     * edition text; a value of zero or below stops pg from scheduling any repeat.
     */
    private int checkIntervalMillis = 60*60*1000;
    
	/**
	 * Null means direct connections. Only the constructor sets it, and only when a non-empty proxy
	 * address property exists.
	 */
	private Proxy proxy = null;
	/**
	 * Proxy credentials are read even when no proxy address is configured, but sendHttpRequest
	 * uses them only together with a proxy.
	 */
	private String proxyUsername = DEFAULT_LICENSESERVERPROXYUSERNAME;
	private String proxyPassword = DEFAULT_LICENSESERVERPROXYPASSWORD;
	
	/**
	 * Reads the proxy settings once from the server properties. Any exception is swallowed, so a
	 * failure partway leaves the remaining settings at their defaults.
	 */
	public SubCL()
	{
        try 
        {
        	// If no server instance is available yet, every proxy setting keeps its default.
        	IServer server = Server.getInstance();
        	if (server != null)
    		{
    	    	// An empty value, which is also the default, leaves proxy null, and requests then
    	    	// go out directly.
    	    	String proxyAddress = server.getProperties().getPropertyStr(Base64.concat(-34 - 33, ""), DEFAULT_LICENSESERVERPROXYADDRESS);
    	    	if (proxyAddress != null && !proxyAddress.isEmpty())
            	{
    	    		// The port is read only when an address is set. An out-of-range port makes
    	    		// InetSocketAddress throw, and the catch then leaves the proxy unset and the
    	    		// credentials at their defaults, because the two lines that read them are
    	    		// skipped.
    	    		int proxyPort = server.getProperties().getPropertyInt(Base64.concat(-25 - 14, ""), DEFAULT_LICENSESERVERPROXYPORT);
            		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddress, proxyPort));
            	}
            	// The username and password are looked up independently, each keeping its current
            	// value when its property is absent.
            	proxyUsername = server.getProperties().getPropertyStr(Base64.concat(116 / 36, ""), proxyUsername);
            	proxyPassword = server.getProperties().getPropertyStr(Base64.concat(-60 - -62, ""), proxyPassword);
    		}
		}
        catch (Exception e) 
        {
		}
	}
    
    /**
     * Connect timeout in milliseconds, passed to HttpURLConnection.setConnectTimeout for every
     * request. It bounds connection setup, not the time spent reading the response.
     */
    public int gct()
    {
        return connectTimeout;
    }
    
    /**
     * Affects only requests started afterwards. Zero means no connect timeout under
     * HttpURLConnection rules. A negative value makes setConnectTimeout throw inside
     * sendHttpRequest, which every caller turns into code 4.
     */
    public void sct(int connectTimeout)
    {
        this.connectTimeout = connectTimeout;
    }
    
    /**
     * Joins the parameter map into the single header value sent by every exchange step. Pairs come
     * out in HashMap iteration order, which is not fixed. An empty map gives an empty string, and
     * a null value is appended as the text null.
     */
    private final String buildParamString(Map<String, String> params)
	{
		Iterator<String> iter = params.keySet().iterator();
				
		StringBuffer sb = new StringBuffer();
		
		while (iter.hasNext())
		{
			String key = iter.next();
			String value = params.get(key);
			// A separator goes before each pair after the first; whether one is needed is decided
			// by the buffer already holding text.
			if (sb.length() > 0)
				sb.append(Base64.concat(205/43, ""));
			
			// Each pair is the key, a connector string from JSON.insert, and the value, in that
			// order.
			sb.append(key+JSON.insert("", 33 * 17) + value+"");
		}
				
		String r = sb.toString();
		return r;
    }
	
	/**
	 * Sends an http request to the URI specified.
	 * 
	 * @param uri URI
	 * @param method Request method
	 * @param bytes Request data
	 * @param inheaders Input HTTP headers
	 * @param outheaders Output HTTP headers
	 * @return byte[] Response data
	 * @throws Exception
	 */
	private final byte[] sendHttpRequest(String uri, String method, byte[] bytes, Map<String, String> inheaders, Map<String, List<String>> outheaders) throws Exception
	{    
        DataInputStream dis = null;        
        HttpURLConnection uc = null;
        ByteArrayOutputStream dos = null;   
        
		// A malformed address makes new URL throw. The exception leaves this method, and the
		// calling step returns 4.
		URL url = new URL(uri);
		if (proxy != null)
		{
			uc = (HttpURLConnection)url.openConnection(proxy);
        	// Proxy credentials are sent only when both are non-empty. The header value is a
        	// prefix string followed by the Base64 of the username and password appended in order,
        	// taken as bytes in the platform's default charset.
        	if (proxyUsername != null && !proxyUsername.isEmpty() && proxyPassword != null && !proxyPassword.isEmpty())
            {
                StringBuffer sb = new StringBuffer();
                sb.append(proxyUsername+"");
                sb.append(proxyPassword);
                uc.setRequestProperty(Base64.concat(9 - -39, ""), JSON.insert("", -35 - -45)+Base64.encodeBytes(new String(sb.toString()).getBytes()));
            }
		}
		else
		{
			uc = (HttpURLConnection)url.openConnection();
		}
		// Only the connect phase is bounded. A server that accepts the connection but answers
		// slowly can hold the calling thread for as long as the response takes.
		uc.setConnectTimeout(gct());

        // Null keeps HttpURLConnection's default method. Every step except sendReport passes null.
        if (method != null)
			uc.setRequestMethod(method);
		uc.setDoInput(true);
		// Output is enabled even without a body; only a non-null body is actually written below.
		uc.setDoOutput(true);
		uc.setUseCaches(false);
		// This fixed property is set before the caller's headers are applied, so a caller header
		// with the same name replaces it.
		uc.setRequestProperty(Base64.concat(-56 - -43, ""), "");
        
        // The declared length is the byte count of the body, which is what is written, not a
        // character count.
        if (bytes != null)
        	uc.setRequestProperty(JSON.insert("", 455 / 125), bytes.length+"");

		// Caller headers are applied last, in map order, and each replaces any property of the
		// same name set above.
		if (inheaders != null)
		{
			Set<String> keys = inheaders.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext())
			{
				String key = it.next();
				String value = inheaders.get(key);
				uc.setRequestProperty(key, value);
			}			
		}

		// The body is written before getInputStream. That call sends the request and waits for the
		// status, and output cannot be opened once input has been read.
		if (bytes != null)
		{
			OutputStream os = uc.getOutputStream();
			os.write(bytes);
			os.flush();
		}

		// For error statuses such as 4xx and 5xx, getInputStream throws. The caller sees the
		// exception and maps it to code 4 without looking at any headers.
		dis = new DataInputStream(uc.getInputStream());
        dos = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream(dos);  
                
    	// Reads in chunks of 65,536 bytes until end of stream. A 200,000-byte body takes at least
    	// four reads, for example three full ones and one of 3,392 bytes.
    	int bufferSize = 64*1024;
        byte[] data = new byte[bufferSize];
        while(true)
        {
        	int byteCount = dis.read(data, 0, bufferSize);
        	if (byteCount == -1)
        		break;
            
            outputStream.write(data, 0, byteCount);
            // Sleeps one millisecond after each chunk, so a long body adds about a millisecond per
            // read. An interrupt throws InterruptedException, which callers treat like any
            // transport failure.
            Thread.sleep(1);
        }
        
        // Response headers are copied only after the whole body has been read. HttpURLConnection's
        // map includes a null key for the status line, and it is passed on like the other entries.
        if (outheaders != null)
        	outheaders.putAll(uc.getHeaderFields());

        dis.close();

		return dos.toByteArray();
	}
	
	/**
	 * Exchange nonce.
	 * 
	 * @param serverAddress Server address
	 * @param ses SubSes object
	 * @return Status code
	 */
	private final int authenticate(String serverAddress, SubSes ses)
	{
		// Starts at 1, the value returned if anything throws before a more specific code is
		// chosen. For example, a missing version header makes equals throw, and the method returns
		// 1.
		int result = 1;

		try
		{
	        Map<String, List<String>> outheaders = new HashMap<String, List<String>>();
	        Map<String, String> inheaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();
			
            // Four parameters go into one header through buildParamString. Only the client nonce
            // is computed here, by ses.generateNonce; the other values are fixed lookups.
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

			// The parameters travel in a request header, so sendHttpRequest gets a null body and
			// the default method.
			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildParamString(params));
			// Session cookie values go back on every request of the exchange.
			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			// Any transport failure, including error statuses and malformed URLs, maps to 4 before
			// any header is examined.
			try
			{
				sendHttpRequest(serverAddress, null, null, inheaders, outheaders);
			}
            catch (Exception e)
            {
            	return 4;
            }
            
			// processHeaders runs on the session object and turns the raw header lists into the
			// map read with string keys below.
			Map<?, ?> headers = ses.processHeaders(outheaders);
			String version = (String)headers.get(Base64.concat(851/180, ""));
            // A version header that differs from the expected value gives 5; the nested checks
            // below run only when it matches.
            if (!version.equals(JSON.insert("", 472 / 118)))
            {
                result = 5;
            }
            else
            {
            	String sAuth = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
                if (sAuth == null)
                {
                    result = 2;
                }
                else if (!ses.authorize(sAuth, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
                {
                    result = 2;
                }
                else
                {
                    String nonce2 = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
                    // The server nonce is stored before its null check, so after a failure here
                    // ses may hold null. exchangeKey tests for that before building its
                    // authorization response.
                    ses.setServerNonce(nonce2);
                    if (nonce2 == null)
                    {
                        result = 2;
                    }
                    else
                    {	
                    	String realm2 = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
                        // The realm is stored the same way. Result 0 means both nonce and realm
                        // were stored non-null, which exchangeKey needs in order to add its
                        // authorization parameter.
                        ses.setServerRealm(realm2);
                        if (realm2 == null)
                        {
                            result = 2;
                        }
                        else
                        {
                            result = 0;
                        }
                    }
                }
            }
		}
        catch (Exception ex)
        {
		}

		return result;
	}

	/**
	 * Request crypto key.
	 * 
	 * @param serverAddress Server address
	 * @param ses SubSes object
	 * @return Status code
	 */
	private final int exchangeKey(String serverAddress, SubSes ses)
	{
		// Uses the same code scheme as authenticate, plus 6 when no usable encryption key results.
		int result = 1;
		try
		{
	        Map<String, List<String>> outheaders = new HashMap<String, List<String>>();
	        Map<String, String> inheaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			// The authorization parameter is added only when authenticate left both a server nonce
			// and a realm on ses; otherwise the request goes out without it.
			String nonce2 = ses.getServerNonce();
			if (nonce2 != null)
			{		
				String realm2 = ses.getServerRealm();
				if (realm2 != null)
                    params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), ses.getAuhtorizeResponse(nonce2, realm2));
			}
			
            // The value from ses.getDHKey is sent in every case. The server's reply value is later
            // passed to calculateEncryptionKey.
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildParamString(params));
			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendHttpRequest(serverAddress, null, null, inheaders, outheaders);
			}
            catch (Exception e)
            {
            	return 4;
            }

			Map<?, ?> headers = ses.processHeaders(outheaders);
            // A null status header makes equals throw, which ends in the catch with 1; a different
            // value gives 5.
            String status = (String)headers.get(JSON.insert("", 524 / 116));
            if (!status.equals(Base64.concat(39 * 9, "")))
            {
                result = 5;
            }
            else
            {
            	String sc = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));    
                if (sc == null)
                {
                    result = 6;
                }
                else
                {
                    // Success is judged by reading getEncKey afterwards, not by a return value.
                    // validateLicense and sendReport, which encode data with the same session, run
                    // only after this method returns 0.
                    ses.calculateEncryptionKey(sc);
                    if (ses.getEncKey() == null)
                    {
                        result = 6;
                    }
                    else
                    {
                        result = 0;
                    }
                }
            }
		}
        catch (Exception ex)
        {
		}

		return result;
	}

	/**
	 * Validate license.
	 * 
	 * @param serverAddress Server address
	 * @param ses SubSes object
	 * @return Status code
	 */
	private final int validateLicense(String serverAddress, SubSes ses)
	{
		// Codes: 4 for transport failure, 5 for a wrong status, 3 for a missing or wrong echo, 7
		// for a wrong extra value, 0 for success, and 1 for anything that throws.
		int result = 1;
		try
		{
	        Map<String, List<String>> outheaders = new HashMap<String, List<String>>();
	        Map<String, String> inheaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
            
            // getBytes uses the platform charset. A null serial number throws here, and the method
            // returns 1.
            byte[] b = ses.getSerialNumber().getBytes();
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(b, 0, b.length));
			
            // This parameter has a default and is replaced only when the decoded edition text
            // contains a marker. Any failure while decoding the edition keeps the default.
            params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
            try
            {
                String key = (String)MediaStreamBase.sinfo.get("");
                String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
                {
                    params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
                }
            }
            catch (Exception e1)
            {
            }

			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildParamString(params));
			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendHttpRequest(serverAddress, null, null, inheaders, outheaders);
			}
            catch (Exception e)
            {
            	return 4;
            }

			Map<?, ?> headers = ses.processHeaders(outheaders);
			String status = (String)headers.get(JSON.insert("", 79 - 25));
            if (!status.equals(JSON.insert("", 91 + 15)))
            {
                result = 5;
            }
            else
            {
                // The server must return a value equal to getValidateResponse for this serial
                // number; a missing or different value gives 3.
                String sc = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
                if (sc == null)
                {
                    result = 3;
                }
                else if (!sc.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
                {
                	result = 3;
                }
                else
                {
                	// This header is optional. When absent, the check passes with 0. When present,
                	// it must equal the same expected value or the result is 7, which
                	// checkLocalUsbKeys treats as a final answer and MR treats as fatal.
                	String lk = (String)headers.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
                	if (lk != null && !lk.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
                		result = 7;
                	else
                		result = 0;
                }
            }
		}
        catch (Exception ex)
        {
		}

		return result;
	}
	
	/**
	 * Build the license report string
	 * 
	 * @param ses SubSes object
	 * @return license report string
	 */
	private final StringBuffer buildLicenseReport(SubSes ses)
    {
        // Lines already appended stay in the buffer if a later step throws, so callers may receive
        // a partial report. This method never returns null.
        StringBuffer sb = new StringBuffer();

        try
        {
            // Each line is a label from a lookup, its value and a newline. The identity lines come
            // first, in this order, before the Java and host details.
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+"" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+"" + ses.getWowzaProVersion()+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+"" + ses.getMacAddress()+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+"" + ses.getSerialNumber()+"\n");
        	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+"" + licenseState+"\n");
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + this.serverGuid + "\n");
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + this.sessionGuid + "\n");
            
    		// Each system property block starts from a placeholder, takes System.getProperty's
    		// result, and switches to a fallback string only if that call throws. A property that
    		// is simply absent yields null and appears as the text null.
    		String versionStr = JSON.insert("", 25 * 53);
    		try
    		{
    			versionStr = System.getProperty(JSON.insert("", 17 + 86));
    		}
    		catch (Exception e)
    		{
    			versionStr = Base64.concat(-23 - -49, "");
    		}
    		sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + versionStr + "\n");
    		
    		String vendorStr = JSON.insert("", 1067 / 168);
    		try
    		{
    			vendorStr = System.getProperty(JSON.insert("", 13 * 37));
    		}
    		catch (Exception e)
    		{
    			vendorStr = JSON.insert("", 582 / 181);
    		}
    		sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + vendorStr + "\n");
    		
    		String urlStr = Base64.concat(96 - 8, "");
    		try
    		{
    			urlStr = System.getProperty(JSON.insert("", 54 - 13));
    		}
    		catch (Exception e)
    		{
    			urlStr = Base64.concat(1278 / 196, "");
    		}
    		sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + urlStr + "\n");
    		
    		String procsStr = Base64.concat(18 + 101, "");
    		try
    		{
        		// The processor count is turned into text by string concatenation.
        		procsStr = Runtime.getRuntime().availableProcessors()+"";
    		}
    		catch (Exception e)
    		{
    			procsStr = JSON.insert("", 95 - 78);
    		}
    		sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + procsStr + "\n");
                     
    		String archStr = Base64.concat(63 * 49, "");
    		try
    		{
    			archStr = System.getProperty(Base64.concat(88 + 17, ""));
    		}
    		catch (Exception e)
    		{
    			archStr = JSON.insert("", 59 * 45);
    		}
    		sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + archStr + "\n");
                        
    		String jvmStr = JSON.insert("", 25 * 35);
    		try
    		{
    		    jvmStr = System.getProperty(Base64.concat(-64 - -39, ""));
            }
            catch (Exception e)
            {
                jvmStr = Base64.concat(43 * 61, "");
            }
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + ""  + jvmStr + "\n");
                        
            String javaStr = JSON.insert("", 111 - 58);
            try
            {
                javaStr = System.getProperty(JSON.insert("", 17 * 51));
            }
            catch (Exception e)
            {
                javaStr = JSON.insert("", 21 - 49);
            }
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + ""  + javaStr + "\n");
     
            String osStr = Base64.concat(3 + 98, "");
            try
            {
                osStr = System.getProperty(JSON.insert("", -55 - 26));
            }
            catch (Exception e)
            {
                osStr = Base64.concat(268 / 44, "");
            }
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + ""  + osStr + "\n");
            
            // The hostname list from sinfo is cast without a check. A missing list throws during
            // iteration, which skips the rest of the report, including the licenseState increment,
            // and returns the lines appended so far.
            List<String> hostnameList = (List<String>)MediaStreamBase.sinfo.get(Base64.concat(9 * 45, ""));
            String hostname = "";
            for (String s : hostnameList)
			{
				// Only the first part of each entry after splitting is kept. An entry made only of
				// separator characters splits into an empty array and is skipped by the length
				// check.
				String a[] = s.split(Base64.concat(-24 - 9, ""));
				if (a.length >= 1)
				{
					if (hostname.length() > 0)
						hostname += "";
					hostname += a[0];
				}

			}
            sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+"" + hostname+"\n");
            
            // The usage section is added only when buildUsageReport produced text. That method
            // returns an empty string for editions without its marker and after any internal
            // failure.
            String usage = buildUsageReport();
            if (usage.length() > 0)
            {
            	sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+"" + usage+"\n");
            }
            
            // This is the last statement of the try block, so the counter moves only for a report
            // that was built completely.
            licenseState++;
        }
        catch (Exception e)
        {
        }
        
        return sb;
    }
    
    /**
     * Generate a string detailing usage stats to be sent to the licensing server.
     * 
     * @return a string detailing usage stats
     */
    private final String buildUsageReport()
    {
    	// Stays empty unless every step below succeeds, because any exception ends in the catch
    	// and this initial value is returned.
    	String usageReport = "";
    	
        try
        {
            String key = (String)MediaStreamBase.sinfo.get("");
            String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
            // The whole report depends on the edition text decoded from sinfo containing one
            // marker. Otherwise no tracker is read at all.
            if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
            {
            	int hlsTrackerCount = 0;
            	int ncodedTrackerCount = 0;
            	int dvrTrackerCount = 0;
            	int edgeTrackerCount = 0;
        		int maxConnectionAllowance = 0;
        		
                // Each count rises by one per marker found. Because the test is indexOf > 0, a
                // match at position 0 does not count. The DVR, ncoded and HLS flags below need two
                // matches, while one edge match is enough.
                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
                	hlsTrackerCount++;
                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
                	hlsTrackerCount++;

                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
                	ncodedTrackerCount++;
                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
                	ncodedTrackerCount++;

                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
                	dvrTrackerCount++;
                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
                	dvrTrackerCount++;

                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
                	edgeTrackerCount++;

    			// Envelopes are split into name and value pairs, and only pairs with exactly two
    			// parts are considered. A non-numeric allowance makes parseInt throw, which
    			// abandons the whole report and returns the empty string.
    			String envelopes[] = edition.split(Base64.concat(469/96, ""));
    			for (int p = 0; p < envelopes.length; p++)
    			{
    				String props[] = envelopes[p].split(JSON.insert("", 1216 / 219));
    				if (props.length == 2)
    				{
    					if (props[0].equals(""))
    						maxConnectionAllowance = Integer.parseInt(props[1]);
    				}
    			}
            	
        		Server server = Server.getInstance();
        		// Both masks are BigInteger values from sinfo turned into byte arrays. An empty
        		// array would make the modulo indexing below throw ArithmeticException, which also
        		// empties the report.
        		byte info[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 338 / 109))).toByteArray();
        		byte info1[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.concat(61 * 41, ""))).toByteArray();
        		// expected key: lc masked with both info arrays; each tracker gets lc masked with info only
        		byte bKey[] = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0, bKey, 0, ModuleConnect.lc.length);
        		// Worked indexing: with a 5-byte info array and a 4-byte info1 array, bKey[0] uses
        		// info[11 % 5] = info[1] and info1[6 % 4] = info1[2], and bKey[1] uses info[2] and
        		// info1[3]. The modulo makes arrays of any non-zero length wrap around.
        		for (int i = 0; i < ModuleConnect.lc.length; i++)
        		{
        			bKey[i] ^= info[(i+11)%info.length];
        			bKey[i] ^= info1[(i+6)%info1.length];
        		}
        		
            	boolean[][] countArray = null;
            	
            	{
                	// The protocol tracker returns a boolean matrix rather than counters. Row 1 of
                	// it supplies the 46 values written into sbOut2.
                	Server.ProtocolUsageSessionTracker requestTracker = (Server.ProtocolUsageSessionTracker)server.getProtocolUsageTracker();
                	
                	// bK carries only the info mask, while bKey also carries the info1 mask. The
                	// two start out different wherever an info1 byte is non-zero, so the
                	// comparison below checks what getAndClear leaves in the array it was given.
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
    				countArray = requestTracker.getAndClear(bK);
    				// Any differing byte logs both values and ends the process with exit status 1.
    				// The same check follows every tracker read below, each with its own log
    				// prefix.
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(35 * 45, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
            	}
            	
            	long[] hlsUsageArray = null;
                {
                	// License trackers are fetched by index. From each array that comes back
                	// non-null, the first section reads counters 0 to 2, while the status and
                	// output sections read only counter 1.
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(11);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		hlsUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(50 + 97, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }
                
            	long[] dvrUsageArray = null;
                {
                	// The order in which trackers are read differs from the order in which their
                	// values are appended below. For example, index 13 is read after 19, but its
                	// counters are written before the live TCP ones.
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(12);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		dvrUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(845 / 190, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] liveTcpUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(14);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		liveTcpUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(JSON.insert("",  1150/174)+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] livePlayUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(15);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		livePlayUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(505 / 134, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] livePublishUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(16);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		livePublishUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 93 + 5)+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] edgeRequestUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(17);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		edgeRequestUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(85 + 23, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] ncodedRequestUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(18);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		ncodedRequestUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(529 / 164, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] monitorUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(19);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		monitorUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(643 / 201, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] mdvrUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(13);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		mdvrUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(JSON.insert("", 61 * 37)+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] adminUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(1);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		adminUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(3 * 31, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] allCloseUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(2);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		allCloseUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(-66 - 8, "")+bK[t]+""+bKey[t]);
    		            	System.exit(1);
    		            }
    				}
                }

            	// The first section holds the edition flags and the connection allowance, then
            	// three counters per non-null tracker, in the fixed order below.
            	StringBuffer sb = new StringBuffer();
            	
            	sb.append("");
            	
            	sb.append(Base64.concat(112 + 14, ""));
            	// A dvrTrackerCount of two or more selects one value and fewer selects the other.
            	sb.append(Base64.concat(269/64, "")+(dvrTrackerCount>=2?Base64.concat(49 + 43, ""):JSON.insert("",  1011 / 224))+"");
        		// The allowance stays 0 when no envelope set it.
        		sb.append(Base64.concat(57 * 33, "")+maxConnectionAllowance+"");
                // A single edge match is enough for this flag.
                sb.append(Base64.concat(26 + 48, "")+(edgeTrackerCount>0?JSON.insert("", 550 / 147):Base64.concat(-65 - -13, ""))+"");
                
                // A null array from a tracker simply leaves out its three values, so the number of
                // fields in this section varies.
                if (adminUsageArray != null)
                {
                	sb.append(Base64.concat(370/89, "")+adminUsageArray[0]+"");
                	sb.append(JSON.insert("",  747 / 128)+adminUsageArray[1]+"");
                	sb.append(Base64.concat(35 * 61, "")+adminUsageArray[2]+"");
                }
                if (allCloseUsageArray != null)
                {
                	sb.append(Base64.concat(3 * 43, "")+allCloseUsageArray[0]+"");
                	sb.append(Base64.concat(55 - 54, "")+allCloseUsageArray[1]+"");
                	sb.append(Base64.concat(25 - -59, "")+allCloseUsageArray[2]+"");
                }
                if (hlsUsageArray != null)
                {
                	sb.append(JSON.insert("",  762 / 207)+hlsUsageArray[0]+"");
                	sb.append(Base64.concat(31 - 50, "")+hlsUsageArray[1]+"");
                	sb.append(JSON.insert("",  12 - 43)+hlsUsageArray[2]+"");
                }
                if (dvrUsageArray != null)
                {
                	sb.append(Base64.concat(13 - -51, "")+dvrUsageArray[0]+"");
                	sb.append(JSON.insert("", 53 * 39)+dvrUsageArray[1]+"");
                	sb.append(JSON.insert("",  -35 - -33)+dvrUsageArray[2]+"");
                }
                if (mdvrUsageArray != null)
                {
                	sb.append(JSON.insert("", 59 + 76)+mdvrUsageArray[0]+"");
                	sb.append(Base64.concat(17 - 58, "")+mdvrUsageArray[1]+"");
                	sb.append(Base64.concat(-29 - 36, "")+mdvrUsageArray[2]+"");
                }
                if (liveTcpUsageArray != null)
                {
                	sb.append(Base64.concat(500 / 145, "")+liveTcpUsageArray[0]+"");
                	sb.append(JSON.insert("",  237 / 35)+liveTcpUsageArray[1]+"");
                	sb.append(JSON.insert("",  368 / 75)+liveTcpUsageArray[2]+"");
                }
                if (livePlayUsageArray != null)
                {
                	sb.append(Base64.concat(29 - 4, "")+livePlayUsageArray[0]+"");
                	sb.append(JSON.insert("",  -60 - -64)+livePlayUsageArray[1]+"");
                	sb.append(JSON.insert("",  632 / 127)+livePlayUsageArray[2]+"");
                }
                if (livePublishUsageArray != null)
                {
                	sb.append(Base64.concat(-2 - 44, "")+livePublishUsageArray[0]+"");
                	sb.append(Base64.concat(51 * 45, "")+livePublishUsageArray[1]+"");
                	sb.append(JSON.insert("",  -34 - -27)+livePublishUsageArray[2]+"");
                }
                if (edgeRequestUsageArray != null)
                {
                	sb.append(JSON.insert("",  -62 - -61)+edgeRequestUsageArray[0]+"");
                	sb.append(Base64.concat(-57 - 34, "")+edgeRequestUsageArray[1]+"");
                	sb.append(Base64.concat(141 / 42, "")+edgeRequestUsageArray[2]+"");
                }
                if (ncodedRequestUsageArray != null)
                {
                	sb.append(Base64.concat(18 - -32, "")+ncodedRequestUsageArray[0]+"");
                	sb.append(JSON.insert("",  508 / 92)+ncodedRequestUsageArray[1]+"");
                	sb.append(JSON.insert("",  51 * 11)+ncodedRequestUsageArray[2]+"");
                }
                if (monitorUsageArray != null)
                {
                	sb.append(Base64.concat(97 + 107, "")+monitorUsageArray[0]+"");
                	sb.append(Base64.concat(19 + 64, "")+monitorUsageArray[1]+"");
                	sb.append(JSON.insert("",  -57 - -44)+monitorUsageArray[2]+"");
                }

            	// Dropping the last character removes the trailing separator after the final
            	// value; the section then gets its closing text.
            	sb.setLength(sb.length()-1);
            	sb.append("");
            	
            	// The teardown tracker, index 3, is read only after the first section is built,
            	// and only its counter 1 is used.
            	long[] tearDownUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(3);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		tearDownUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(388 / 65, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	StringBuffer sbStatus = new StringBuffer();
            	
            	sbStatus.append("");
            	sbStatus.append(JSON.insert("", 13 * 33));
            	// Like the DVR flag, the ncoded flag needs two marker matches.
            	sbStatus.append(JSON.insert("", 1 - -25)+(ncodedTrackerCount>=2?JSON.insert("", 15 + 49):JSON.insert("", 123 - 115))+"");
                if (tearDownUsageArray != null)
                {
                	// Only whether counter 1 is above zero is reported, as one of two strings,
                	// never the count itself.
                	sbStatus.append(JSON.insert("", 52 - 6)+(tearDownUsageArray[1] > 0?Base64.concat(-30 - -21, ""):JSON.insert("",  39 * 57))+"");
                }
            	sbStatus.setLength(sbStatus.length()-1);
            	sbStatus.append("");

            	long[] incomingUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(4);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		incomingUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(5 * 9, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] rtpPlayUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(9);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		rtpPlayUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(31 * 9, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] rtpPublishUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(5);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		rtpPublishUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(68 + 6, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] rtpPlayInterleavedUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(10);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		rtpPlayInterleavedUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(JSON.insert("",  506 / 90)+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] rtpPublishInterleavedUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(6);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		rtpPublishInterleavedUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(51 + 17, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	long[] rtpPlayOverHTTPUsageArray = null;
                {
                	Server.LicenseSessionTracker requestTracker = (Server.LicenseSessionTracker)server.getLicenseTracker(7);
                	
                	byte bK[] = new byte[ModuleConnect.lc.length];
            		System.arraycopy(ModuleConnect.lc, 0, bK, 0, ModuleConnect.lc.length);
            		for (int i = 0; i < ModuleConnect.lc.length; i++)
            		{
            			bK[i] ^= info[(i+11)%info.length];
            		}
            		
            		rtpPlayOverHTTPUsageArray = requestTracker.getAndClear(bK);
    				for(int t = 0;t < ModuleConnect.lc.length;t++)
    				{
    				    if (bK[t]!=bKey[t])
    		            {
    						WMSLoggerFactory.getLogger(null).error(Base64.concat(26 - 12, "")+bK[t]+""+bKey[t]);
    						System.exit(1);
    		            }
    				}
                }

            	// The output section reports one flag per protocol, again only whether counter 1
            	// is above zero.
            	StringBuffer sbOut = new StringBuffer();
            	
            	sbOut.append("");
            	sbOut.append(JSON.insert("", 11 * 51));
            	// The HLS flag needs two marker matches.
            	sbOut.append(JSON.insert("", 11 * 35)+(hlsTrackerCount >= 2?Base64.concat(137 / 35, ""):Base64.concat(42 - -52, ""))+"");

                if (incomingUsageArray != null)
                {
                	sbOut.append(JSON.insert("",  247 / 80)+(incomingUsageArray[1] > 0?JSON.insert("", 3 * 57):Base64.concat(1103 / 193, ""))+"");
                }

                if (rtpPublishUsageArray != null)
                {
                	sbOut.append(JSON.insert("",  218 / 68)+(rtpPublishUsageArray[1] > 0?JSON.insert("",  -1 + 50):Base64.concat(57 - 45, ""))+"");
                }
                
                if (rtpPublishInterleavedUsageArray != null)
                {
                	sbOut.append(JSON.insert("", 100 + 40)+(rtpPublishInterleavedUsageArray[1] > 0?JSON.insert("",  49 - 37):Base64.concat(51 - 39, ""))+"");
                }
                
                if (rtpPlayOverHTTPUsageArray != null)
                {
                	sbOut.append(JSON.insert("",  1217 / 201)+(rtpPlayOverHTTPUsageArray[1] > 0?JSON.insert("",  -79 + 82):JSON.insert("",  -35 - -56))+"");
                }
                
                if (rtpPlayUsageArray != null)
                {
                	sbOut.append(JSON.insert("",  367 / 112)+(rtpPlayUsageArray[1] > 0?Base64.concat(26 - -12, ""):JSON.insert("",  45 * 55))+"");
                }
                
                if (rtpPlayInterleavedUsageArray != null)
                {
                	sbOut.append(JSON.insert("",  61 * 43)+(rtpPlayInterleavedUsageArray[1] > 0?JSON.insert("",  -4 - -60):Base64.concat(70 + 19, ""))+"");
                }
                
            	sbOut.setLength(sbOut.length()-1);
            	sbOut.append("");

            	
            	StringBuffer sbOut2 = new StringBuffer();
            	
            	sbOut2.append("");
            	sbOut2.append(Base64.concat(63 * 57, ""));
                   	
                // All 46 entries of row 1 are written, positions 0 to 45, with 11 placed before
                // 10. A shorter row throws and empties the report. When countArray is null, the
                // section holds only its header and closing text.
                if (countArray != null)
                {
                	sbOut2.append(Base64.concat(51 * 37, "")+countArray[1][0]+"");
                	sbOut2.append(Base64.concat(1212 / 245, "")+countArray[1][1]+"");
                	sbOut2.append(JSON.insert("",  32 - -44)+countArray[1][2]+"");
                	sbOut2.append(JSON.insert("",  51 * 41)+countArray[1][3]+"");
                	sbOut2.append(Base64.concat(70 + 63, "")+countArray[1][4]+"");
                	sbOut2.append(Base64.concat(2 - 62, "")+countArray[1][5]+"");
                	sbOut2.append(JSON.insert("",  1656 / 242)+countArray[1][6]+"");
                	sbOut2.append(JSON.insert("",  50 - 1)+countArray[1][7]+"");
                	sbOut2.append(JSON.insert("",  43 - -13)+countArray[1][8]+"");
                	sbOut2.append(Base64.concat(43 * 5, "")+countArray[1][9]+"");
                	sbOut2.append(JSON.insert("",  29 + 27)+countArray[1][11]+"");
                	sbOut2.append(Base64.concat(35 * 39, "")+countArray[1][10]+"");
                	sbOut2.append(JSON.insert("",  552 / 163)+countArray[1][12]+"");
                	sbOut2.append(JSON.insert("",  265 / 80)+countArray[1][13]+"");
                	sbOut2.append(JSON.insert("",  -29 - -57)+countArray[1][14]+"");
                	sbOut2.append(JSON.insert("",  554 / 81)+countArray[1][15]+"");
                	sbOut2.append(JSON.insert("",  394 / 63)+countArray[1][16]+"");
                	sbOut2.append(Base64.concat(82 + 43, "")+countArray[1][17]+"");
                	sbOut2.append(JSON.insert("",  544 / 163)+countArray[1][18]+"");
                	sbOut2.append(Base64.concat(105 - 88, "")+countArray[1][19]+"");
                	sbOut2.append(Base64.concat(380 / 83, "")+countArray[1][20]+"");
                	sbOut2.append(JSON.insert("",  804 / 151)+countArray[1][21]+"");
                	sbOut2.append(JSON.insert("",  40 - 4)+countArray[1][22]+"");
                	sbOut2.append(JSON.insert("",  23 * 37)+countArray[1][23]+"");
                	sbOut2.append(JSON.insert("",  49 * 37)+countArray[1][24]+"");
                	sbOut2.append(JSON.insert("",  -23 - -42)+countArray[1][25]+"");
                	sbOut2.append(JSON.insert("",  45 * 63)+countArray[1][26]+"");
                	sbOut2.append(JSON.insert("", 3 + 96)+countArray[1][27]+"");
                	sbOut2.append(JSON.insert("",  464 / 93)+countArray[1][28]+"");
                	sbOut2.append(Base64.concat(18 - -1, "")+countArray[1][29]+"");
                	sbOut2.append(Base64.concat(-17 - -60, "")+countArray[1][30]+"");
                	sbOut2.append(Base64.concat(107 - 70, "")+countArray[1][31]+"");
                	sbOut2.append(JSON.insert("",  178 / 32)+countArray[1][32]+"");
                	sbOut2.append(JSON.insert("",  63 * 7)+countArray[1][33]+"");
                	sbOut2.append(Base64.concat(23 * 31, "")+countArray[1][34]+"");
                	sbOut2.append(Base64.concat(487 / 79, "")+countArray[1][35]+"");
                	sbOut2.append(Base64.concat(56 - 35, "")+countArray[1][36]+"");
                	sbOut2.append(JSON.insert("",  39 * 61)+countArray[1][37]+"");
                	sbOut2.append(JSON.insert("",  1401 / 240)+countArray[1][38]+"");
                	sbOut2.append(Base64.concat(123 - 9, "")+countArray[1][39]+"");
                	sbOut2.append(JSON.insert("",  89 - 40)+countArray[1][40]+"");
                	sbOut2.append(JSON.insert("",  -55 - -37)+countArray[1][41]+"");
                	sbOut2.append(Base64.concat(63 * 47, "")+countArray[1][42]+"");
                	sbOut2.append(Base64.concat(-44 - -21, "")+countArray[1][43]+"");
                  	sbOut2.append(JSON.insert("",  167 / 35)+countArray[1][44]+"");
                	sbOut2.append(Base64.concat(24 - -45, "")+countArray[1][45]+"");
            	
                	sbOut2.setLength(sbOut2.length()-1);
                }
            	sbOut2.append("");

            	// Three system properties are added, each only when non-null and wrapped between
            	// two strings. A failure on one is ignored without affecting the others.
            	StringBuffer sysProps = new StringBuffer();
            	
            	sysProps.append("");
            	sysProps.append(JSON.insert("", 1 - -22));
            	try
                {
                    String systemPropVal = System.getProperty(Base64.concat(13 * 55, ""));
                    if (systemPropVal != null)
                    {
                    	sysProps.append(JSON.insert("",  320 / 59)+systemPropVal+JSON.insert("",  60 - 15)+"");
                    }
                }
                catch (Exception e2)
                {
                }
            	try
                {
            		String systemPropVal = System.getProperty(JSON.insert("", -4 - -34));
                    if (systemPropVal != null)
                    {
                    	sysProps.append(Base64.concat(39 + 55, "")+systemPropVal+JSON.insert("",  36 + 101)+"");
                    }
                }
                catch (Exception e2)
                {
                }
            	try
                {
            		String systemPropVal = System.getProperty(Base64.concat(41 - -60, ""));
                    if (systemPropVal != null)
                    {
                    	sysProps.append(JSON.insert("",  -41 - 58)+systemPropVal+JSON.insert("",  9 - -10)+"");
                    }
                }
                catch (Exception e2)
                {
                }
            	sysProps.setLength(sysProps.length()-1);
            	sysProps.append("");
         
            	// The five sections are joined in this order: first section, status, output,
            	// protocol flags, system properties.
            	usageReport = ""+sb.toString()+""+sbStatus.toString()+""+sbOut.toString()+""+sbOut2.toString()+""+ sysProps.toString()+"";
            	
            	// When a boolean server property is true, the assembled report is also written to
            	// the info log.
            	boolean debug = Server.getInstance().getProperties().getPropertyBoolean(Base64.concat(112 - 96, ""), false);
            	if (debug)
            	{
            		WMSLoggerFactory.getLogger(Server.class).info(Base64.concat(13 + 79, "")+usageReport.replace("", ""));
            	}
            }
        }
        catch (Exception e1)
        {
        }
        
    	return usageReport;
    }
    
    /**
     * One report waiting to be sent. message is the report text and date is when it was made.
     * dateText is the formatted GMT time, filled only when the line is read back from the cache
     * file; lines built in memory leave it null.
     */
    class DelayedLogLine
    {
    	Date date = null;
    	String dateText = null;
    	String message = null;
    }

    /**
     * Returns null when the server home is unknown. In that case verifyCacheFile returns false,
     * reads return an empty list and writes do nothing.
     */
    private final File getCacheFile()
    {
    	File file = null;
        String cachePath = Bootstrap.getServerHome(2);
        if (cachePath != null)
        {
        	String s = cachePath+Base64.concat(17 * 19, "");
            file = new File(s);
        }
        return file;
    }
    
    /**
     * Appends a random marker line to the cache file and checks that it can be read back.
     */
    private final boolean verifyCacheFile()
    {
    	boolean bValid = false;
    	try
    	{
        	File file = getCacheFile();
        	if (file != null)
    		{
                // Seeding from the clock and taking nextLong makes the marker unlikely to repeat a
                // line left by an earlier check.
                Random r = new Random(System.currentTimeMillis());
				long randomVal = r.nextLong();
				
                String uniqueInput = Base64.concat(100 + 45, "")+randomVal;

            	{
    	            BufferedWriter writer = null;
    	            try 
    	            {
    	            	// Append mode creates the file if it is absent. A failure to open or write
    	            	// is swallowed and leads to a false result, because the marker is then not
    	            	// found.
    	            	FileWriter fw = new FileWriter(file, true);
    	                writer = new BufferedWriter(fw);
    	        		
    	        		writer.write(uniqueInput+"\n");
    	            } 
    	            catch (Exception e) 
    	            {
    	            }
    	            finally
    	            {
    	        		try 
    	        		{
    	                    if (writer != null) 
    	                    {
    	                        // Closing the BufferedWriter flushes it, which is what puts the
    	                        // marker on disk before the read-back below.
    	                        writer.close();
    	                    }
    	                    writer = null;
    	        		} 
    	        		catch (Exception e) 
    	        		{
    	        		}
    	            }
            	}
            	
            	List<String> lines = new ArrayList<String>();
            	
            	BufferedReader reader = null;
		        try
		        {
		    		reader = new BufferedReader(new FileReader(file));
		            
		            String line = null;
		            while ((line = reader.readLine()) != null) 
		            {
		            	line = line.trim();
		            	if (line.length() <= 0)
		            		continue;
		            	// Only lines passing this prefix test are collected. readDelayedLogLines
		            	// drops exactly the lines that pass the same test, so markers never become
		            	// cached reports.
		            	if (!line.startsWith(""))
		            		continue;
		            	lines.add(line);
		            }
		        }
		        catch (Exception e)
		        {
		        }
		        finally
		        {
		        	try
		        	{
			            if (reader != null)
			            {
			            	reader.close();
			            }
		        	}
		        	catch (Exception e)
		        	{
		        	}
		        }
            	
            	
            	// Only an exact match of the trimmed line counts as a successful write and read.
            	if (lines.contains(uniqueInput))
            	{
            		bValid = true;
            	}
            }
    	}
    	catch (Exception e)
    	{
    	}
    	
    	return bValid;
    }
    
    private final List<DelayedLogLine> readDelayedLogLines()
    {
    	// Always returns a list, which is empty on any failure.
    	List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
    	
    	try
    	{
        	File file = getCacheFile();
        	if (file != null && file.exists())
        	{
            	List<String> linesIn = new ArrayList<String>();
            	
            	BufferedReader reader = null;
		        try
		        {
		    		reader = new BufferedReader(new FileReader(file));
		            
		            String line = null;
		            while ((line = reader.readLine()) != null) 
		            {
		            	line = line.trim();
		            	if (line.length() <= 0)
		            		continue;
		            	if (line.startsWith(""))
		            		continue;
		            	linesIn.add(line);
		            }
		        }
		        catch (Exception e)
		        {
		        }
		        finally
		        {
		        	try
		        	{
			            if (reader != null)
			            {
			            	reader.close();
			            }
		        	}
		        	catch (Exception e)
		        	{
		        	}
		        }
            	
	        	try
	        	{
	        		// The file is deleted once it has been read, whatever was parsed. Every call
	        		// therefore consumes the cache, and callers that want entries kept must write
	        		// them back, as writeDelayedLogLines and checkServerAddress do.
	        		file.delete();
	        	}
	        	catch (Exception e)
	        	{
	        	}
		        
		        if (linesIn.size() > 0)
		        {
            		String adminGUID = Server.getInstance().getAdminGUID();
            		// Without an admin GUID nothing is decrypted, and the lines just deleted are
            		// lost.
            		if (adminGUID != null)
            		{
			            // The key is the MD5 of the admin GUID joined to a fixed lookup string.
			            // MD5 gives 16 bytes, the length passed to setKey, and entries written
			            // under one GUID cannot be read under another.
			            byte[] key = MD5DigestUtils.generateHashBytes(adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
			            
			            for (String line : linesIn)
			            {
			            	String s = line;
			            	
			            	try
			                {
			                	RC4 rc4 = new RC4();
			                	// A fresh RC4 instance per line restarts the keystream, as
			                	// writeDelayedLogLines does for each record. Applying the same
			                	// stream again restores the plaintext.
			                	rc4.setKey(key, 0, 16);
			                	byte bytes[] = BufferUtils.decodeHexString(line);
			                	rc4.encrypt(bytes, 0, bytes.length);
			                	s = new String(bytes);
			                }
				            catch (Exception e)
				            {
				            }
	
			            	// If hex decoding or decryption threw, s is still the raw hex line and
			            	// normally fails the start and end checks.
			            	if (s == null)
			            		continue;
			            	if (!s.startsWith(JSON.insert("", 52 - -2)))
			            		continue;
			            	if (!s.endsWith(Base64.concat(39 * 5, "")))
			            		continue;
	
			            	// A valid record splits into at least four fields: index 2 is the time
			            	// in milliseconds and index 3 the Base64 message.
			            	String[] data = s.split(Base64.concat(644 / 180, ""));
			            	if (data.length >= 4)
			            	{
			            		long timeMillis = 0L;
			                	Date date = null;
			                	String message = null;
			                	
			                	try
			                	{
			                		// A bad number leaves the time at 0, so the line is kept with
			                		// that time rather than dropped.
			                		timeMillis = Long.parseLong(data[2]);
			                	}
			                	catch (Exception e)
			                	{
			                	}
	
			                	try
			                	{
			                		date = new Date(timeMillis);
			                		message = new String(Base64.decode(data[3]));
			                	}
			                	catch (Exception e)
			                	{
			                	}
			                	
			                	if (date != null && message != null)
			                	{
			                		DelayedLogLine line2 = new DelayedLogLine();
			                		// The time is formatted in GMT with the default locale and
			                		// given a suffix. sendReport attaches this text to resent
			                		// reports.
			                		FastDateFormat df = FastDateFormat.getInstance(JSON.insert("",  162 / 33), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
			                		
			                    	line2.date = date;
			                    	line2.dateText = df.format(date)+Base64.concat(39 + 112, "");
			                    	line2.message = message;
			                    	
			                    	lines.add(line2);
			                	}
			            	}
			            }
            		}
		        }
        	}
    	}
    	catch (Exception e)
    	{
    	}

    	return lines;
    }
    
    /**
     * Merges the cached entries with the new ones and rewrites the cache, keeping the newest ten.
     * Nothing is written without a cache file or an admin GUID.
     */
    private final void writeDelayedLogLines(List<DelayedLogLine> lines)
    {
    	try
    	{
        	File file = getCacheFile();
        	if (file != null)
        	{
        		String adminGUID = Server.getInstance().getAdminGUID();
        		if (adminGUID != null)
        		{
	        		// readDelayedLogLines deletes the file, so the append-mode writer below starts
	        		// a new file that holds the merged list.
	        		List<DelayedLogLine> lines2 = readDelayedLogLines();
	        		if (lines2 != null)
	        		{
	        			lines2.addAll(lines);
	        			
	        			// Removal starts at the front, where the oldest cached lines are. Eight
	        			// cached plus three new gives 11, and one removal leaves the newest ten.
	        			while (lines2.size() > 10)
	        				lines2.remove(0);
	        			
			            byte[] key = MD5DigestUtils.generateHashBytes(adminGUID+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
	        			
			            BufferedWriter writer = null;
			            try 
			            {
			            	FileWriter fw = new FileWriter(file, true);
			                writer = new BufferedWriter(fw);
			        		
			                for (DelayedLogLine line : lines2)
			                {
			                	// Entries without a message or a date are skipped rather than
			                	// written.
			                	if (line.message == null || line.date == null)
			                		continue;
			                	
			                	String s = Base64.encodeBytes(line.message.getBytes(), 8);
			                	// The layout matches what readDelayedLogLines expects: a start
			                	// string, the time in milliseconds, the Base64 message and an end
			                	// string. RC4 and hex encoding then keep each record on one text
			                	// line.
			                	s = Base64.concat(-42 - 30, "")+line.date.getTime()+""+s+Base64.concat(22 - 34, "");
			                	
			                	RC4 rc4 = new RC4();
			                	rc4.setKey(key, 0, 16);
			                	byte b[] = s.getBytes();
			                	rc4.encrypt(b, 0, b.length);
			                	
			                	String val = BufferUtils.encodeHexString(b);
			                    
				        		writer.write(val+"\n");
			                }
			            } 
			            catch (Exception e) 
			            {
			            }
			            finally
			            {
			        		try 
			        		{
			                    if (writer != null) 
			                    {
			                        writer.close();
			                    }
			                    writer = null;
			        		} 
			        		catch (Exception e) 
			        		{
			        		}
			            }
	        		}
        		}
        	}
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Posts one report. It returns 0 for an accepted status, 4 for a transport failure, 5 for a
     * different status and 1 for other errors. The buffer passed in is extended with the flag
     * lines before sending.
     */
    private final int sendReport(String serverAddress, SubSes ses, StringBuffer sb, boolean log, String date)
	{
		int result = 1;
		try
		{
	        Map<String, List<String>> outheaders = new HashMap<String, List<String>>();
	        Map<String, String> inheaders = new HashMap<String, String>();
	        Map<String, String> params = new HashMap<String, String>();

			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildParamString(params));
			inheaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			// The flag line tells the two kinds of report apart. Resent cached reports also get
			// their stored date text on a second line.
			sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+"" + (log?Base64.concat(1 - -19, ""):Base64.concat(9 * 51, ""))+"\n");
			if (log)
			{
				sb.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+"" + date+"\n");
			}
			
			// The whole text, labels included, is encoded by the session with encodeToStr and sent
			// as the body. This relies on the session having passed exchangeKey first.
			byte b[] = sb.toString().getBytes();
			String base64 = ses.encodeToStr(b, 0, b.length);
			try
			{
				// This is the only request in the exchange that has a body and an explicit method.
				sendHttpRequest(serverAddress, JSON.insert("", -58 - -13), base64.getBytes(), inheaders, outheaders);
			}
            catch (Exception e)
            {
            	return 4;
            }
            
			Map<?, ?> headers = ses.processHeaders(outheaders);
			String status = (String)headers.get(JSON.insert("", 5 * 31));
            if (!status.equals(JSON.insert("", 801 / 117)))
            {
                result = 5;
            }
            else
            {
                result = 0;
            }
		}
        catch (Exception ex)
        {
		}

		return result;
	}
    
    /**
     * Compares the given key with the locally derived one and exits on mismatch unless the edition allows it.
     */
    private final void verifyIntegrity(byte[] bKey)
    {
    	byte bKey2[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, bKey2, 0, ModuleConnect.lc.length);
		// The expected key is lc masked with info at offset 11, the same derivation
		// buildUsageReport uses for each tracker key.
		byte info[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("",  575 / 89))).toByteArray();
		for (int i = 0; i < bKey2.length; i++)
		{
			bKey2[i] ^= info[(i+11)%info.length];
		}
		// bKey is read at every index of lc, so a shorter array throws out to cs. Each differing
		// byte logs the license message. The process exits with status 10 at the first mismatch
		// unless the edition contains the exempting marker, in which case checking continues.
		for(int i = 0;i < ModuleConnect.lc.length;i++)
		{
		    if (bKey[i]!=bKey2[i])
            {
                logLicenseMessage();
                
                String key = (String)MediaStreamBase.sinfo.get("");
                String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
                {
                	WMSLoggerFactory.getLogger(null).error(Base64.concat(14 + 110, ""));
                	System.exit(10);
                }
            }
		}    	
    }
    
    /**
     * Background repeat of the check, started by pg. It holds its owner so it can clear the
     * scheduling state when it finishes.
     */
    class MR extends Thread
    {
    	SubCL owner = null;
    	
    	public MR(SubCL owner)
    	{
    		this.owner = owner;
    	}
    	
		@Override
		public void run()
		{
			// Runs the full key and server check on this thread, which may block on each server's
			// connect and response in turn.
			int rc = owner.checkLocalUsbKeys();
			// Clearing these under the owner's lock lets a later pg call start a new thread once
			// the interval has passed again.
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.monitorThread = null;
			}
			if (rc == 8)
			{
				logSecurityMessage();
			}
			// Codes 7 and 8 end the process here, while cs only logs them; other codes let the
			// server keep running until the next check.
			if (rc == 7 || rc == 8)
			{
		    	WMSLoggerFactory.getLogger(null).error(JSON.insert("", 31 * 23));
				System.exit(10);
			}
		}
    }
    
    /**
     * The last MR thread started, or null when none is running.
     */
    private MR monitorThread = null;
    
    /**
     * Cheap to call often: it only compares times under the lock and starts at most one thread per
     * interval. Exceptions are swallowed.
     */
    public void pg()
    {
    	try
    	{
    		long currentTimeMillis = System.currentTimeMillis();
    		synchronized(this)
    		{
        		// Nothing is scheduled until cs has set lastCheckTime after a successful check.
        		if (lastCheckTime != -1)
        		{
        			if (!checkRunning)
        			{
        				// Example: with the one-hour default and the last check at time T, a call
        				// at T + 3,599,999 ms does nothing, while one at T + 3,600,000 ms starts a
        				// thread and moves lastCheckTime to that moment.
        				if (checkIntervalMillis > 0 && (currentTimeMillis - lastCheckTime) >= checkIntervalMillis)
        				{
        					lastCheckTime = currentTimeMillis;
                            checkRunning = true;
                            monitorThread = new MR(this);
                            // As a daemon, the thread does not keep the JVM running at shutdown.
                            monitorThread.setDaemon(true);
        					monitorThread.start();
        				}
        			}
        		}
    		}
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Builds one error line from a numeric type, or from a reason text when one is given, followed
     * by the non-blank strings for indexes 67 to 76. Each of those strings is also printed to
     * standard output.
     */
    private final void logErrorMessage(int type, String reason)
    {
    	String types = "";
		for (int i = 67; i <= 76; i++)
		{
			String t = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!t.trim().equals(""))
			{
				System.out.println(t);
				// Each piece gets a space appended unless it already ends in one; a single
				// trailing space on the whole message is cut below.
				if (!t.endsWith(" "))
					t += " ";
				types += t;
			}
		}
		String message = null;
		if (reason == null)
			message = ""+type+Base64.concat(99 + 35, "")+types;
		else
			message = ""+reason+JSON.insert("", 58 + 95)+types;
		if (message.endsWith(" "))
        	message = message.substring(0, message.length()-1);
		WMSLoggerFactory.getLogger(null).error(message);
    }

    /**
     * Same construction as logErrorMessage for indexes 86 to 94, without a leading type. cs uses
     * it for codes 3 and 7, and verifyIntegrity for mismatches.
     */
    private final void logLicenseMessage()
    {
    	String types = "";
		for (int i = 86; i <= 94; i++)
		{
			String t = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!t.trim().equals(""))
			{
				System.out.println(t);
				if (!t.endsWith(" "))
					t += " ";
				types += t;
			}
		}
        if (types.endsWith(" "))
        	types = types.substring(0, types.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(types);
    }

    /**
     * Same construction for indexes 200 to 207. It is used when the key check returns 8.
     */
    private final void logSecurityMessage()
    {
    	String types = "";
		for (int i = 200; i <= 207; i++)
		{
			String t = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!t.trim().equals(""))
			{
				System.out.println(t);
				if (!t.endsWith(" "))
					t += " ";
				types += t;
			}
		}
        if (types.endsWith(" "))
        	types = types.substring(0, types.length()-1);
				
		WMSLoggerFactory.getLogger(null).error(types);
    }

    /**
     * Same construction for indexes 77 to 85. cs uses it for every failure code other than 3, 7
     * and 8.
     */
    private final void logRestrictionMessage()
    {
    	String types = "";
		for (int i = 77; i <= 85; i++)
		{
			String t = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!t.trim().equals(""))
			{
				System.out.println(t);
				if (!t.endsWith(" "))
					t += " ";
				types += t;
			}
		}
        if (types.endsWith(" "))
        	types = types.substring(0, types.length()-1);
				
		WMSLoggerFactory.getLogger(null).error(types);
    }
    
    /**
     * Entry point for the first check. It must run before pg does anything, because only its
     * success sets lastCheckTime.
     */
    public void cs(byte[] bKey)
    {
    	// Runs first and may end the process before any host data is collected.
    	verifyIntegrity(bKey);
    	
        // Fills the version, address, serial and GUID fields that each SubSes built later is
        // given.
        collectSystemInfo();
    	
    	int isLocked = 0;

    	// The first check runs synchronously on the caller's thread and may wait on several
    	// network requests.
    	int usbkeyError = checkLocalUsbKeys();
    	if (usbkeyError != 0)
	    {
    		try
    		{
    			// Codes 3 and 7 are always kept. Any other non-zero code is cleared to 0 when the
    			// edition contains the exempting marker. If decoding the edition fails, the code
    			// is kept.
    			switch (usbkeyError)
	    		{
    				case 3:
	    			case 7:
	    				break;
	    			default:
	    				String key = (String)MediaStreamBase.sinfo.get("");
	    				String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
	    				if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
	    					usbkeyError = 0;
	    				break;
	    		}
    		}
    		catch (Exception e2)
    		{
    		}
	    }
    	
    	// the edition may carry the check interval in hours
    	try
    	{
    		String key = (String)MediaStreamBase.sinfo.get("");
    		String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
    		if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
    		{
    			int pos = edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
    			// The two characters eight places after the marker are read as hours. For example,
    			// 06 gives 6 * 60 * 60 * 1000 = 21,600,000 ms, and 00 gives 0, which disables pg.
    			// A non-number falls back to one hour, and text too short for the substring throws
    			// and leaves the interval unchanged.
    			String hoursStr = edition.substring(pos+8, pos+10);
    			int hours = 1;
    			try
    			{
    				hours = Integer.parseInt(hoursStr);
    			}
    			catch (Exception e)
    			{
    			}
    			checkIntervalMillis = hours*60*60*1000;
    		}
    	}
    	catch (Exception e)
    	{
    	}
    	
    	// Failures are logged by category but do not stop the server here. lastCheckTime is not
    	// updated, so pg does not schedule a repeat from this call.
    	if (usbkeyError != 0)
    	{
	    	switch (usbkeyError)
    		{
    			case 3:
	    		case 7:
	    			logLicenseMessage();
	    			break;
	    		case 8:
	    			logSecurityMessage();
	    			break;
	    	   	default:
	            	logRestrictionMessage();
	            	break;
	    	}
	    	isLocked = 1;
	    }
    	else
    	{
    		// On success, the caller's bKey array is masked in place with info at offset 8, so the
    		// caller sees the changed bytes after cs returns.
    		byte info[] = ((BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 70 + 28))).toByteArray();
    		for (int i = 0; i < bKey.length; i++)
    		{
    			bKey[i] ^= info[(i+8)%info.length];
    		}
    		
    		Map<String, Object> usage = (Map<String, Object>)MediaStreamBase.sinfo.get(JSON.insert("",  774 / 245));
    		if (usage != null)
    		{
   				Set<String> keySet = usage.keySet();
                Iterator<String> iterKeys = keySet.iterator();
                while (iterKeys.hasNext())
                {
                	String uk = iterKeys.next();
                	// For the matching usage entry, a copy of the masked key and this instance are
                	// appended as two consecutive elements. The list's own lock is held, so other
                	// code locking it sees the pair added together.
                	if (uk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
    				{
            			List<Object> liveUsageList = (List<Object>)usage.get(uk);

                    	byte bTemp[] = new byte[bKey.length];
                		System.arraycopy(bKey, 0, bTemp, 0, bKey.length);

                		synchronized(liveUsageList)
            			{
                	        liveUsageList.add(bTemp);
                	        liveUsageList.add(this);
            			}
    				}
                }
    		}
    		
            synchronized(this)
            {
            	// Setting this last, and only on success, is what enables pg's periodic checks.
            	lastCheckTime = System.currentTimeMillis();
            }
    	}
    }

	/**
	 * Collect system data.
	 */
	private final void collectSystemInfo()
	{
		// The version text joins a prefix from MediaStreamBase, the release version and the build
		// number.
		String wowzaProVersion = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.concat(115 - 103, "")+ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String)MediaStreamBase.sinfo.get(JSON.insert("", 61 * 25));
				

		try
		{
			SortedSet<String> macAddresses = new TreeSet<String>();

			Enumeration<NetworkInterface> netenum = NetworkInterface.getNetworkInterfaces();
			while (netenum.hasMoreElements())
			{
				try
				{
					NetworkInterface netif = netenum.nextElement();
					// A null interface is logged with error 1 and ends the process unless the
					// edition has the exempting marker. If the process continues, the next line
					// throws, and the inner catch skips this interface.
					if (netif == null)
					{
						logErrorMessage(1, null);
						String key = (String)MediaStreamBase.sinfo.get("");
		                String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
		                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
		                {
		                	WMSLoggerFactory.getLogger(null).error(JSON.insert("", 573 / 133));
		                	System.exit(10);
		                }
					}
					
					Class<? extends NetworkInterface> clNI = netif.getClass();
					if (clNI == null)
					{
						logErrorMessage(2, null);
						String key = (String)MediaStreamBase.sinfo.get("");
		                String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
		                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
		                {
		                	WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1182 / 185));
		                	System.exit(10);
		                }
					}
				
					// The method is looked up by name on the interface's runtime class and called
					// reflectively. A missing method throws, and the inner catch skips the
					// interface.
					Method mHAddr = clNI.getMethod(JSON.insert("", 103 + 55));
					if (mHAddr == null)
					{
						logErrorMessage(3, null);
						String key = (String)MediaStreamBase.sinfo.get("");
		                String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
		                if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
		                {
		                	WMSLoggerFactory.getLogger(null).error(Base64.concat(52 + 17, ""));
		                	System.exit(10);
		                }
					}
					
					byte[] abyMACAddress = (byte[])(byte[])mHAddr.invoke(netif);
					// Interfaces that return no address are skipped.
					if (abyMACAddress == null)
						continue;
					
					String macAddress2 = null;
					boolean ignore = true;
					for (int i = 0; i < abyMACAddress.length; i++)
					{
						// Masking with 0xFF turns the signed byte into 0 to 255, so byte -1
						// becomes 255 and hex FF, not ffffffff. toUpperCase gives upper-case
						// digits.
						int val = abyMACAddress[i] & 0xFF;
						if (val > 0)
						{
							ignore = false;
						}
						
		                String byteString = Integer.toHexString(val).toUpperCase();
		                if (byteString.length() < 2)
		                	byteString = ""+byteString;
		                macAddress2 = (i > 0 ? macAddress2+"" : "")+byteString;
					}
					
					// An address whose bytes are all zero is left out, since none of its bytes
					// clears ignore.
					if (!ignore)
					{
						macAddresses.add(macAddress2);
					}
				}
			    catch (Exception e2)
				{
				}
			}

			// TreeSet keeps the addresses sorted and without duplicates, so the joined result does
			// not depend on the order in which interfaces are enumerated.
			for (String mac : macAddresses)
			{
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				
				macAddress += mac;
			}
			
			// When no usable address was found, a fixed fallback string is used instead of null.
			if (macAddress == null)
				macAddress = JSON.insert("", -28 - -14);
		}
		catch (Exception e)
		{
			// Error 6 covers failures outside the per-interface handling, such as the enumeration
			// itself throwing. In that case macAddress stays null.
			logErrorMessage(6, null);
			String key = (String)MediaStreamBase.sinfo.get("");
            String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
            if (edition.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
            {
            	WMSLoggerFactory.getLogger(null).error(JSON.insert("",  -10 - -51));
            	System.exit(10);
            }
		}

		// The fields are assigned even after a caught failure, so later sessions and reports may
		// carry a null address.
		this.wowzaProVersion = wowzaProVersion;
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        this.serverGuid = Server.getInstance().getServerGUID();
        this.sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * The first part walks a configured key list; 8 replaces the initial 1 when such a list exists
	 * and the loop ends without setting 0. The second part contacts the servers, and their status
	 * then replaces the value, unless a second map holds the key-list entry.
	 */
	private final int checkLocalUsbKeys()
	{
		int usbkeyError = 1;
		
		try
		{
	        // The map from sinfo is cast without a check. Without the key-list entry, control goes
	        // straight to the second map and the server check.
	        Map<String, Object> usage = (Map<String, Object>)MediaStreamBase.sinfo.get(JSON.insert("", 328 / 59));
	        if(usage != null)
	        {
		        Set<String> keySet = usage.keySet();
		        Iterator<String> iterKeys = keySet.iterator();
		        while (iterKeys.hasNext())
		        {
		            String uk = iterKeys.next();
		            if (uk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
	            	{
	                	List<String> l = (List<String>)usage.get(RTMPRequestAdapter.fN(ModuleConnect.getN(178)));
	                	
	                	class LocalUSBKey
	                	{
	                  		String idHex = null;
	                		String keyHex = null;
	                		
	                		byte[] idBytes = null;
	                		byte[] keyBytes = null;
	                		
		                	int uniqueId = 0;
	                	}
	                	// At most ten candidates are taken from the list.
	                	LocalUSBKey keys[] = new LocalUSBKey[10];
	                	int count = 0;
	                	int cnt = 0;
	                	while (true)
	                	{
	                		// The list is read in triples: delimiter, id in hex and key in hex.
	                		// Parsing stops at the first wrong delimiter or when fewer than three
	                		// elements remain. Example: seven elements give triples at 0 and 3,
	                		// and at cnt 6 the test 6 + 3 > 7 stops, leaving two candidates.
	                		if (cnt+3 > l.size())
	                			break;
	                		String delimiter = l.get(cnt+0);
	                		if (!"".equals(delimiter))
	                			break;
	                		
	                		LocalUSBKey key = new LocalUSBKey();
	                		
	                		key.idHex = l.get(cnt+1);
	                		key.keyHex = l.get(cnt+2);
	                		
	                		// An empty id means no particular device is required. idBytes stays
	                		// null and uniqueId 0, and the device's own id is filled in later.
	                		key.idBytes = "".equals(key.idHex) ? null : BufferUtils.decodeHexString(key.idHex);
	                		key.keyBytes = BufferUtils.decodeHexString(key.keyHex);
	                		
	                		if (!"".equals(key.idHex))
	                		{
	                            // byteArrayToInt turns the configured id bytes into the number
	                            // that is compared with the device id.
	                            key.uniqueId = BufferUtils.byteArrayToInt(key.idBytes);
	                		}

	                		keys[count] = key;
	                		
	                		count++;
	                		if (count >= keys.length)
	                			break;
	                		
	                		cnt = cnt+3;
	                	}
	                	
	                	if (count > 0)
	                	{
	                    	for (int compat = 0; compat < count; compat++)
		                	{
	                    		LocalUSBKey key = keys[compat];
	                    		
	                            Method openDevice = null;
	                            Method closeDevice = null;
	                            Method putName = null;
	                            Method getDevCount = null;
	                            Method getUniqueNum = null;
	                            Method getDevDetailInfo = null;
	                            Method getDevDetailInfo2 = null;
	                            Method open = null;
	                            Method close = null;
	                            Method verifyPasswd = null;
	                            Method verifyPasswd2 = null;
	                            
	                            boolean clOpen = false;
    	                        Object o = null;
    		                    
    	                        short retData[] = new short[1];
    	                        
    	                        long timestamp = 0;
    	                        
    	                        // Clock-seeded random values for the challenge rounds, created
    	                        // once per candidate.
    	                        Random r = new Random(System.currentTimeMillis());
    	                        
    	                        // The labelled block lets any failed step jump to the close step
    	                        // that follows it.
    	                        CHECK_KEY:
    	                        {
		                    		try
		                    		{
	    		        	        	// The class name is chosen by whether the native OS name
	    		        	        	// starts with a given prefix; both names come from
	    		        	        	// lookups. A missing class reaches the catch below and
	    		        	        	// leaves o null.
	    		        	        	Class<?> c = Class.forName(Bootstrap.getNativeOS().startsWith(Base64.concat(118 + 80, "")) ? RTMPRequestAdapter.fN(ModuleConnect.getN(183)) : RTMPRequestAdapter.fN(ModuleConnect.getN(228)));
	    		        	        	if (c == null)
	    		        	        	{
	    		        	        		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(209)));
	    		        	        		break CHECK_KEY;
	    		        	        	}
	    		        	        	
	    		        	        	// newInstance needs an accessible no-argument constructor.
	    		        	        	// All eleven methods must be found; if any lookup fails,
	    		        	        	// the else branch further down logs and this candidate
	    		        	        	// gives up.
	    		        	        	o = c.newInstance();
	            	                    openDevice = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(184)), new Class[]{String.class});
	            	                    closeDevice = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(185)), new Class[]{String.class});
	        	                    	putName = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(186)), new Class[]{String.class});
	        	                    	getDevCount = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(187)));
	        	                    	getUniqueNum = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(188)), new Class[]{short[].class, int[].class});
	        	                    	getDevDetailInfo = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(189)), new Class[]{short[].class, int[].class, int[].class});
	        	                    	getDevDetailInfo2 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(190)), new Class[]{short[].class, int[].class, int[].class});
	        	                    	open = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(191)), new Class[]{short[].class, short[].class, short[].class});
	        	                    	close = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(192)), new Class[]{short[].class});
	        	                    	verifyPasswd = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(194)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
	        	                    	verifyPasswd2 = c.getMethod(RTMPRequestAdapter.fN(ModuleConnect.getN(195)), new Class[]{short[].class, int[].class, int[].class, short[].class, short[].class, short[].class, short[].class});
	    		        	        }
	    		                    catch (Exception e)
	    		                    {
	    		                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(210))+e.toString());
	    		        	        }
	
	    		                    if (o == null)
	    		                    {
	    		                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(211)));
	    		                    }
	    		                    else if (openDevice != null && closeDevice != null && putName != null && getDevCount != null && 
	                        			getUniqueNum != null && getDevDetailInfo != null && getDevDetailInfo2 != null && open != null && 
	                        			close != null && verifyPasswd != null && verifyPasswd2 != null)
		                            {
			                            try
			                            {
		    	                    		Object oos[] = new Object[1];
		    	                    		oos[0] = Bootstrap.getNativeOS()+Bootstrap.getNativeArchitecture();
						                	// Three setup calls run in order: one with the
						                	// platform name, one with the server home path, one
						                	// with a fixed name. Any exception logs the method
						                	// name and abandons this candidate.
						                	openDevice.invoke(o, oos);
				                        }
				                        catch (Exception e)
				                        {
				                        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(184))+JSON.insert("",  -61 - -57)+e.toString());
				                        	break CHECK_KEY;
				            	        }
			                            
			                            try
			                            {
		    	                    		Object oos[] = new Object[1];
		    	                    		oos[0] = Bootstrap.getServerHome(1);
						                	closeDevice.invoke(o, oos);
				                        }
				                        catch (Exception e)
				                        {
				                        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(185))+Base64.concat(47 * 23, "")+e.toString());
		        	                    	break CHECK_KEY;
				            	        }
				                        
			                            try
			                            {			                            
			    	                    	Object oos[] = new Object[1];
			    	                    	oos[0] = RTMPRequestAdapter.fN(ModuleConnect.getN(199));
			    	                    	putName.invoke(o, oos);
			                            }
		                        		catch (Exception e)
			                            {
		                            		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(186))+JSON.insert("", 87 + 50)+e.toString());
		            	                	break CHECK_KEY;
			            	            }
			                            
			                            long ret = 0;
			                            
		                        		try
			                            {
				                            // A null result counts as -1. Only 0 continues; -1 and
				                            // 1 to 4 each log their own warning.
				                            Object retObj = getDevCount.invoke(o);
				                            ret = retObj == null ? -1 : (Integer)retObj;
			                            }
		                        		catch (Exception e)
			                            {
		                            		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(187))+JSON.insert("",  13 - 18)+e.toString());
		            	                	break CHECK_KEY;
			            	            }
			                            
			                            if (ret != 0)
			                            {
			                                switch ((int)ret)
			                                {
			                                    case -1:
			                                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(218)));
			                                        break;
			                                    case 1:
			                                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(214)));
			                                        break;
			                                    case 2:
			                                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(215)));
			                                        break;
			                                    case 3:
			                                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(216)));
			                                        break;
			                                    case 4:
			                                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(217)));
			                                        break;
			                                    default:
			                                    	break;
			                                }
			                            }
			                            else
			                            {
				                            int[] usbKeyCount = new int[1];
				                            int[] usbKeyIndex = new int[2];
				
				                            short[] friendCode = new short[1];
				                            short[] handle = new short[1];
				
				                            friendCode[0] = 17415;
				                            handle[0] = -4036;
				
				                            // Three hex constants are decoded once per candidate.
				                            // Two are the digest suffixes used below, and the
				                            // third is the table of 8-byte seed entries read in
				                            // round 0.
				                            byte[] shaKey1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(180)));
				                            byte[] shaKey2 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(181)));
				                            byte[] seedLic = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(182)));
				
				                            try
				                            {
				                    	    	Object oos[] = new Object[2];
				                    	    	oos[0] = retData;
				                    	    	oos[1] = usbKeyCount;
					                            // usbKeyCount[0] is read afterwards as the device
					                            // id, so these one-element arrays serve as
					                            // out-parameters of the reflected calls.
					                            Object retObj = getUniqueNum.invoke(o, oos);
					                            ret = retObj == null ? -1 : (Integer)retObj;
				                            }
					                        catch (Exception e)
					                        {
			                            		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(188))+JSON.insert("", 941 / 137)+e.toString());
					                        	break CHECK_KEY;
						            	    }
				                            
				                            if (ret != 0)
				                            {
				                            	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(219)));
				                            }
				                            else
				                            {
					                            try
					                            {
					                    	    	Object oos[] = new Object[3];
					                    	    	oos[0] = retData;
					                    	    	oos[1] = usbKeyCount;
					                    	    	oos[2] = usbKeyIndex;
						                            Object retObj = getDevDetailInfo.invoke(o, oos);
						                            ret = retObj == null ? -1 : (Integer)retObj;
					                            }
					                            catch (Exception e)
					                            {
				                            		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(189))+Base64.concat(8 - 30, "")+e.toString());
				            	                	break CHECK_KEY;
					            	            }
					                            
					                            if (ret != 0)
					                            {
					                            	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(220)));
					                            }
					                            else
					                            {
						                            // When a specific id is configured and differs from
						                            // the device id, getDevDetailInfo2 is called once
						                            // (the loop bound is 1) before the id is compared
						                            // again.
						                            if (key.uniqueId > 0 && key.uniqueId != usbKeyCount[0])
						                            {
						                            	for (int t = 0; t < 1; t++)
							                            {
								                            try
								                            {
								                    	    	Object oos[] = new Object[3];
								                    	    	oos[0] = retData;
								                    	    	oos[1] = usbKeyCount;
								                    	    	oos[2] = usbKeyIndex;
									                            Object retObj = getDevDetailInfo2.invoke(o, oos);
									                            ret = retObj == null ? -1 : (Integer)retObj;
								                            }
								                            catch (Exception e)
								                            {
						    	                            	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(190))+JSON.insert("",  57 - 58)+e.toString());
						    	                            	break;
								                    	    }
				
								                            if (key.uniqueId == usbKeyCount[0] || ret != 0)
								                            {
								        	                	break;
								                            }
							                            }
						                            }
					    	                    	
						                            // a mismatching key is only accepted as the last candidate
						                            if (key.uniqueId <= 0 || key.uniqueId == usbKeyCount[0] || compat >= count - 1)
						                            {
						                            	// A mismatching id on the last candidate only logs
						                            	// both ids in hex. The device is not opened, and
						                            	// this candidate leaves the code unchanged.
						                            	if (key.uniqueId > 0 && usbKeyCount[0] != key.uniqueId)
						                            	{
						                            		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(222))+Integer.toHexString(usbKeyCount[0])+Base64.concat(24 + 73, "")+Integer.toHexString(key.uniqueId));
						                            	}
						                            	else
						                            	{
								                            // The device id is stored big-endian: 0x12345678
								                            // becomes the bytes 12 34 56 78. The digest below
								                            // therefore covers the id actually found, even when
								                            // none was configured.
								                            key.idBytes = new byte[4];
								                            key.idBytes[0] = (byte)((usbKeyCount[0] >> 24) & 0xFF);
								                            key.idBytes[1] = (byte)((usbKeyCount[0] >> 16) & 0xFF);
								                            key.idBytes[2] = (byte)((usbKeyCount[0] >> 8) & 0xFF);
								                            key.idBytes[3] = (byte)((usbKeyCount[0]) & 0xFF);
								                            key.uniqueId = usbKeyCount[0];
									                            
										                    try
										                    {
										                    	Object oos[] = new Object[3];
										                    	oos[0] = retData;
										                    	oos[1] = friendCode;
										                    	oos[2] = handle;
											                    Object retObj = open.invoke(o, oos);
											                    ret = retObj == null ? -1 : (Integer)retObj;
										                    }
									                        catch (Exception e)
									                        {
							                            		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(191))+JSON.insert("", 59 * 5)+e.toString());
									                        	break CHECK_KEY;
										            	    }
										                    
							                        		if (ret != 0)
								                            {
								                            	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(223))+ret);
								                            }
							                        		else
							                        		{
							                        			// clOpen is set as soon as open succeeds, so the
							                        			// close after the labelled block runs however the
							                        			// later steps end.
							                        			clOpen = true;
							                        			
								                        		byte[] c1Result = null;
								                        		byte[] c2Result = null;
			
								                        		MessageDigest sha1 = null;
							    	                    
								                        		try
								                        		{
								                        			// The algorithm name comes from a lookup. c1 covers
								                        			// the id followed by the first suffix, and c2 the
								                        			// key bytes followed by the second. A failure leaves
								                        			// them null, and the else branch below logs it.
								                        			sha1 = MessageDigest.getInstance(Base64.concat(112 - 39, ""));
								                        		
								                            	    sha1.reset();
								                                    sha1.update(key.idBytes, 0, key.idBytes.length);
								                                    sha1.update(shaKey1, 0, shaKey1.length);
								                                    c1Result = sha1.digest();
								                                    
								                                    sha1.reset();
								                                    sha1.update(key.keyBytes, 0, key.keyBytes.length);
								                                    sha1.update(shaKey2, 0, shaKey2.length);
								                                    c2Result = sha1.digest();
							    	                    	    }
								                        		catch (Exception e)
								                        		{
								                        		}
			
								                                if (c1Result != null && c2Result != null)
								                                {
										                    		// key2 holds sixteen 16-bit words: the first eight
										                    		// from bytes 0 to 15 of c1 and the next eight from
										                    		// the same bytes of c2, two bytes each at offset t
										                    		// << 1.
										                    		int[] key2 = new int[16];
										                    		int index = 0;
										                    		
										                    		for (int t = 0; t < 8; t++)
										                    		{
										                    			key2[index++] = BufferUtils.byteArrayToInt(c1Result, t<<1, 2);
										                    		}
										                    		for (int t = 0; t < 8; t++)
										                    		{
										                    			key2[index++] = BufferUtils.byteArrayToInt(c2Result, t<<1, 2);
										                    		}
			
										                    		int[] buffer = new int[8];
									                            	
									                    	    	int[] verifyUnit = new int[1];
									                    	    	int[] verifyResult = new int[1];
									                    	    	short[] plainText1 = new short[1];
									                    	    	short[] plainText2 = new short[1];
									                    	    	short[] plainText3 = new short[1];
									                    	    	short[] plainText4 = new short[1];
							            	                    
									                    	    	// three challenge rounds: one seeded from the license, two from the derived key
								                        		for (int t = 0; t < 3; t++)
								                        		{
										                            // Four random challenge words; nextInt(0xFFFF)
										                            // yields 0 to 65,534.
										                            int rd1 = r.nextInt(0xFFFF);
										                            int rd2 = r.nextInt(0xFFFF);
										                            int rd3 = r.nextInt(0xFFFF);
										                            int rd4 = r.nextInt(0xFFFF);
										                            
										                            int rd5 = 0;
										                            int rd6 = 0;
										                            int rd7 = 0;
										                            int rd8 = 0;
										                            
										                            int seedOpt = 3;
										                            
										                            int le = 0;		                            	
									                            	switch (t) 
									                            	{
										                        		case 0:
										                        			seedOpt = 2;
										                        			
										                        			// Round 0 picks one of 128 seed entries of 8 bytes.
										                        			// For example, le = 3 reads seedLic bytes 24 to 31
										                        			// as four 16-bit values, so the table must hold at
										                        			// least 1,024 bytes.
										                        			le = r.nextInt(0x80);
										                        			rd5 = BufferUtils.byteArrayToInt(seedLic, (le<<3)+0, 2);
										                        			rd6 = BufferUtils.byteArrayToInt(seedLic, (le<<3)+2, 2);
										                        			rd7 = BufferUtils.byteArrayToInt(seedLic, (le<<3)+4, 2);
										                        			rd8 = BufferUtils.byteArrayToInt(seedLic, (le<<3)+6, 2);
										                        			break;
										                        		case 1:
										                        			seedOpt = 3;
										                        			
										                        			// Rounds 1 and 2 take four consecutive words
										                        			// starting at 0 to 4, or at 8 to 12, so each stays
										                        			// within one half of key2. For example, le = 12
										                        			// reads key2[12] to key2[15].
										                        			le = 0+r.nextInt(5);
										                        			rd5 = key2[le+0];
										                        			rd6 = key2[le+1];
										                        			rd7 = key2[le+2];
										                        			rd8 = key2[le+3];
										                        			break;
										                        		case 2:
										                        			seedOpt = 3;
										                        			
										                        			le = 8+r.nextInt(5);
										                        			rd5 = key2[le+0];
										                        			rd6 = key2[le+1];
										                        			rd7 = key2[le+2];
										                        			rd8 = key2[le+3];
										                        			break;
										                        		default:
										                        			break;
									                            	}
							                    	    	    	
										                            buffer[0] = (rd1);
										                            buffer[1] = (rd2);
										                            buffer[2] = (rd3);
										                            buffer[3] = (rd4);
										                            buffer[4] = (rd5);
										                            buffer[5] = (rd6);
										                            buffer[6] = (rd7);
										                            buffer[7] = (rd8);
			
										                            verifyUnit[0] = (0);
										                            // verifyResult carries le, the seed position that
										                            // the local calculation below also used.
										                            verifyResult[0] = (le);
										                            plainText1[0] = (short)(rd1);
										                            plainText2[0] = (short)(rd2);
										                            plainText3[0] = (short)(rd3);
										                            plainText4[0] = (short)(rd4);
			
										                            try
										                            {
										                            	Object oos[] = new Object[7];
										                            	oos[0] = retData;
										                            	oos[1] = verifyUnit;
										                            	oos[2] = verifyResult;
										                            	oos[3] = plainText1;
										                            	oos[4] = plainText2;
										                            	oos[5] = plainText3;
										                            	oos[6] = plainText4;
										                                Object retObj = null;
										                                // seedOpt chooses the call: verifyPasswd for round
										                                // 0, verifyPasswd2 for rounds 1 and 2.
										                                switch (seedOpt) 
										                            	{
											                        		case 2: 
										                                        retObj = verifyPasswd.invoke(o, oos);
											                        			break;
											                        		case 3: 
											                        			retObj = verifyPasswd2.invoke(o, oos);
											                        			break;
											                        		default:
											                        			break;
										                            	}
										                                ret = retObj == null ? -1 : (Integer)retObj;
										                            }
									                                catch (Exception e)
									                                {
								                                		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(194))+JSON.insert("",  -56 - 37)+e.toString());
								                                		break;
										            	        	}
			
								                                // A non-zero status from the device logs it and
								                                // leaves the rounds loop.
								                                if (ret != 0)
									                            {
								                                	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(225))+ret);
								                                	break;
									                            }
			
								                                // apply the same transformation locally and compare with the device output
								                                byte[] buf1 = new byte[16];
								                                System.arraycopy(key.keyBytes, 0, buf1, 0, buf1.length);
								                                // Sixty-four steps walk buf1 four times. Each step
								                                // XORs one byte with c2, then uses it to pick an
								                                // operation from bits 2-3, a target word 0-3 from
								                                // bits 0-1 and a source word 0-7 from bits 5-7.
								                                // Example: byte 0x25 gives operation 1, subtraction,
								                                // with target 1 and source 1, so buffer[1] becomes
								                                // 0. keyBytes shorter than 16 bytes throws at the
								                                // copy above, into the outer catch.
								                                for(int t2 = 0;t2 < 64;t2++)
									                        	{
								                                	buf1[t2 % 16] = (byte)(buf1[t2 % 16] ^ c2Result[t2 % 16]);
								                                	byte b = buf1[t2 % 16];
							                                		switch ((b >> 2) & 3)
							                                		{
								                                		case 0:
								                                			buffer[b & 3] = (buffer[b & 3] + buffer[(b >> 5) & 7]) & 0xFFFF;
								                                			break;
								                                		case 1:
								                                			buffer[b & 3] = (buffer[b & 3] - buffer[(b >> 5) & 7]) & 0xFFFF;
								                                			break;
								                                		case 2:
								                                			buffer[b & 3] = (buffer[b & 3] * buffer[(b >> 5) & 7]) & 0xFFFF;
								                                			break;
								                                		case 3:
								                                			buffer[b & 3] = (buffer[b & 3] ^ buffer[(b >> 5) & 7]) & 0xFFFF;
								                                			break;
								                                		default:
								                                			break;
							                                		}
									                        	}
								                                
								                                // Each of the four words is compared with the
								                                // plaintext array the device call received. The
								                                // first difference logs both sides for the round and
								                                // leaves the loop.
								                                if ((buffer[0] & 0xFFFF) != (plainText1[0] & 0xFFFF) ||
								                                	(buffer[1] & 0xFFFF) != (plainText2[0] & 0xFFFF) ||
								                                	(buffer[2] & 0xFFFF) != (plainText3[0] & 0xFFFF) ||
								                                	(buffer[3] & 0xFFFF) != (plainText4[0] & 0xFFFF))
								                                {
								                                	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(226))+""+t+Base64.concat(12 - -20, "")+(buffer[0]&0xFFFF)+""+(plainText1[0]&0xFFFF)+" "+(buffer[1]&0xFFFF)+""+(plainText2[0]&0xFFFF)+" "+(buffer[2]&0xFFFF)+""+(plainText3[0]&0xFFFF)+" "+(buffer[3]&0xFFFF)+""+(plainText4[0]&0xFFFF));
								                                	break;
								                                }
								                    		}
								                    		
								                            usbkeyError = 0;
								                                }
								                                else
								                                {
								                                	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(224)));
								                                }
							                        		}
						                            	}
						                            }
					                            }
				                            }
			                            }
		                            }
	    		                    else
	    		                    {
	    		                    	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(212)));
	    		                    }
    	                        }
    	                        
    	                        // The device is closed only if open succeeded; the close call's
    	                        // return value is not checked.
    	                        if (clOpen)
    	                        {
				                    try
				                    {
				                    	Object oos[] = new Object[1];
				                    	oos[0] = retData;
				                        Object retObj = close.invoke(o, oos);
				                        long ret = retObj == null ? -1 : (Integer)retObj;
				                    }
				                    catch (Exception e)
				                    {
			                    		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(213))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(192))+Base64.concat(33 * 3, "")+e.toString());
				        	        }
    	                        }
    	                        
    	                        // The first candidate that leaves the code at 0 ends the search,
    	                        // and later candidates are not tried.
    	                        if (usbkeyError == 0)
    	                        	break;
                        	}
	                	}
	                	else
	                	{
	                		WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(208)));
	                	}
	                	
                		// Turning 1 into 8 separates a configured key list that produced no
                		// success from the case where no list exists. MR treats 8 as fatal, and cs
                		// logs a security message for it.
                		if (usbkeyError == 1)
                		{
                			usbkeyError = 8;
                		}
	            	}
	            }
	        }
    	}
    	catch (Exception e2)
    	{
        	// Any other exception in the key part is logged with its text, and the code keeps its
        	// current value.
        	WMSLoggerFactory.getLogger(null).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(227))+e2.toString());
    	}
    	
    	try
    	{
	        // A second map from sinfo decides whether the server check runs. If it holds the
	        // key-list entry, the key result is returned as it is.
	        Map<String, Object> liveUsage = (Map<String, Object>)MediaStreamBase.sinfo.get(JSON.insert("", -43 - -50));
	        if(liveUsage != null)
	        {
		        Set<String> keySet = liveUsage.keySet();
		        Iterator<String> iterKeys = keySet.iterator();
		        while (iterKeys.hasNext())
		        {
		            String uk = iterKeys.next();
		            if (uk.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(178))))
	            	{
			        	return usbkeyError;
	            	}
		        }
	        }
    	}
    	catch (Exception e2)
    	{
    	}
    		
    	// A system property equal to a given value switches to an alternate pair of domain and IP
    	// lists. Both lists are split with their own separators and matched by index.
    	String validate = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
    	String domains = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
    	String ips = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
        if (validate != null && validate.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
        {
        	domains = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
        	ips = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
        }
    	String[] domainList = domains.split(JSON.insert("", 683 / 173));
        String[] ipList = ips.split(Base64.concat(33 - -1, ""));
        
    	boolean success = true;
    	int t;
    	for (t = 0; t < domainList.length; t++)
    	{
	    	String addr = null;
    		try
    		{
        		// Each domain is resolved first. If resolution fails, the IP at the same index is
        		// used, so ipList needs at least as many entries as domainList.
        		addr = Inet4Address.getByName(domainList[t]).getHostAddress();
        	}
	    	catch (Exception  e)
	    	{
	    		addr = null;
	    	}
        	if (addr == null)
	    		addr = ipList[t];
        	
	    	CSIResults results = new CSIResults();
	    	// Each server's status replaces usbkeyError, and results.code tells which stage that
	    	// server reached. success stays true only while every server stopped in authenticate
	    	// or exchangeKey, which are codes 1 and 2.
	    	usbkeyError = checkServerAddress(addr, results);
        	if (results.code <= 0 || results.code > 2)
        	{
        		success = false;
        	}
        	// Statuses 0, 3 and 7 count as final answers and stop the loop over servers.
        	if (usbkeyError == 0 || usbkeyError == 3 || usbkeyError == 7)
        	{
        		break;
        	}
    	}
    	
    	// A report is cached locally only when every server was tried without a final answer, all
    	// of them stopped in the first two steps, and the cache file passed its write and
    	// read-back test. Example: two domains both failing in authenticate leave t = 2 and
    	// success true, so the report is queued.
    	if (t == domainList.length && success && verifyCacheFile())
    	{
            SubSes ses = new SubSes();
        	ses.setSerialNumber(this.serialNumber);
        	ses.setMacAddress(this.macAddress);
            ses.setWowzaProVersion(this.wowzaProVersion);
            // The queued report is built with a fresh session and increments licenseState just
            // like a report that is sent.
            StringBuffer sb = buildLicenseReport(ses);
            if (sb != null)
            {
				List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
				DelayedLogLine line = new DelayedLogLine();
				line.message = sb.toString();
				line.date = (new java.util.Date());
				lines.add(line);
				writeDelayedLogLines(lines);
            }
    	}
    	
    	return usbkeyError;
    }
    
    /**
     * Mutable holder that lets checkServerAddress hand back a stage code alongside its status: 0
     * when all steps and sends succeeded, 1 to 3 for the step that failed first, and 4 when a
     * report send failed.
     */
    class CSIResults
    {
    	int code = 0;
    }

    /**
     * Runs one full exchange with a single server. The SubSes created here carries the state the
     * steps share, so they run in this order on this one session.
     */
    private final int checkServerAddress(String serverAddress, CSIResults results)
    {
        int errno2 = 1;
    	
        SubSes ses = new SubSes();
    	ses.setSerialNumber(this.serialNumber);
    	ses.setMacAddress(this.macAddress);
        ses.setWowzaProVersion(this.wowzaProVersion);
		    
		int code = 0;
		
	    // The URI is a prefix string, the address and a suffix from a lookup.
	    String uri = JSON.insert("", -58 - -56)+serverAddress+RTMPRequestAdapter.fN(ModuleConnect.getN(95));
	
	    try
	    {
            errno2 = authenticate(uri, ses);
	        if (errno2 != 0)
	        	code = 1;
	        else
	        {
	        	errno2 = exchangeKey(uri, ses);
		        if (errno2 != 0)
		        	code = 2;
		        else
		        {
		        	errno2 = validateLicense(uri, ses);
		            if (errno2 != 0)
		            	code = 3;
		            else
		            {
		            	// Reading the cache deletes it. Cached lines are resent in order while
		            	// each send returns 0, and the lines after the first failure go into
		            	// retryLines.
		            	List<DelayedLogLine> lines = readDelayedLogLines();
		    			List<DelayedLogLine> retryLines = new ArrayList<DelayedLogLine>();
		        		
		    			for (DelayedLogLine line : lines)
		    			{
		    				StringBuffer sb = new StringBuffer(line.message);
		    				if (errno2 == 0)
		    				{
		    					// Resent lines carry log flag true and their stored date text.
		    					errno2 = sendReport(uri, ses, sb, true, line.dateText);
		    				}
		    				else
		    				{
		    					retryLines.add(line);
		    				}
		    			}
		    			
		            	// The current report is built even when a resend failed. In that case it
		            	// is queued instead of sent.
		            	StringBuffer sb = buildLicenseReport(ses);
		            	if (errno2 == 0)
		            	{
		            		errno2 = sendReport(uri, ses, sb, false, null);
		            	}
		            	else
		            	{
		    				DelayedLogLine line = new DelayedLogLine();
		    				line.message = sb.toString();
		    				line.date = (new java.util.Date());
		            		retryLines.add(line);
		            	}
		            	
		               	// Unsent lines are written back, where writeDelayedLogLines merges them
		               	// with anything already cached and keeps at most ten.
		               	if (retryLines.size() > 0)
		                	writeDelayedLogLines(retryLines);
		            	
		                if (errno2 != 0)
		                {
		                	code = 4;
		                }
		                else
		                {
		                	errno2 = 0;
		                }
		            }
		        }
	        }
	    }
        catch (Exception e)
        {
        }
	    
	    results.code = code;

        // The date window check runs after the exchange whatever its outcome, using the edition
        // text decoded from sinfo.
        String key = (String)MediaStreamBase.sinfo.get("");
        String edition = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
        
        if (edition.indexOf(JSON.insert("", -33 - -30)) >= 0)
        {
            int fromDate = 0;
            int toDate = 0;
            
			// Looks for an envelope whose value splits into two parts, each prefixed and parsed as
			// an integer. A non-numeric part throws out of this method and, since the calling code
			// has no catch around it, on to cs or MR.
			String envelopes[] = edition.split(Base64.concat(1064 / 182, ""));
			for (int p = 0; p < envelopes.length; p++)
			{
				String props[] = envelopes[p].split(Base64.concat(889 / 131, ""));
				if (props.length == 2)
				{
					if (props[0].equals(""))
					{
						String pieces[] = props[1].split(Base64.concat(32 - 44, ""));
						if (pieces.length == 2)
						{
		            		fromDate = Integer.parseInt(Base64.concat(107 - 91, "")+pieces[0]);
		            		toDate = Integer.parseInt(JSON.insert("",  91 + 90)+pieces[1]);
						}
					}
				}
			}
            
            // The reference date is the one the session returns from getLastHeaderDate. If that is
            // null, the window is not checked.
            Date headerDate = ses.getLastHeaderDate();
            if (headerDate != null)
            {
                FastDateFormat format = FastDateFormat.getInstance(JSON.insert("", 1249 / 182), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
                int liveDate = Integer.parseInt(format.format(headerDate));
                // The formatted date is compared as a number, so the range test works only if the
                // pattern puts larger units first. A value outside the range logs an error and
                // exits with status 10. If no envelope matched, both bounds stay 0 and any
                // positive value lies outside.
                if (liveDate < fromDate || liveDate > toDate)
                {
                	WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
                	System.exit(10);
                }
            }
        }

        return errno2;
    }
}
