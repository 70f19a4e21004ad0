// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

import java.util.Map;

import org.restlet.engine.header.HeaderUtils;

public class ChallengeRequest
{
	private ChallengeScheme scheme;
	private String realm;
	private String serverNonce;

	public ChallengeRequest(ChallengeScheme scheme, String realm)
	{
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

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	// value of a WWW-Authenticate header
	public String toHeader()
	{
		String s = scheme.getTechnicalName() + " realm=\"" + (realm == null ? "" : realm) + "\"";
		if (ChallengeScheme.HTTP_DIGEST.equals(scheme))
			s += ", nonce=\"" + serverNonce + "\", algorithm=MD5, qop=\"auth\"";
		return s;
	}

	public static ChallengeRequest parse(String header)
	{
		int sp = header.indexOf(' ');
		String name = sp < 0 ? header : header.substring(0, sp);
		ChallengeScheme scheme = name.equalsIgnoreCase("Digest") ? ChallengeScheme.HTTP_DIGEST : ChallengeScheme.HTTP_BASIC;
		Map<String,String> p = HeaderUtils.parseParameters(sp < 0 ? "" : header.substring(sp + 1));
		ChallengeRequest req = new ChallengeRequest(scheme, p.get("realm"));
		req.setServerNonce(p.get("nonce"));
		return req;
	}
}
