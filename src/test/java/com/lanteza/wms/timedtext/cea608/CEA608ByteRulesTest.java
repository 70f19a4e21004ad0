package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CEA608ByteRulesTest
{
	@Test
	public void parityIsOdd()
	{
		assertEquals((byte)0x94, ClosedCaptionCEA608Utils.calcParity((byte)0x14));
		assertEquals((byte)0x20, ClosedCaptionCEA608Utils.calcParity((byte)0x20));
		assertTrue(ClosedCaptionCEA608Utils.checkParity((short)0x9420));
		assertFalse(ClosedCaptionCEA608Utils.checkParity((short)0x1420));
	}

	@Test
	public void charactersMapToBasicSpecialAndExtendedSets()
	{
		assertArrayEquals(new byte[] {'A'}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "A", 0, null, 0));
		assertArrayEquals(new byte[] {0x5C}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00e9", 0, null, 0));
		assertArrayEquals(new byte[] {0x19, 0x30}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00ae", 0, null, 1));
		assertArrayEquals(new byte[] {'A', 0x13, 0x30}, ClosedCaptionCEA608Utils.charUTF8ToCAE608(null, "\u00c4", 0, null, 0));
		assertEquals(Character.valueOf('\u00e9'), ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short)0x5C));
		assertEquals(Character.valueOf('\u00c4'), ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1B30));
		assertNull(ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8((short)0x1420));
	}

	@Test
	public void preambleAddressCodeGivesRowAndIndent()
	{
		PreambleAddressCode pac = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x9454));
		assertEquals(14, pac.row);
		assertEquals(8, pac.column);
		pac = PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x196F));
		assertEquals(1, pac.channel);
		assertEquals(2, pac.row);
		assertTrue(pac.italics);
		assertTrue(pac.underline);
		assertNull(PreambleAddressCode.getPreambleAddressCode(new CEA608Command((short)0, (short)0x1420)));
	}
}
