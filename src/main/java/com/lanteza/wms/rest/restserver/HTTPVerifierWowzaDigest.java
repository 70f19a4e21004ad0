package com.lanteza.wms.rest.restserver;

import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.ext.crypto.DigestVerifier;
import org.restlet.security.LocalVerifier;

// digest authentication against the server's user list
public class HTTPVerifierWowzaDigest extends DigestVerifier<DigestAuthenticator>
{
	public HTTPVerifierWowzaDigest(DigestAuthenticator digestAuthenticator, LocalVerifier wrappedVerifier, String wrappedAlgorithm)
	{
		super(digestAuthenticator, wrappedVerifier, wrappedAlgorithm);
	}

	/**
	 * Uses the same secret lookup as basic authentication, so both schemes check the same stored
	 * passwords.
	 */
	protected char[] getLocalSecret(String identifier)
	{
		return HTTPVerifierWowzaBasic.getUserSecret(identifier);
	}
}
