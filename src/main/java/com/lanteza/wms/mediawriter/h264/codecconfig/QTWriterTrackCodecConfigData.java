package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

// data track sample descriptions: one entry per data type
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public int getItemCount()
	{
		return dataTypes.size();
	}

	/**
	 * Checks length only. Null or fewer than 16 bytes returns 0, which callers read as a failed
	 * parse; otherwise it returns 16. Nothing is stored.
	 */
	@Override
	public int parse(byte[] data)
	{
		if (data == null || data.length < 16)
			return 0;
		return 16;
	}

	/**
	 * Equality rests on the data type list alone, and hashCode below agrees.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof QTWriterTrackCodecConfigData && dataTypes.equals(((QTWriterTrackCodecConfigData)obj).dataTypes);
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}
