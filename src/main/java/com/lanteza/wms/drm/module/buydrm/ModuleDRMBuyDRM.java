/*
 * Connects the streaming server's HTTP packaging hooks to a remote key service so that HLS, Smooth
 * Streaming and MPEG-DASH content, both VOD and live, gets PlayReady key data. onAppStart reads
 * application properties, sets up the stream-name-to-key mapping, creates the shared
 * BuyDRMKeyCache and starts a daemon BuyDRMWorker that calls doWork to trim that cache. Each
 * packaging hook first checks its protocol flag and isSetupGood. It then asks keyCache.lookupKey
 * for a response and switches on its status. On success it copies the returned key data into the
 * protocol's encryption object, notifies the registered action listeners and adds a license to the
 * stream. For two failure statuses it can instead fill in randomly generated key material pointing
 * at failLicenseURL.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Packaging hooks can run on several threads at once. The key cache and the worker thread receive
 * this instance, and the listener set is guarded by its own monitor.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String DEFAULT_DRMBUYDRMSTREAMNAMEMAPFILE = "";										// Name of default stream name map file
	public static final String BUYDRM_SERVICEURL = "";	// API URL for the licensing service
	
	public static final String CR = "\n";

	private String serviceUrl = JSON.insert("", 49 * 31);										// API URL for the licensing service
	private String userKey = null;													// The user key used to identify your account
	private String serverKey = JSON.insert("", 55 * 25);
	private String keyIdGenSharedSecret = null;										// The shared secret used to generate key IDs
	/**
	 * Read back from application properties in onAppStart, and used there to build drmKeyName, the
	 * key under which this module's DRM entry is stored in a CencInfo.
	 */
	private String drmSystemId = Base64.concat(740 / 123, "");
	private IApplicationInstance appInstance = null;								// Holds the application instance
	private Map<String, String> envMap = new HashMap<String, String>();				// Environment map

	private File streamMapFile = null;												// Pointer to stream name map file
	private boolean debugLog = false;												// Enable detailed debug logging
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Exposed through getLock so collaborators can share one monitor with this module.
	 * isServerAvailable also synchronizes on it.
	 */
	private Object lock = new Object();

	/**
	 * Created and started in onAppStart and stopped in onAppStop. It stays null before start and
	 * after stop.
	 */
	private BuyDRMWorker worker = null;
	/**
	 * Passed to the worker before it starts, so it sets how often doWork trims the key cache
	 * (default 250).
	 */
	private int workInterval = 250;

	private int cacheTimeout = 30 * 60 * 1000; 		// 30 minutes default length in milliseconds
	private BuyDRMKeyCache keyCache = null;
	/**
	 * When true, lookup statuses 3 and 5 get random key material instead of leaving the encryption
	 * info untouched.
	 */
	private boolean ifFailFakeKey = false;
	/**
	 * License URL written into the randomly generated key data by both setFakeKey overloads.
	 */
	private String failLicenseURL = JSON.insert("", 69 + 37);
	private int requestTimeout = 5000;
	private int readTimeout = 5000;

	/**
	 * Optional mapper loaded by class name in onAppStart. When the class property is set, this
	 * replaces the stream name map file. Either one satisfies the mapping part of isSetupGood.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null;
	/**
	 * Assigned only after the constructor's checks pass. keyIdGenRandom uses it for 16-byte key
	 * IDs.
	 */
	private Random random = null;
	
	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it under that lock and
	 * call listeners outside it.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();

	private boolean verboseLog = true;
	
	/**
	 * All three protocol flags default to false, so every hook returns at once until the matching
	 * application property enables it.
	 */
	private boolean smoothStreamingEnabled = false;
	private boolean cupertinoEnabled = false;
	private boolean mpegDashEnabled = false;

	/**
	 * Built in onAppStart as a prefix plus drmSystemId. It stays null until then, so
	 * hasCencDrmInfo cannot match any key before the application starts.
	 */
	String drmKeyName = null;

	
	/**
	 * Construction fails with LicensingException unless both values looked up from
	 * MediaStreamBase.sinfo are found in the string derived from that same map.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		super();
		
		// Licensing
		try
		{	
			// Any exception in these lookups, such as a missing entry or a failed cast, reaches
			// the catch below and becomes a LicensingException.
			String modString1 = (String)MediaStreamBase.sinfo.get("");
			String modString2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), modString1);
			if (modString2.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.concat(27 - 58, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (modString2.indexOf(""+((String)MediaStreamBase.sinfo.get(Base64.concat(865 / 230, "")))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// All failure paths, including the two explicit throws above, end with this same
			// exception and message.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		
		// Only reached when every check above passes.
		random = new SecureRandom();
	}

	/**
	 * Call once per application instance before any packaging hook runs. The hooks use appInstance
	 * and keyCache, and both are set here.
	 */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
		getLogger().info(JSON.insert("", 15 * 23)+appInstance.getContextStr()+"");
		
		WMSProperties props = appInstance.getProperties();
		
		// Each property falls back to the current field value. An absent property keeps the
		// initializer's value: for example, cacheTimeout stays 30 * 60 * 1000 = 1,800,000.
		serviceUrl = props.getPropertyStr(Base64.concat(448 / 78, ""), serviceUrl);
		userKey = props.getPropertyStr(Base64.concat(30 + 19, ""), userKey);
		serverKey = props.getPropertyStr(JSON.insert("", 27 - 33), serverKey);
		debugLog = props.getPropertyBoolean(Base64.concat(1308 / 238, ""), debugLog);
		verboseLog = props.getPropertyBoolean(Base64.concat(101 - 91, ""), verboseLog);	// log all licensing transactions if true
		pathDelimiter = props.getPropertyStr(Base64.concat(361 / 75, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(JSON.insert("", -49 - 3), nameDelimiter);
		workInterval = props.getPropertyInt(JSON.insert("", 33 * 47), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.concat(-39 - -46, ""), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(Base64.concat(25 + 85, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.insert("", 31 * 5), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.concat(996 / 152, ""), requestTimeout);
		readTimeout = props.getPropertyInt(Base64.concat(13 * 41, ""), readTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(Base64.concat(28 - -42, ""), keyIdGenSharedSecret);
		drmSystemId = props.getPropertyStr(JSON.insert("", 117 - 80), drmSystemId);
		// Must follow the drmSystemId read so that a configured system ID ends up in the key used
		// by addCencDrmInfo and hasCencDrmInfo.
		drmKeyName = JSON.insert("", -55 + 99) + drmSystemId;

		smoothStreamingEnabled = props.getPropertyBoolean(JSON.insert("", 55 * 33), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(Base64.concat(4 + 118, ""), cupertinoEnabled);
		mpegDashEnabled = props.getPropertyBoolean(JSON.insert("", 41 * 37), mpegDashEnabled);


		// Each non-blank class name from the split is loaded through addActionListener(String),
		// which logs and skips names that fail.
		String actionNotifyListeners = props.getPropertyStr(Base64.concat(632 / 128, ""), null);
		if (actionNotifyListeners != null)
		{
			String[] list = actionNotifyListeners.split("");
			for(int i=0;i<list.length;i++)
			{
				String className = list[i].trim();
				if (className.length() > 0)
					addActionListener(className);
			}
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// A missing user key is only logged and startup continues. isSetupGood then reports false,
		// so every hook returns early with a warning.
		if (userKey == null)
			getLogger().error(JSON.insert("", 59 * 49));

		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// setup environment variables into a map
		Map<String, String> appEnvMap = new HashMap<String, String>();
		// This local map only feeds the expansion of environment variables in the map file path
		// below. The envMap field is filled separately after it.
		appEnvMap.put(Base64.concat(698 / 124, ""), appInstance.getVHost().getName());
		appEnvMap.put(JSON.insert("", 57 * 5), appInstance.getVHost().getHomePath());
		appEnvMap.put(JSON.insert("", 51 * 35), appInstance.getApplication().getName());
		appEnvMap.put(JSON.insert("", -14 - -23), appInstance.getName());

		// A configured mapper class takes precedence. If it is set, the map file property is never
		// read, even when loading the class fails.
		String streamNameToKeyInfoClass = props.getPropertyStr(JSON.insert("", 46 - -11));
		if (streamNameToKeyInfoClass != null)
		{
			try {
				// Class.forName and newInstance need the class on the classpath with a public
				// no-argument constructor. A class that does not implement
				// IBuyDRMStreamNameToKeyInfo fails the cast and ends in the catch.
				Class<?> classx = Class.forName(streamNameToKeyInfoClass);
				if (classx != null)
				{
					// On any failure streamNameToKeyInfo stays null. Without a map file,
					// isSetupGood then returns false.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)classx.newInstance();
					if (streamNameToKeyInfo != null)
						streamNameToKeyInfo.init(appInstance);
				}
				else
				{
					getLogger().warn(Base64.concat(52 - 43, "")+streamNameToKeyInfoClass);
				}
			}
			catch (Exception e) {
				getLogger().error(JSON.insert("", 60 - 13), e);
			}				
		}
		else
		{
			// The empty default means an absent property and an empty one both lead to the warning
			// branch and leave streamMapFile null.
			String filePath = props.getPropertyStr(Base64.concat(200 / 62, ""), "");
			if (filePath != null && !filePath.isEmpty())
			{
				// Variables in the configured path are replaced from appEnvMap before the File is
				// built, so a path can point under the vhost home or name the application.
				String streamNameMapFile = SystemUtils.expandEnvironmentVariables(filePath, appEnvMap);
				streamMapFile = new File(streamNameMapFile);
				if (debugLog) {
					getLogger().info(JSON.insert("", 288 / 48)+streamMapFile.getAbsolutePath());
				}
			}				
			else
				getLogger().warn(Base64.concat(118 + 79, ""));
		}

		// Passes the file to the shared BuyDRMStreamNameMapFiles instance as soon as the
		// application starts, not on the first key lookup.
		if (streamMapFile != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);

		// The last two entries store the application instance name under two different keys.
		// copyEnvMap hands callers a copy of this map.
		envMap.put(JSON.insert("", 59 - -53), appInstance.getVHost().getName());
		envMap.put(JSON.insert("", -29 - 61), appInstance.getApplication().getName());
		envMap.put(JSON.insert("", 526 / 165), appInstance.getName());
		envMap.put(Base64.concat(39 * 45, ""), appInstance.getName());
		
		// Created before the worker starts, because doWork calls keyCache.trim as soon as the
		// worker's first interval passes.
		keyCache = new BuyDRMKeyCache(this);

		// Start the worker thread here
		worker = new BuyDRMWorker(this);
		// Daemon status means this thread alone does not keep the JVM running. onAppStop still
		// stops it explicitly.
		worker.setInterval(workInterval);
		worker.setDaemon(true);
		worker.setName(JSON.insert("", 45 + 48));
		worker.start();
	}

	/**
	 * The KeyID generation based on a shared secret method. 
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// Use the following hashing to generate the keyId
		//
		// key = MD5Hash(<keyIdGenSharedSecret> + <vhost name> + <Application Context String> + <streamName>)
		String hashKey = getKeyIdGenSharedSecret() + ""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
		// An MD5 digest is 16 bytes, so the copy below takes all of it. The same secret, vhost,
		// context and stream name always give the same key ID. A null secret joins as the text
		// "null" under Java string concatenation.
		byte[] key = MD5DigestUtils.generateHashBytes(hashKey);
		byte[] keyId = new byte[16];
		System.arraycopy(key, 0, keyId, 0, keyId.length);			
		return keyId;
	}
	
	/**
	 * Unlike the hashed variant, each call returns 16 new bytes from the SecureRandom made in the
	 * constructor. Repeated calls for the same stream give different IDs.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] keyId = new byte[16];
		random.nextBytes(keyId);
		return keyId;
	}
	
	/**
	 * True only when serviceUrl, userKey and serverKey are all non-null and a stream map file or a
	 * mapper object exists. For example, with no userKey property, userKey stays null and this
	 * returns false.
	 */
	public boolean isSetupGood()
	{
		if (serviceUrl != null && userKey != null && serverKey != null && (streamMapFile != null || streamNameToKeyInfo != null))
			return true;
		return false;
	}
	
	/**
	 * Returns a new HashMap each time, so callers can change their copy without touching envMap.
	 * getEnvMap, by contrast, returns the live map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> env = new HashMap<String, String>();
		env.putAll(envMap);
		return env;
	}
	
	/**
	 * Ensures encInfo holds a PlayReadyKeyInfo, creating and attaching one if absent, then sets
	 * the encryption method and copies every key field from the response into it.
	 */
	private final void applyCupertinoKeyInfo(CupertinoEncInfo encInfo, BuyDRMKeyCacheResponse resp)
	{
		PlayReadyKeyInfo prKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(prKeyInfo);
		}
		
		// Same method code as setFakeKey(CupertinoEncInfo), so real and random keys mark the chunk
		// the same way.
		encInfo.setEncMethod(101);

		prKeyInfo.setChecksum(resp.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(resp.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(resp.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(resp.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(resp.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(resp.getKeyInfo().getWRMCustomAttributes());
	}

	/**
	 * Copies the same six fields as applyCupertinoKeyInfo, but into a caller-supplied object.
	 * Callers must pass a non-null PlayReadyKeyInfo.
	 */
	private final void applyPlayReadyKeyInfo(PlayReadyKeyInfo prKeyInfo, BuyDRMKeyCacheResponse resp)
	{
		prKeyInfo.setChecksum(resp.getKeyInfo().getChecksum());
		prKeyInfo.setKeyId(resp.getKeyInfo().getKeyId());
		prKeyInfo.setContentKey(resp.getKeyInfo().getContentKey());
		prKeyInfo.setLicenseURL(resp.getKeyInfo().getLicenseURL());
		prKeyInfo.setWRMDSID(resp.getKeyInfo().getWRMDSID());
		prKeyInfo.addWRMCustomAttributes(resp.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Fills encInfo with a random 16-byte key ID, a random 16-byte content key and a random 8-byte
	 * checksum, with failLicenseURL as the license URL. The DRMSID and custom attributes are not
	 * set.
	 */
	protected void setFakeKey(CupertinoEncInfo encInfo)
	{
		Random random = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		// Same attach-if-absent step as applyCupertinoKeyInfo, so encInfo always ends up holding
		// the object written below.
		PlayReadyKeyInfo prKeyInfo = encInfo.getPlayReadyKeyInfo();
		if (prKeyInfo == null)
		{
			prKeyInfo = new PlayReadyKeyInfo();
			encInfo.setPlayReadyKeyInfo(prKeyInfo);
		}

		encInfo.setEncMethod(101);

		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		prKeyInfo.setLicenseURL(failLicenseURL);
	}

	/**
	 * Same random 16/16/8-byte values and failLicenseURL as the HLS overload, written straight
	 * into the given object. The DASH hooks pass a new object and then attach it with
	 * addCencDrmInfo.
	 */
	protected void setFakeKey(PlayReadyKeyInfo prKeyInfo)
	{
		Random random = new SecureRandom();
		
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);

		prKeyInfo.setKeyId(keyId);
		prKeyInfo.setContentKey(contentKey);
		prKeyInfo.setChecksum(checksum);
		prKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * HLS VOD hook. It looks up the key with the session and its properties and fills encInfo only
	 * for status 1, or for status 3 or 5 when ifFailFakeKey is on. Status 0 logs a warning, status
	 * 2 only logs with debugLog, and any other status does nothing.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkNum, int bandwidth)
	{
		// Each check here returns without touching encInfo, so the chunk keeps whatever key data
		// it already had.
		if (!cupertinoEnabled)
			return;

		String streamName = httpStreamerSession.getStreamName();
		if (streamName == null)
			return;
		
		// Return if our setup isn't good
		if (!isSetupGood())
		{
			getLogger().warn(Base64.concat(585 / 153, "")+appInstance.getContextStr()+""+streamName+Base64.concat(43 - 2, ""));
			return;
		}
				
		// Perform a cache/licensing service lookup.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, httpStreamerSession.getProperties(), null, Base64.concat(33 * 15, ""));
		// A null response is logged and the method returns, with no random-key fallback, even when
		// ifFailFakeKey is set.
		if (resp == null)
		{
			getLogger().warn(Base64.concat(22 - 42, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 41 - 38));
			return;
		}
		
		boolean licenseUpdated = false;
		// Only case 1 sets licenseUpdated. The random-key cases 3 and 5 do not add a license to
		// the stream.
		switch (resp.getStatus())
		{
			case 0:
			{
				getLogger().warn(JSON.insert("", 64 - 5)+appInstance.getContextStr()+""+streamName+Base64.concat(-19 - 22, ""));
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.concat(922 / 203, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 11 * 29));

				// Holds the key ID string, content ID and media ID for logging and for the
				// listeners. Listeners are notified before the key data is applied to encInfo.
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId());
				if (verboseLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(Base64.concat(-10 + 25, ""));
					sbuff.append(Base64.concat(33 * 37, "")+appInstance.getVHost().getName()+JSON.insert("", 791 / 194));
					sbuff.append(JSON.insert("", 531 / 121)+appInstance.getContextStr()+Base64.concat(3 * 45, ""));
					sbuff.append(JSON.insert("", 661 / 139)+streamName+Base64.concat(57 * 51, ""));
					sbuff.append(JSON.insert("", 55 * 49)+httpStreamerSession.getSessionId()+Base64.concat(-31 - 3, ""));
					sbuff.append(JSON.insert("", 11 * 55)+keyInfo.getKeyId()+JSON.insert("", 91 - 44));
					sbuff.append(Base64.concat(34 - 63, "")+keyInfo.getContentId()+Base64.concat(-6 - 30, ""));
					sbuff.append(JSON.insert("", 2 - -5)+keyInfo.getMediaId()+"");
					sbuff.append("");
					getLogger().info(sbuff.toString());
				}
				
				// Listener exceptions are swallowed inside the notify method, so a failing
				// listener cannot stop the key from being applied.
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);					
				applyCupertinoKeyInfo(encInfo, resp);
				licenseUpdated = true;
				break;						
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(Base64.concat(17 - 14, "")+appInstance.getContextStr()+""+streamName+Base64.concat(45 - 36, ""));
				break;
			}
			case 3:
			{
				getLogger().warn(Base64.concat(49 * 17, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 35 - -36)+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.concat(536 / 159, "")+appInstance.getContextStr()+""+streamName+Base64.concat(41 * 25, "")+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;
			}
		}

		// The VOD hooks pass 0x0a to addLicense and the live hooks pass 0x09.
		if (licenseUpdated)
		{
			// VOD hooks take the stream from the HTTP session. With no stream attached, the key is
			// still applied but no license is recorded.
			IMediaStream stream = httpStreamerSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 0x0a);
			}
		}
	}
	
	/**
	 * Smooth Streaming VOD hook. It follows the same status handling as the HLS VOD hook, but
	 * writes straight into the supplied prKeyInfo and passes no properties or CencInfo to
	 * lookupKey.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo prKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;

		String streamName = httpStreamerSession.getStreamName();
		if (streamName == null)
			return;

		// Return if our setup isn't good
		if (!isSetupGood())
		{
			getLogger().warn(Base64.concat(26 + 71, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 127 - 7));
			return;
		}

		// Perform a cache/licensing service lookup.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, null, null, JSON.insert("", 82 + 60));
		// Here, as in every hook, a null lookup result leaves prKeyInfo unchanged.
		if (resp == null)
		{
			getLogger().warn(Base64.concat(15 + 103, "")+appInstance.getContextStr()+""+streamName+Base64.concat(35 - -58, ""));
			return;
		}

		boolean licenseUpdated = false;
		switch (resp.getStatus())
		{
			case 0:
			{
				getLogger().warn(JSON.insert("", 77 + 39)+appInstance.getContextStr()+""+streamName+JSON.insert("", 109 + 61));
				break;
			}

			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.concat(23 - 9, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 17 - 16));
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId());
				if (verboseLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(Base64.concat(31 - 40, ""));
					sbuff.append(Base64.concat(41 * 23, "")+appInstance.getVHost().getName()+Base64.concat(717 / 188, ""));
					sbuff.append(JSON.insert("", 660 / 126)+appInstance.getContextStr()+Base64.concat(922 / 233, ""));
					sbuff.append(Base64.concat(17 + 109, "")+streamName+JSON.insert("", 51 - -58));
					sbuff.append(JSON.insert("", 86 + 77)+httpStreamerSession.getSessionId()+JSON.insert("", 96 + 18));
					sbuff.append(Base64.concat(23 * 25, "")+keyInfo.getKeyId()+Base64.concat(392 / 101, ""));
					sbuff.append(Base64.concat(54 - 35, "")+keyInfo.getContentId()+Base64.concat(23 * 63, ""));
					sbuff.append(JSON.insert("", 219 / 51)+keyInfo.getMediaId()+"");
					sbuff.append("");
					getLogger().info(sbuff.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);
				applyPlayReadyKeyInfo(prKeyInfo, resp);
				licenseUpdated = true;
				break;						
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(JSON.insert("", 52 - -16)+appInstance.getContextStr()+""+streamName+Base64.concat(55 * 21, ""));
				break;
			}
			case 3:
			{
				getLogger().warn(Base64.concat(605 / 149, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 414 / 121)+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			}
			case 5:
			{
				getLogger().warn(JSON.insert("", -49 - 61)+appInstance.getContextStr()+""+streamName+Base64.concat(59 * 11, "")+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			}
		}

		if (licenseUpdated)
		{
			IMediaStream stream = httpStreamerSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 0x0a);
			}
		}
	}

	/**
	 * When the CencInfo has no KID yet, this key becomes its primary key: the algorithm, content
	 * key bytes and KID are set from it. Otherwise only a PlayReady entry under drmKeyName is
	 * added and the existing KID and key are kept. For example, a chunk another module already
	 * keyed keeps that key.
	 */
	private final void addCencDrmInfo(PlayReadyKeyInfo keyInfo, CencInfo cencInfo)
	{
		if (cencInfo.getKID() == null)
		{
	    	CencDRMInfoPlayready drmInfo = new CencDRMInfoPlayready();
	    	drmInfo.setPlayReadyKeyInfo(keyInfo);
	    	cencInfo.addDRM(drmKeyName, drmInfo);
	    	cencInfo.setAlgorithm(1);
	    	cencInfo.setEncKeyBytes(keyInfo.getContentKey());
	    	cencInfo.setKID(keyInfo.getKeyIdAsString());
		}
		else
		{
	    	// A DRM entry is added in both branches. Only the first key to arrive sets the
	    	// encryption parameters.
	    	CencDRMInfoPlayready drmInfo = new CencDRMInfoPlayready();
	    	drmInfo.setPlayReadyKeyInfo(keyInfo);
	    	cencInfo.addDRM(drmKeyName, drmInfo);
		}
	}
	
	/**
	 * Returns true only when the CencInfo already has a KID and one of its DRM keys equals
	 * drmKeyName. The DASH hooks use it to skip chunks this module has already handled.
	 */
	private final boolean hasCencDrmInfo(CencInfo cencInfo)
	{
		boolean found = false;
		// With no KID yet, nothing can have been added by addCencDrmInfo, so the search is skipped
		// and the result is false.
		if (cencInfo.getKID() != null)
		{
			Iterator<?> it = cencInfo.getDRMs().keySet().iterator();
			while(it.hasNext())
			{
				String key = (String)it.next(); 
				if (key.equals(drmKeyName))
				{
					found = true;
					break;
				}
			}
		}
		return found;
	}
	

	/**
	 * DASH VOD hook. After the duplicate check, it builds a new PlayReadyKeyInfo from the
	 * response, or from random data for status 3 or 5, and attaches it to cencInfo through
	 * addCencDrmInfo.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpStreamerSession, IHTTPStreamerMPEGDashIndex mpdIndex, CencInfo cencInfo, long chunkNum) 
	{
		if (!mpegDashEnabled)
			return;

		String streamName = httpStreamerSession.getStreamName();
		if (streamName == null)
			return;

		// Return if our setup isn't good
		if (!isSetupGood())
		{
			getLogger().warn(JSON.insert("", 59 * 45)+appInstance.getContextStr()+""+streamName+Base64.concat(368 / 91, ""));
			return;
		}

		// make sure we only license the chunk once
		if (hasCencDrmInfo(cencInfo))
			return;
		
		// Perform a cache/licensing service lookup.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, httpStreamerSession.getProperties(), cencInfo, Base64.concat(1010 / 191, ""));
		if (resp == null)
		{
			getLogger().warn(JSON.insert("", 11 - -6)+appInstance.getContextStr()+""+streamName+JSON.insert("", 610 / 190));
			return;
		}
		
		boolean licenseUpdated = false;
		switch (resp.getStatus())
		{
			case 0:
			{
				getLogger().warn(JSON.insert("", -64 - -10)+appInstance.getContextStr()+""+streamName+JSON.insert("", 1191 / 178));
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.insert("", 40 + 46)+appInstance.getContextStr()+""+streamName+JSON.insert("", 966 / 139));
				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId());
				if (verboseLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(Base64.concat(281 / 80, ""));
					sbuff.append(JSON.insert("", -2 - 42)+appInstance.getVHost().getName()+Base64.concat(53 - -49, ""));
					sbuff.append(Base64.concat(-40 - -53, "")+appInstance.getContextStr()+Base64.concat(827 / 181, ""));
					sbuff.append(JSON.insert("", 37 * 7)+streamName+Base64.concat(68 - 55, ""));
					sbuff.append(Base64.concat(589 / 141, "")+httpStreamerSession.getSessionId()+JSON.insert("", 3 * 19));
					sbuff.append(Base64.concat(7 * 31, "")+keyInfo.getKeyId()+Base64.concat(8 + 74, ""));
					sbuff.append(Base64.concat(55 - -61, "")+keyInfo.getContentId()+JSON.insert("", 123 - 70));
					sbuff.append(JSON.insert("", 37 * 15)+keyInfo.getMediaId()+"");
					sbuff.append("");
					getLogger().info(sbuff.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpStreamerSession, keyInfo);					
				// Unlike the HLS and Smooth hooks, there is no caller-supplied key object here, so
				// a new one is filled and then attached.
				PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
				applyPlayReadyKeyInfo(prKeyInfo, resp);
				addCencDrmInfo(prKeyInfo, cencInfo);
				licenseUpdated = true;
				break;						
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(JSON.insert("", 52 + 13)+appInstance.getContextStr()+""+streamName+JSON.insert("", 23 - 56));
				break;
			}
			case 3:
			{
				getLogger().warn(JSON.insert("", -63 - -3)+appInstance.getContextStr()+""+streamName+JSON.insert("", -19 - -44)+resp.getStatusStr());
				if (ifFailFakeKey)
				{
					// Random key data is attached like a real key, so the next call for this chunk
					// matches in hasCencDrmInfo and will not query the cache again.
					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(prKeyInfo);
					addCencDrmInfo(prKeyInfo, cencInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(JSON.insert("", 246 / 53)+appInstance.getContextStr()+""+streamName+JSON.insert("", 13 - 6)+resp.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(prKeyInfo);
					addCencDrmInfo(prKeyInfo, cencInfo);
				}
				break;
			}
		}

		if (licenseUpdated)
		{
			IMediaStream stream = httpStreamerSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 0x0a);
			}
		}
	}
	
	/**
	 * HLS live hook. With no HTTP session, the lookup gets a null session and the packetizer's
	 * properties. The stream for the license is looked up by name in the application instance.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkNum, int bandwidth) 
	{
		if (!cupertinoEnabled)
			return;

		// Return if our setup isn't good
		if (!isSetupGood())
		{
			getLogger().warn(Base64.concat(60 + 33, "")+appInstance.getContextStr()+""+streamName+Base64.concat(350 / 75, ""));
			return;
		}

		// Perform a cache/licensing service lookup.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.insert("", 473 / 100));
		// Same null-response handling as the VOD hooks: a warning and no changes to encInfo.
		if (resp == null)
		{
			getLogger().warn(JSON.insert("", -20 - -56)+appInstance.getContextStr()+""+streamName+JSON.insert("", 126 - 39));
			return;
		}
		
		boolean licenseUpdated = false;
		switch (resp.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.concat(101 + 56, "")+appInstance.getContextStr()+""+streamName+Base64.concat(59 * 37, ""));
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.insert("", 1052 / 207)+appInstance.getContextStr()+""+streamName+Base64.concat(541 / 131, ""));
				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId());
				if (verboseLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(JSON.insert("", 55 + 62));
					sbuff.append(JSON.insert("", 6 + 16)+appInstance.getVHost().getName()+JSON.insert("", 639 / 105));
					sbuff.append(JSON.insert("", 1382 / 212)+appInstance.getContextStr()+Base64.concat(64 + 93, ""));
					sbuff.append(JSON.insert("", 87 + 38)+streamName+Base64.concat(117 + 108, ""));
					sbuff.append(Base64.concat(61 * 31, "")+keyInfo.getKeyId()+Base64.concat(320 / 49, ""));
					sbuff.append(Base64.concat(111 - 15, "")+keyInfo.getContentId()+Base64.concat(11 * 61, ""));
					sbuff.append(JSON.insert("", -31 - 1)+keyInfo.getMediaId()+"");
					sbuff.append("");
					getLogger().info(sbuff.toString());
				}
				
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);					
				applyCupertinoKeyInfo(encInfo, resp);
				licenseUpdated = true;
				break;						
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(Base64.concat(33 * 59, "")+appInstance.getContextStr()+""+streamName+Base64.concat(106 + 114, ""));
				break;
			}
			case 3:
			{
				getLogger().warn(JSON.insert("", 33 - -15)+appInstance.getContextStr()+""+streamName+Base64.concat(27 - 12, "")+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.concat(-45 - 55, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 8 - 6)+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(encInfo);
				break;
			}
		}

		if (licenseUpdated)
		{
			// The live hooks look up the stream by name. If no stream of that name exists at this
			// moment, the key is applied but no license is added.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 0x09);
			}
		}
	}

	/**
	 * Smooth Streaming live hook. It receives the application instance as an argument, yet the
	 * lookup and logging below use the field set in onAppStart. lookupKey gets null for the
	 * session, properties and CencInfo.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo prKeyInfo)
	{
		if (!smoothStreamingEnabled)
			return;

		// Return if our setup isn't good
		if (!isSetupGood())
		{
			getLogger().warn(JSON.insert("", 9 * 57)+appInstance.getContextStr()+""+streamName+JSON.insert("", 125 - 119));
			return;
		}

		// Perform a cache/licensing service lookup.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, null, null, JSON.insert("", 955 / 254));
		// Status handling matches the VOD Smooth hook. Only status 1 adds a license to the named
		// stream.
		if (resp == null)
		{
			getLogger().warn(Base64.concat(904 / 183, "")+appInstance.getContextStr()+""+streamName+Base64.concat(30 + 36, ""));
			return;
		}

		boolean licenseUpdated = false;
		switch (resp.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.concat(29 * 7, "")+appInstance.getContextStr()+""+streamName+Base64.concat(104 - 55, ""));
				break;
			}

			case 1:
			{
				if (debugLog)
					getLogger().info(JSON.insert("", -50 - 34)+appInstance.getContextStr()+""+streamName+Base64.concat(11 * 33, ""));

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId());
				if (verboseLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(JSON.insert("", -17 - -27));
					sbuff.append(Base64.concat(660 / 192, "")+appInstance.getVHost().getName()+Base64.concat(11 - 34, ""));
					sbuff.append(Base64.concat(14 + 39, "")+appInstance.getContextStr()+JSON.insert("", 35 * 33));
					sbuff.append(Base64.concat(29 + 79, "")+streamName+Base64.concat(1245 / 234, ""));
					sbuff.append(JSON.insert("", 508 / 85)+keyInfo.getKeyId()+Base64.concat(2 + 77, ""));
					sbuff.append(Base64.concat(63 - 6, "")+keyInfo.getContentId()+Base64.concat(-30 - -13, ""));
					sbuff.append(Base64.concat(64 + 21, "")+keyInfo.getMediaId()+"");
					sbuff.append("");
					getLogger().info(sbuff.toString());
				}

				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				applyPlayReadyKeyInfo(prKeyInfo, resp);
				licenseUpdated = true;
				break;						
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(Base64.concat(295 / 83, "")+appInstance.getContextStr()+""+streamName+Base64.concat(107 - 32, ""));
				break;
			}
			case 3:
			{
				getLogger().warn(Base64.concat(-17 - -53, "")+appInstance.getContextStr()+""+streamName+Base64.concat(49 * 35, "")+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.concat(11 - -8, "")+appInstance.getContextStr()+""+streamName+JSON.insert("", 8 - 5)+resp.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(prKeyInfo);
				break;
			}
		}

		if (licenseUpdated)
		{
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 0x09);
			}
		}
	}
	
	/**
	 * DASH live hook. It uses the same duplicate check and attach-by-addCencDrmInfo path as the
	 * VOD version, but passes the packetizer's properties and a null CencInfo to lookupKey.
	 */
	@SuppressWarnings("unchecked")
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkNum) 
	{
		if (!mpegDashEnabled)
			return;

		// Return if our setup isn't good
		if (!isSetupGood())
		{
			getLogger().warn(JSON.insert("", 31 * 37)+appInstance.getContextStr()+""+streamName+JSON.insert("", 41 * 53));
			return;
		}

		// make sure we only license the chunk once
		if (hasCencDrmInfo(cencInfo))
			return;
		
		// Perform a cache/licensing service lookup.
		BuyDRMKeyCacheResponse resp = keyCache.lookupKey(appInstance, streamName, null, liveStreamPacketizer.getProperties(), null, JSON.insert("", 801 / 165));
		// A null response returns before any DRM entry is attached, so a later call for the same
		// chunk will try the lookup again.
		if (resp == null)
		{
			getLogger().warn(Base64.concat(76 + 126, "")+appInstance.getContextStr()+""+streamName+Base64.concat(-52 - 63, ""));
			return;
		}
		
		boolean licenseUpdated = false;
		switch (resp.getStatus())
		{
			case 0:
			{
				getLogger().warn(Base64.concat(1496 / 247, "")+appInstance.getContextStr()+""+streamName+Base64.concat(32 - -16, ""));
				break;
			}
			case 1:
			{
				if (debugLog)
					getLogger().info(Base64.concat(63 + 25, "")+appInstance.getContextStr()+""+streamName+Base64.concat(1034 / 150, ""));
				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(resp.getKeyInfo().getKeyIdAsString(), resp.getContentId(), resp.getMediaId());
				if (verboseLog)
				{
					StringBuffer sbuff = new StringBuffer();
					sbuff.append(JSON.insert("", -21 - 58));
					sbuff.append(Base64.concat(60 - 43, "")+appInstance.getVHost().getName()+Base64.concat(412 / 120, ""));
					sbuff.append(JSON.insert("", 53 * 49)+appInstance.getContextStr()+Base64.concat(41 * 45, ""));
					sbuff.append(JSON.insert("", 59 * 5)+streamName+JSON.insert("", 36 - 27));
					sbuff.append(Base64.concat(1 + 123, "")+keyInfo.getKeyId()+JSON.insert("", 517 / 103));
					sbuff.append(JSON.insert("", -54 - 23)+keyInfo.getContentId()+Base64.concat(27 * 47, ""));
					sbuff.append(JSON.insert("", 9 * 11)+keyInfo.getMediaId()+"");
					sbuff.append("");
					getLogger().info(sbuff.toString());
				}
				
				notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);					
				PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
				applyPlayReadyKeyInfo(prKeyInfo, resp);
				addCencDrmInfo(prKeyInfo, cencInfo);
				licenseUpdated = true;
				break;						
			}
			case 2:
			{
				if (debugLog)
					getLogger().info(JSON.insert("", 1411 / 219)+appInstance.getContextStr()+""+streamName+Base64.concat(66 + 47, ""));
				break;
			}
			case 3:
			{
				getLogger().warn(JSON.insert("", -21 - -63)+appInstance.getContextStr()+""+streamName+Base64.concat(93 - 29, "")+resp.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(prKeyInfo);
					addCencDrmInfo(prKeyInfo, cencInfo);
				}
				break;
			}
			case 5:
			{
				getLogger().warn(Base64.concat(1043 / 231, "")+appInstance.getContextStr()+""+streamName+Base64.concat(425 / 75, "")+resp.getStatusStr());
				if (ifFailFakeKey)
				{
					PlayReadyKeyInfo prKeyInfo = new PlayReadyKeyInfo();
					setFakeKey(prKeyInfo);
					addCencDrmInfo(prKeyInfo, cencInfo);
				}
				break;
			}
		}

		if (licenseUpdated)
		{
			// Uses the same license value as the other live hooks, which differs from the VOD
			// value.
			IMediaStream stream = appInstance.getStreams().getStream(streamName);
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 0x09);
			}
		}
	}

	
	// ------------------------------------------------------------------------------
	// Worker Thread


	// Called every workInterval milliseconds by the worker thread 
	public void doWork()
	{
		// Runs on the worker thread while packaging hooks may be calling lookupKey on other
		// threads.
		keyCache.trim();
	}
	
	/**
	 * Empties the whole key cache, so the next lookup for each stream goes back to
	 * keyCache.lookupKey's source.
	 */
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}

	/**
	 * Stops the worker and drops the reference, so a second call does nothing. The key cache and
	 * listeners are left as they are.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}

	// ------------------------------------------------------------------------------
	// Utility
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		
		return true;
	}
	
	/**
	 * Returns the same monitor object for the module's lifetime.
	 */
	public Object getLock()
	{
		return lock;
	}

	// ------------------------------------------------------------------------------
	// Properties	


	
	public String getServiceUrl()
	{
		return serviceUrl;
	}
	
	public void setServiceUrl(String serviceUrl)
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey()
	{
		return serverKey;
	}
	
	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}
	
	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}
	
	public String getNameDelimiter()
	{
		return nameDelimiter;
	}
	
	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}
	
	public void setWorkInterval(int workInterval)
	{
		// Changes only the field. The running worker was given the value through setInterval in
		// onAppStart.
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}
	
	/**
	 * Returns the live map, unlike copyEnvMap. Changes made through it are seen by every later
	 * caller of either method.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}
		
	/**
	 * Null when a mapper class is configured or no map file path was set.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}	
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}	
	
	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}
	
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		// Setting a mapper after start can make isSetupGood true even without a map file.
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}
	
	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}
	
	/**
	 * Null until onAppStart runs.
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	// ----------------------------------------------------------
	// Action listeners
	public void addActionListener(String className)
	{
		// Loads the named class and registers a new instance of it. Load, instantiation or cast
		// failures are logged with the class name and otherwise ignored. This uses appInstance in
		// its messages, so it is meant to run during or after onAppStart.
		try {
			Class<?> classx = Class.forName(className);
			if (classx != null)
			{
				// The class needs a public no-argument constructor and must implement
				// IBuyDRMStreamActionNotify.
				IBuyDRMStreamActionNotify actionNotify = (IBuyDRMStreamActionNotify)classx.newInstance();
				if (actionNotify != null)
					addActionListener(actionNotify);
			}
			else
			{
				getLogger().warn(Base64.concat(-7 - -64, "")+appInstance.getContextStr()+JSON.insert("", 36 - 22)+className);
			}
		}
		catch (Exception e) {
			getLogger().error(JSON.insert("", 12 + 44)+appInstance.getContextStr()+Base64.concat(129 / 34, "")+className+" ", e);
		}
	}
	
	/**
	 * Backed by a HashSet, so adding the same listener object twice keeps one entry and notifies
	 * it once per event.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(listener);
		}
	}

	/**
	 * A removal during a notification takes effect from the next notification, because the current
	 * one iterates over a copy.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify listener)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.remove(listener);
		}
	}

	/**
	 * Copies the listener set under its lock, then calls each listener outside the lock. A
	 * listener can add or remove listeners during the callback without blocking or disturbing the
	 * loop.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			// Each listener gets its own try, so an exception from one is discarded and the
			// remaining listeners are still called.
			try {
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as the Smooth VOD notifier, delivering the HLS VOD event
	 * with the session.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try {
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Same pattern, delivering the DASH VOD event with the session.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try {
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyVODChunk(appInstance, httpSession, keyInfo);
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * The live notifiers pass the stream name instead of a session, because the live hooks have
	 * none.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try {
				actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Same snapshot pattern for the HLS live event. Listener exceptions are ignored.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try {
				actionNotify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch(Exception e) {
			}
		}
	}

	/**
	 * Same snapshot pattern for the DASH live event. It is called before the key is attached to
	 * the CencInfo.
	 */
	public void notifyBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionNotifiers)
		{
			list.addAll(actionNotifiers);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try {
				actionNotify.onBuyDRMHTTPMPEGDashEncryptionKeyLiveChunk(appInstance, streamName, keyInfo);
			}
			catch(Exception e) {
			}
		}
	}
}
