// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

public class MediaType
{
	public static final MediaType ALL = new MediaType("*/*");
	public static final MediaType APPLICATION_XML = new MediaType("application/xml");
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType TEXT_PLAIN = new MediaType("text/plain");

	private final String name;

	public MediaType(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public static MediaType valueOf(String name)
	{
		if (name == null)
			return null;
		String n = name.split(";")[0].trim().toLowerCase();
		for (MediaType m : new MediaType[]{ALL, APPLICATION_XML, APPLICATION_JSON, TEXT_XML, TEXT_HTML, TEXT_PLAIN})
		{
			if (m.name.equals(n))
				return m;
		}
		return new MediaType(n);
	}

	// true when this (possibly wildcard) type covers the given type
	public boolean includes(MediaType other)
	{
		if (other == null)
			return false;
		if (name.equals(other.name) || name.equals("*/*"))
			return true;
		return name.endsWith("/*") && other.name.startsWith(name.substring(0, name.length() - 1));
	}

	public boolean equals(Object o)
	{
		return (o instanceof MediaType) && ((MediaType)o).name.equals(name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
