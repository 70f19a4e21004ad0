package com.lanteza.wms.timedtext.cea608;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Captions to CEA-608 pop-on commands (as the converter factory's converter builds them for SCC/HLS output)
 * and back through the CEA-608 decoder.
 */
public class CEA608CaptionRoundTripTest
{
	@Test
	public void captionEncodesToPopOnCommandsAndDecodesBack()
	{
		List<TimedTextEntry> entries = new ArrayList<TimedTextEntry>();
		entries.add(new TimedTextEntry(1000, 3000, "\u00c4"));
		List<TimedTextCEA608> out = new TimedTextToCEA608Converter().convertTextCaptionsToCEA608(null, null, entries);
		assertEquals(2, out.size());

		CEA608Command[] commands = out.get(0).getCEA608Commands();
		assertEquals((short)0x142E, commands[0].command);	// ENM
		assertEquals((short)0x1420, commands[1].command);	// RCL
		assertEquals((short)0x1140, commands[2].command);	// PAC row 1
		assertEquals((short)0x1460, commands[3].command);	// PAC row 15, the caption's one line
		assertEquals((short)0x102F, commands[4].command);	// BAS
		assertEquals((short)0x4180, commands[5].command);	// fallback 'A', padded
		assertEquals((short)0x1330, commands[6].command);	// extended character
		assertEquals((short)0x142F, commands[commands.length - 1].command);	// EOC
		assertEquals((short)0x142C, out.get(1).getCEA608Commands()[1].command);	// clear: EDM

		CEA608ToTimedTextConverter decoder = new CEA608ToTimedTextConverter();
		decoder.setSkipParityWarnings(true);
		for (TimedTextCEA608 cc : out)
			decoder.processNext(cc);
		decoder.flush();
		List<String> texts = new ArrayList<String>();
		for (TimedTextEntry caption : decoder.getPendingCaptions())
			texts.add(caption.getText().trim());
		assertTrue(texts.toString(), texts.contains("\u00c4"));
	}
}
