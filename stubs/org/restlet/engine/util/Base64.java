// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.engine.util;

public class Base64
{
	public static String encode(byte[] bytes, boolean newlines)
	{
		return newlines ? java.util.Base64.getMimeEncoder().encodeToString(bytes) : java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String s)
	{
		return java.util.Base64.getDecoder().decode(s);
	}
}
