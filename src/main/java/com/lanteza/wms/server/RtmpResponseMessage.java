package com.lanteza.wms.server;

import com.lanteza.util.IFasterByteArrayOutputStream;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

/**
 * The response to one request of a session: RTMP bytes, or an HTTP/RTSP response (status, headers, body).
 * The body is the in-memory buffer getOutputStream() returns.
 */
public class RtmpResponseMessage
{
	private String vhostName = null;
	private int clientId = -1;
	private String protocolStr = null;
	/**
	 * 200 unless set; responseSet records whether a code, a header or minimal headers were set.
	 */
	private int responseCode = 200;
	private boolean responseSet = false;
	/**
	 * Insertion order is kept, so headers are written in the order they were set.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private IFasterByteArrayOutputStream body = new IFasterByteArrayOutputStream();
	/**
	 * -1 means no forced length; the body size is used instead.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	private boolean sendBody = true;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseSet = true;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public void setHeader(String name, String value)
	{
		headers.put(name, value);
		responseSet = true;
	}

	public void removeHeader(String name)
	{
		// Unlike setHeader, removing a header does not mark the response as set.
		headers.remove(name);
	}

	// drops all headers: the encoder then writes only the status line and the content length
	public void initHeadersMinimal()
	{
		headers.clear();
		responseSet = true;
	}

	public IFasterByteArrayOutputStream getOutputStream()
	{
		return body;
	}

	// the body as a list of buffers (one buffer here)
	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		// An empty body gives an empty list, not one empty buffer.
		if (body.size() > 0)
			list.add(getBody());
		return list;
	}

	public int getBodyLength()
	{
		return body.size();
	}

	public ByteBuffer getBody()
	{
		return ByteBuffer.wrap(body.toByteArray());
	}

	public void clearBody()
	{
		body.reset();
	}

	public int getContentLength()
	{
		// A forced length wins over the body; e.g. forced 10 with 4 body bytes reports 10.
		return forcedContentLength >= 0 ? (int)forcedContentLength : getBodyLength();
	}

	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public void setForcedContentLength(int forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public int getHeaderSize()
	{
		// Measured by formatting the header without writing it anywhere.
		return RtmpResponseEncoder.outputHeader(this, null);
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	// valid once a code, headers or a body were set: an idle pass that set none writes nothing
	public boolean isResponseValid()
	{
		return responseSet || body.size() > 0;
	}

	public void addResponseListener(IResponseListener listener)
	{
		responseListeners.add(listener);
	}

	public void notifyResponseStart()
	{
		// Iterating a copy lets a listener add listeners while it is being notified.
		for (IResponseListener listener : new ArrayList<IResponseListener>(responseListeners))
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : new ArrayList<IResponseListener>(responseListeners))
			listener.onResponseWriteStop(this);
	}
}
