package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// an ID3v2 tag, then 38 MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each)
	private File writeMP3() throws Exception
	{
		File file = tmp.newFile("song.mp3");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// ID3v2.4 header with no flags and a synchsafe size of 20, followed by the 20-byte tag
			// body.
			out.write(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, 0, 20 });
			out.write(new byte[20]);
			for (int i = 0; i < 38; i++)
			{
				byte[] frame = new byte[417];
				// 0xFFFB means sync, MPEG-1 layer III, no CRC. 0x90 means 128 kbit/s at 44.1 kHz
				// with no padding, so a frame is 144*128000/44100 = 417 bytes.
				frame[0] = (byte)0xff;
				frame[1] = (byte)0xfb;
				frame[2] = (byte)0x90;
				frame[3] = 0x44;
				// Numbers the frame so a packet can be traced back to its frame.
				frame[4] = (byte)i;
				out.write(frame);
			}
		}
		return file;
	}

	@Test
	public void readsFramesFromTheReaderListsMP3Reader() throws Exception
	{
		File file = writeMP3();
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("mp3", new MediaReaderItem("mp3", MediaReaderMP3.class.getName()));

		IMediaReader reader = MediaReaderFactory.getInstance(null, readers, "mp3");
		reader.init(null, null, "mp3", file.getParent(), file.getName());
		reader.open(file.getParent(), file.getName());
		assertTrue(reader.isOpen());
		// 38 frames of 1152 samples at 44.1 kHz is 992 ms.
		assertEquals(38 * 1152 * 1000L / 44100, reader.getDuration());

		// seek to half a second: the frame holding it, 19 frames in
		PlaylistSeekResult seek = reader.seek(500, 3);
		// Each frame lasts 26.1 ms, so 500 ms falls in frame 19, which starts at 496 ms.
		assertEquals(19 * 1152 * 1000L / 44100, seek.getResultTimecode());
		reader.setStreamPosition(seek.getStreamPos());

		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
		reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), results, new long[8], null);
		// Frames 19 to 37 are 19 packets, and the last one hits the end.
		assertEquals(19, packets.size());
		assertTrue(results.isHitEnd());
		AMFPacket first = packets.get(0);
		assertEquals(8, first.getType());
		assertEquals(1 + 417, first.getSize());
		// 0x2f is the FLV audio tag byte: MP3, 44 kHz, 16-bit, stereo.
		assertEquals(0x2f, first.getData()[0] & 0xff);
		// Frame byte 4 sits after the one-byte tag header, so this packet holds frame 19.
		assertEquals(19, first.getData()[5]);
		assertEquals(seek.getResultTimecode(), first.getAbsTimecode());
		reader.close();
	}

	@Test
	public void continuationChunksRepeatTheExtendedTimestamp() throws Exception
	{
		// the reader sends each frame through the RTMP chunker: past 0xffffff ms the timestamp goes in the
		// extended field, after every chunk's header
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = ResponseFunction.writeChunks(out, 4, 8, 1, 0x1000000L, new byte[200], 128);
		byte[] b = out.toByteArray();
		// Type 0 header (12 bytes), extended timestamp (4), 128 bytes of body, then a 1-byte type
		// 3 header, the extended timestamp again (4) and the remaining 72 bytes.
		assertEquals(12 + 4 + 128 + 1 + 4 + 72, b.length);
		assertEquals(b.length, sent);
		// 0xc4 is a type 3 header on chunk stream 4. The byte after it starts the repeated
		// timestamp 0x01000000.
		assertEquals(0xc4, b[16 + 128] & 0xff);
		assertEquals(1, b[16 + 128 + 1]);
	}
}
