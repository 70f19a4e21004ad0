package com.lanteza.wms.rtp.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.JSON;

import org.junit.Test;

/**
 * The settings an RTP stream takes from its stream context.
 */
public class RTPStreamTest
{
	@Test
	public void contextLoadsIntegerManagedDeliverySettingsFromJSON() throws Exception
	{
		RTPStreamContext context = new RTPStreamContext();
		// a stream's JSON settings, under the key the context reads
		context.loadSettings(new JSON("{\"\": 250}"));
		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryDelay.get(-1));
		assertEquals(Integer.valueOf(250), context.udpManagedDeliveryCount.get(-1));
	}
}
