/*
 * Gates RTMP connections in one of two ways. Clients whose version string starts with a configured
 * prefix go through a challenge-response login, and all others go through an optional encrypted
 * session token. onAppStart reads the application properties and registers the module for idle
 * callbacks, and onConnect then routes each client to authenticateClient or setupSecureToken. A
 * first login attempt is rejected with a description carrying a fresh token and nonce, which are
 * kept in pendingAuths. A later attempt that echoes that nonce with a matching double hash adds
 * the client id to authenticatedClientIds, which publish and releaseStream check. Rejected
 * challenge clients wait in shutdownDelays until onIdle shuts them down.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.IIdleNotify;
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

public class ModuleRTMPAuthenticate extends ModuleBase implements IIdleNotify  {
	
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";
	
	
	/**
	 * One outstanding challenge for a user, stored in pendingAuths under its nonce and removed by
	 * the first answer that names that nonce.
	 */
	class PendingAuth
	{
		long createdAt = -1;
		String user = null;
		String nonce = null;
		String token = null;
		public PendingAuth(String user, String nonce, String token)
		{
			this.user = user;
			this.nonce = nonce;
			this.token = token;
			this.createdAt = System.currentTimeMillis();
		}
	}
	
	private Random random = null;
	/**
	 * Challenges awaiting an answer, keyed by nonce; every read and write synchronizes on the map
	 * itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared digest; it stays null if getInstance fails in the constructor, and hashBytes
	 * serializes use of it because MessageDigest instances are not thread-safe.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	private String flashVersionList = Base64.concat(-18-(-29),"");
	/**
	 * Prefixes parsed in onAppStart; until then the array is empty, so onConnect sends every
	 * client down the token path.
	 */
	private String[] flashVersions = new String[0];
	/**
	 * Ids of clients that passed the challenge; onDisconnect removes them, and publish and
	 * releaseStream test membership.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	/**
	 * Key used to TEA-encrypt session ids; when it is null, setupSecureToken issues no token and
	 * isTokenValid passes every client.
	 */
	private String tokenKey = null;
	private boolean requireSecure = false;
	private String authProvider = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Defers shutting down a rejected client: isTime turns true once its inbound byte count
	 * exceeds the value captured here or once more than 1000 ms have passed since startTime.
	 */
	class ClientShutdownDelay
	{
		IClient client = null;
		long startTime = -1;
		long startBytesIn = -1;;
		public ClientShutdownDelay(IClient client)
		{
			this.client = client;
			this.startTime = System.currentTimeMillis();
			startBytesIn = client.getTotalIOPerformanceCounter().getMessagesInBytes();
		}
		public boolean isTime(long timeNow)
		{
			// Example: with startTime 5000 and timeNow 6001 the difference is 1001, which is
			// greater than 1000, so this returns true even when no new bytes arrived.
			return client.getTotalIOPerformanceCounter().getMessagesInBytes() > startBytesIn || (timeNow - startTime) > 1000;
		}
	}
	
	private List<ClientShutdownDelay> shutdownDelays = new ArrayList<ClientShutdownDelay>();
	
	private boolean sendCloseOnReject = false;
	
	public ModuleRTMPAuthenticate()
	{
		super();
		random = new SecureRandom();
		try
		{
			digest = java.security.MessageDigest.getInstance(Base64.concat((37*17),""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.insert("",(-24-55)),e);
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		WMSProperties props = appInstance.getProperties();
		// Each property falls back to the field's current value, so a missing entry keeps the
		// default.
		sendCloseOnReject = appInstance.getProperties().getPropertyBoolean(JSON.insert("",(118+23)),sendCloseOnReject);
		flashVersionList = appInstance.getProperties().getPropertyStr(JSON.insert("",(112-79)),flashVersionList);
		tokenKey = props.getPropertyStr(JSON.insert("",(19+53)));
		requireSecure = appInstance.getProperties().getPropertyBoolean(JSON.insert("",(871/186)),requireSecure);
		authProvider = appInstance.getProperties().getPropertyStr(Base64.concat((-59-(-52)),""),authProvider);
		if (flashVersionList != null && flashVersionList.trim().length() > 0)
		{
			// Entries are trimmed so that spaces around separators don't break the startsWith test
			// in onConnect; an entry left empty is skipped there by its length check.
			flashVersions = flashVersionList.split(Base64.concat(731/115,""));
			for(int i = 0; i < flashVersions.length; i++)
				flashVersions[i] = flashVersions[i].trim();
		}
		String passwordFilePath = appInstance.getProperties().getPropertyStr(Base64.concat(47*51,""),"");
		// Placeholders in the path are expanded from the vhost name, the vhost home path, the
		// application name and the instance name before the File is built.
		if (passwordFilePath != null)
		{
			Map<String, String> expandParams = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			expandParams.put(JSON.insert("",(19-49)),vhost.getName());
			expandParams.put(JSON.insert("",(5+8)),vhost.getHomePath());
			expandParams.put(Base64.concat((63*27),""),appInstance.getApplication().getName());
			expandParams.put(Base64.concat((-7-10),""),appInstance.getName());
			passwordFilePath = SystemUtils.expandEnvironmentVariables(passwordFilePath, expandParams);
			passwordFile = new File(passwordFilePath);
		}
		getLogger().info(JSON.insert("",(31-(-22)))+(tokenKey==null ? JSON.insert("",(63*17)) : JSON.insert("",(13+23))));
		if (passwordFile != null)
			getLogger().info(Base64.concat((49+11),"")+passwordFile.getAbsolutePath());
		
		// Registering makes the vhost's idle workers call onIdle; onAppStop unregisters the
		// module.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}	

	public void onAppStop(IApplicationInstance appInstance)
	{
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}	

	/**
	 * Returns null when hashing throws, including when digest is null, because synchronizing on
	 * null raises a NullPointerException, which the catch absorbs.
	 */
	private final byte[] hashBytes(byte[] bytes)
	{
		byte[] out = null;
		try
		{
			synchronized(digest)
			{
				out = digest.digest(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.insert("",(41*15)),e);
		}
		return out;
	}

	/**
	 * Splits the query into name/value pairs. A repeated name overwrites the earlier value, and a
	 * null or empty query gives an empty map.
	 */
	private final Map<String, String> parseQuery(String queryStr)
	{
		Map<String, String> out = new HashMap<String, String>();
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] parts = queryStr.split(JSON.insert("",(106+120)));
			for (int i=0; i<parts.length; i++)
			{
				String nv = parts[i];
				int pos = nv.indexOf("");
				if (pos >= 0)
				{
					String value = nv.substring(pos+1);
					out.put(nv.substring(0, pos), value);
				}
				else
					out.put(nv, null);
			}
		}
		return out;
	}

	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			// Wrapping the id in an Integer selects List.remove(Object), so the id is removed by
			// value rather than used as an index.
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}

	private final boolean isAuthenticated(IClient client)
	{
		boolean ac = false;
		int test = 0;
		synchronized(authenticatedClientIds)
		{
			ac = authenticatedClientIds.contains(new Integer(client.getClientId()));
		}
		return ac;
	}

	private final void authenticateClient(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> query = parseQuery(client.getQueryStr());
		String authMode = query.get(JSON.insert("",(26-(-9))));
		String authRest = query.get(JSON.insert("",(-52-35)));
		String authNonce = query.get(Base64.concat((7+22),""));
		String authOpaque = query.get(JSON.insert("",(564/101)));
		String authUser = query.get(JSON.insert("",(-45-(-51))));
		// newChallenge ends true only when a mode is present, the mode equals the expected literal
		// and a user is named; a null mode yields false before equals is called.
		boolean newChallenge = authMode == null;
		newChallenge = newChallenge == true ? false : (authUser!=null && authMode.equals(Base64.concat((61*49),"")));
		// Counts as an answer only if the response, nonce and opaque values are all present.
		boolean gotAuthResponse = authRest != null && authNonce != null && authOpaque != null;
		if (newChallenge && gotAuthResponse)
		{
			PendingAuth pa = null;
			synchronized (pendingAuths)
			{
				// Removing the entry rather than reading it makes each nonce single-use, so a
				// replayed or unknown nonce finds nothing and the connection is rejected.
				pa = pendingAuths.remove(authNonce);
			}
			boolean reject = true;
			String clientMsg = JSON.insert("",(55-5));
			if (pa != null)
			{
				clientMsg = JSON.insert("",(-21-14))+pa.nonce;
				IAuthenticateUsernamePasswordProvider authPasswordProvider = null;
				// A configured provider class takes precedence over the password file.
				if (authProvider != null)
					authPasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(authProvider);
				else if (passwordFile != null)
					authPasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				if (authPasswordProvider != null)
				{
					authPasswordProvider.setClient(client);
					String password = authPasswordProvider.getPassword(pa.user);
					if (password != null)
					{
						byte[] ub = pa.user.getBytes();
						byte[] pb = password.getBytes();
						byte[] sb = pa.token.getBytes();
						byte[] nb = pa.nonce.getBytes();
						byte[] rb = authOpaque.getBytes();
						// First round hashes the bytes of user, token and password in that order;
						// for example, user "a", token "T" and password "p" hash the bytes of
						// "aTp".
						byte[] tmp1 = new byte[ub.length + sb.length + pb.length];
						int pos = 0;
						{
							System.arraycopy(ub, 0, tmp1, pos, ub.length); pos+= ub.length;
							System.arraycopy(sb, 0, tmp1, pos, sb.length); pos+= sb.length;
							System.arraycopy(pb, 0, tmp1, pos, pb.length); pos+= pb.length;
						}
						ub = null;
						pb = null;
						sb = null;
						byte[] passwordCrypt = hashBytes(tmp1);
						tmp1 = null;
						String passwordCryptStr = com.lanteza.util.Base64.encodeBytes(passwordCrypt, 8);
						passwordCrypt = null;
						byte[] pcb = passwordCryptStr.getBytes();
						passwordCryptStr = null;
						// Second round hashes the Base64 text of the first hash, then the nonce,
						// then the client's opaque value. The client's response must equal the
						// Base64 of this result for its id to be admitted.
						byte[] tmp2 = new byte[pcb.length + nb.length + rb.length];
						pos = 0;
						{
							System.arraycopy(pcb, 0, tmp2, pos, pcb.length); pos+= pcb.length;
							System.arraycopy(nb, 0, tmp2, pos, nb.length); pos+= nb.length;
							System.arraycopy(rb, 0, tmp2, pos, rb.length); pos+= rb.length;
						}
						pcb = null;
						nb = null;
						rb = null;
						byte[] resultCrypt = hashBytes(tmp2);
						String resultCryptStr = Base64.encodeBytes(resultCrypt, 8);
						resultCrypt = null;
						if (authRest.equals(resultCryptStr))
						{
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
							}
							reject = false;
						}
					}
				}
			}
			// This branch covers an unknown nonce, no provider, an unknown user or a hash
			// mismatch, and it sets neither close-on-reject nor a delayed shutdown.
			if (reject)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(clientMsg);
			}
		}
		else
		{
			if (newChallenge)
			{
				JSON.insert("",(83+91));
				// Token and nonce are each 4 random bytes from SecureRandom, Base64-encoded.
				byte[] ts = new byte[4];
				byte[] ss = new byte[4];
				random.nextBytes(ts);
				String token = Base64.encodeBytes(ts, 8);
				ts = null;
				// Loops only to redraw a nonce that collides with a pending one. The continue
				// skips the rejection below, and the first unique nonce ends the method through
				// return.
				while(true)
				{
					random.nextBytes(ss);
					String nonce = Base64.encodeBytes(ss, 8);
					synchronized (pendingAuths)
					{
						boolean keyExists = pendingAuths.containsKey(nonce);
						if (!keyExists)
						{
							PendingAuth pa = new PendingAuth(authUser, nonce, token);
							pendingAuths.put(nonce, pa);
						}
						else
							continue;
					}
					// The rejection description carries the user, the token and the nonce, which
					// the client needs to compute its answer.
					String clientFailedMsg = Base64.concat((21*59),"")+authUser+JSON.insert("",(-7-43)) + token + JSON.insert("",(-20-(-44))) + nonce + Base64.concat((340/105),"") +nonce;
					client.rejectConnection();
					client.setAcceptConnectionDescription(clientFailedMsg);
					client.setSendCloseOnRejectConnection(sendCloseOnReject);
					synchronized(shutdownDelays)
					{
						// Queued so that onIdle shuts the client down later rather than at once.
						shutdownDelays.add(new ClientShutdownDelay(client));
					}
					return;
				}
			}
			// Reached when no valid challenge was requested: the mode is absent or different, or
			// no user was given.
			String clientMsg = JSON.insert("",(68+109));
			client.rejectConnection();
			client.setAcceptConnectionDescription(clientMsg);			
			client.setSendCloseOnRejectConnection(sendCloseOnReject);
			synchronized(shutdownDelays)
			{
				shutdownDelays.add(new ClientShutdownDelay(client));
			}
		}
	}

	private final void setupSecureToken(IClient client, RequestFunction function, AMFDataList params)
	{
		
		// if requires a secure socket (ssl) close client
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(JSON.insert("",(21*49)));
			closeClient(client);
			getLogger().info(JSON.insert("",(-17-(-62)))+client.getClientId(), Base64.concat((59*27),""), "", 403, client.getClientId()+"");
			return;
		}
		
		if (tokenKey != null)
		{
			// The new id is stored in the client properties together with a false flag and sent
			// TEA-encrypted as a connect attribute.
			SecureTokenManager stm = SecureTokenManager.getInstance(client.getVHost());
			String id = stm.newGUID();
			WMSProperties props = client.getProperties();
			props.put(Base64.concat((12-(-24)),""),id);
			props.put(Base64.concat((63-(-35)),""),new Boolean(false));
			client.addAcceptConnectionAttribute(JSON.insert("",(27-(-19))), TEA.encrypt(id, tokenKey));
		}
	}
	
	/**
	 * A version string that starts with any non-empty configured prefix selects the challenge
	 * login; a null version or no match selects the token path.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean mainAuth = false;
		String flashVer = client.getFlashVer();
		if (flashVer != null)
		{
			for(int i = 0; i < flashVersions.length; i++)
			{
				if (flashVersions[i].length() > 0 && flashVer.startsWith(flashVersions[i]))
				{
					mainAuth = true;
					break;
				}
			}
		}			
		
		if (mainAuth)
			authenticateClient(client, function, params);
		else
			setupSecureToken(client, function, params);
	}	
	
	/**
	 * Casts to the concrete Client class, so any other IClient implementation throws
	 * ClassCastException; the shutdown flag is set and doIdle runs immediately.
	 */
	private final void closeClient(IClient client)
	{
		((Client)client).setShutdownClient(true);
		((Client)client).doIdle();
	}
	
	/**
	 * Passes when there is no token key or no client. Otherwise the property must hold
	 * Boolean.TRUE, so a missing or false value closes the client and returns false.
	 */
	private final boolean isTokenValid(IClient client)
	{
		if (tokenKey == null || client == null)
			return true;
		WMSProperties props = client.getProperties();
		synchronized(props)
		{
			boolean valid = Boolean.TRUE.equals(props.get(JSON.insert("",(24-(-57)))));
			if (!valid)
			{
				getLogger().error(JSON.insert("",(902/142))+client.getClientId(),Base64.concat((195/64),""), "", 403, client.getClientId()+"");
				closeClient(client);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads the returned id from parameter 3 and compares it with the id stored in the client
	 * properties. A missing stored id, a missing reply or a mismatch closes the client, and a
	 * match records true. The boolean result is sent back in every case.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String clientId = params.getString(3);
		WMSProperties props = client.getProperties();
		String verifyId = null;
		synchronized(props)
		{
			verifyId = (String)props.get((Base64.concat((32-(-54)),"")));
		}
		boolean valid = false;
		if (verifyId == null)
		{
			getLogger().error(JSON.insert("",(1073/187))+client.getClientId(), JSON.insert("",(13-(-43))), "", 403, client.getClientId()+"");
			closeClient(client);
		}
		else if (clientId == null)
		{
			getLogger().error(JSON.insert("",(4-21))+client.getClientId(), JSON.insert("",(80-68)), "", 403, client.getClientId()+"");
			closeClient(client);			
		}
		else if (!verifyId.equals(clientId))
		{
			getLogger().error(JSON.insert("",(701/102))+client.getClientId(), JSON.insert("",(31-(-39))), "", 403, client.getClientId()+"");
			closeClient(client);		
		}
		else
		{
			getLogger().debug(Base64.concat((953/241),""));
			synchronized(props)
			{
				props.put(Base64.concat((39*9),""),new Boolean(true));
				valid = true;
			}
		}
		sendResult(client, params, new AMFDataItem(valid));
	}
	
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthenticated publish is answered with a stream status error instead of being
		// passed along the chain.
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
		else {
			IMediaStream stream = getStream(client, function);
			if (stream != null) {
				sendStreamOnStatusError(stream, Base64.concat((696/136),""), "");
			}
		}
	}
	
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		// An unauthenticated releaseStream is dropped without a reply.
		if (isAuthenticated(client))
			invokePrevious(client, function, params);
	}
	
	public void play(IClient client, RequestFunction function, AMFDataList params)
	{
		// play, play2, FCSubscribe and FCUnSubscribe all pass through the same token check before
		// invoking the previous handler.
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(JSON.insert("",(266/50))+client.getClientId(), JSON.insert("",(59*3)), "", 403, client.getClientId()+"");
			closeClient(client);
		}
	}
	
	public void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.concat((92-50),"")+client.getClientId(), JSON.insert("",(59+115)), "", 403, client.getClientId()+"");
			closeClient(client);
		}
	}
	
	public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.concat((59+22),"")+client.getClientId(), JSON.insert("",(1332/221)), "", 403, client.getClientId()+"");
			closeClient(client);
		}
	}
	
	public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isTokenValid(client))
			invokePrevious(this, client, function, params);
		else
		{
			getLogger().info(Base64.concat((-19-(-17)),"")+client.getClientId(), Base64.concat((18+20),""), "", 403, client.getClientId()+"");
			closeClient(client);
		}
	}

	/**
	 * Shuts down and removes each queued client whose delay has elapsed. An exception from
	 * setShutdownClient is ignored and the entry is still removed, so it is never retried.
	 */
	public void onIdle(long timePassed)
	{
		synchronized(shutdownDelays)
		{
			Iterator<ClientShutdownDelay> it = shutdownDelays.iterator();
			while(it.hasNext())
			{
				ClientShutdownDelay scsd = it.next();
				if (scsd.isTime(timePassed))
				{
					try
					{
						scsd.client.setShutdownClient(true);
					}
					catch (Exception e)
					{}
					it.remove();
				}
			}
		}
	}		
	
	
}
