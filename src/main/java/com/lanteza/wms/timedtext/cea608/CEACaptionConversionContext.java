package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

/**
 * A VHost's character replacements applied before text is encoded as CEA-608.
 */
public class CEACaptionConversionContext
{
	/**
	 * Keyed by the source character. An entry whose replacement is null leaves that character
	 * unchanged when it is encoded.
	 */
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
