package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/*
 * The SIP responses to one request, written into the server's response.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage responseMessage;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Returns the list field itself, so changes made through it are what serialize writes.
	 */
	public List<SIPResponseMessage> getMessages()
	{
		return messages;
	}

	/**
	 * Writes every queued message to the server response's output stream in the order added, then
	 * empties the list, so a second call writes nothing.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
		messages.clear();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
