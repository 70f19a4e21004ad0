package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.HTTPStreamerTestKit;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

// HDS VOD: caption data packets put among a chunk's media packets
public class MediaReaderH264SanJoseTest
{
	@Test
	public void captionsGoBeforeFirstPacketAtOrAfterTheirCueTime() throws Exception
	{
		TimedTextAMFDataSet captions = new TimedTextAMFDataSet();
		captions.add(new TimedTextAMF(150, 1000, "one", "onTextData", "eng"));
		captions.add(new TimedTextAMF(250, 1000, "two", "onTextData", "eng"));
		Map<String, Object> provider = new HashMap<String, Object>();
		provider.put("getTimedTextAMF", captions);

		MediaReaderH264SanJose reader = new MediaReaderH264SanJose()
		{
			{
				captionsDelegate = HTTPStreamerTestKit.fake(IVODTimedTextDelegate.class, new HashMap<String, Object>());
			}
		};
		Field amfCaptionProvider = MediaReaderH264SanJose.class.getDeclaredField("amfCaptionProvider");
		amfCaptionProvider.setAccessible(true);
		amfCaptionProvider.set(reader, HTTPStreamerTestKit.fake(ITimedTextProviderAMF.class, provider));

		List<MediaReaderH264Packet> packets = new ArrayList<MediaReaderH264Packet>();
		for (long timecode = 0; timecode <= 300; timecode += 100)
			packets.add(new MediaReaderH264Packet(HTTPStreamerTestKit.videoFrame(timecode, timecode == 0, 10), timecode * 90, -1, 5, timecode == 0));
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		chunk.timecodeDuration = 400;

		reader.insertCaptions(packets, chunk);

		StringBuilder order = new StringBuilder();
		for (MediaReaderH264Packet packet : packets)
			order.append(packet.getPacketType()).append('@').append(packet.getTimecode()).append(' ');
		assertEquals("9@0 9@100 18@150 9@200 18@250 9@300 ", order.toString());
	}
}
