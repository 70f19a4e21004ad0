package com.lanteza.wms.security;

/*
 * An issued token: its id and definition, and when it was issued.
 */
public class SecureToken
{
	private String hash;
	private SecureTokenDef def;
	/**
	 * Fixed when the token is constructed; expiry is measured from here.
	 */
	private long created = System.currentTimeMillis();

	public SecureToken(String hash, SecureTokenDef def)
	{
		this.hash = hash;
		this.def = def;
	}

	public String getHash()
	{
		return hash;
	}

	public SecureTokenDef getDef()
	{
		return def;
	}

	public long getCreated()
	{
		return created;
	}

	public boolean isExpired(long now)
	{
		// A timeout of zero or less never expires; e.g. timeout 60000 with created 1000 expires
		// once now exceeds 61000.
		return def.getTimeout() > 0 && now - created > def.getTimeout();
	}
}
