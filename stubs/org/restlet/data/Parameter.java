// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

import org.restlet.util.NamedValue;

public class Parameter implements NamedValue
{
	private String name;
	private String value;

	public Parameter(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		return name + "=" + value;
	}
}
