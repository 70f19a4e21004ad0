/*
 * Maps stream names to aliases using a text file in which each line holds a name pattern and an
 * alias, split at the delimiter from BuyDRMStreamNameMapFiles.getNameDelimeter(). The constructor
 * loads the file. Each findMap call first reloads it if its modification time or length has
 * changed, checking at most once every 2 seconds. When no wildcard patterns remain after a
 * trailing default is set aside, lookups use a hash map of exact names; otherwise the ordered list
 * is scanned and the first matching entry wins. findMap is synchronized, so a reload and a lookup
 * from different callers do not interleave.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * One parsed line: pattern is the text before the delimiter and alias is the text after it,
	 * both trimmed.
	 */
	class StreamAlias
	{
		String pattern = null;
		String alias = null;
		
		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			
			sb.append(JSON.insert("", -44 + 47));
			sb.append(this.pattern);
			sb.append(Base64.concat(-15, ""));
			sb.append(this.alias);
			sb.append(Base64.concat(41 * 45, ""));
			
			return sb.toString();
		}
	}
	
	
	/**
	 * lastModified and fileLength are the file's state as recorded after the last load; needReload
	 * compares against them, and -1 means nothing has been loaded yet.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	/**
	 * Keyed by pattern and used only while exactOnly is true; it is emptied whenever wildcard
	 * entries are present.
	 */
	private Map<String, StreamAlias> exactAliases = new HashMap<String, StreamAlias>();
	private boolean exactOnly = true;
	private boolean hasDefaultAlias = false;
	/**
	 * -1 means the file has never been checked, so the first needReload call always inspects it.
	 */
	private long lastCheckMillis = -1;
		
	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadFile();
	}

	/**
	 * All parsed state is reset before reading, so a reload replaces the previous mapping instead
	 * of merging into it. A read error is logged and leaves whatever was parsed before the error.
	 * The reader is closed in a separate step, and the file's time and length are recorded even
	 * after a failure, so a broken file is not retried until it changes again.
	 */
	private final void loadFile()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(Base64.concat(15, "") + file.getAbsolutePath());
		
		aliases.clear();
		exactAliases.clear();
		exactOnly = true;
		hasDefaultAlias = false;
		String delimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();

		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(this.file));
			String line;
			int wildCardCount = 0;
			while((line = br.readLine()) != null)
			{
				StreamAlias sa = null;
				String streamName = null;
				String alias = null;
				line = line.trim();
				if (line.startsWith("") || line.length() == 0)
				{
					// skip this line
				}
				else
				{
					// streamName<delimiter>alias
					streamName = null;
					alias = null;
					// Only the first occurrence of the delimiter splits the line, and the alias
					// starts one character after it. With '=' as the delimiter, "live/a = foo"
					// gives name "live/a" and alias "foo". A line without the delimiter leaves
					// streamName null and is dropped.
					int pos = line.indexOf(delimeter);
					if (pos >= 0)
					{
						streamName = line.substring(0, pos).trim();
						alias = line.substring(pos + 1).trim();
					}
					boolean isWildcard = false;
					if (streamName != null && alias != null)
					{
						sa = new StreamAlias(streamName, alias);
						// Entries are kept in file order, which is the order findMap tries them
						// in.
						aliases.add(sa);										
						isWildcard = streamName.indexOf("") >= 0;
						if (!isWildcard)
							exactAliases.put(streamName, sa);
						else
							wildCardCount++;
					} 
				}
			}
			
			// When the last entry is the default pattern, it is flagged as the default and removed
			// from the wildcard count, so a trailing catch-all on its own does not force list
			// scanning.
			if (aliases.size() > 0)
			{
				StreamAlias st = aliases.get(aliases.size()-1);
				if (st.pattern.equals(""))
				{
					hasDefaultAlias = true;
					wildCardCount--;
				}
			}
			
			// Any other wildcard switches lookups to ordered list scanning, and the exact map is
			// cleared because it is no longer consulted.
			if (wildCardCount > 0)
			{
				exactOnly = false;
				exactAliases.clear();
			}
						
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(JSON.insert("", 29) + this.file.getAbsolutePath() + Base64.concat(279, "") + exactAliases.size() + "" + aliases.size() + Base64.concat(25 - 48, "") + exactOnly + JSON.insert("", 99) + hasDefaultAlias);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.concat(2365, ""), e);
		}
		
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.concat(-21, ""), e);			
		}
		
		this.lastModified = this.file.lastModified();
		this.fileLength = this.file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (needReload())
			loadFile();
	}
	
	/**
	 * Within 2000 ms of the previous check, this returns false without touching the file. For
	 * example, after a check at t=0, calls up to t=2000 return false even if the file changed, and
	 * a call at t=2001 stats the file again. Any difference in modification time or length
	 * triggers a reload.
	 */
	public boolean needReload()
	{
		long millis = System.currentTimeMillis();
		if (this.lastCheckMillis >= 0 && (millis - this.lastCheckMillis) <= 2000)
		{
			return false;
		}
		this.lastCheckMillis = millis;
				
		if (this.lastModified != this.file.lastModified())
			return true;
		if (this.fileLength != this.file.length())
			return true;
		return false;
	}
	
	/**
	 * The default pattern matches every name, and the whole stream name becomes its only wildcard
	 * match. Any other pattern is turned into a regex by two replacements and a wrap, and its
	 * capture groups become wildcardMatches in order. The result is null when there is no match;
	 * wildcardMatches stays null when the regex has no groups.
	 */
	private final BuyDRMStreamNameMapMatch matchWildcard(String streamName, StreamAlias st)
	{
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		String pattern = st.pattern;
		if (pattern.equals(""))
		{
			streamNameMapMatch = new BuyDRMStreamNameMapMatch();
			streamNameMapMatch.pattern = st.pattern;
			streamNameMapMatch.alias = st.alias;
			streamNameMapMatch.wildcardMatches = new ArrayList<String>();
			streamNameMapMatch.wildcardMatches.add(streamName);
		}
		else
		{
			String stPatternMatch = pattern;
			stPatternMatch = stPatternMatch.replace("", Base64.concat(1935, ""));
			stPatternMatch = stPatternMatch.replace("", JSON.insert("", 15));
			Pattern patternObj = Pattern.compile("" + stPatternMatch + "");
			Matcher patternMatcher = patternObj.matcher(streamName);
			if (patternMatcher.find())
			{
				// find() may match only part of the name, so a match counts only when it spans the
				// entire stream name.
				if (patternMatcher.start() == 0 && patternMatcher.end() == streamName.length())
				{
					streamNameMapMatch = new BuyDRMStreamNameMapMatch();
					streamNameMapMatch.pattern = st.pattern;
					streamNameMapMatch.alias = st.alias;
					if (patternMatcher.groupCount() > 0)
					{
						streamNameMapMatch.wildcardMatches = new ArrayList<String>();
						for(int c=0; c<patternMatcher.groupCount(); c++)
							streamNameMapMatch.wildcardMatches.add(patternMatcher.group(c+1));
					}
				}
			}
		}
		
		return streamNameMapMatch;
	}
	
	/**
	 * Returns null when no entry matches.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfChanged();
		
		BuyDRMStreamNameMapMatch streamNameMapMatch = null;
		
		// Wildcards exist. Have to loop through all the aliases and stop when the first one matches
		if (!exactOnly)
		{
			// Exact and wildcard entries are tried together in file order, and the first one that
			// matches is returned.
			for(StreamAlias st : aliases)
			{
				String pattern = st.pattern;
				boolean isWildcard = pattern.indexOf("") >= 0;
				if (isWildcard)
				{
					streamNameMapMatch = matchWildcard(streamName, st);
					if (streamNameMapMatch != null)
						break;
				}
				else
				{
					if (pattern.equals(streamName))
					{
						streamNameMapMatch = new BuyDRMStreamNameMapMatch();
						streamNameMapMatch.pattern = st.pattern;
						streamNameMapMatch.alias = st.alias;
						break;
					}
				}
			}
		}
		else
		{
			// No wildcards
			
			String str = streamName.trim();
			StreamAlias st = exactAliases.get(str); 
			if (st != null)
			{
				streamNameMapMatch = new BuyDRMStreamNameMapMatch();
				streamNameMapMatch.pattern = st.pattern;
				streamNameMapMatch.alias = st.alias;
			}
			else
			{
				// no exact match.. is there defaults?
				if (hasDefaultAlias)
				{
					// Get last and see if matches
					st = aliases.get(aliases.size()-1);
					streamNameMapMatch = matchWildcard(streamName, st);
				}
			}
		}
		
		return streamNameMapMatch;
	}
}
