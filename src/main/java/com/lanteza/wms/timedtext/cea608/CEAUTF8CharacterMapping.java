/*
 * Pairs a source character with its replacement, exposes only the replacement, and formats both as
 * numeric codes and characters in toString.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEAUTF8CharacterMapping
{
	private Character source;
	private Character replacement;
	
	public CEAUTF8CharacterMapping(Character original, Character replacement)
	{
		this.source = original;
		this.replacement = replacement;
	}
	
	public Character getReplacement()
	{
		return replacement;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.concat(461 / 66, ""), (int)source, source, (int)replacement, replacement);
	}

}
