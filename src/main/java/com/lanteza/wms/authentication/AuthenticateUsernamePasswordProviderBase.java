package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/*
 * Keeps who is asking for the providers.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * All three stay null until set; each setter replaces the earlier value, so one instance holds
	 * only the latest asker.
	 */
	protected IVHost vhost = null;
	protected IClient client = null;
	protected RTPSession rtpSession = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}
