// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.security;

import java.util.Arrays;

// verifier that knows each identifier's secret
public abstract class LocalVerifier extends SecretVerifier
{
	public abstract char[] getLocalSecret(String identifier);

	public int verify(String identifier, char[] secret)
	{
		char[] local = getLocalSecret(identifier);
		return (local != null && secret != null && Arrays.equals(local, secret)) ? RESULT_VALID : RESULT_INVALID;
	}
}
