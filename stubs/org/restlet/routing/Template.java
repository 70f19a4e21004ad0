// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// URI template with {name} variables (each matching one path segment)
public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final String pattern;
	private int matchingMode;
	private Pattern regex;
	private final List<String> names = new ArrayList<String>();

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern == null ? "" : pattern;
		this.matchingMode = matchingMode;
		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(this.pattern);
		int last = 0;
		while (m.find())
		{
			sb.append(Pattern.quote(this.pattern.substring(last, m.start())));
			sb.append("([^/?]+)");
			names.add(m.group(1));
			last = m.end();
		}
		sb.append(Pattern.quote(this.pattern.substring(last)));
		regex = Pattern.compile(sb.toString());
	}

	public String getPattern()
	{
		return pattern;
	}

	public int getMatchingMode()
	{
		return matchingMode;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	// length of the matched part, or -1
	public int match(String path)
	{
		Matcher m = regex.matcher(path);
		if (matchingMode == MODE_EQUALS)
		{
			if (m.matches())
				return path.length();
			if (path.endsWith("/") && regex.matcher(path.substring(0, path.length() - 1)).matches())
				return path.length();
			return -1;
		}
		return m.lookingAt() ? m.end() : -1;
	}

	public int parse(String path, Map<String,Object> variables)
	{
		int len = match(path);
		if (len >= 0)
		{
			Matcher m = regex.matcher(path);
			if (m.lookingAt())
			{
				for (int i = 0; i < names.size(); i++)
					variables.put(names.get(i), m.group(i + 1));
			}
		}
		return len;
	}
}
