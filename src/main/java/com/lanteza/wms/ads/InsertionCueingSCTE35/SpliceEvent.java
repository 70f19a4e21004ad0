package com.lanteza.wms.ads.InsertionCueingSCTE35;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * The event of a splice_insert() (isInsert) or of one splice_schedule() entry.
 */
public class SpliceEvent
{
	public static class Component
	{
		public int tag = 0;
		public SpliceTime spliceTime = null;
		public long utcSpliceTime = -1;
	}

	public long spliceEventId = -1;
	public boolean cancel = false;
	public boolean outOfNetwork = false;
	public boolean programSplice = false;
	public boolean hasDuration = false;
	public boolean spliceImmediate = false;
	public SpliceTime spliceTime = null;
	public long utcSpliceTime = -1;
	public List<Component> components = new ArrayList<Component>();
	public boolean autoReturn = false;
	public long breakDuration = -1;
	public int uniqueProgramId = -1;
	public int availNum = -1;
	public int availsExpected = -1;

	/**
	 * Reads from data's current position and advances it. A buffer that ends early throws
	 * BufferUnderflowException.
	 */
	public SpliceEvent(ByteBuffer data, boolean isInsert)
	{
		spliceEventId = data.getInt() & 0xFFFFFFFFL;
		cancel = (data.get() & 0x80) != 0;
		// A cancelled event consumes only the id and this byte; every other field keeps its
		// default.
		if (cancel)
			return;
		int flags = data.get() & 0xFF;
		outOfNetwork = (flags & 0x80) != 0;
		programSplice = (flags & 0x40) != 0;
		hasDuration = (flags & 0x20) != 0;
		spliceImmediate = isInsert && (flags & 0x10) != 0;
		if (programSplice)
		{
			// Schedule entries carry 32-bit UTC seconds. Insert carries a splice_time unless it is
			// immediate, in which case no time bytes follow.
			if (!isInsert)
				utcSpliceTime = data.getInt() & 0xFFFFFFFFL;
			else if (!spliceImmediate)
				spliceTime = new SpliceTime(data);
		}
		else
		{
			// There are 0 to 255 components, each led by its tag.
			int count = data.get() & 0xFF;
			for (int i = 0; i < count; i++)
			{
				Component c = new Component();
				c.tag = data.get() & 0xFF;
				if (!isInsert)
					c.utcSpliceTime = data.getInt() & 0xFFFFFFFFL;
				else if (!spliceImmediate)
					c.spliceTime = new SpliceTime(data);
				components.add(c);
			}
		}
		if (hasDuration)
		{
			int b = data.get() & 0xFF;
			autoReturn = (b & 0x80) != 0;
			// Bit 0 of b is the top bit of the 33-bit duration. For example, b = 0x81 followed by
			// 0x00000000 gives autoReturn true and a duration of 4294967296.
			breakDuration = ((long)(b & 0x01) << 32) | (data.getInt() & 0xFFFFFFFFL);
		}
		// These three fields are read even when the event has no duration.
		uniqueProgramId = data.getShort() & 0xFFFF;
		availNum = data.get() & 0xFF;
		availsExpected = data.get() & 0xFF;
	}

	public String toString()
	{
		return "id:" + spliceEventId + (cancel ? " cancel" : " out:" + outOfNetwork + " immediate:" + spliceImmediate
			+ (spliceTime != null ? " " + spliceTime : "") + (hasDuration ? " duration:" + breakDuration : ""));
	}
}
