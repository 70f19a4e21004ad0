// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.engine.header;

import org.restlet.util.NamedValue;

public class Header implements NamedValue
{
	public static final String ATTRIBUTE_HEADERS = "org.restlet.http.headers";

	private String name;
	private String value;

	public Header(String name, String value)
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
}
