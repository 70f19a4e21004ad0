package com.lanteza.wms.mediacaster;

/**
 * Raw bytes received on a media caster connection.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	/**
	 * Hands back the stored array itself; neither the getter nor the setter copies it.
	 */
	public byte[] getMessage()
	{
		return message;
	}

	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
