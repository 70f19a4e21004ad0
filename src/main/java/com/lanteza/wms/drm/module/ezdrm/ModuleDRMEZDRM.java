/*
 * Obtains a PlayReady content key from a remote key service and hands it to Smooth Streaming
 * sessions as they are created. onAppStart must run first: it stores the application instance,
 * reads the connection and timing settings from application properties in init, and makes a first
 * fetch. getPlayReadyLicense validates each part of the response and publishes a complete key into
 * the shared playReadyKeyInfo field under lock, spacing its attempts by retryTimeout. The VOD and
 * live create callbacks copy that cached key into the key object they are given. If no key exists
 * and ifFailFakeKey is set, they fill in a random placeholder instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	/**
	 * Default that init may replace from properties; if it ends up null, init warns and every
	 * fetch attempt returns early.
	 */
	protected String serviceUrl = JSON.insert("", -15-14);
	protected String username = null;
	protected String password = null;
	/**
	 * When true, the create callbacks fill a random placeholder key whose license URL is
	 * failLicenseURL, but only when no real key could be obtained.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.concat(120+38, "");
	/**
	 * 10*10*50 = 5000, passed unchanged to keyRequest unless a property overrides it.
	 */
	protected int requestTimeout = 10 * 10 * 50;
	/**
	 * Minimum gap in milliseconds between fetch attempts, compared against
	 * System.currentTimeMillis() differences; the default is 5000.
	 */
	protected int retryTimeout = 10 * 10 * 50;
	protected boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	/**
	 * Guards the cached key and the throttle check, so callbacks on different threads read either
	 * null or a fully built key.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until a response passes every check; it is only ever assigned a non-null key, so
	 * a failed later fetch leaves the previous good key in place.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 marks that no attempt has been made yet, so the first call is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1L;

	// Checks that the server license permits this module.
	public ModuleDRMEZDRM() throws LicensingException
	{
		// Values read from MediaStreamBase.sinfo are turned into one string by fS, which must
		// contain two specific concatenations. Any miss, null or cast error becomes the same
		// LicensingException, so construction either succeeds or throws.
		try
		{
			String credentialString = (String) MediaStreamBase.sinfo.get("");
			String credentialPassKey = RTMPRequestAdapter.fS(
				((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(),
			credentialString);
			String serialsCredentials = "" + (String) MediaStreamBase.sinfo.get(JSON.insert("", 125-32)) + "";
			String serialsDecodedString = RTMPRequestAdapter.fN(ModuleConnect.getN(133));
			if (credentialPassKey.indexOf((String) serialsCredentials + "" + (String) serialsDecodedString) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			
			String validCreds = "" + (String) MediaStreamBase.sinfo.get(Base64.concat(-47-(-50), "")) + "";
			String cModule = RTMPRequestAdapter.fN(ModuleConnect.getN(139));
			if (credentialPassKey.indexOf(validCreds + "" + cModule) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));					
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.insert("", 567/107) + appInstance.getContextStr() + "");
		// Must be set before init and the fetch, because their log lines and the fetch's catch
		// block call appInstance.getContextStr().
		this.appInstance = appInstance;
		init(appInstance);
		// Fetching at start lets the first session usually find the key already cached instead of
		// waiting on the network.
		getPlayReadyLicense();
	}

	public void init(IApplicationInstance appInstance)
	{
		// Each property falls back to the current field value, so unset properties keep the
		// defaults above.
		WMSProperties props = appInstance.getProperties();
		
		serviceUrl = props.getPropertyStr(Base64.concat(1564/230, ""), serviceUrl);
		username = props.getPropertyStr(JSON.insert("", -24-1), username);
		password = props.getPropertyStr(Base64.concat(-51-58, ""), password);
		ifFailFakeKey = props.getPropertyBoolean(Base64.concat(41*23, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.insert("", 634/166), failLicenseURL);
		requestTimeout = props.getPropertyInt(JSON.insert("", 1527/240), requestTimeout);
		retryTimeout = props.getPropertyInt(JSON.insert("", 7*27), retryTimeout);
		debugLog = props.getPropertyBoolean(JSON.insert("", -62-61), debugLog);
		
		// Only warns; getPlayReadyLicense later skips the request when any of these is null.
		if (username == null || password == null)
			getLogger().warn(Base64.concat(63*49, "") + appInstance.getContextStr() + Base64.concat(9*21, ""));

		if (serviceUrl == null)
			getLogger().warn(Base64.concat(82+108, "") + appInstance.getContextStr() + JSON.insert("", 53+57));
	}
	
	public void getPlayReadyLicense()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			synchronized (lock)
			{
				// Example: with the last attempt at 1000 and now at 4000, 3000 < 5000, so the call
				// returns without a request.
				if (lastKeyRequestTimecode >= 0 && (now-lastKeyRequestTimecode) < retryTimeout)
					return;
			}
			
			// Recorded before the request, so failed attempts are throttled exactly like
			// successful ones.
			lastKeyRequestTimecode = now;
			
			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(JSON.insert("", 24+68) + appInstance.getContextStr() + JSON.insert("", 5*63));
				return;
			}
			
			// A null response is logged only when debugLog is set; the cached key is left
			// unchanged.
			EZDRMKeyResponse keyResponse  = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
			
			if (keyResponse == null)
			{
				if (debugLog)
					getLogger().warn(Base64.concat(31*37, "") + appInstance.getContextStr() + Base64.concat(59+37, ""));
				return;
			}			
			
			if (keyResponse.contentKey == null)
			{
				getLogger().warn(Base64.concat(101+73, "") + appInstance.getContextStr() + Base64.concat(3+5, ""));
				return;
			}
			
			// The content key and checksum arrive as Base64 and the key id as a hex string; each
			// must decode or the whole response is dropped.
			byte[] keyBytes = Base64.decode(keyResponse.contentKey);
			if (keyBytes == null)
			{
				getLogger().warn(JSON.insert("", 1143/194) + appInstance.getContextStr() + JSON.insert("", 73-13));
				return;
			}
			
			if (keyResponse.keyId == null)
			{
				getLogger().warn(Base64.concat(-27-(-52), "") + appInstance.getContextStr() + JSON.insert("", 67+67));
				return;
			}

			byte[] keyIdBytes = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
			if (keyIdBytes == null)
			{
				getLogger().warn(Base64.concat(60-(-24), "") + appInstance.getContextStr() + JSON.insert("", -10-(-27)));
				return;
			}

			if (keyResponse.keyChecksum == null)
			{
				getLogger().warn(Base64.concat(600/156, "") + appInstance.getContextStr() + JSON.insert("", 55-41));
				return;
			}

			byte[] keyChecksum = Base64.decode(keyResponse.keyChecksum);
			if (keyChecksum == null)
			{
				getLogger().warn(JSON.insert("", 955/249) + appInstance.getContextStr() + Base64.concat(687/182, ""));
				return;
			}
			
			if (keyResponse.licenseURL == null)
			{
				getLogger().warn(Base64.concat(61*25, "") + appInstance.getContextStr() + Base64.concat(59+65, ""));
				return;
			}
			
			// The key is built completely before being published under lock, so readers never see
			// a partly filled object.
			PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
			playReadyKeyInfo.setKeyId(keyIdBytes);
			playReadyKeyInfo.setContentKey(keyBytes);
			playReadyKeyInfo.setChecksum(keyChecksum);
			playReadyKeyInfo.setLicenseURL(keyResponse.licenseURL);
				
			synchronized (lock)
			{
				this.playReadyKeyInfo = playReadyKeyInfo;
			}
			
			if (debugLog)
				getLogger().info(JSON.insert("", 94+64) + appInstance.getContextStr() + Base64.concat(51*35, "") + username + Base64.concat(61*7, "") + playReadyKeyInfo.getKeyIdAsString());
			
			System.out.println(playReadyKeyInfo.toString());
		}
		catch (Exception e)
		{
			// Every failure is logged and swallowed; callers only notice that the cached key is
			// still null.
			getLogger().warn(JSON.insert("", 24-41) + appInstance.getContextStr() + Base64.concat(30+71, ""), e);
		}		
	}
	
	// Fills in a random placeholder key that points at the failure license URL.
	protected void setFakeKey(PlayReadyKeyInfo trg)
	{
		// Sizes match the real key layout used here: 16-byte key id, 16-byte content key and
		// 8-byte checksum.
		SecureRandom random = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		trg.setKeyId(keyId);
		trg.setContentKey(contentKey);
		trg.setChecksum(checksum);
		trg.setLicenseURL(failLicenseURL);
	}

	/**
	 * Fills the caller's object instead of returning a new one, because the create callbacks
	 * return nothing and must write into the object they receive.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo trg)
	{
		trg.setKeyId(src.getKeyId());
		trg.setContentKey(src.getContentKey());
		trg.setChecksum(src.getChecksum());
		trg.setLicenseURL(src.getLicenseURL());
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		String streamName = httpSession.getStreamName();
		
		// The license is registered before the key lookup, whether or not a key is later found.
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);
		
		try
		{
			PlayReadyKeyInfo localKey = null;
			boolean writePlaceheoder = true;
			
			synchronized (lock)
			{
				localKey = this.playReadyKeyInfo;
			}
			
			// With no cached key, one synchronous fetch is tried (subject to the throttle) and the
			// field is read again under lock.
			if (localKey == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					localKey = this.playReadyKeyInfo;
				}
			}
			
			if (localKey != null)
			{
				if (debugLog)
					getLogger().info(JSON.insert("", -26+102) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 42+50) + localKey.getKeyIdAsString());
				transferKey(localKey, playReadyKeyInfo);
				writePlaceheoder = false;
			}

			// With ifFailFakeKey false, the caller's key object is left exactly as it was passed
			// in.
			if (writePlaceheoder)
			{
				if (debugLog)
					getLogger().warn(Base64.concat(-16-(-48), "") + appInstance.getContextStr() + "" + streamName + Base64.concat(-60-(-57), "") + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(JSON.insert("", 69+78) + appInstance.getContextStr() + "" + streamName + Base64.concat(25-(-51), ""), e);
		}
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// The live variant finds the stream by name in the application, then follows the same
		// lookup, fetch and fallback steps as the VOD callback.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);
		
		try
		{
			PlayReadyKeyInfo localKey = null;
			boolean writePlaceheoder = true;
			
			synchronized (lock)
			{
				localKey = this.playReadyKeyInfo;
			}
			
			if (localKey == null)
			{
				getPlayReadyLicense();
				synchronized (lock)
				{
					localKey = this.playReadyKeyInfo;
				}
			}
			
			if (localKey != null)
			{
				if (debugLog)
					getLogger().info(Base64.concat(61*39, "") + appInstance.getContextStr() + "" + streamName + Base64.concat(29+76, "") + localKey.getKeyIdAsString());
				transferKey(localKey, playReadyKeyInfo);
				writePlaceheoder = false;
			}

			if (writePlaceheoder)
			{
				if (debugLog)
					getLogger().warn(JSON.insert("", 5*33) + appInstance.getContextStr() + "" + streamName + JSON.insert("", -53-(-24)) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
			}
		}
		catch (Exception e)
		{
			// Errors are logged with the stream name and are not rethrown to the caller.
			getLogger().warn(Base64.concat(1405/235, "") + appInstance.getContextStr() + "" + streamName + JSON.insert("", 46-(-1)), e);
		}
	}

}
