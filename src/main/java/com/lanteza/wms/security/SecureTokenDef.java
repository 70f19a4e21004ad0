package com.lanteza.wms.security;

/*
 * A named secure token kind: the shared secret tokens are encrypted with, and how long they live.
 */
public class SecureTokenDef
{
	private String name;
	private String sharedSecret;
	/**
	 * Milliseconds, compared against differences of System.currentTimeMillis(); 0 means tokens
	 * never expire.
	 */
	private long timeout = 0;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public long getTimeout()
	{
		return timeout;
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}
}
