package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getCodecId();

	public void setCodecId(int codecId);

	public byte[] getCodecConfig();

	public int getSerializeSize();

	/**
	 * The buffer needs getSerializeSize bytes free from index.
	 */
	public int serialize(byte[] buf, int index);
}
