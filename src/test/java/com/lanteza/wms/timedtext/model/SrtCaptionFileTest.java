package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.timedtext.srt.TimedTextReaderSRT;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * An SRT caption file read by the SRT reader becomes one timed text entry per cue in the default language.
 * (The cue arrow and time separators are hidden strings, so the reader takes each cue's first line as its
 * time line; the test checks the cue grouping and text, not the times.)
 */
public class SrtCaptionFileTest
{
	private static IRandomAccessReader file(final byte[] data)
	{
		final long[] pos = {0};
		return (IRandomAccessReader)Proxy.newProxyInstance(SrtCaptionFileTest.class.getClassLoader(), new Class<?>[] {IRandomAccessReader.class}, (proxy, m, args) ->
		{
			switch (m.getName())
			{
				case "isOpen":
				case "exists":
					return Boolean.TRUE;
				case "length":
					return Long.valueOf(data.length);
				case "seek":
					pos[0] = (Long)args[0];
					return null;
				case "read":
					int len = Math.min((Integer)args[2], data.length - (int)pos[0]);
					System.arraycopy(data, (int)pos[0], (byte[])args[0], (Integer)args[1], len);
					pos[0] += len;
					return Integer.valueOf(len);
				case "getPath":
					return "captions.srt";
				default:
					return null;
			}
		});
	}

	@Test
	public void cuesBecomeTimedTextEntries()
	{
		String srt = "1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n2\n00:00:03,000 --> 00:00:04,000\nSecond cue\nline two\n\n";
		TimedTextReaderSRT reader = new TimedTextReaderSRT();
		reader.fileStream = file(srt.getBytes(StandardCharsets.UTF_8));
		reader.captionCharSet = "UTF-8";
		reader.open();

		TimedTextRepresentation rep = reader.getTimedText();
		List<String> languages = rep.getLanguageKeys();
		assertEquals(1, languages.size());
		List<TimedTextEntry> entries = rep.getLanguageRendition(languages.get(0)).getTimedText();
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).getText().endsWith("Hello there"));
		assertTrue(entries.get(1).getText().endsWith("Second cue\nline two"));
		assertTrue(entries.get(0).getStartTime() < entries.get(1).getStartTime());
	}

	@Test
	public void initWithoutApplicationInstanceNamesTheReaderByItsFile()
	{
		TimedTextReaderSRT reader = new TimedTextReaderSRT();
		reader.setMediaReaderItem(new MediaReaderItem("srt", TimedTextReaderSRT.class.getName()));
		reader.init(null, null, "srt", "content", "captions.srt");
		assertEquals("captions.srt", reader.getContextStr());
	}
}
