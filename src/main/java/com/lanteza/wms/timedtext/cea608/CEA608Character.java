package com.lanteza.wms.timedtext.cea608;

/**
 * One cell of a caption display row.
 */
public class CEA608Character
{
	/**
	 * Null means an empty cell, and toString then gives an empty string.
	 */
	private Character character = null;

	public void drawCharacter(Character c)
	{
		this.character = c;
	}

	public Character getCharacter()
	{
		return character;
	}

	@Override
	public String toString()
	{
		return character == null ? "" : character.toString();
	}
}
