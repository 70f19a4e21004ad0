package com.lanteza.wms.drm.playready;

/**
 * The protection system header of a protected file: system id and its data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	/**
	 * The system id as a GUID string (8-4-4-4-12 hex digits).
	 */
	public String getSystemIdAsString()
	{
		// A null id gives null. Dashes go before bytes 4, 6, 8 and 10, so a 16 byte id gives
		// 8-4-4-4-12 lower-case hex in stored byte order. Shorter ids give fewer groups.
		if (systemId == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02x", systemId[i] & 0xff));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
