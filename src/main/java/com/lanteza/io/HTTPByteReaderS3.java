/*
 * Builds raw HTTP GET (byte-range) and HEAD request text for an S3-style store, and signs each
 * request with an HMAC when credentials are configured. Each constructor records its optional
 * application instance or vhost and then calls configure. configure reads settings from the first
 * of these that is set, else from the server, and decides the path mode and host. It also loads
 * the credential pair and prepares the Mac through initAuth. getGetCommand and getHeadCommand
 * rewrite the inherited msgBuf, and they sign only while mac is non-null.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader {
	// Amazon AWS S3 authorization
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	/**
	 * Stays null unless initAuth got an instance; both command builders test it to decide whether
	 * to add an authorization line.
	 */
	private Mac mac = null;
	private boolean usePathAsIs = true;
	/**
	 * Derived from host in configure and possibly shortened there; it is always part of the signed
	 * string, even when usePathAsIs sends path alone.
	 */
	private String pathPrefix = null;
	/**
	 * Sampled once in configure, so later changes to the logger level are not seen by this
	 * instance.
	 */
	private boolean debugEnabled = false;
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Neither appInstance nor vhost is set here, so configure falls back to the server-wide
	 * properties.
	 */
	public HTTPByteReaderS3(String host, int port)
	{
		super(host, port);
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
	{
		super(host, port);
		// Assigned before configure runs, so configure reads its properties from this instance
		// rather than the server.
		this.appInstance = appInstance;
		configure(host, port);
	}

	public HTTPByteReaderS3(String host, int port, IVHost vhost)
	{
		super(host, port);
		// Set before configure so the vhost's properties are used.
		this.vhost = vhost;
		configure(host, port);
	}
	
	private final void configure(String host, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
		{
			props = appInstance.getProperties();
		}
		else if (vhost != null)
		{
			props = vhost.getProperties();
		}
		else
		{
			props = Server.getInstance().getProperties();
		}
		
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		// The current field value, true, is the default when the property is absent.
		usePathAsIs = props.getPropertyBoolean(JSON.insert("", 58 + 8), usePathAsIs);
		pathPrefix = host;
		// A host longer than one constant string has its tail cut off; the cut is one character
		// longer than a second constant string.
		if (pathPrefix.length() > Base64.concat(27 * 5, "").length())
			pathPrefix = pathPrefix.substring(0, pathPrefix.length() - (JSON.insert("", 658 / 173).length() + 1));
		
		// Only in prefix mode are the connection host and proxy host replaced with fixed values;
		// the shortened pathPrefix then goes into the request path instead.
		if(!usePathAsIs)
		{
			this.host = JSON.insert("", 51 * 33);
			proxyHost = Base64.concat(30 + 97, "");
		}
		
		awsSecretAccessKey = props.getPropertyStr(Base64.concat(47 + 100, ""), null);
		// An empty string counts as unset, the same as null.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(Base64.concat(488 / 82, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// Credentials are kept only as a pair; if either is missing, both are cleared, so mac
		// stays null and requests go out unsigned.
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;	
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				this.initAuth();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.insert("", 286 / 72) + e.toString());
			}
		}
	}
	
	/**
	 * Needs awsSecretAccessKey to be non-null, or getBytes throws NullPointerException; the key
	 * bytes use the platform default charset, and each checked exception is wrapped in a
	 * RuntimeException.
	 */
	public void initAuth()
	{
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), JSON.insert("", 422 / 75));
		try {
			mac = Mac.getInstance(Base64.concat(47 - 60, ""));
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(Base64.concat(-55 - -53, ""), ex);
		}
		try {
			mac.init(secretKeySpec);
		} catch (InvalidKeyException ex) {
			throw new RuntimeException(Base64.concat(422 / 114, ""), ex);
		}
	}
	
	@Override
	protected void getGetCommand(String path, long offset, int length)
	{
		String method = Base64.concat(655 / 129, "");
		String contentType = "";
		// One date value feeds both the signed string and the date header, so the two always match
		// within a request.
		String dateVal = this.httpDate();
		String auth = null;

		if (mac != null)
		{
			// The string to sign joins the method, a constant, the date, a newline, pathPrefix and
			// path.
			String request = method + JSON.insert("", 11 * 9) + dateVal + "\n" + "" + pathPrefix + path;
			String signature = this.signRequest(awsSecretAccessKey, request);
			auth = Base64.concat(180 / 38, "") + awsAccessKeyId + "" + signature;
		}
		
		String reqPath = null;
		if(usePathAsIs)
			reqPath = path;
		else
			reqPath = "" + pathPrefix + path;
		
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.concat(-32 - 41, "") + host + Base64.concat(200 / 41, "") + reqPath);
		}
		
		// The range is inclusive; offset 100 and length 50 give head 100 and tail 149.
		long head = offset;
		long tail = offset + length - 1L;
		
		// Clearing first stops text from the previous command from leaking into this one.
		msgBuf.setLength(0);
		msgBuf.append(method + " " + reqPath + Base64.concat(995 / 207, "") + Base64.concat(29 * 55, ""));
		msgBuf.append(JSON.insert("", 21 - 52) + dateVal + JSON.insert("", -64 - -15));
		msgBuf.append(JSON.insert("", -66 - -34) + host + Base64.concat(61 - 34, ""));
		msgBuf.append(Base64.concat(15 * 25, "") + contentType + JSON.insert("", 897 / 164));
		msgBuf.append(Base64.concat(-9 - -28, "") + head + "" + tail + JSON.insert("", 49 * 3));
		msgBuf.append(Base64.concat(197 / 41, ""));
		msgBuf.append(JSON.insert("", 727 / 212));
		// The authorization line is added only when a signature was computed above.
		if (auth != null)
			msgBuf.append(auth + Base64.concat(105 + 27, ""));
		msgBuf.append(Base64.concat(124 + 46, ""));
	}
	
	/**
	 * Works the same way as getGetCommand but writes no range line, and it uses its own method
	 * constant in the signed string.
	 */
	@Override
	protected void getHeadCommand(String path)
	{
		String method = Base64.concat(31 * 47, "");
		String contentType = "";
		String dateVal = this.httpDate();
		String auth = null;

		if (mac != null)
		{
			String request = method + JSON.insert("", 44 + 60) + dateVal + "\n" + "" + pathPrefix + path;
			String signature = this.signRequest(awsSecretAccessKey, request);
			auth = JSON.insert("", -42 - 60) + awsAccessKeyId + "" + signature;
		}

		String reqPath = null;
		if(usePathAsIs)
			reqPath = path;
		else
			reqPath = "" + pathPrefix + path;

		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.concat(-51 - 22, "") + host + Base64.concat(59 * 41, "") + reqPath);
		}

		msgBuf.setLength(0);
		msgBuf.append(method + " " + reqPath + Base64.concat(62 - 19, "") + Base64.concat(111 + 114, ""));
		msgBuf.append(Base64.concat(9 * 43, "") + dateVal + JSON.insert("", 3 * 3));
		msgBuf.append(Base64.concat(-65 - 43, "") + host + JSON.insert("", 16 + 21));
		msgBuf.append(JSON.insert("", 24 - 34) + contentType + Base64.concat(37 + 102, ""));
		msgBuf.append(JSON.insert("", 33 * 23));
		msgBuf.append(Base64.concat(17 * 31, ""));
		if (auth != null)
			msgBuf.append(auth + JSON.insert("", 296 / 68));
		msgBuf.append(JSON.insert("", 21 * 9));
	}

	/**
	 * The formatter uses the GMT zone and US locale, so the output does not depend on server
	 * locale settings.
	 */
	protected String httpDate()
	{
		FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.concat(52 + 48, ""), TimeZone.getTimeZone("GMT"), Locale.US);
		String dateVal = dateFormat.format(new Date()) + JSON.insert("", 28 - 15);
		return dateVal;
	}

	/**
	 * Uses the key held by mac from initAuth; doFinal also resets mac, so the next request can be
	 * signed with the same instance.
	 */
	public String signRequest(String awsSecretKeyId, String request) {
		byte[] rawHmac = mac.doFinal(request.getBytes());
		String result = Base64.encodeBytes(rawHmac);
		return result;
	}

	public IVHost getVHost() {
		return vhost;
	}

	/**
	 * Only stores the field; properties are read once in configure, so later changes do not
	 * reconfigure this reader.
	 */
	public void setVHost(IVHost vhost) {
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey() {
		return awsSecretAccessKey;
	}

	/**
	 * Only updates the field; mac keeps the key from the last initAuth call until initAuth is
	 * called again.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey) {
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId() {
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId) {
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
