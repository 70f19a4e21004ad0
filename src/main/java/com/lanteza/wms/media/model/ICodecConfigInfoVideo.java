package com.lanteza.wms.media.model;

/**
 * Read-only view of a decoded video configuration, as returned by CodecConfigInfoUtils.
 */
public interface ICodecConfigInfoVideo
{
	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public double getFrameRate();

	public int getProfile();

	public int getLevel();

	public int getCodec();

	public int getNALUnitLen();
}
