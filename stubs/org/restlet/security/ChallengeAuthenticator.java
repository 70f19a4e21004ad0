// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.security;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeRequest;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

// lets a call through only when its verifier accepts the credentials; otherwise answers 401 with a challenge
public class ChallengeAuthenticator extends Filter
{
	private final ChallengeScheme scheme;
	private final String realm;
	private volatile Verifier verifier;

	public ChallengeAuthenticator(Context context, ChallengeScheme scheme, String realm)
	{
		super(context);
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	public Verifier getVerifier()
	{
		return verifier;
	}

	public void setVerifier(Verifier verifier)
	{
		this.verifier = verifier;
	}

	protected ChallengeRequest createChallengeRequest()
	{
		return new ChallengeRequest(scheme, realm);
	}

	protected int beforeHandle(Request request, Response response)
	{
		// A valid check never marks the client as authenticated here, unlike Restlet.
		if (verifier != null && request.getChallengeResponse() != null && scheme.equals(request.getChallengeResponse().getScheme())
				&& verifier.verify(request, response) == Verifier.RESULT_VALID)
			return CONTINUE;
		response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		response.getChallengeRequests().add(createChallengeRequest());
		return STOP;
	}
}
