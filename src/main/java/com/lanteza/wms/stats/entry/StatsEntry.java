package com.lanteza.wms.stats.entry;

import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;

// one statistics sample: its time and its integer fields (the subclasses name the fields; they turn Jackson's
// auto-detection off, so the sample is written to JSON through these two properties)
public class StatsEntry
{
	protected DateTime dateTime = null;
	/**
	 * Starts empty, so getFieldCount is 0 and toString prints only the time.
	 */
	protected int[] data = new int[0];

	public StatsEntry()
	{
	}

	public StatsEntry(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	@JsonProperty("dateTime")
	public DateTime getDateTime()
	{
		return dateTime;
	}

	public void setDateTime(DateTime dateTime)
	{
		this.dateTime = dateTime;
	}

	public int getFieldCount()
	{
		return data.length;
	}

	@JsonProperty("data")
	public int[] getFieldData()
	{
		return data;
	}

	public void setFieldData(int[] values)
	{
		// Keeps the caller's array itself, so later changes to that array show in this entry.
		data = values;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// A null dateTime prints as "null".
		sb.append(dateTime);
		for (int value : data)
			sb.append(' ').append(value);
		return sb.toString();
	}
}
