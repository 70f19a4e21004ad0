package com.lanteza.util;

/*
 * Array helpers: the commons-lang ones, plus a null safe length.
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils
{
	public static int length(byte[] array)
	{
		// null counts as an empty array, so callers need no null check.
		return array == null ? 0 : array.length;
	}
}
