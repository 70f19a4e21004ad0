// Stand-in for a MINA utility class missing from mina-core 1.1.7: the platform default charset.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
