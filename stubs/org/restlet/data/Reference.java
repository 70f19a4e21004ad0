// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Reference
{
	private final String uri;

	public Reference(String uri)
	{
		this.uri = uri;
	}

	private String withoutQuery()
	{
		int q = uri.indexOf('?');
		return q < 0 ? uri : uri.substring(0, q);
	}

	public String getPath()
	{
		String s = withoutQuery();
		int p = s.indexOf("://");
		if (p >= 0)
		{
			int slash = s.indexOf('/', p + 3);
			return slash < 0 ? "" : s.substring(slash);
		}
		return s;
	}

	public String getQuery()
	{
		int q = uri.indexOf('?');
		return q < 0 ? null : uri.substring(q + 1);
	}

	public String getQuery(boolean decode)
	{
		String q = getQuery();
		if (!decode || q == null)
			return q;
		try
		{
			return URLDecoder.decode(q, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return q;
		}
	}

	public String getIdentifier()
	{
		return uri;
	}

	public String toString()
	{
		return uri;
	}
}
