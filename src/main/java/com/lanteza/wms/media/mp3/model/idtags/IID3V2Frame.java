package com.lanteza.wms.media.mp3.model.idtags;

// one ID3v2 frame
public interface IID3V2Frame
{
	// frame size in bytes, header included
	public int getSize();

	/**
	 * Writes the whole frame at pos; getSize bytes must be free there.
	 */
	public int serialize(byte[] buff, int pos);

	// key of the frame in a frame map
	public String getMapIdStr();
}
