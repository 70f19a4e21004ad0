package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to a media caster stream name.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	/**
	 * Defaults: playStart 0 and playLen -1. Callers fill the public fields directly.
	 */
	public double playLen = -1;
	public int playTransition = 0;
}
