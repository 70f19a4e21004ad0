// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.util;

public interface NamedValue
{
	public String getName();

	public String getValue();
}
