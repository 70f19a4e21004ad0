// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

public class Method
{
	public static final Method GET = new Method("GET");
	public static final Method POST = new Method("POST");
	public static final Method PUT = new Method("PUT");
	public static final Method DELETE = new Method("DELETE");

	private final String name;

	public Method(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public static Method valueOf(String name)
	{
		for (Method m : new Method[]{GET, POST, PUT, DELETE})
		{
			if (m.name.equalsIgnoreCase(name))
				return m;
		}
		return new Method(name.toUpperCase());
	}

	public boolean equals(Object o)
	{
		return (o instanceof Method) && ((Method)o).name.equals(name);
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
