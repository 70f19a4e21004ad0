// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

public class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("HTTP_BASIC", "Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("HTTP_DIGEST", "Digest");

	private final String name;
	private final String technicalName;

	public ChallengeScheme(String name, String technicalName)
	{
		this.name = name;
		this.technicalName = technicalName;
	}

	public String getName()
	{
		return name;
	}

	public String getTechnicalName()
	{
		return technicalName;
	}

	public boolean equals(Object o)
	{
		return (o instanceof ChallengeScheme) && ((ChallengeScheme)o).name.equals(name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}
}
