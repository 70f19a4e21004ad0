package com.lanteza.wms.stats.database.file;

// an atom's id and the size of its body; filePointer is where the body starts
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	/**
	 * Defaults stay null, 0 and 0 until a header is read into this object.
	 */
	public long filePointer = 0;
}
