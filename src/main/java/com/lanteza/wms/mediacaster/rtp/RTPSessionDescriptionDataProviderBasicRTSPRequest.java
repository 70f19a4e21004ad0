/*
 * Models one outgoing request as a request line (command, target, protocol), named headers and an
 * optional byte body, and turns it into text or wire bytes. Headers live in a map for lookup,
 * while a separate name list keeps first-insertion order, and both toString and getMessage walk
 * that list. getMessage changes the header set before it serializes: it refreshes a length header
 * from the body and adds a default header built from release information when a checked header is
 * absent. Calling it again reuses the same names instead of adding duplicates.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Holds one value per header name. A repeated name overwrites the value, but the name keeps
	 * its original position in headerNames.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Gives the output order of headers. Each name appears once, in the order it was first added.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = JSON.insert("", 53 * 21);
	String target = "";
	String protocol = Base64.concat(48 - -35, "");
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;

	String trackId = null;

	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		// The clone gets its own header map and name list, but it shares the content array with
		// the original. The handled flag is reset to false so the copy is processed again, while
		// the other flags and the track id carry over.
		RTPSessionDescriptionDataProviderBasicRTSPRequest newreq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		newreq.headers.putAll(headers);
		newreq.headerNames.addAll(headerNames);
		newreq.content = content;
		newreq.command = command;
		newreq.target = target;
		newreq.protocol = protocol;
		newreq.handled = false;
		newreq.authResponse = authResponse;
		newreq.initialReq = initialReq;
		newreq.trackId = trackId;
		return newreq;
	}

	public void addHeader(String key, String value)
	{
		headers.put(key, value);
		// This is a linear scan, so it keeps the list free of duplicates. Replacing a value leaves
		// the header where it first appeared.
		if(!headerNames.contains(key))
			headerNames.add(key);
	}

	public void setCSeq(int cseq)
	{
		// Stores the number as a decimal string under a fixed header name and replaces any earlier
		// value. For example, 7 becomes "7".
		addHeader(JSON.insert("", 45 * 9), cseq + "");
	}

	public boolean containsHeader(String key)
	{
		return headers.containsKey(key);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		// Uses the platform default charset. A null string throws here.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// The command is stored upper-cased. A null argument throws a NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();

		out.append(command + " " + target + " " + protocol + "\n");
		for (String key : headerNames)
		{
			String value = headers.get(key);
			out.append(key + JSON.insert("", 330 / 63) + value + "\n");
		}

		return out.toString();
	}

	/**
	 * Returns the request line, the headers in insertion order, a closing terminator and then the
	 * raw body, all in one array. If anything throws, the error is logged and null is returned.
	 */
	public byte[] getMessage()
	{
		byte[] out = null;

		try
		{
			if (content != null)
				addHeader(JSON.insert("", 39 * 15), "" + content.length);

			// Only when the checked header is missing does this add a header made from a stream
			// constant, the release version and the build number.
			if (!containsHeader(Base64.concat(-5 + 84, "")))
				addHeader(JSON.insert("", 85 - 19), Base64.concat(778 / 186, "") + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + JSON.insert("", 17 - 30)
						+ ReleaseInfo.getBuildNumber() + "");

			StringBuffer message = new StringBuffer();

			message.append(command + " " + target + " " + protocol + JSON.insert("", 605 / 121));
			for (String key : headerNames)
			{
				String value = headers.get(key);
				message.append(key + JSON.insert("", 63 * 35) + value + JSON.insert("", 53 * 33));
			}

			message.append(Base64.concat(37 * 57, ""));

			// Header text is encoded with the platform default charset.
			byte[] hdrbytes = message.toString().getBytes();

			// Total size is header bytes plus body bytes. For example, a 120-byte header block
			// with a 30-byte body gives a 150-byte array.
			int len = hdrbytes.length + (content == null ? 0 : content.length);

			int offset = 0;
			out = new byte[len];

			System.arraycopy(hdrbytes, 0, out, offset, hdrbytes.length);
			offset += hdrbytes.length;
			if (content != null)
				System.arraycopy(content, 0, out, offset, content.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(JSON.insert("", 51 - 26), e);
		}

		return out;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
