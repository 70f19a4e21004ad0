package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.publish.StreamPlaylistTest.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MediaStreamMapTest
{
	@Test
	public void streamCreateIsNotifiedOnlyWhenTheStreamIsMade()
	{
		Host host = new Host(System.getProperty("java.io.tmpdir"));
		try
		{
			final List<IMediaStream> created = new ArrayList<IMediaStream>();
			host.streams.addMediaStreamListener(new IMediaStreamNotify()
			{
				public void onMediaStreamCreate(IMediaStream stream)
				{
					created.add(stream);
				}

				public void onMediaStreamDestroy(IMediaStream stream)
				{
				}
			});
			int index = host.streams.getNextStreamIndex();
			IMediaStream stream = host.streams.getStreamClientless(index, "");
			assertSame(stream, host.streams.getStreamClientless(index, ""));
			assertEquals(Arrays.asList(stream), created);
		}
		finally
		{
			host.shutdown();
		}
	}

	@Test
	public void sentMessagesReachTheCallbacksAsDataMessages()
	{
		Host host = new Host(System.getProperty("java.io.tmpdir"));
		try
		{
			MediaStream stream = (MediaStream)host.streams.getStreamClientless(host.streams.getNextStreamIndex(), "");
			final List<Integer> types = new ArrayList<Integer>();
			stream.registerCallback("onCue", new IMediaStreamCallback()
			{
				public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
				{
					types.add(function.getType());
				}
			});
			stream.send("onCue", "a");
			stream.sendAMF3("onCue", "b");
			// AMF0 and AMF3 data messages
			assertEquals(Arrays.asList(18, 15), types);
		}
		finally
		{
			host.shutdown();
		}
	}
}
