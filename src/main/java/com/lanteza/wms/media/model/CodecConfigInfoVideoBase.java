package com.lanteza.wms.media.model;

public abstract class CodecConfigInfoVideoBase implements ICodecConfigInfoVideo
{
	public int getNALUnitLen()
	{
		// Defaults to 0; a subclass may override this.
		return 0;
	}
}
