package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.restlet.security.LocalVerifier;

// basic authentication against the server's user list
public class HTTPVerifierWowzaBasic extends LocalVerifier
{
	public char[] getLocalSecret(String identifier)
	{
		return HTTPVerifierWowzaBasic.getUserSecret(identifier);
	}

	/**
	 * Returns null for an unknown user or one with no stored password, which makes the verifier
	 * reject the login.
	 */
	static char[] getUserSecret(String identifier)
	{
		UserConfig user = UsersConfig.getUser(identifier);
		if (user == null || user.getPrivatePassword() == null)
			return null;
		return user.getPrivatePassword().toCharArray();
	}
}
