package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses (or server requests) answering one received request; serialize() writes them in order
 * into the connection's response, which the server handler then sends.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();
	private boolean didClose = false;

	public RTSPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public RtmpResponseMessage getRtmpResponse()
	{
		return rtmpResponse;
	}

	public synchronized void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public synchronized List<RTSPResponseMessage> getMessages()
	{
		// Returns a copy, so a caller can iterate while other threads keep adding messages.
		return new ArrayList<RTSPResponseMessage>(messages);
	}

	public synchronized int getMessageCount()
	{
		return messages.size();
	}

	// the connection is closed once the responses are sent
	public void setIsDidClose(boolean didClose)
	{
		// The flag is also set on the underlying response when there is one, so the close is
		// carried with it.
		this.didClose = didClose;
		if (rtmpResponse != null)
			rtmpResponse.setDidClose(didClose);
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public synchronized void serialize()
	{
		// Needs a non-null response; messages are written in the order they were added.
		for (RTSPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

	@Override
	public synchronized String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
