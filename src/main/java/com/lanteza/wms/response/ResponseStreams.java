package com.lanteza.wms.response;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Played streams that have media ready for a client; output lets each player write it.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		// A stream is queued once, however many times it is added before output.
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return !streams.isEmpty();
	}

	public synchronized int output(OutputStream out, Client client)
	{
		int written = 0;
		for (IMediaStream stream : streams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				written += player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		}
		// All queued streams are dropped after one pass, including those without a player. A
		// stream must be added again to be written again.
		streams.clear();
		return written;
	}
}
