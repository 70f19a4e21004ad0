// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.crypto;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.security.LocalVerifier;
import org.restlet.security.User;
import org.restlet.security.Verifier;

// checks an HTTP digest answer (RFC 2617, MD5) against the local secret of the user
public class DigestVerifier<T extends DigestAuthenticator> implements Verifier
{
	private final T digestAuthenticator;
	private final LocalVerifier wrappedVerifier;

	public DigestVerifier(T digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		// wrappedAlgorithm is ignored and secrets are read as plain text; Restlet uses it to read
		// secrets stored already digested.
		this.digestAuthenticator = digestAuthenticator;
		this.wrappedVerifier = wrappedVerifier;
	}

	public T getDigestAuthenticator()
	{
		return digestAuthenticator;
	}

	protected char[] getLocalSecret(String identifier)
	{
		return wrappedVerifier == null ? null : wrappedVerifier.getLocalSecret(identifier);
	}

	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null || cr.getIdentifier() == null)
			return RESULT_MISSING;
		if (!digestAuthenticator.isNonceValid(cr.getServerNonce()) || cr.getDigestResponse() == null)
			return RESULT_INVALID;
		char[] secret = getLocalSecret(cr.getIdentifier());
		if (secret == null)
			return RESULT_INVALID;
		String ha1 = DigestUtils.toMd5(cr.getIdentifier() + ":" + digestAuthenticator.getRealm() + ":" + new String(secret));
		String ha2 = DigestUtils.toMd5(request.getMethod().getName() + ":" + cr.getDigestUri());
		String expected;
		if (cr.getQuality() != null)
			expected = DigestUtils.toMd5(ha1 + ":" + cr.getServerNonce() + ":" + cr.getNonceCount() + ":" + cr.getClientNonce() + ":" + cr.getQuality() + ":" + ha2);
		else
			expected = DigestUtils.toMd5(ha1 + ":" + cr.getServerNonce() + ":" + ha2);
		if (!expected.equals(cr.getDigestResponse()))
			return RESULT_INVALID;
		request.getClientInfo().setUser(new User(cr.getIdentifier()));
		return RESULT_VALID;
	}
}
