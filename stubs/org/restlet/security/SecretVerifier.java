// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.security;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;

// checks the identifier and secret sent with the request
public abstract class SecretVerifier implements Verifier
{
	public abstract int verify(String identifier, char[] secret);

	public int verify(Request request, Response response)
	{
		ChallengeResponse cr = request.getChallengeResponse();
		if (cr == null || cr.getIdentifier() == null)
			return RESULT_MISSING;
		int result = verify(cr.getIdentifier(), cr.getSecret());
		if (result == RESULT_VALID)
			request.getClientInfo().setUser(new User(cr.getIdentifier()));
		return result;
	}
}
