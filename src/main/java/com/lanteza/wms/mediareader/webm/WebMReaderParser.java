package com.lanteza.wms.mediareader.webm;

import java.nio.charset.StandardCharsets;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

// Matroska/WebM track entry parsing (Tracks 0x1654AE6B, TrackEntry 0xAE)
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAE;

	// parses the track entries (or a Tracks element) up to the buffer's end (which bounds the parse, not length)
	public static void parseTracks(WebMRandomAccessReaderBuffer rab, WebMReaderContext context, int length)
	{
		int end = rab.getEnd();
		while (rab.getPosition() < end)
		{
			// The loop condition already excludes the -1 that readId returns at the end.
			long id = rab.readId();
			long size = rab.readSize();
			// An unknown size (-1) runs to the buffer end. A known size is clamped to end, so a
			// size that overruns cannot move the position past the buffer.
			int dataEnd = size < 0 ? end : (int)Math.min(end, rab.getPosition() + size);
			// Tracks is a container. The loop continues without skipping it, so its TrackEntry
			// children are read by this same loop.
			if (id == ID_TRACKS)
				continue;
			if (id == ID_TRACKENTRY)
				parseTrackEntry(rab, context.getParserListener(), dataEnd);
			// Any other element is skipped by its size. This also realigns after parseTrackEntry.
			rab.setPosition(dataEnd);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer rab, WebMReaderParserNotifyBase listener, int end)
	{
		long trackUID = 0, defaultDuration = 0;
		byte[] timecodeScale = null, codecPrivate = null;
		String name = null, language = null;
		while (rab.getPosition() < end)
		{
			long id = rab.readId();
			// Child sizes are taken as known and cast to int.
			int size = (int)rab.readSize();
			int dataEnd = rab.getPosition() + size;
			// IDs are the Matroska TrackUID, DefaultDuration, TrackTimecodeScale, Name, Language,
			// CodecPrivate, Video and Audio elements.
			if (id == 0x73C5)
				trackUID = rab.readUnsigned(size);
			else if (id == 0x23E383)
				defaultDuration = rab.readUnsigned(size);
			else if (id == 0x23314F)
				timecodeScale = rab.readBytes(size);
			else if (id == 0x536E)
				name = new String(rab.readBytes(size), StandardCharsets.UTF_8);
			else if (id == 0x22B59C)
				language = new String(rab.readBytes(size), StandardCharsets.UTF_8);
			else if (id == 0x63A2)
				codecPrivate = rab.readBytes(size);
			else if (id == 0xE0)
				parseVideo(rab, listener, dataEnd);
			else if (id == 0xE1)
				parseAudio(rab, listener, dataEnd);
			// Moves to the child's end whatever the branch consumed, so unhandled or partly read
			// children are skipped.
			rab.setPosition(dataEnd);
		}
		// Called once per entry, after onTrackVideo/onTrackAudio for that entry. Absent fields
		// stay 0 or null, and trackOffset is always 0.
		listener.onTrack(trackUID, 0, timecodeScale, defaultDuration, name, language, codecPrivate);
	}

	private static void parseVideo(WebMRandomAccessReaderBuffer rab, WebMReaderParserNotifyBase listener, int end)
	{
		long interlace = 0, stereo = 0, width = 0, height = 0;
		// Index 0 holds DisplayWidth (0x54B0), 1 holds DisplayHeight (0x54BA) and 2 holds
		// DisplayUnit (0x54B2). Absent ones stay 0.
		long[] display = new long[3];
		double frameRate = 0;
		boolean colour = false;
		while (rab.getPosition() < end)
		{
			long id = rab.readId();
			int size = (int)rab.readSize();
			int dataEnd = rab.getPosition() + size;
			if (id == 0x9A)
				interlace = rab.readUnsigned(size);
			else if (id == 0x53B8)
				stereo = rab.readUnsigned(size);
			else if (id == 0xB0)
				width = rab.readUnsigned(size);
			else if (id == 0xBA)
				height = rab.readUnsigned(size);
			else if (id == 0x54B0)
				display[0] = rab.readUnsigned(size);
			else if (id == 0x54BA)
				display[1] = rab.readUnsigned(size);
			else if (id == 0x54B2)
				display[2] = rab.readUnsigned(size);
			else if (id == 0x2383E3)
				frameRate = rab.readFloat(size);
			else if (id == 0x55B0)
				colour = true;
			rab.setPosition(dataEnd);
		}
		listener.onTrackVideo(interlace, stereo, width, height, display, frameRate, colour);
	}

	private static void parseAudio(WebMRandomAccessReaderBuffer rab, WebMReaderParserNotifyBase listener, int end)
	{
		double rate = 0, outputRate = 0;
		// When no Channels element is present, 1 is reported. Absent rates and bit depth stay 0.
		long channels = 1, bitDepth = 0;
		while (rab.getPosition() < end)
		{
			long id = rab.readId();
			int size = (int)rab.readSize();
			int dataEnd = rab.getPosition() + size;
			if (id == 0xB5)
				rate = rab.readFloat(size);
			else if (id == 0x78B5)
				outputRate = rab.readFloat(size);
			else if (id == 0x9F)
				channels = rab.readUnsigned(size);
			else if (id == 0x6264)
				bitDepth = rab.readUnsigned(size);
			rab.setPosition(dataEnd);
		}
		listener.onTrackAudio(rate, outputRate, channels, bitDepth);
	}
}
