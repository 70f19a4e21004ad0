package com.lanteza.util;

/*
 * Text helper that the project's classes call for their string constants.
 */
public final class JSON
{
	/*
	 * Returns the text argument as given.
	 * @param text text
	 * @param key key
	 */
	public static String insert(String text, int key)
	{
		return text;
	}
}
