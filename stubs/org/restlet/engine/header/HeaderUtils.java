// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.engine.header;

import java.util.LinkedHashMap;
import java.util.Map;

// parses the parameters of an authentication header: key="value", key=value
public class HeaderUtils
{
	public static Map<String,String> parseParameters(String s)
	{
		Map<String,String> map = new LinkedHashMap<String,String>();
		int i = 0;
		int n = s.length();
		while (i < n)
		{
			while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i))))
				i++;
			int eq = s.indexOf('=', i);
			if (eq < 0)
				break;
			String key = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			String value;
			if (i < n && s.charAt(i) == '"')
			{
				int end = s.indexOf('"', i + 1);
				if (end < 0)
					end = n;
				value = s.substring(i + 1, end);
				i = end + 1;
			}
			else
			{
				int end = s.indexOf(',', i);
				if (end < 0)
					end = n;
				value = s.substring(i, end).trim();
				i = end;
			}
			map.put(key, value);
		}
		return map;
	}
}
