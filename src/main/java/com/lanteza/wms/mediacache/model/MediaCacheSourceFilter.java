package com.lanteza.wms.mediacache.model;

import java.util.regex.Pattern;

/**
 * An application's allowed media cache source: a source name, where '*' matches any run of characters.
 */
public class MediaCacheSourceFilter
{
	private String filter = null;
	private Pattern pattern = null;

	public MediaCacheSourceFilter(String filter)
	{
		this.filter = filter;
		// Each '*' becomes '.*' and every other part is quoted, so regex characters match
		// literally. For example "live*" matches "LiveStream", ignoring case.
		StringBuilder regex = new StringBuilder();
		// Limit -1 keeps empty trailing parts, so a trailing '*' still adds '.*'.
		for (String part : filter.split("\\*", -1))
		{
			if (regex.length() > 0 || filter.startsWith("*"))
				regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
	}

	public String getFilter()
	{
		return filter;
	}

	public boolean isMatch(String name)
	{
		if (name == null)
			return false;
		return pattern.matcher(name).matches();
	}
}
