// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.crypto;

import org.restlet.Context;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.security.ChallengeAuthenticator;

// HTTP digest authenticator; nonces are the time they were made, signed with the server key
public class DigestAuthenticator extends ChallengeAuthenticator
{
	private final String serverKey;

	public DigestAuthenticator(Context context, String realm, String serverKey)
	{
		super(context, ChallengeScheme.HTTP_DIGEST, realm);
		this.serverKey = serverKey;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public String generateNonce()
	{
		String time = Long.toString(System.currentTimeMillis());
		return time + "." + DigestUtils.toMd5(time + ":" + serverKey);
	}

	public boolean isNonceValid(String nonce)
	{
		if (nonce == null)
			return false;
		int dot = nonce.indexOf('.');
		// Only the signature is checked, never the age; Restlet also rejects nonces older than a
		// set lifespan.
		return dot > 0 && nonce.substring(dot + 1).equals(DigestUtils.toMd5(nonce.substring(0, dot) + ":" + serverKey));
	}

	protected ChallengeRequest createChallengeRequest()
	{
		ChallengeRequest req = super.createChallengeRequest();
		req.setServerNonce(generateNonce());
		return req;
	}
}
