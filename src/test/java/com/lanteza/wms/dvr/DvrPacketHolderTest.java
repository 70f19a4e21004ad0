package com.lanteza.wms.dvr;

import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

public class DvrPacketHolderTest
{
	private static DvrPacketHolder holder(AMFPacket packet, long timecode)
	{
		return new DvrPacketHolder(packet, 9, 7, false, timecode, timecode * 90);
	}

	@Test
	public void firstPacketOfNestedGroupIsFirstOfFirstSubgroup()
	{
		AMFPacket first = new AMFPacket(9, 1, 1);
		AMFPacket second = new AMFPacket(9, 1, 1);
		DvrPacketHolder subgroup = new DvrPacketHolder();
		subgroup.addHolder(holder(first, 0));
		subgroup.addHolder(holder(second, 40));
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(subgroup);
		group.addHolder(holder(new AMFPacket(9, 1, 1), 80));

		assertSame(first, DvrPacketHolder.getFirstPacket(group));
	}
}
