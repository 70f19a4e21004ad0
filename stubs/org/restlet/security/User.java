// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.security;

public class User
{
	private String identifier;

	public User(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getName()
	{
		return identifier;
	}
}
