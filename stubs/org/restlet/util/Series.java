// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.util;

import java.util.ArrayList;

// ordered list of name/value entries
public class Series<T extends NamedValue> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	private final Class<T> entryClass;

	public Series(Class<T> entryClass)
	{
		this.entryClass = entryClass;
	}

	public boolean add(String name, String value)
	{
		try
		{
			return add(entryClass.getConstructor(String.class, String.class).newInstance(name, value));
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Names match ignoring case here; Restlet's getFirst(name) is case-sensitive.
	 */
	public T getFirst(String name)
	{
		for (T t : this)
		{
			if (t.getName() != null && t.getName().equalsIgnoreCase(name))
				return t;
		}
		return null;
	}

	public String getFirstValue(String name)
	{
		T t = getFirst(name);
		return t == null ? null : t.getValue();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (T t : this)
		{
			if (sb.length() > 0)
				sb.append('&');
			sb.append(t.getName()).append('=').append(t.getValue());
		}
		return sb.toString();
	}
}
