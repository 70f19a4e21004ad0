// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;

import org.restlet.Response;
import org.restlet.engine.header.HeaderUtils;
import org.restlet.engine.util.Base64;
import org.restlet.ext.crypto.DigestUtils;

public class ChallengeResponse
{
	private ChallengeScheme scheme;
	private String identifier;
	private char[] secret;
	private String realm;
	private String serverNonce;
	private String clientNonce;
	private String quality;
	private String nonceCount;
	private String digestUri;
	private String digestResponse;

	public ChallengeResponse(ChallengeScheme scheme, String identifier, String secret)
	{
		this(scheme, identifier, secret == null ? null : secret.toCharArray());
	}

	public ChallengeResponse(ChallengeScheme scheme, String identifier, char[] secret)
	{
		this.scheme = scheme;
		this.identifier = identifier;
		this.secret = secret;
	}

	// answer to a server's challenge
	public ChallengeResponse(ChallengeRequest challenge, Response response, String identifier, char[] secret)
	{
		this(challenge.getScheme(), identifier, secret);
		this.realm = challenge.getRealm();
		this.serverNonce = challenge.getServerNonce();
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	public String getRealm()
	{
		return realm;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public String getClientNonce()
	{
		return clientNonce;
	}

	public String getQuality()
	{
		return quality;
	}

	public String getNonceCount()
	{
		return nonceCount;
	}

	public String getDigestUri()
	{
		return digestUri;
	}

	public String getDigestResponse()
	{
		return digestResponse;
	}

	// value of an Authorization header for the given request line
	public String toHeader(String method, String uri)
	{
		if (ChallengeScheme.HTTP_DIGEST.equals(scheme))
		{
			String cnonce = Long.toHexString(new SecureRandom().nextLong());
			String nc = "00000001";
			String ha1 = DigestUtils.toMd5(identifier + ":" + realm + ":" + new String(secret));
			String ha2 = DigestUtils.toMd5(method + ":" + uri);
			String resp = DigestUtils.toMd5(ha1 + ":" + serverNonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			return "Digest username=\"" + identifier + "\", realm=\"" + realm + "\", nonce=\"" + serverNonce + "\", uri=\"" + uri
					+ "\", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\", response=\"" + resp + "\", algorithm=MD5";
		}
		String s = identifier + ":" + (secret == null ? "" : new String(secret));
		return "Basic " + Base64.encode(s.getBytes(StandardCharsets.UTF_8), false);
	}

	public static ChallengeResponse parse(String header)
	{
		int sp = header.indexOf(' ');
		if (sp < 0)
			return null;
		String name = header.substring(0, sp);
		String rest = header.substring(sp + 1).trim();
		if (name.equalsIgnoreCase("Basic"))
		{
			String s;
			try
			{
				s = new String(java.util.Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
			int c = s.indexOf(':');
			if (c < 0)
				return null;
			return new ChallengeResponse(ChallengeScheme.HTTP_BASIC, s.substring(0, c), s.substring(c + 1));
		}
		if (name.equalsIgnoreCase("Digest"))
		{
			Map<String,String> p = HeaderUtils.parseParameters(rest);
			ChallengeResponse cr = new ChallengeResponse(ChallengeScheme.HTTP_DIGEST, p.get("username"), (char[])null);
			cr.realm = p.get("realm");
			cr.serverNonce = p.get("nonce");
			cr.clientNonce = p.get("cnonce");
			cr.quality = p.get("qop");
			cr.nonceCount = p.get("nc");
			cr.digestUri = p.get("uri");
			cr.digestResponse = p.get("response");
			return cr;
		}
		return null;
	}
}
