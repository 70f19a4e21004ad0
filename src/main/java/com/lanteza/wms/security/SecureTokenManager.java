package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*
 * The secure token definitions and issued tokens of a VHost.
 */
public class SecureTokenManager
{
	/**
	 * One manager per vhost, looked up with the vhost's equals and hashCode.
	 */
	private static final Map<IVHost, SecureTokenManager> managers = new HashMap<IVHost, SecureTokenManager>();

	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();
	private Map<String, SecureTokenDef> secureTokenDefs = new HashMap<String, SecureTokenDef>();

	/**
	 * Synchronized so concurrent first calls for one vhost get the same manager.
	 */
	public static synchronized SecureTokenManager getInstance(IVHost vhost)
	{
		SecureTokenManager manager = managers.get(vhost);
		if (manager == null)
		{
			manager = new SecureTokenManager();
			managers.put(vhost, manager);
		}
		return manager;
	}

	/**
	 * The live map: callers lock on it while changing it.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		return secureTokenDefs;
	}

	public String newGUID()
	{
		// A random UUID without its four dashes: 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
