package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterList;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// stand-in for an interface: answers with the given values by method name, else with defaults
	@SuppressWarnings("unchecked")
	private static <T> T standIn(Class<T> type, final String name, final Object value)
	{
		// Primitive returns get false or zero because a proxy cannot unbox null.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals(name))
				return value;
			Class<?> r = method.getReturnType();
			if (r == boolean.class)
				return false;
			if (r == int.class)
				return 0;
			if (r == long.class)
				return 0L;
			return null;
		});
	}

	// the recording stream: its output file, and an application instance to tell when the write completes
	private static IMediaStream stream(File file)
	{
		// The name "" matches no method, so the application instance answers only with defaults.
		MediaStreamMap streams = new MediaStreamMap(standIn(IApplicationInstance.class, "", null));
		final IMediaStream fileStream = standIn(IMediaStream.class, "getStreamFileForWrite", file);
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class },
				(proxy, method, args) -> method.getName().equals("getStreams") ? streams : method.invoke(fileStream, args));
	}

	@Test
	public void writesPacketsThatReadBack() throws Exception
	{
		File file = new File(tmp.getRoot(), "rec.flv");
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IMediaWriter writer = MediaWriterFactory.getInstance(writers, "flv", stream(file));

		List<Object> audio = new ArrayList<Object>(), video = new ArrayList<Object>(), data = new ArrayList<Object>();
		List<Object> audioTC = new ArrayList<Object>(), videoTC = new ArrayList<Object>(), dataTC = new ArrayList<Object>();
		for (int i = 0; i < 5; i++)
		{
			audio.add(ByteBuffer.wrap(new byte[] { 0x2f, 1, 2, 3 }));
			// Absolute times are 0, 26, 52, 78, 104 for audio and 0, 33, 66, 99, 132 for video.
			audioTC.add(Long.valueOf(i == 0 ? 0L : 26L)); // timecodes are deltas
			// 0x12 marks a key frame and 0x22 an inter frame, both with codec id 2.
			video.add(ByteBuffer.wrap(new byte[] { (byte)(i == 0 ? 0x12 : 0x22), 5, 6 }));
			videoTC.add(Long.valueOf(i == 0 ? 0L : 33L));
		}
		writer.writePackets(audio, video, data, audioTC, videoTC, dataTC, null, true, true);

		// read the file back: header, then tags (type, size, timestamp) each followed by the previous tag size
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertEquals("FLV", new String(bytes, 0, 3, "ISO-8859-1"));
		// Bytes 5 to 8 hold the header length. Adding 4 skips the first previous tag size.
		int pos = ((bytes[5] & 0xff) << 24 | (bytes[6] & 0xff) << 16 | (bytes[7] & 0xff) << 8 | (bytes[8] & 0xff)) + 4;
		StringBuilder tags = new StringBuilder();
		while (pos + 11 <= bytes.length)
		{
			int type = bytes[pos];
			int size = (bytes[pos + 1] & 0xff) << 16 | (bytes[pos + 2] & 0xff) << 8 | (bytes[pos + 3] & 0xff);
			// The low 24 bits come first, and byte 7 supplies the upper 8 bits.
			int ts = (bytes[pos + 4] & 0xff) << 16 | (bytes[pos + 5] & 0xff) << 8 | (bytes[pos + 6] & 0xff) | (bytes[pos + 7] & 0xff) << 24;
			// Skips empty tags and type 18 script data, so only media tags are compared.
			if (size > 0 && type != 18)
				tags.append(type).append('@').append(ts).append(' ');
			pos += 11 + size + 4;
		}
		// The last tag ends exactly at the end of the file.
		assertEquals(bytes.length, pos);
		// Tags come in timestamp order. At 0 the video tag precedes the audio tag.
		assertEquals("9@0 8@0 8@26 9@33 8@52 9@66 8@78 9@99 8@104 9@132 ", tags.toString());
		// The duration is the last timestamp, the video tag at 132.
		assertEquals(132, writer.getDuration());
	}
}
