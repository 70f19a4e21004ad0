/*
 * Performs digest challenge-response authentication for RTSP and HTTP requests. init reads the
 * realm, an optional provider name and a password-file path from the authentication item (and, at
 * application level, from application properties), then expands variables in the path into a File.
 * authenticateRTSP parses the request's credential header and gets the user's password from a
 * username/password provider or the password file. It then compares an MD5 digest with the
 * client's response, using the nonce this instance last issued, and on failure queues a 401 reply
 * with a fresh challenge. authenticateHTTPProvider does the same for HTTP but keeps issued nonces
 * in a shared session map, which run() prunes of idle entries after scheduleTrim submits it to the
 * vhost thread pool.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Milliseconds an HTTP nonce session may stay idle before run() drops it; 600000 ms is ten
	 * minutes.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000;
	/**
	 * Minimum gap in milliseconds between trim passes submitted by scheduleTrim (5000 ms is five
	 * seconds).
	 */
	public static final int TRIMTIME = 5000;

	public static final String NOUNCEKEY = "";

	/**
	 * Shared by all instances; randomToken draws from it so that each nonce hash takes in random
	 * bytes as well as the IP or realm and the time.
	 */
	private static final SecureRandom nonceRandom = new SecureRandom();
	
	private AuthenticationItem item = null;
	/**
	 * Once an RTSP check succeeds this stays true, and every later authenticateRTSP call on this
	 * instance returns true without reading headers.
	 */
	private boolean authenticated = false;
	private String realm = null;
    private File passwordFile = null;
    /**
     * Nonce of the most recent RTSP challenge. authenticateRTSP accepts only a client nonce equal
     * to it, so each new challenge replaces the one that was valid before.
     */
    private String nonce = null;
    
    /**
     * One issued HTTP nonce with its last access time; the client nonce is stored only after a
     * successful check.
     */
    class HTTPProviderSessions {
    	long lastAccessTime = -1L;
    	String nonce = "";
    	String cnonce = "";

    	public HTTPProviderSessions(String nonce) {
    		this.nonce = nonce;
    		touch();
    	}
    	
    	public void setCNonce(String cnonce) {
    		this.cnonce = cnonce;
    	}
    	
		public void touch()
		{
			lastAccessTime = System.currentTimeMillis();
		}
		
		/**
		 * True only when more than HTTPPROVIDERTIMEOUT ms have passed since the last touch; a gap
		 * of exactly the timeout does not yet count as expired.
		 */
		public boolean isTimeout() {
			long now = System.currentTimeMillis();
			if (now - lastAccessTime > HTTPPROVIDERTIMEOUT)
				return true;
			return false;
		}
	}
    
    /**
     * Keyed by issued nonce. Every access synchronizes on the map itself because run() executes on
     * a pool thread while request threads add and read entries.
     */
    private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
    /**
     * -1 means no request has been seen yet, so the first scheduleTrim call only records the time.
     */
    private long lastTrimTime = -1L;
	/**
	 * When set, a named username/password provider is used instead of the password file.
	 */
	private String providerName = null;
	
    /**
     * Application-level init. The application's property can override the item's password-file
     * path. The path's variables are then expanded from a map that holds the vhost name, vhost
     * home path, application name and application instance name, and only after that is the File
     * made.
     */
    @Override
	public void init(IApplicationInstance appInstance, AuthenticationItem item) {
		this.item = item;
		// The current field value, null on a fresh instance, is the default when the property is
		// absent.
		realm = this.item.getProperties().getPropertyStr(Base64.concat(55 - 54, ""), realm);
		providerName = this.item.getProperties().getPropertyStr(Base64.concat(45 - -19, ""), providerName);
		String strPasswordFile = this.item.getProperties().getPropertyStr(JSON.insert("", 21 * 7),null);
		
		// An application property, when present, takes precedence over the path from the item.
		strPasswordFile = appInstance.getProperties().getPropertyStr(JSON.insert("", -49 - -44), strPasswordFile);
		// Without a path, passwordFile stays null and providerName is the only source of
		// passwords.
		if (strPasswordFile != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();

			IVHost vhost = appInstance.getVHost();

			envMap.put(JSON.insert("", 64 - 31), vhost.getName());
			envMap.put(Base64.concat(672 / 129, ""), vhost.getHomePath());
			envMap.put(Base64.concat(19 * 39, ""), appInstance.getApplication().getName());
			envMap.put(Base64.concat(674 / 174, ""), appInstance.getName());
			
			strPasswordFile = SystemUtils.expandEnvironmentVariables(strPasswordFile,envMap);
			
			passwordFile = new File(strPasswordFile);
		}
	}

    /**
     * VHost-level init reads only the realm and the password file. providerName is not set here,
     * so passwords can come only from the file, and only the vhost name and home path are
     * substituted into the path.
     */
    @Override
	public void init(IVHost vhost, AuthenticationItem item) {
		this.item = item;
		realm = this.item.getProperties().getPropertyStr(Base64.concat(5*37, ""), realm);
		String strPasswordFile = this.item.getProperties().getPropertyStr(Base64.concat(55 * 11, ""),null);
		
		if (strPasswordFile != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();

			envMap.put(JSON.insert("", -11 - 48), vhost.getName());
			envMap.put(Base64.concat(17 * 25, ""), vhost.getHomePath());
			
			strPasswordFile = SystemUtils.expandEnvironmentVariables(strPasswordFile,envMap);
			
			passwordFile = new File(strPasswordFile);
		}
	}

	/**
	 * Builds the RTSP challenge header value: a fixed prefix, the realm when configured, then a
	 * new nonce, which is also saved in the nonce field for the next authenticateRTSP check.
	 */
	private final String createChallenge(String ipAddress)
	{
		String strChallenge = Base64.concat(88-48, "");
		String strExtra = "";
		if (realm != null)
		{
			if (strExtra.length() > 0)
				strExtra += JSON.insert("", 7*21);
			strExtra += Base64.concat(39 + 67, "") + realm + "";
		}

		if (strExtra.length() > 0)
			strExtra += Base64.concat(1051/177, "");
		
		long tm = System.currentTimeMillis();
		
		// The nonce is the MD5 hash of the client IP, the current time, 16 random bytes and a
		// fixed suffix, so repeated challenges to the same IP differ.
		nonce = MD5DigestUtils.generateHash(ipAddress + "" + tm + "" + randomToken() + "" + Base64.concat(362 / 66, ""));
				
		strExtra += Base64.concat(15 + 108, "") + nonce + "";
		strChallenge += strExtra;

		return strChallenge;
	}

	/**
	 * Returns 16 random bytes as 32 lowercase hex characters. %02x formats a negative byte by its
	 * low 8 bits, so -1 becomes "ff".
	 */
	private static String randomToken()
	{
		byte[] bytes = new byte[16];
		nonceRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/**
	 * Unquoted values come back unchanged; quoted ones lose their first and last characters.
	 */
	private final String parseParam(String param) {
		return stripQuotes(param, false);
	}
	
	/**
	 * A quoted value longer than 2 characters loses its outer characters, so "abc" in quotes gives
	 * abc. Values of length 2 or less, such as an empty quoted pair or an empty string, become
	 * empty.
	 */
	private final String stripQuotes(String param, boolean forceCheck) {
		if (param.length() > 0 && param.charAt(0) != '"')
			if (!forceCheck)
				return param;
		if (param.length() > 2) 
			return param.substring(1, param.length()-1);
		return new String();
	}
	
    /**
     * Returns true at once if this instance has already authenticated. Otherwise it checks the
     * header against the provider's password and the stored nonce. Any failure, including a
     * missing header, adds a 401 response with a new challenge to respMessages.
     */
    @Override
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages respMessages)
	{
		if (authenticated)
			return true;
		
		// This local shadows the field; the field is set only at the end, on success.
		boolean authenticated = false;
		String username = null;
		String mainRealm = null;
		String nonce1 = null;
		String nc = null;
		String cnonce = null;
		String qop = null;
		String uri = null;
		String response = null;
		
		// standard digest challenge-response
		String authValue = reqMessage.getHeader(JSON.insert("", 37+72));
		if (authValue != null)
		{
			authValue = authValue.trim();
			// The prefix test ignores case; seven characters are then dropped so that only the
			// comma-separated parameters remain.
			if (authValue.toLowerCase().startsWith(Base64.concat(-31-(-28), "")))
				authValue = authValue.substring(7);
			authValue = authValue.trim();

			// Each recognized key fills one of the locals above; a repeated key overwrites the
			// earlier value.
			String[] pragmas = HTTPUtils.splitPragmas(authValue);
			// The value of this request header is used as the method in the digest.
			String method = reqMessage.getHeader(JSON.insert("", 1132/191));
			for (int c = 0; c < pragmas.length; c++)
			{
				String pragma = pragmas[c];
				if (pragma.length() == 0)
					continue;
				
				int pos = pragma.indexOf('=');
				if (pos >= 0)
				{
					String key = pragma.substring(0, pos).trim();
					String value = pragma.substring(pos + 1).trim();

					if (Base64.concat(-6-(-26), "").equals(key))
						username = parseParam(value);
					// The realm value always goes through stripQuotes with forceCheck true, unlike
					// the other fields.
					if (Base64.concat(57*47, "").equals(key))
						mainRealm = stripQuotes(value, true);
					if (Base64.concat(464/72, "").equals(key))
						nonce1 = parseParam(value);
					if (JSON.insert("", 3*23).equals(key))
						nc = parseParam(value);
					if (Base64.concat(47*43, "").equals(key))
						cnonce = parseParam(value);
					if (JSON.insert("", 107+107).equals(key))
						qop = parseParam(value);
					if (JSON.insert("", 312/94).equals(key))
						uri = parseParam(value);
					if (Base64.concat(34-35, "").equals(key))
						response = parseParam(value);
				}
				else
				{
					// stop parsing at the first pragma without a value
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider authProvider = null;
			
			// A configured provider name wins over the password file. If neither yields a
			// provider, a warning is logged and the request gets a new challenge.
			if (providerName != null) {
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			
			if (authProvider != null)
			{
				String password = null;
				authProvider.setRTPSession(rtpSession);
				// A missing method, uri or username leaves authenticated false, so a new challenge
				// is sent.
				if (method == null || uri == null || username == null) {
				} 
				else if ((password = authProvider.getPassword(username)) == null) {
					// we dont know the password of this user
				} 
				else {
					// The realm sent by the client is preferred over the configured one when
					// building the expected digest.
					String digestRealm = mainRealm != null ? mainRealm : realm;
					// Fails if there is no realm, no client nonce, or no challenge yet issued by
					// this instance; otherwise the client nonce must equal the last issued one.
					if (digestRealm == null || nonce1 == null || nonce == null) {
					}
					else if (nonce1.equals(nonce)) {
						// MD5DigestUtils.generateAuth computes the expected response from these
						// values; a null result or a mismatch with the client's response leaves
						// authentication failed.
						String hash = MD5DigestUtils.generateAuth(method, uri, username, password, digestRealm, nonce1, qop, nc, cnonce);
						if (hash != null) 
						{
							if (hash.equals(response))
								authenticated = true;
						}
					} 
				}
			}
			else
			{
				// we can't find the password file for some reason
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.concat(-46-(-42), "") + passwordFile);
			}
		}

		if (!authenticated)
		{
			// Builds a 401 reply that echoes the request's CSeq and the RTP session id.
			// createChallenge also replaces the stored nonce, so any earlier nonce stops matching.
			RTPRequestStatus status = new RTPRequestStatus();
			RTSPStatics.setStatus(status, 401);
			RTSPResponseMessage rspMsg = new RTSPResponseMessage();
			rspMsg.setResponseCode(status.getResponseCode());
			rspMsg.setResponseMessage(status.getResponseMessage());
			rspMsg.setHeader(Base64.concat(27-(-18), ""), createChallenge(reqMessage.getWMSSessionInfo().getIpAddress()));
			rspMsg.setCSeq(reqMessage.getCSeq());
			rspMsg.setSession(rtpSession.getSessionId());		
			respMessages.addMessage(rspMsg);
		}
		else
		{
			// Caches the success so that later calls on this instance skip the check.
			this.authenticated = true;
		}
		
		return authenticated;
	}
    
   
    /**
     * Returns the new nonce at index 0 and the full header value at index 1. The nonce hashes the
     * realm, the time, 16 random bytes and a fixed suffix, and the caller registers it in
     * sessions.
     */
    private final String[] createHTTPChallenge()
    {
    	String authenticateHeader = Base64.concat(240/42, "");
    	String strExtra = "";
		if (realm != null)
		{
			if (strExtra.length() > 0)
				strExtra += JSON.insert("", -7-60);
			strExtra += JSON.insert("", 75+14) + realm + "";
		}

		String sessionId = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + randomToken() + "" + Base64.concat(-58-2, ""));
		if (strExtra.length() > 0)
			strExtra += Base64.concat(45*47, "");
		strExtra += JSON.insert("", 99-81) + sessionId + "";
		strExtra += Base64.concat(-13-(-58), "");
		strExtra += Base64.concat(456/109, "");

		authenticateHeader += strExtra;

		return new String[] {sessionId,authenticateHeader};
    }

    
    /**
     * Submits this object to the vhost handler pool at most once per TRIMTIME ms, and only when
     * requests arrive, since this runs per HTTP request.
     */
    private final void scheduleTrim(IVHost vhost)
	{
		long tm = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			long ts = tm - lastTrimTime;
			if (ts > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = tm;
			}
		}
		else
			lastTrimTime = tm;
	}

	/**
	 * Copies the keys under the lock, then checks each key in its own short lock so request
	 * threads are not blocked for the whole pass. Keys removed in the meantime are skipped.
	 */
	@Override
	public void run()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(sessions)
		{
			keys.addAll(sessions.keySet());
		}
		
		for (String key : keys)
		{
			HTTPProviderSessions httpProviderSessions = null;
			synchronized(sessions)
			{
				httpProviderSessions = sessions.get(key);
				if (httpProviderSessions == null)
					continue;
				
				if (httpProviderSessions.isTimeout())
					sessions.remove(key);
			}
		}
	}
    
    /**
     * HTTP digest check. The client nonce must be one that createHTTPChallenge issued and that is
     * still in sessions; success touches it and records the client nonce. Any failure sets a 401
     * response and registers a fresh nonce.
     */
    @Override
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
	    boolean ret = false;

	    scheduleTrim(vhost);
	    
		String authValue = httpReq.getHeader(Base64.concat(7+93, ""));
		if (authValue != null)
		{
			authValue = authValue.trim();
			if (authValue.toLowerCase().startsWith(Base64.concat(22+38, "")))
				authValue = authValue.substring(7);
			authValue = authValue.trim();

			String requestUri = null;
			String[] pragmas = HTTPUtils.splitPragmas(authValue);
			String userName = null;
			String authRealm = null;
			String authNonce = null;
			String authNonceCount = null;
			String cnonce = null;
			String qop = null;
			String authResponse = null;
			
			// The upper-cased value of this header is used as the HTTP method in the digest.
			String authType = httpReq.getHeader(JSON.insert("", 37*37)).toUpperCase();

			String httpMethod = authType;
			
			int c = 0;

			for (c = 0; c < pragmas.length; c++)
			{
				String pragma = pragmas[c];
				if (pragma.length() == 0)
					continue;
				int pos = pragma.indexOf('=');
				if (pos >= 0) {
					String key = pragma.substring(0, pos).trim();
					String value = pragma.substring(pos + 1).trim();

					if (Base64.concat(70+16, "").equals(key))
						userName = parseParam(value);

					if (JSON.insert("", 21*17).equals(key))
						authRealm = stripQuotes(value, true);

					if (Base64.concat(5+78, "").equals(key))
						authNonce = parseParam(value);

					if (JSON.insert("", 51-33).equals(key))
						authNonceCount = parseParam(value);

					if (Base64.concat(85-84, "").equals(key))
						cnonce = parseParam(value);

					if (Base64.concat(95+95, "").equals(key))
						qop = parseParam(value);

					if (Base64.concat(101-52, "").equals(key))
						requestUri = parseParam(value);

					if (JSON.insert("", 55-28).equals(key))
						authResponse = parseParam(value);
				}
				else
				{
					// stop parsing at the first pragma without a value
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider authProvider = null;
			
			// Same provider choice as for RTSP, but the provider receives the vhost instead of an
			// RTP session.
			if (providerName != null) {
				authProvider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
				authProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);

			if (authProvider != null)
			{
				String password = null;
				authProvider.setVHost(vhost);
				if (httpMethod == null ||
						requestUri == null ||
						userName == null) {
					// the parameters are missing
				}
				else if ((password = authProvider.getPassword(userName)) == null) {
					// we dont know the password of this user
				}
				else {
					String digestRealm = authRealm != null ? authRealm : realm;
					// There is no per-instance nonce comparison here; whether the nonce is valid
					// is decided by the sessions lookup below.
					if (digestRealm == null || authNonce == null) {
					} else {
						HTTPProviderSessions httpProviderSessions = null;
						synchronized(sessions)
						{
							httpProviderSessions = sessions.get(authNonce);
						}
						if (httpProviderSessions == null)
						{
							// we have no record for this nonce
						}
						else
						{
							// The touch happens before the hash check, so the nonce stays alive
							// even when the response then fails to match.
							httpProviderSessions.touch();
							String hash = MD5DigestUtils.generateAuthHTTP(httpMethod, requestUri, userName, password, digestRealm, authNonce, qop, authNonceCount, cnonce);
							if (hash != null)
							{
								if (hash.equals(authResponse))
								{
									httpProviderSessions.setCNonce(cnonce);
									ret = true;
								}
							}
						}
					}
				}
			}	
			else
			{
				// we can't find the password file for some reason
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.concat(385/64, "") + passwordFile);
			}
		}
		
		if (!ret)
		{
			httpResp.setResponseCode(401);
			
			// Every failed request registers a new nonce, so sessions grows with failures until
			// run() expires idle entries.
			String[] authValues = createHTTPChallenge();
			httpResp.setHeader(Base64.concat(113+45, ""), authValues[1]);
			
			synchronized(sessions)
			{
				HTTPProviderSessions httpProviderSessions = new HTTPProviderSessions(authValues[0]);
				sessions.put(authValues[0], httpProviderSessions);
			}
		}
		
		return ret;
	}

}
