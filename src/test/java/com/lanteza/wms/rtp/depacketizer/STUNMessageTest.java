package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;

/**
 * Reading the attributes of a STUN message that carries more than one.
 */
public class STUNMessageTest
{
	private static byte[] request(boolean fingerprint)
	{
		STUNMessage message = new STUNMessage(STUNMessage.STUN_BINDING_REQUEST);
		message.addAttributeUsername("ab:cd");
		message.addAttributePriority(100);
		if (fingerprint)
			message.addAttributeFingerprint();
		return message.serialize();
	}

	@Test
	public void parseReadsEveryAttribute()
	{
		byte[] bytes = request(false);
		List<STUNMessageAttribute> attributes = STUNMessage.parseSTUNMessage(bytes, 0, bytes.length).getAttributes();
		assertEquals(2, attributes.size());
		assertEquals(STUNMessage.STUN_ATTR_USERNAME, attributes.get(0).getType());
		assertEquals("ab:cd", new String(attributes.get(0).getValue()));
		assertEquals(STUNMessage.STUN_ATTR_PRIORITY, attributes.get(1).getType());
	}

	@Test
	public void validityCheckReachesTheFingerprint()
	{
		byte[] bytes = request(true);
		bytes[bytes.length - 1] ^= 1; // a byte damaged on the way
		assertFalse(STUNMessage.isSTUNMessageValid(bytes, 0, bytes.length, "pass"));
	}
}
