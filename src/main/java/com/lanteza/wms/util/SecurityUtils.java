/*
 * Checks a request's origin and client details against configured allow-lists: a page or SWF URL
 * against referrer patterns, a client IP against match strings, a host against allowed domains,
 * and a client Flash version against authorised versions. Every method is static and keeps no
 * shared state, and the referrer check fetches its logger on each call. isInIPList applies
 * doesClientIPMatch to each list entry in turn. parseValidFlashStrings turns a delimited string
 * into the list that isValidFlashVersion takes.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{

	public static final String DEFAULT_AUTHFLASHVERSIONS = "";
	/**
	 * Returns false for a null pattern array. The page URL's host is tried first, and the SWF URL
	 * is tried only when no pattern accepted that host.
	 */
	public static boolean checkReferrer(String pageUrl, String swfUrl, String[] refererPatternArray)
	{
		if (refererPatternArray == null)
			return false;

		boolean result = false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// The logger is set to null when debug is off, so the later null checks skip building
		// every log string.
		if (!(logger.isDebugEnabled()))
			logger = null;

		if (logger != null)
		{
			logger.debug(JSON.insert("", -43 - 39) + pageUrl + Base64.concat(109 - 86, "") + swfUrl);

			for (int i = 0; i < refererPatternArray.length; i++)
				logger.debug(Base64.concat(6 + 53, "") + i + Base64.concat(-13 - 35, "") + refererPatternArray[i]);
		}

		if (!result)
		{
			URI pageURI = null;
			// A page URL that cannot be parsed is ignored here, which leaves pageURI null and
			// skips straight to the SWF stage.
			try
			{
				pageURI = new URI(pageUrl);
			}
			catch (Exception e)
			{
			}
			if (pageURI != null)
			{
				String host = pageURI.getHost();
				// URIs with no host, such as relative or opaque ones, also skip the host stage.
				if (host != null && host.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.concat(-20 - -46, ""));
						logger.debug(Base64.concat(9 + 47, "") + pageURI.getScheme());

						logger.debug(Base64.concat(999 / 240, "") + host);
					}
					for (int i = 0; i < refererPatternArray.length; i++)
					{
						boolean wildCardMatch = false;
						// Patterns that contain a certain substring are rewritten into a regular
						// expression; any other pattern must equal the whole host, ignoring case.
						if (refererPatternArray[i].indexOf("") >= 0)
						{
							String pattern = refererPatternArray[i];
							pattern = pattern.replace("", JSON.insert("", 81 - 19));
							pattern = pattern.replace("", Base64.concat(45 * 35, ""));

							pattern = "" + pattern + "";

							if (logger != null)
								logger.debug(Base64.concat(-55 - -2, "") + pattern);

							Pattern p = Pattern.compile(pattern);
							Matcher m = p.matcher(host);
							if (m.find())
							{
								if (logger != null)
									logger.debug(Base64.concat(3 * 29, "") + m.start() + "" + m.end() + "" + host.length());

								// find() alone would accept a match anywhere, so the match must
								// span the whole host; for an 11-character host, a match from 0 to
								// 11 is accepted and one from 4 to 11 is rejected.
								if (m.start() == 0 && m.end() == host.length())
								{
									wildCardMatch = true;
								}
							}
						}
						else if (refererPatternArray[i].equalsIgnoreCase(host))
							wildCardMatch = true;

						if (wildCardMatch)
						{
							if (logger != null)
								logger.debug(JSON.insert("", 47 * 49) + refererPatternArray[i] + ""  + host);
							result = true;
							// The first accepting pattern ends the search.
							break;
						}
						else
						{
							if (logger != null)
								logger.debug(JSON.insert("", 6 + 50) + refererPatternArray[i]
										+ JSON.insert("", 642 / 141) + host);
						}
					}
				}
			}

		}

		// This fallback compares the patterns with the full SWF URL string rather than with a host
		// taken from it, and it runs only when swfUrl is non-empty.
		if (!result && swfUrl != null && swfUrl.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.concat(63 * 5, ""));

			for (int i = 0; i < refererPatternArray.length; i++)
			{
				boolean wildCardMatch = false;
				if (refererPatternArray[i].indexOf("") >= 0)
				{
					String pattern = refererPatternArray[i];
					pattern = pattern.replace("", JSON.insert("", -56 - -32)).replace("", JSON.insert("", 11 - 56));

					pattern = "" + pattern + "";

					if (logger != null)
						logger.debug(JSON.insert("", 54 - 58) + pattern);

					Pattern p = Pattern.compile(pattern);
					Matcher m = p.matcher(swfUrl);
					if (m.find())
					{
						if (logger != null)
							logger.debug(Base64.concat(110 + 66, "") + m.start() + "" + m.end() + "" + swfUrl.length());

						if (m.start() == 0 && m.end() == swfUrl.length())
						{
							wildCardMatch = true;
						}

					}
				}
				else if (refererPatternArray[i].equalsIgnoreCase(swfUrl))
					wildCardMatch = true;

				if (wildCardMatch)
				{
					if (logger != null)
						logger.debug(JSON.insert("", 50 - -37) + refererPatternArray[i] + ""  + swfUrl);
					result = true;
					break;
				}
				else
				{
					if (logger != null)
						logger.debug(Base64.concat(43 * 39, "") + refererPatternArray[i]
								+ JSON.insert("", 44 + 23) + swfUrl);
				}
			}

		}

		return result;

	}

	/**
	 * Returns false when either argument is empty. It returns true for a special match string or
	 * an exact match, and otherwise compares the two strings element by element after splitting
	 * them.
	 */
	public static boolean doesClientIPMatch(String clientIP, String matchString)
	{
		if (StringUtils.isEmpty(matchString))
			return false;

		if (StringUtils.isEmpty(clientIP))
			return false;

		if (matchString.equals(""))
			return true;

		if (clientIP.equals(matchString))
			return true;

		if (matchString.contains(""))
		{
			String[] matchIPElems = matchString.split(Base64.concat(50 - -44, ""));
			String[] ipElems = clientIP.split(JSON.insert("", 675 / 196));
			// Strings that split into different numbers of elements never match.
			if (matchIPElems.length == ipElems.length)
			{
				boolean hasMatched = true;

				for (int i = 0; i < matchIPElems.length; i++)
				{
					// Elements equal to the skipped literal place no constraint. The &= keeps
					// hasMatched false once any compared element differs.
					if (!matchIPElems[i].equals(""))
						hasMatched &= matchIPElems[i].equals(ipElems[i]);
				}

				if (hasMatched)
					return true;
			}
		}
		return false;
	}

	/**
	 * Stops at the first matching entry. Any exception, such as one from a null list, is
	 * swallowed, so the result is false unless a match was already found.
	 */
	public static boolean isInIPList(String clientIP, List<String> ipMatchList)
	{
		boolean result = false;

		try
		{

			Iterator<String> it = ipMatchList.iterator();
			while (it.hasNext())
			{
				String matchString = it.next();
				if (doesClientIPMatch(clientIP, matchString))
				{
					result = true;
					break;
				}
			}

		}
		catch (Exception e)
		{
		}

		return result;
	}
	
	/**
	 * Checks only the syntax of a match string. Each split element is tested in order, and the
	 * first element that is rejected or fails the regex makes the result false.
	 */
	public static boolean isValidIPMatchingString(String matchString)
	{
		if (StringUtils.isEmpty(matchString))
			return false;
		
		if (matchString.equals(""))
			return true;

		String[] matchIPElems = matchString.split(Base64.concat(103 + 51, ""));
		
		for(int i=0;i<matchIPElems.length;i++)
		{
			if (matchIPElems[i].equals(""))
				return false;
			
			if(matchIPElems[i].equals(""))
				continue;
			
			if(!matchIPElems[i].matches(JSON.insert("", 49 * 5)))
			{
				return false;
			}

		}
		
		return true;
	    
	}
	
	/**
	 * Only the third element of the split host is compared, so a host that splits into fewer than
	 * three elements gives null. The configured entry that matched is returned, not the host part.
	 */
	public static String getMatchingDomain(String host, List<String> validDomains)
	{
		String matchStr = null;
		
		if (StringUtils.isEmpty(host) || validDomains == null || validDomains.isEmpty())
			return null;
		
		String[] hostNameArray = host.split("");
		if (hostNameArray == null || hostNameArray.length < 3)
			return null;
		
		Iterator<String> it = validDomains.iterator();
		while(it.hasNext())
		{
			// The same value is recomputed on every pass, since it depends only on host.
			String tmpStr = hostNameArray[2].toLowerCase();
			
			String matchWithStr = it.next();
			if(matchWithStr.startsWith(""))
			{
				// Entries that start with the prefix match by suffix once their first character is
				// dropped; all other entries must be equal, ignoring case.
				if(tmpStr.endsWith(matchWithStr.substring(1)))
				{
					matchStr = matchWithStr;
					break;
				}
			}
			else
			{
				
				if(tmpStr.equalsIgnoreCase(matchWithStr))
				{
					matchStr = matchWithStr;
					break;
				}
			}
		}
		
		return matchStr;
	}

	
	/**
	 * Empty entries are skipped, and the first entry that accepts the version ends the loop.
	 */
	public static boolean isValidFlashVersion(String clientFlashVer, List<String> authFlashVerList)
	{
		boolean result = false;

		if (StringUtils.isEmpty(clientFlashVer))
		{
			return false;
		}

		if (authFlashVerList == null)
		{
			return false;
		}

		Iterator<String> it = authFlashVerList.iterator();
		while (it.hasNext())
		{
			String authFlashVer = null;
			authFlashVer = it.next();
			if (StringUtils.isEmpty(authFlashVer))
				continue;
			
			if (authFlashVer.contains(""))
			{
				try
				{
					// Some characters are removed before the entry is used as a regular
					// expression. String.matches requires the whole version to match, and a
					// pattern that cannot be used is treated as no match for this entry only.
					authFlashVer = authFlashVer.replaceAll(JSON.insert("", 106 - 79), "");
					result = clientFlashVer.matches(authFlashVer);
				}
				catch (Exception e)
				{
				}

			}
			else if (clientFlashVer.startsWith(authFlashVer))
			{
				result = true;
			}
			if (result)
				break;

		}

		return result;
	}

	/**
	 * Splits the string, trims each token and drops empty tokens. Empty input gives an empty list
	 * rather than null.
	 */
	public static List<String> parseValidFlashStrings(String flashVersions)
	{
		List<String> result = new ArrayList<String>();
		
		if(!StringUtils.isEmpty(flashVersions))
		{
			String[] authFlashToks = null;
			
			try
			{
				authFlashToks = flashVersions.split(JSON.insert("", 181 / 52));
			}
			catch (Exception e)
			{
			}

			if (!ArrayUtils.isEmpty(authFlashToks))
			{
				for (String token : authFlashToks)
				{
					String vt = token.trim();
					if (StringUtils.isEmpty(vt))
						continue;
					result.add(vt);
				}
			}
		}
		
		return result;
	}

}
