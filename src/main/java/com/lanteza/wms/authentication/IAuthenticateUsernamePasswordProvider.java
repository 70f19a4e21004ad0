package com.lanteza.wms.authentication;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/*
 * Source of user names and passwords; told who is asking before each look-up.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	/**
	 * Callers set VHost, client and RTP session before these look-ups, as the type comment says.
	 */
	public String getPassword(String username);

	public boolean userExists(String username);

	public void setVHost(IVHost vhost);

	public void setClient(IClient client);

	public void setRTPSession(RTPSession rtpSession);
}
