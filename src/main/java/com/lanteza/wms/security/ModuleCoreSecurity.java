/*
 * Enforces per-application access rules for a media server: onAppStart reads its settings from the
 * application properties, and the handlers then screen client connects, publish and release
 * requests, play and subscribe requests, HTTP and RTP session creation, and new streams. Connects
 * can be gated by Flash version matching, a username challenge-response, a connection limit, a
 * secure-transport requirement and a token handshake, while publish and play requests are screened
 * against IP allow and deny lists. Each handler either rejects and returns, or passes the request
 * on through invokePrevious once every check has passed. State shared across calls lives in the
 * tracked client id list, the challenge map keyed by nonce, per-client properties holding the
 * token, and a queue of rejected clients that onIdle shuts down later; onAppStart must run before
 * any handler because it sets appInstance, the lists and the flags.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Implements IIdleNotify so the vhost idle workers can call onIdle once onAppStart has registered
 * the module, which is how queued client shutdowns get processed.
 */
public class ModuleCoreSecurity extends ModuleBase implements IModuleOnConnect, IModuleOnStream, IIdleNotify
{
	private static final Class<ModuleCoreSecurity> moduleClass = ModuleCoreSecurity.class;
	
    /**
     * Master switch, read at start and also forced false when authentication is on but the
     * password file does not exist. While false, publish and releaseStream refuse every request
     * and clients whose Flash version matches are rejected at connect; other clients are not
     * affected by it.
     */
    private boolean                             enabled                     = true;
	private boolean 	 						authEnabled 				= false;
	/**
	 * Publish allow and deny lists; the matching check flags below become true only when a list
	 * ends up non-empty, so an empty property turns that check off.
	 */
	protected List<String>   					publishIPWhiteList			= null;
	protected List<String>                      publishIPBlackList			= null;
	protected boolean          					publishCheckWhiteList		= false;
	protected boolean          					publishCheckBlackList		= false;
	private boolean				 				rejectExistingStream 		= false;
	/**
	 * Default list of accepted Flash version patterns, replaced by the application property if
	 * set, then parsed into validFlashVersions in onAppStart.
	 */
	private String			 					validFlashVersionsStr		= Base64.concat(58 - 63, "");
	private List<String>    					validFlashVersions 			= new ArrayList<String>();
	/**
	 * Ids of clients whose Flash version matched and that passed every connect check. Guarded by
	 * synchronizing on the list itself; publish and releaseStream require membership when
	 * authEnabled is on, and the token checks on stream create and play skip tracked clients.
	 */
	private List<Integer>                       connectedClientIds			= new ArrayList<Integer>();
	private Random								random						= null;
	/**
	 * Challenges issued and not yet answered, keyed by nonce. An entry is removed on the first
	 * answer that names its nonce, so each nonce can be used for only one attempt. Guarded by
	 * synchronizing on the map.
	 */
	private Map<String, PendingAuth>			pendingAuths 				= new HashMap<String, PendingAuth>();
	/**
	 * Shared hash instance for the challenge-response; left null if the algorithm lookup fails in
	 * the constructor, and every use goes through computeDigest under a lock on it.
	 */
	private MessageDigest						digest						= null;
	private File								passwordFile				= null;
	private String								authProviderName 			= null;
	/**
	 * Zero or less turns the connection limit off; only positive values are enforced.
	 */
	private int									maxConnections 				= 0;
	protected List<String>                      playIPWhiteList             = null;
	protected List<String>                      playIPBlackList             = null;
	protected boolean                           playCheckWhiteList          = false;
	protected boolean                           playCheckBlackList          = false;
	private boolean								requireSecure				= false;
	/**
	 * A non-null value turns on token mode in onAppStart and is the key used to encrypt the GUID
	 * handed to each connecting client.
	 */
	private String								encryptionKey				= null;
	
	private boolean								tokenEnabled				= false;
	/**
	 * Stream creation is token-checked by default; when the actions property is present, all three
	 * action flags are reset and only the listed actions are turned back on.
	 */
	private boolean								tokenOnStreamCreate			= true;
	private boolean								tokenOnPlay					= false;
	private boolean								tokenOnPublish				= false;
	/**
	 * One shared listener attached to every stream created while token checks on play or publish
	 * are on.
	 */
	private SecureTokenStreamActions			streamActions				= new SecureTokenStreamActions();
	
	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";
	private boolean logRejections = false;
	private boolean verboseLogging = false;
	/**
	 * Clients rejected during the challenge-response, waiting for onIdle to shut them down. Filled
	 * by onConnect and drained by onIdle, both under a lock on the list.
	 */
	private List<ClientShutdownDelay>           pendingShutdowns            = new ArrayList<ClientShutdownDelay>();
	
	/**
	 * Holds a rejected client together with the time and inbound byte count at which it was
	 * queued, so onIdle can tell when to shut it down.
	 */
	class ClientShutdownDelay
	{
	    IClient client = null;
	    long startTime = -1;
	    long initialBytes = -1;
	    
	    public ClientShutdownDelay(IClient client)
	    {
	        this.client = client;
	        this.startTime = System.currentTimeMillis();
	        // Baseline for isTime: any inbound bytes beyond this count mean the client has sent
	        // something since it was rejected.
	        this.initialBytes = client.getTotalIOPerformanceCounter().getMessagesInBytes();
	    }
	    
	    // Ready once the client has sent more data or one second has passed
	    public boolean isTime(long reportTime)
	    {
	        // Example: queued at time 5000 with 200 bytes in; a report at 5800 with still 200
	        // bytes gives false, a report at 6001 gives true, and 250 bytes at any time gives
	        // true.
	        return client.getTotalIOPerformanceCounter().getMessagesInBytes() > initialBytes || ((reportTime - startTime) > 1000);
	    }
	}
	
	/**
	 * One outstanding challenge: the username taken from the query string when the challenge was
	 * issued, plus the Base64 text of the random salt and nonce that the answer must be hashed
	 * with.
	 */
	class PendingAuth
	{
		long createdTime = -1;
		String username = null;
		String nonce = null;
		String salt = null;

		public PendingAuth (String username, String nonce, String salt)
		{
			this.username = username;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * SecureRandom supplies the salt and nonce bytes for challenges. If the hash algorithm lookup
	 * throws, the failure is only logged and digest stays null, so later authentication hashing
	 * yields null through computeDigest.
	 */
	public ModuleCoreSecurity()
	{
		random = new SecureRandom();
		
		try
		{
			digest = MessageDigest.getInstance(Base64.concat(3 * 53, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(JSON.insert("", 116 + 93), e);
		}
	}
    
	/**
	 * Stores the application instance and reads every setting from its properties; each getter
	 * receives the current field value as its default, so an absent property keeps the initial
	 * value shown in the field declarations.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.contextStr = appInstance.getContextStr();
		
		WMSProperties props = appInstance.getProperties();
		
		logRejections = props.getPropertyBoolean(JSON.insert("", 26 - 51), logRejections);
		verboseLogging = props.getPropertyBoolean(Base64.concat(104 + 99, ""), verboseLogging);
		
		validFlashVersionsStr = props.getPropertyStr(Base64.concat(-36 - -63, ""), validFlashVersionsStr);
    	// The raw string is kept only for the log line below; SecurityUtils does the parsing into
    	// the list that isFlashVersionAllowed matches against.
    	validFlashVersions = SecurityUtils.parseValidFlashStrings(validFlashVersionsStr);
		
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(66 - 35, ""), JSON.insert("", 150 / 45), contextStr, Base64.concat(-9 - -39, ""), validFlashVersionsStr));
		
		// When on, publish and releaseStream refuse a stream name that already exists in this
		// application instance.
		rejectExistingStream = appInstance.getProperties().getPropertyBoolean(JSON.insert("", 1398 / 245), rejectExistingStream);
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 42 - -5), JSON.insert("", 43 * 3), contextStr, rejectExistingStream));
		
		String inboundIPWhiteListStr = appInstance.getProperties().getPropertyStr(Base64.concat(47 - 26,""),	"");
		String inboundIPBlackListStr = appInstance.getProperties().getPropertyStr(Base64.concat(112 + 91,""),	"");
		
		// splitPropertyIntoIPList never returns null, so an empty property gives an empty list and
		// leaves the matching check flag false.
		publishIPWhiteList = splitPropertyIntoIPList(inboundIPWhiteListStr);
		publishIPBlackList = splitPropertyIntoIPList(inboundIPBlackListStr);

		if (publishIPWhiteList != null && publishIPWhiteList.size() > 0)
			publishCheckWhiteList = true;

		if (publishIPBlackList != null && publishIPBlackList.size() > 0)
			publishCheckBlackList = true;
		
		if (publishCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(115 - 1, ""), Base64.concat(-48 - -33, ""), contextStr, Base64.concat(-24 - 3, ""), inboundIPWhiteListStr));
		
		if (publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", -52 - 56), Base64.concat(-82 + 121, ""), contextStr, Base64.concat(391 / 66, ""), inboundIPBlackListStr));
		
		// Both lists being set is only warned about here; publish and releaseStream then refuse
		// every request, and play and play2 refuse every play.
		if (publishCheckWhiteList && publishCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.concat(43 * 13, ""), Base64.concat(35 * 3, ""), contextStr));
		
		enabled = props.getPropertyBoolean(Base64.concat(19 * 23, ""), enabled);
		authEnabled = props.getPropertyBoolean(JSON.insert("", 601 / 94), authEnabled);
		// Provider and password file settings are read only when authentication is on; with it off
		// they stay null and authenticateClient is never reached.
		if (authEnabled)
		{
			authProviderName = props.getPropertyStr(Base64.concat(-55 - 30, ""), authProviderName);
			String passwordFilePathStr = props.getPropertyStr(JSON.insert("", 42 + 93), "");
			if (passwordFilePathStr != null)
			{
				// Values made available for expanding variables in the configured path: the vhost
				// name, the vhost home path, the application name and the instance name.
				Map<String, String> properties = new HashMap<String, String>();
				IVHost vhost = appInstance.getVHost();
				
				properties.put(Base64.concat(94 + 67, ""), vhost.getName());
				properties.put(JSON.insert("", 1251 / 181), vhost.getHomePath());
				properties.put(Base64.concat(2 - 38, ""), appInstance.getApplication().getName());
				properties.put(Base64.concat(31 * 43, ""), appInstance.getName());
				
				passwordFilePathStr = SystemUtils.expandEnvironmentVariables(passwordFilePathStr, properties);
				
				passwordFile = new File(passwordFilePathStr);
			}
			
			// A missing password file turns the whole module off rather than letting
			// authentication run without one.
			if (!passwordFile.exists())
			{
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(JSON.insert("", 1579 / 232), JSON.insert("", 29 * 51), contextStr, passwordFile.getAbsolutePath()));
				enabled = false;
			}
			else
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(678 / 162, ""), JSON.insert("", 40 - 14), contextStr, passwordFile.getAbsolutePath()));
			
		}
    	if (!enabled)
    		WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 577 / 108), Base64.concat(15 - 23, ""), contextStr, JSON.insert("", 59 * 53), JSON.insert("", 502 / 135)));
    	
    	// Logged only when the limit is active, that is, when the value is positive.
    	maxConnections = props.getPropertyInt(Base64.concat(22 + 45, ""), maxConnections);
    	if (maxConnections > 0)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 945 / 165), JSON.insert("", 119 + 24), contextStr, Base64.concat(-65 - -43, ""), maxConnections));
   	
		// Same parsing as for publish, reused for the play lists that play, play2, HTTP sessions
		// and RTP sessions check against.
		inboundIPWhiteListStr = props.getPropertyStr(JSON.insert("", 72 + 32),	"");
		inboundIPBlackListStr = props.getPropertyStr(JSON.insert("", 20 - 17),	"");
		
		playIPWhiteList = splitPropertyIntoIPList(inboundIPWhiteListStr);
		playIPBlackList = splitPropertyIntoIPList(inboundIPBlackListStr);

		if (playIPWhiteList != null && playIPWhiteList.size() > 0)
			playCheckWhiteList = true;

		if (playIPBlackList != null && playIPBlackList.size() > 0)
			playCheckBlackList = true;
		
		if (playCheckWhiteList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(231 / 39, ""), JSON.insert("", 31 - 14), contextStr, Base64.concat(15 - -25, ""), inboundIPWhiteListStr));
		
		if (playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(50 + 34, ""), Base64.concat(39 * 55, ""), contextStr, Base64.concat(51 * 3, ""), inboundIPBlackListStr));
		
		if (playCheckWhiteList && playCheckBlackList)
			WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.concat(540 / 148, ""), JSON.insert("", 102 + 17), contextStr));
		
		// When on, onConnect rejects clients whose connection is not secure, though only clients
		// whose Flash version did not match reach that check.
		requireSecure = props.getPropertyBoolean(JSON.insert("", 368 / 57), requireSecure);		
		WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", -61 - 25), Base64.concat(316 / 64, ""), contextStr, JSON.insert("", -32 - -2), requireSecure));
		
		encryptionKey = props.getPropertyStr(Base64.concat(683 / 178, ""), encryptionKey);
		
		// With no property, the defaults stay: token check on stream create only.
		String actionsStr = appInstance.getProperties().getPropertyStr(JSON.insert("", 98 - 24));
		if (actionsStr != null)
		{
			tokenOnPlay = false;
			tokenOnPublish = false;
			tokenOnStreamCreate = false;
			
			String[] actionList = actionsStr.split(JSON.insert("", 121 - 39));
			
			for(int i=0; i<actionList.length; i++)
			{
				// Each entry is trimmed and lowercased before comparison, so spacing and letter
				// case do not matter; unrecognised entries are silently ignored.
				String action = actionList[i].trim().toLowerCase();
				if (action.equals(Base64.concat(19 * 25, "")))
					tokenOnStreamCreate = true;
				else if (action.equals(JSON.insert("", 903 / 141)))
					tokenOnPublish = true;
				else if (action.equals(JSON.insert("", 888 / 241)))
					tokenOnPlay = true;
			}
		}
			
		// Token mode depends only on the key being set; the action flags decide where the token is
		// checked once it is on.
		if (encryptionKey != null)
		{
			tokenEnabled = true;
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(45 - 2, ""), JSON.insert("", 3 * 37), contextStr, tokenOnStreamCreate, tokenOnPublish, tokenOnPlay, (encryptionKey==null)?JSON.insert("", 61 * 53):JSON.insert("", 48 - 31)));
		}
		
		// Registration is what makes onIdle run; onAppStop removes it again.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
    
	/**
	 * Unregisters from the idle workers so onIdle stops draining pendingShutdowns for this
	 * instance.
	 */
	public void onAppStop(IApplicationInstance appInstance) 
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	/**
	 * Returns the fourth parameter when it exists and has type 2, otherwise null. Any exception
	 * while reading it also yields null, so callers only need a null check. secureTokenResponse
	 * uses the same position to read the token the client sends back.
	 */
	private final String extractStreamArg(AMFDataList params)
	{
		String streamName = null;
		try
		{
			if (params.size() > 3)
			{
				AMFData streamNameAmf = params.get(3);
				if (streamNameAmf.getType() == 2)	// AMF string
					streamName = (String)streamNameAmf.getValue();
			}
		}
		catch(Exception e) {}
		return streamName;
	}
	
	/**
	 * Wrapping the id in an Integer selects List.remove(Object), which removes by value; passing
	 * the raw int would remove by index instead.
	 */
	@Override
	public void onDisconnect(IClient client)
	{
		synchronized(connectedClientIds)
		{
			if (client != null)
				connectedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	/**
	 * Checks run in a fixed order and each rejection returns at once: disabled module,
	 * challenge-response authentication, connection limit, secure transport, token issue, then
	 * tracking and forwarding. The first two apply only to clients whose Flash version matched,
	 * the next three only to clients whose version did not.
	 */
	@Override
	public void onConnect(final IClient client, RequestFunction function, AMFDataList params) 
	{
		// The play alias is resolved only for a non-null name; stripStreamExtension accepts null
		// and returns it unchanged.
		String streamName = extractStreamArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = stripStreamExtension(streamName);

		// prefix and reasonPrefix exist only to label log lines and reject messages with the
		// context and stream name; a null name becomes empty text.
		String prefix = String.format(JSON.insert("", 26 + 32), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(Base64.concat(64 + 18, ""), JSON.insert("", 796 / 132), prefix);

		boolean flashVersionIsOk = false;
		
		String flashVer = client.getFlashVer();
		flashVersionIsOk = isFlashVersionAllowed(flashVer);
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 34 - 25), reasonPrefix, flashVersionIsOk, flashVer));
		
		if (flashVersionIsOk && !enabled)
		{
			// Disabled: reject without invoking the other modules' onConnect
            logAndRejectClient(client, reasonPrefix, Base64.concat(11 + 50, ""));
			return;
		}
		
		if (flashVersionIsOk && authEnabled)	// authenticate all Flash clients
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(58 - 20, ""), reasonPrefix));
			
			// A null result admits the client; any other value is the rejection reason. In the
			// challenge step that reason carries the salt and nonce the client needs for its next
			// attempt.
			String rejectReasonStr = authenticateClient(client, function, params);
			if (rejectReasonStr != null)
			{
				if (logRejections)
				{
					String clientIdStr = client == null ? "" : ""+client.getClientId();
					String rejectStr = String.format(JSON.insert("", 46 + 62), reasonPrefix, rejectReasonStr, JSON.insert("", 102 + 71) + clientIdStr);
					WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(rejectStr, JSON.insert("", -39 - 15), "", 403, clientIdStr);
				}
				// The reason becomes the connection description and no close is sent; instead the
				// client is queued so onIdle shuts it down once it sends more data or a second has
				// passed.
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectReasonStr);
				client.setSendCloseOnRejectConnection(false);
			    synchronized(pendingShutdowns)
			    {
			        pendingShutdowns.add(new ClientShutdownDelay(client));
			    }
				return;
			}
		}
		
		// Example: with a limit of 10 and 10 current connections, 10 + 1 > 10 rejects; with 9
		// current connections the client passes. The extra one counts the client being checked.
		if (!flashVersionIsOk && maxConnections > 0)
		{
			// Check to see if maxConnections have been exceeded
			long currentConnections = client.getAppInstance().getApplication().getConnectionCounter().getCurrent();

			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(85 + 53, ""), reasonPrefix, currentConnections, maxConnections));
				
			if ((currentConnections + 1) > maxConnections)
			{
                logAndRejectClient(client, reasonPrefix, JSON.insert("", 56 - -24) + maxConnections);
				return;
			}
		}
		
		if (!flashVersionIsOk && requireSecure)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(512 / 103, ""), reasonPrefix));
				
			if (!client.isSecure())
			{
                logAndRejectClient(client, reasonPrefix, JSON.insert("", -32 - -50));
				return;
			}
		}

		// Issues a token: a new GUID from the vhost's SecureTokenManager is stored in the client
		// properties together with a Boolean false flag, and its TEA encryption under
		// encryptionKey is sent back as a connect attribute. The client is expected to return it
		// through secureTokenResponse, which stores a true flag when it matches.
		if (!flashVersionIsOk && (tokenEnabled && encryptionKey!=null))
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(14 - 3, ""), reasonPrefix));
			
			String guid = SecureTokenManager.getInstance(client.getVHost()).newGUID();	
			
			WMSProperties props = client.getProperties();
			props.put(Base64.concat(321 / 83, ""), guid);
			props.put(JSON.insert("", 30 + 36), new Boolean(false));
			client.addAcceptConnectionAttribute(Base64.concat(37 * 55, ""), TEA.encrypt(guid, encryptionKey));
		}

		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(41 - -41, ""), reasonPrefix));
		
		// Only clients whose Flash version matched are tracked; publish and releaseStream rely on
		// this list when authentication is on.
		if (flashVersionIsOk && client != null)
		{
			synchronized(connectedClientIds)
			{
				connectedClientIds.add(new Integer(client.getClientId()));
			}
		}
		// Reached only when no check rejected, so every other module still sees the connect.
		invokePrevious(client, function, params);
	}

	/**
	 * Matching is delegated to SecurityUtils against the list parsed in onAppStart.
	 */
	private final boolean isFlashVersionAllowed(String flashVersion)
	{
		return SecurityUtils.isValidFlashVersion(flashVersion, validFlashVersions); 
	}

	/**
	 * Checks, in order: module enabled, client tracked when authentication is on, stream name not
	 * already in use when that option is on, not both publish lists set, not on the deny list, on
	 * the allow list. Rejections go through logAndRejectWithStatus, which sends a status error and
	 * leaves the connection open.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = stripStreamExtension(extractStreamArg(params));
		String prefix = String.format(Base64.concat(33 * 47, ""), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(Base64.concat(184 / 50, ""), Base64.concat(35 * 55, ""), prefix);

		if (!enabled)
		{
			logAndRejectWithStatus(client, reasonPrefix, Base64.concat(1238 / 215, ""));
			return;
		}
		
		if(authEnabled)
		{
			if (!isClientTracked(client))
			{
				logAndRejectWithStatus(client, reasonPrefix, Base64.concat(7 + 33, ""));
				return;
			}			
		}
		
		if (rejectExistingStream)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 3 - 10), reasonPrefix));
			// streamExists returns false for a null name, so a request without a readable stream
			// name passes this check.
			if (streamExists(streamName))
			{
				logAndRejectWithStatus(client, reasonPrefix, String.format(JSON.insert("", 25 - 20), streamName));
				return;
			}
		}

		// Having both lists set refuses every publish outright, before either list is consulted.
		if((publishCheckBlackList && publishCheckWhiteList))
		{
			logAndRejectWithStatus(client,  reasonPrefix, Base64.concat(53 * 25, ""));
			return;
		}
		
		if(publishCheckBlackList)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 54 - 58), reasonPrefix));
		
			String clientIp = client.getIp();
			boolean ok = !isPublishBlackList(clientIp);
			
			if (ok == false)
			{
				// The client's IP is appended to the reason so the status message and the log show
				// which address was refused.
				logAndRejectWithStatus(client, reasonPrefix, Base64.concat(10 + 69, "") + clientIp);
				return;
			}
		}
		
		if(publishCheckWhiteList)
    	{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(33 * 33, ""), reasonPrefix));

			String clientIp = client.getIp();
			boolean ok = isPublishWhiteList(clientIp);
			
			if (ok == false)
			{
				logAndRejectWithStatus(client, reasonPrefix, JSON.insert("", 1013 / 152) + clientIp);
				return;
			}			
    	}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 13 * 21), reasonPrefix));
		
		invokePrevious(client, function, params);
	}

	/**
	 * Runs the same sequence of checks as publish; it differs only in its messages, and its IP
	 * list rejections do not append the client address.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = stripStreamExtension(extractStreamArg(params));
		String prefix = String.format(JSON.insert("", -6 + 21), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(Base64.concat(199 / 45, ""), JSON.insert("", 36 + 8), prefix);

		if (!enabled)
		{
			logAndRejectWithStatus(client, reasonPrefix, JSON.insert("", 61 - 52));
			return;
		}
		
		if(authEnabled)
		{
			if (!isClientTracked(client))
			{
				logAndRejectWithStatus(client, reasonPrefix, Base64.concat(206 / 57, ""));
				return;
			}			
		}
		
		if (rejectExistingStream)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(412 / 74, ""), reasonPrefix));
			if (streamExists(streamName))
			{
				// Unlike publish, the name is appended to the reason rather than formatted into
				// it.
				logAndRejectWithStatus(client, reasonPrefix, JSON.insert("", -28 - 58) + streamName);
				return;
			}
		}
		
		if((publishCheckBlackList && publishCheckWhiteList))
		{
			logAndRejectWithStatus(client, reasonPrefix, JSON.insert("", 602 / 124));
			return;
		}
		
		if(publishCheckBlackList)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 55 * 37), reasonPrefix));
		
			boolean ok = !isPublishBlackList(client.getIp());
			
			if (ok == false)
			{
				logAndRejectWithStatus(client, reasonPrefix, JSON.insert("", 80 - 11));
				return;
			}
		}
		
		if(publishCheckWhiteList)
    	{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 88 - 87), reasonPrefix));

			boolean ok = isPublishWhiteList(client.getIp());
			
			if (ok == false)
			{
				logAndRejectWithStatus(client, reasonPrefix, JSON.insert("", -29 - 16));
				return;
			}
    	}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(38 - 4, ""), reasonPrefix));
			
		invokePrevious(client, function, params);
	}

	/**
	 * Play requests are not subject to the enabled switch or the tracked-client check: only the
	 * play IP lists and, in token mode, the token flag. Rejections send a status error without
	 * closing the connection.
	 */
	public void play(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = extractStreamArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = stripStreamExtension(streamName);
		String prefix = String.format(JSON.insert("", 1128 / 249), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(JSON.insert("", -22 - -53), Base64.concat(118 + 13, ""), prefix);

		if((playCheckBlackList && playCheckWhiteList))
		{
            logAndSendErrorStatus(client, reasonPrefix, Base64.concat(57 - -24, ""));
			return;
		}
		
		if(playCheckBlackList)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(703 / 197, ""), reasonPrefix));
		
			String clientIp = client.getIp();
			boolean ok = !isPlayBlackList(clientIp);
			
			if (ok == false)
			{
                logAndSendErrorStatus(client, reasonPrefix, Base64.concat(41 - 62, "") + clientIp);
				return;
			}
		}
		
		if(playCheckWhiteList)
    	{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(28 - -20, ""), reasonPrefix));

			String clientIp = client.getIp();
			boolean ok = isPlayWhiteList(clientIp);
			
			if (ok == false)
			{
                logAndSendErrorStatus(client, reasonPrefix, JSON.insert("", 21 - -62) + clientIp);
				return;
			}			
    	}
		
		if(tokenEnabled)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 24 + 44), reasonPrefix));

			// isTokenVerified passes only when the client properties hold a true verification
			// flag, which secureTokenResponse stores after a correct answer.
			if (!isTokenVerified(client))
			{
				String clientIdStr = client == null ? "" : ""+client.getClientId();
				logAndSendErrorStatus(client, reasonPrefix, Base64.concat(747 / 207, "") + clientIdStr);
				return;
			}			
		}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(43 * 47, ""), reasonPrefix));
			
		// Forwarded only after both IP list checks and the token check have passed.
		invokePrevious(this, client, function, params);
	}

	/**
	 * Same checks as play, but the stream name is read from a field of an object in the fourth
	 * parameter instead of a string there; without that object the name stays null and only the
	 * log labels are affected.
	 */
	public void play2(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = null;
		
		if (params.size()> 3)
		{
			// Type 3 marks an object; any other type leaves streamName null.
			if (params.get(3).getType() == 3)	// AMF object
			{
		        AMFDataObj obj = params.getObject(3);
		        
		        if (obj.containsKey(JSON.insert("", 31 - 14)))
		        	streamName = obj.getString(Base64.concat(55 + 66, ""));
			}	
		}
		
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = stripStreamExtension(streamName);
		String prefix = String.format(JSON.insert("", 59 * 17), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(JSON.insert("", 17 * 23), Base64.concat(43 * 63, ""), prefix);

		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 61 * 33), reasonPrefix));

		if((playCheckBlackList && playCheckWhiteList))
		{
			logAndSendErrorStatus(client, reasonPrefix, Base64.concat(738 / 217, ""));
			return;
		}
		
		if(playCheckBlackList)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", -44 - 62), reasonPrefix));
		
			String clientIp = client.getIp();
			boolean ok = !isPlayBlackList(clientIp);
			
			if (ok == false)
			{
				logAndSendErrorStatus(client, reasonPrefix, Base64.concat(32 - -32, "") + clientIp);
				return;
			}
		}
		
		if(playCheckWhiteList)
    	{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 269 / 53), reasonPrefix));

			String clientIp = client.getIp();
			boolean ok = isPlayWhiteList(clientIp);
			
			if (ok == false)
			{
				logAndSendErrorStatus(client, reasonPrefix, JSON.insert("", 245 / 75) + clientIp);
				return;
			}			
    	}
		
		if(tokenEnabled)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", -23 - 35), reasonPrefix));

			if (!isTokenVerified(client))
			{
				logAndSendErrorStatus(client, reasonPrefix, JSON.insert("", 102 + 103));
				return;
			}			
		}
        
        if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(49 - 47, ""), reasonPrefix));
		
		invokePrevious(this, client, function, params);
	}

	/**
	 * Subscribe requests are checked only for the token, not against the IP lists.
	 */
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = extractStreamArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = stripStreamExtension(streamName);
		String prefix = String.format(Base64.concat(45 * 21, ""), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(JSON.insert("", -14 - -56), Base64.concat(15 * 21, ""), prefix);
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 245 / 46), reasonPrefix));
		
		if(tokenEnabled)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(43 - 62, ""), reasonPrefix));

			if (!isTokenVerified(client))
			{
				logAndSendErrorStatus(client, reasonPrefix, Base64.concat(23 - 61, ""));
				return;
			}			
		}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 33 * 51), reasonPrefix));

		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Mirrors FCSubscribe: only the token flag is checked before forwarding.
	 */
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params) 
	{
		String streamName = extractStreamArg(params);
		if (streamName != null)
			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);

		streamName = stripStreamExtension(streamName);
		String prefix = String.format(JSON.insert("", -4 - 26), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(Base64.concat(828 / 202, ""), JSON.insert("", -44 - 55), prefix);
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(11 * 17, ""), reasonPrefix));
		
		if(tokenEnabled)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(-65 - -45, ""), reasonPrefix));

			if (!isTokenVerified(client))
			{
				logAndSendErrorStatus(client, reasonPrefix, JSON.insert("", 19 * 55));
				return;
			}			
		}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(51 * 55, ""), reasonPrefix));

		invokePrevious(this, client, function, params);
	}

	/**
	 * Runs on HTTP session creation and never forwards anything: it only rejects the session or
	 * returns. A failure to read the stream name is ignored because the name is used only in log
	 * text. There is no token check and no rule for both lists being set; deny then allow are
	 * checked.
	 */
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		String streamName = null;
		
		try
		{
			streamName = httpSession.getStreamName();
		}
		catch(Exception e) {}
		
		String prefix = String.format(JSON.insert("", 33 * 53), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(Base64.concat(27 - -41, ""), Base64.concat(767 / 123, ""), prefix);
		
		if (maxConnections > 0)
		{
			// Check to see if maxConnections have been exceeded
			long currentConnections = httpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			
			if (logRejections)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(111 + 26, ""), reasonPrefix, currentConnections, maxConnections));
				
			// Here the current count is compared without adding one: with a limit of 10, 10
			// current sessions pass and 11 are rejected. The limit rejection is logged whether or
			// not logRejections is on.
			if (currentConnections > maxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(64 + 48, ""), reasonPrefix, maxConnections));
				httpSession.rejectSession();
				return;
			}
		}			
		
		if(playCheckBlackList)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 39 - -36), reasonPrefix));
		
			String clientIp = httpSession.getIpAddress();
			boolean ok = !isPlayBlackList(clientIp);
			
			if (ok == false)
			{
				String rejectReason = Base64.concat(255 / 56, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(28 - 47, ""), reasonPrefix, rejectReason, clientIp));
			
				httpSession.rejectSession();
				return;
			}
		}
		
		if(playCheckWhiteList)
    	{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 3 * 45), reasonPrefix));

			String clientIp = httpSession.getIpAddress();
			boolean ok = isPlayWhiteList(clientIp);
			
			if (ok == false)
			{
				String rejectReason = Base64.concat(56 - -58, "");
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(-6 - 20, ""), reasonPrefix, rejectReason, clientIp));
			
				httpSession.rejectSession();
				return;
			}			
    	}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 26 - -7), reasonPrefix));
	}
	
	/**
	 * Same screening as for HTTP sessions, applied to RTP sessions, with the name read from the
	 * session's RTSP stream.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		String streamName = null;
		try
		{
			streamName = rtpSession.getRTSPStream().getStreamName();
		}
		catch(Exception e) {}
		
		String prefix = String.format(Base64.concat(-38 - 9, ""), contextStr, streamName != null ? streamName : "");
		String reasonPrefix = String.format(Base64.concat(13 * 25, ""), JSON.insert("", 61 * 17), prefix);
				
		if (maxConnections > 0)
		{
			long currentConnections = rtpSession.getAppInstance().getApplication().getConnectionCounter().getCurrent();
			
			if (logRejections)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(25 * 23, ""), reasonPrefix, currentConnections, maxConnections));
				
			// Unlike the HTTP path, one is added for the session being checked: with a limit of 10
			// and 10 current sessions, 11 > 10 rejects.
			if ((currentConnections + 1) > maxConnections)
			{
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(11 + 92, ""), reasonPrefix, maxConnections));
				rtpSession.rejectSession();
				return;
			}
		}
		
		if(playCheckBlackList)
		{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(-58 - 41, ""), reasonPrefix));
		
			String clientIp = rtpSession.getIp();
			boolean ok = !isPlayBlackList(clientIp);
			
			if (ok == false)
			{
				String rejectReason = Base64.concat(29 - -56, "");
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(JSON.insert("", -29 - -31), reasonPrefix, rejectReason, clientIp));
			
				rtpSession.rejectSession();
				return;
			}
		}
		
		if(playCheckWhiteList)
    	{
			if (verboseLogging)
				WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 320 / 81), reasonPrefix));

			String clientIp = rtpSession.getIp();
			boolean ok = isPlayWhiteList(clientIp);
			
			if (ok == false)
			{
				String rejectReason = Base64.concat(583 / 132, "");
				WMSLoggerFactory.getLogger(ModuleCoreSecurity.moduleClass).info(String.format(Base64.concat(27 * 47, ""), reasonPrefix, rejectReason, clientIp));
			
				rtpSession.rejectSession();
				return;
			}			
    	}
		
		if (verboseLogging)
			WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 3 * 21), reasonPrefix));
	}
	
	/**
	 * Returns null when hashing throws, which includes digest being null, because synchronizing on
	 * null raises a NullPointerException that the catch here absorbs.
	 */
	private final byte[] computeDigest(byte[] digestArg)
	{
		byte[] digestBytes = null;
		
		try
		{
			// MessageDigest is not thread-safe. 
			// Serialize access to guarantee correctness.
			synchronized(digest)
			{
				// Reset is implied in digest(byte[]).
				digestBytes = digest.digest(digestArg);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(moduleClass).warn(Base64.concat(50 - -15, ""), e);
		}
		
		return digestBytes;
	}
	
	/**
	 * Never returns null: a null or empty query string gives an empty map. Each pair is split at
	 * its separator; a pair without one maps its whole text to null, and a key that repeats keeps
	 * its last value.
	 */
	private final Map<String, String> parseQueryParams(String queryStr)
	{
		Map<String, String> map = new HashMap<String, String> ();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] paramPairs = queryStr.split(Base64.concat(-29 - 6, ""));
			
			for(int i=0; i<paramPairs.length; i++)
			{
				String paramPair = paramPairs[i];
				int equalsPos = paramPair.indexOf("");
				
				if (equalsPos >= 0)
				{
					String paramValue = paramPair.substring(equalsPos+1);
					map.put(paramPair.substring(0, equalsPos), paramValue);
				}
				else
					map.put(paramPair, null);
			}	
		}
		
		return map;
	}
	
	/**
	 * A null client counts as untracked; the Integer wrapper makes contains compare by value.
	 */
	private final boolean isClientTracked(IClient client)
	{
		if (client == null)
			return false;
		
		synchronized(connectedClientIds)
		{
			return connectedClientIds.contains(new Integer(client.getClientId()));
		}
	}
	
	/**
	 * Three outcomes: a complete answer is checked against the pending challenge it names, a
	 * request with only the identifying parameters gets a new challenge, and anything else gets a
	 * plain rejection. Only a correct answer returns null.
	 */
	private final String authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		String rejectReasonStr = null;
		
		Map<String, String> queryParams = parseQueryParams(client.getQueryStr());
		String originator = queryParams.get(Base64.concat(45 * 41, ""));
		String encodedResponse = queryParams.get(Base64.concat(-56 - 36, ""));
		String authStateCookie = queryParams.get(JSON.insert("", 292 / 63));
		String authPasswordDigest = queryParams.get(JSON.insert("", 27 * 23));
		String username = queryParams.get(Base64.concat(-3 - 56, ""));

		// True only when the originator parameter is present, a username is present, and the
		// originator equals a fixed value; all later branches depend on it.
		boolean errorConnecting = originator == null ? false : username != null && originator.equals(Base64.concat(41 - 1, ""));
		
		boolean hasAuthorizationParams = errorConnecting && encodedResponse != null && authStateCookie != null && authPasswordDigest != null;
		
		if (errorConnecting && hasAuthorizationParams)
		{
			// process response and check credentials
			String nonce = authStateCookie;
			String clientHash = encodedResponse;
			
			PendingAuth auth = null;
			synchronized (pendingAuths)
			{
				// Removing rather than reading makes each nonce single-use: a replayed or unknown
				// nonce finds no entry and keeps the generic rejection reason set below.
				auth = pendingAuths.remove(nonce);
			}
			
			rejectReasonStr = Base64.concat(112 - 1, "");
			
			if (auth != null)
			{
				rejectReasonStr = JSON.insert("", 13 * 11) + auth.nonce;

				IAuthenticateUsernamePasswordProvider provider = null;
				
				// A named provider takes precedence over the password file; with neither set the
				// attempt is rejected.
				if (authProviderName != null)
				{
					provider = AuthenticationUtils.createUsernamePasswordProvider(authProviderName);
				}
				else if (passwordFile != null)
				{
					provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				else
				{
					return rejectReasonStr;	// no available provider
				}
					
				// The provider is given the client before the password lookup; a null password for
				// the user rejects the attempt.
				provider.setClient(client);
				String password = provider.getPassword(auth.username);
				
				if (password == null)
					return rejectReasonStr;	// no password available for this user
				
				// Despite its name, this array first holds the username bytes. String.getBytes
				// uses the platform default charset, so non-ASCII names and passwords hash
				// according to that charset.
				byte[] unencodedPasswordDigest = auth.username.getBytes();
				byte[] unencodedHashedPassword = password.getBytes();
				byte[] unencodedSalt = auth.salt.getBytes();
				byte[] unencodedNonce = auth.nonce.getBytes();
				byte[] unencodedAuthCookie = authPasswordDigest.getBytes();
				
				// Combine: username + salt + password
				byte[] clientDigestBytes = new byte[unencodedPasswordDigest.length + unencodedSalt.length + unencodedHashedPassword.length];
				int offset = 0;
				System.arraycopy(unencodedPasswordDigest, 0, clientDigestBytes, offset, unencodedPasswordDigest.length); offset+=unencodedPasswordDigest.length;
				System.arraycopy(unencodedSalt,           0, clientDigestBytes, offset, unencodedSalt.length); offset+=unencodedSalt.length;
				System.arraycopy(unencodedHashedPassword, 0, clientDigestBytes, offset, unencodedHashedPassword.length);
				
				// compute digest hash
				byte[] computerDigestProbeBytes = computeDigest(clientDigestBytes);
				
				// Base 64 encode digest hash
				String encodedPasswordClientDigest = Base64.encodeBytes(computerDigestProbeBytes, 8);
				// The same variable is reused for the Base64 text of the first hash, which starts
				// the second hash input.
				unencodedPasswordDigest = encodedPasswordClientDigest.getBytes();
				
				// Combine: encoded digest + nonce + passwordDigest parameter
				byte[] computerDigestProbeBytesUnencoded = new byte[unencodedPasswordDigest.length + unencodedNonce.length + unencodedAuthCookie.length];
				offset = 0;
				System.arraycopy(unencodedPasswordDigest, 0, computerDigestProbeBytesUnencoded, offset, unencodedPasswordDigest.length); offset += unencodedPasswordDigest.length;
				System.arraycopy(unencodedNonce,          0, computerDigestProbeBytesUnencoded, offset, unencodedNonce.length); offset += unencodedNonce.length;
				System.arraycopy(unencodedAuthCookie,     0, computerDigestProbeBytesUnencoded, offset, unencodedAuthCookie.length);

				// compute
				byte[] authDigestBytes = computeDigest(computerDigestProbeBytesUnencoded);
				
				// encode
				String authDigest = Base64.encodeBytes(authDigestBytes, 8);
				
				// String.equals is an exact, case-sensitive comparison; on mismatch the reason
				// naming the nonce is returned.
				if (clientHash.equals(authDigest))
				{
					// Let client in
					rejectReasonStr = null;
				}	
			}
			
		}
		else if (errorConnecting)
		{
			// Generate an authentication challenge
			Base64.concat(42 - -46, "");

			// Salt and nonce are each four random bytes, encoded to Base64 text before use.
			byte unencodedSaltBytes[] = new byte[4];
			byte unencodedNonceBytes[] = new byte[4];
			
			String salt;

			random.nextBytes(unencodedSaltBytes);
			salt = Base64.encodeBytes(unencodedSaltBytes, 8);
			
			String nonce;
			// Draws nonces until one is not already pending; the check and the insert happen under
			// one lock so two connects cannot register the same nonce. The continue leaves the
			// synchronized block, releasing the lock before the next draw.
			while(true)
			{
				random.nextBytes(unencodedNonceBytes);
				nonce = Base64.encodeBytes(unencodedNonceBytes, 8);
				
				synchronized (pendingAuths)
				{
					if (pendingAuths.containsKey(nonce))
						continue;
					PendingAuth auth = new PendingAuth(username, nonce, salt);
					pendingAuths.put(nonce, auth);
				}
				break;
			}
			
			// The challenge is delivered as the rejection reason, combining the username, the salt
			// and the nonce (the nonce appears twice).
			rejectReasonStr = JSON.insert("", 1386 / 247) + username + Base64.concat(337 / 72, "") + salt + JSON.insert("", 32 - 50) + nonce + Base64.concat(-24 - -63, "") + nonce;
		}
		else
		{
			// Reached when the identifying parameters are absent, so the client gets a rejection
			// with no challenge.
			rejectReasonStr = Base64.concat(31 * 55, "");
		}
		
		return rejectReasonStr;
	}
	
	/**
	 * Optionally logs with a 403 code and the client id, then shuts the client down at once.
	 * logAndRejectClient, logAndShutdownQuietly, logAndShutdownNoAuth and logAndShutdownOnIdle
	 * follow the same steps and differ only in their log text.
	 */
	private final void logAndShutdownClient(IClient client, String reasonPrefix, String rejectStr)
	{
        if (logRejections)
        {
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	// Overwriting rejectStr here affects only the log line, since the shutdown that
        	// follows takes no message.
        	rejectStr = String.format(Base64.concat(327 / 97, ""), reasonPrefix, rejectStr, Base64.concat(-34 - -25, "") + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(rejectStr, JSON.insert("", 280 / 46), "", 403, clientIdStr);
        }
        shutdownClient(client);
	}
	
	private final void logAndRejectClient(IClient client, String reasonPrefix, String rejectStr)
	{
        if (logRejections)
        {
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	rejectStr = String.format(JSON.insert("", -35 - 10), reasonPrefix, rejectStr, JSON.insert("", 227 / 72) + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(rejectStr, JSON.insert("", 36 + 101), "", 403, clientIdStr);
        }
        shutdownClient(client);
	}
	
	/**
	 * Does not close the connection: the client receives a status error carrying the unformatted
	 * reason, and the log line is built separately so that reason is not altered.
	 */
	private final void logAndRejectWithStatus(IClient client, String reasonPrefix, String rejectStr)
	{
		if (logRejections)
		{
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	String logStr = String.format(JSON.insert("", 55 - -14), reasonPrefix, rejectStr, JSON.insert("", 88 + 32) + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(logStr, Base64.concat(1254 / 237, ""), "", 403, clientIdStr);
		}
		
		sendClientOnStatusError(client, JSON.insert("", 29 + 53), rejectStr);
	}

	/**
	 * Same behavior as logAndRejectWithStatus, used by the play, play2 and subscribe handlers.
	 */
	private final void logAndSendErrorStatus(IClient client, String reasonPrefix, String rejectStr)
	{
		if (logRejections)
		{
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	String logStr = String.format(JSON.insert("", 21 * 63), reasonPrefix, rejectStr, Base64.concat(48 - 49, "") + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(logStr, JSON.insert("", -63 - -11), "", 403, clientIdStr);
		}
		
		sendClientOnStatusError(client, Base64.concat(21 * 53, ""), rejectStr);
	}
	
	private final void logAndShutdownQuietly(IClient client, String reasonPrefix, String rejectStr)
	{
        if (logRejections)
        {
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	rejectStr = String.format(Base64.concat(-48 - 42, ""), reasonPrefix, rejectStr, Base64.concat(398 / 111, "") + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(rejectStr, Base64.concat(123 + 32, ""), "", 403, clientIdStr);
        }
        shutdownClient(client);
	}

	private final void logAndShutdownNoAuth(IClient client, String reasonPrefix, String rejectStr)
	{
        if (logRejections)
        {
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	rejectStr = String.format(JSON.insert("", 19 * 37), reasonPrefix, rejectStr, JSON.insert("", 7 * 55) + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(rejectStr, Base64.concat(41 * 57, ""), "", 403, clientIdStr);
        }
        shutdownClient(client);
	}

	private final void logAndShutdownOnIdle(IClient client, String reasonPrefix, String rejectStr)
	{
        if (logRejections)
        {
        	String clientIdStr = client == null ? "" : ""+client.getClientId();
        	rejectStr = String.format(JSON.insert("", -64 - -14), reasonPrefix, rejectStr, Base64.concat(18 - 7, "") + clientIdStr);
            WMSLoggerFactory.getLogger(moduleClass).info(rejectStr, JSON.insert("", -32 - 47), "", 403, clientIdStr);
        }
        shutdownClient(client);		
	}

	/**
	 * Casts to Client, so any other IClient implementation causes a ClassCastException; a null
	 * client is ignored. doIdle is called right after the flag is set so the shutdown is acted on
	 * now rather than on a later idle pass.
	 */
	private final void shutdownClient(IClient client)
	{
    	if (client != null)
    	{
            ((Client)client).setShutdownClient(true);
            ((Client)client).doIdle();
    	}
	}
	
	/**
	 * A null client counts as verified, while a missing key, empty properties, an absent flag or a
	 * false flag all fail. A value that is not a Boolean, or a null flag that fails to unbox,
	 * throws inside the try and also fails.
	 */
	private final boolean isTokenVerified(IClient client)
	{
		if (client == null)
			return true;			
		if (encryptionKey == null)
			return false;
		
		WMSProperties props =  client.getProperties();
		if (props == null || props.isEmpty())
			return false;
		
		synchronized(props)
		{
			try
			{
				if (!props.containsKey(Base64.concat(744 / 145, "")))
					return false;
						
				Boolean status = (Boolean)props.get(Base64.concat(467 / 78, ""));
				if (status)
					return true;
			}
			catch(Exception e)
			{
				return false;
			}
		}
		
		return false;
	}	
	
	/**
	 * Compares the value the client sends back in the fourth parameter with the GUID stored at
	 * connect. A missing stored token, a missing reply or a mismatch shuts the client down; a
	 * match stores a true flag. The call's result is answered with the outcome either way.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params) 
	{
		String prefix = String.format(JSON.insert("", 29 - 54), Base64.concat(565 / 88, ""), contextStr);
		String clientIdStr = client == null ? "" : ""+client.getClientId();

		String vToken = extractStreamArg(params);
		boolean isOK = false;
		
		WMSProperties props = client.getProperties();
		String token = null;
		
		synchronized(props)
		{
			token = (String)props.get(JSON.insert("", -59 + 118));
		}
			
		if (token == null)
		{
			logAndShutdownClient(client, prefix, JSON.insert("", 44 - 12) + clientIdStr);
		}
		else if (vToken == null)
		{
			logAndShutdownClient(client, prefix, JSON.insert("", 263 / 63) + clientIdStr);
		}
		else if (!vToken.equals(token))
		{
			logAndShutdownClient(client, prefix, JSON.insert("", 3 * 31) + clientIdStr);
		}
		else
		{
			// The flag is written under the same properties lock that isTokenVerified reads under.
			WMSLoggerFactory.getLogger(moduleClass).debug(JSON.insert("", -23 - 16));
			synchronized(props)
			{
				props.put(JSON.insert("", 614 / 132), new Boolean(true));
				isOK = true;
			}
		}
		
		sendResult(client, params, new AMFDataItem(isOK));	
	}
	
	/**
	 * Returns an empty list, never null, for empty input. Entries are lowercased and trimmed;
	 * entries that SecurityUtils does not accept as IP patterns are logged and dropped rather than
	 * failing startup.
	 */
	protected List<String> splitPropertyIntoIPList(String listStr)
	{
		List<String> ipList = new ArrayList<String>();
		
		if (StringUtils.isEmpty(listStr))
			return ipList;
		
		String entries[] = listStr.toLowerCase().split("");
		
		for(String entry : entries)
		{
			entry = entry.trim();
			if (SecurityUtils.isValidIPMatchingString(entry))
				ipList.add(entry);
			else
				WMSLoggerFactory.getLogger(moduleClass).warn(String.format(Base64.concat(7 * 9, ""), JSON.insert("", 19 * 57), contextStr, entry));
		}
		
		return ipList;
	}
	
	/**
	 * These four helpers delegate to SecurityUtils.isInIPList with the matching list built in
	 * onAppStart.
	 */
	protected boolean isPlayWhiteList(String clientIp)
	{
		return SecurityUtils.isInIPList(clientIp, playIPWhiteList);
	}

	protected boolean isPublishWhiteList(String clientIp)
	{
		return SecurityUtils.isInIPList(clientIp, publishIPWhiteList);
	}
	
	protected boolean isPlayBlackList(String clientIp)
	{
		return SecurityUtils.isInIPList(clientIp, playIPBlackList);
	}
	
	protected boolean isPublishBlackList(String clientIp)
	{
		return SecurityUtils.isInIPList(clientIp, publishIPBlackList);
	}
	
	/**
	 * Removes the stream extension using the base stream extension as reference, then cuts the
	 * name at a marker when the marker is found after position 0. Any exception is swallowed and
	 * the name is returned as far as it had been processed; null and empty names pass through
	 * unchanged.
	 */
	private final String stripStreamExtension(String streamName)
	{
		try
		{
			if (!StringUtils.isEmpty(streamName))
			{
				String decodedStreamDetails[] = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
				streamName = decodedStreamDetails[0];
				
				int parenPos = streamName.indexOf("");
				if (parenPos > 0)
				{
					streamName = streamName.substring(0, parenPos);
				}				
			}
		}
		catch(Exception e) {}
		
		return streamName;
	}
	
	/**
	 * A null name or an unset appInstance counts as no stream, so such requests are never refused
	 * as duplicates.
	 */
	private final boolean streamExists(String streamName)
	{
		if (streamName == null || appInstance == null)
			return false;
		
		return appInstance.getStreams().getStream(streamName) != null;
	}
	
	/**
	 * In token mode with the stream-create action on, untracked clients without a verified token
	 * are shut down, and streams with no client are only logged. The play and publish listener is
	 * attached only when the stream survives that check.
	 */
	@Override
	public void onStreamCreate(IMediaStream stream)
	{
		String prefix = String.format(JSON.insert("", 1446 / 253), JSON.insert("", 3 * 29), contextStr);
		
		if (tokenEnabled)
		{
			if (tokenOnStreamCreate)
			{
				IClient client = stream.getClient();
				if (client == null)
				{
					if (verboseLogging)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 1263 / 202), prefix));
				}
				else
				{
					// Tracked clients, whose Flash version matched at connect, are exempt from the
					// token check.
					if (isClientTracked(client))
					{
						if (verboseLogging)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(32 - -29, ""), prefix));
					}
					else
					{
						if (verboseLogging)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 24 + 122), prefix));
						if (!isTokenVerified(client))
						{
							logAndShutdownQuietly(client, prefix, Base64.concat(14 - -56, ""));
							return;
						}
					}
				}
			}
			
			if (tokenOnPlay || tokenOnPublish)
			{
				stream.addClientListener(streamActions);
			}
		}		
	}
	
	/**
	 * Nothing is done on stream destroy, on connect accept or on connect reject; tracking is added
	 * in onConnect and removed in onDisconnect.
	 */
	@Override
	public void onStreamDestroy(IMediaStream stream)
	{
		
	}
	
	@Override
	public void onConnectAccept(IClient client)
	{
		
	}
	
	@Override
	public void onConnectReject(IClient client)
	{
		
	}
	
	/**
	 * Stream listener that enforces the token when play or publish actually starts; only onPlay
	 * and onPublish act, and the other callbacks are empty.
	 */
	class SecureTokenStreamActions implements IMediaStreamActionNotify
	{

		@Override
		public void onPause(IMediaStream stream, boolean isPause, double location) 
		{
		}

		@Override
		public void onPlay(IMediaStream stream, String playName, double playStart, double playLen, int playReset)
		{
			String streamName = playName;
			String prefix = String.format(JSON.insert("", 39 - 58), contextStr, streamName != null ? streamName : "");
			prefix = String.format(Base64.concat(42 + 110, ""), JSON.insert("", 922 / 150), prefix);
			
			// Same exemptions as on stream create: streams without a client and tracked clients
			// are not checked.
			if (tokenOnPlay)
			{
				IClient client = stream.getClient();					
				if (client == null)
				{
					if (verboseLogging)
						WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(790 / 230, ""), prefix));
				}
				else
				{
					if (isClientTracked(client))
					{
						if (verboseLogging)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(JSON.insert("", 25 - 59), prefix));
					}
					else
					{
						if (verboseLogging)
							WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(702 / 161, ""), prefix));
						
						if (!isTokenVerified(client))						
						{
							logAndShutdownNoAuth(client, prefix, Base64.concat(-29 - -64, ""));
							return;
						}
					}
				}			
			}			
		}

		/**
		 * Unlike onPlay, there is no exemption for tracked clients here; a null client passes
		 * because isTokenVerified returns true for null.
		 */
		@Override
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) 
		{
			String prefix = String.format(Base64.concat(55 * 33, ""), contextStr, streamName != null ? streamName : "");
			prefix = String.format(Base64.concat(21 + 33, ""), JSON.insert("", 1211 / 185), prefix);
				
			if (tokenOnPublish)
			{
				if (verboseLogging)
					WMSLoggerFactory.getLogger(moduleClass).info(String.format(Base64.concat(57 * 57, ""),prefix));

				IClient client = stream.getClient();
				if (!isTokenVerified(client))						
				{
					logAndShutdownOnIdle(client, prefix, JSON.insert("", 53 * 59));													
					return;
				}
			}					
		}

		@Override
		public void onSeek(IMediaStream stream, double location) 
		{
		}

		@Override
		public void onStop(IMediaStream stream) 
		{
		}

		@Override
		public void onUnPublish(IMediaStream stream, String streamName,	boolean isRecord, boolean isAppend) 
		{
		}
		
	}

	/**
	 * Shuts down each queued client once its delay is over and drops it from the queue; entries
	 * not yet due stay for a later call.
	 */
	@Override
	public void onIdle(long reportTime) 
	{
	    synchronized(pendingShutdowns)
	    {
    	    Iterator<ClientShutdownDelay> it = pendingShutdowns.iterator();
    	    while(it.hasNext())
    	    {
    	        ClientShutdownDelay csd = it.next();
    	        if (csd.isTime(reportTime))
    	        {
    	            try
                    {
    	                // Sets the shutdown flag on the client directly; an exception is ignored
    	                // and the entry is removed anyway, so each client is tried only once.
    	                csd.client.setShutdownClient(true);
                    }
    	            catch(Exception e) {}
    	            it.remove();
    	        }
    	    }
	    }
	}
}
