package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one socket session of a host port: its protocol, open/closed state, the headers of the request being
 * decoded, queued messages, leftover bytes and the RTSP/HTTP streaming sessions bound to it.
 */
public class RtmpSessionInfo
{
	private boolean ssl = false;
	private String name = null;
	private int protocol = 0;
	/**
	 * -1 until a client id is assigned with setClientId.
	 */
	private int clientId = -1;
	private boolean open = false;
	private boolean closed = false;
	private boolean idleRunning = false;
	private boolean didNotifySessionOpen = false;
	private boolean closeOnIdle = false;
	private int inHandler = 0;
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private String ipAddress = null;
	private String localIpAddress = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;

	// headers of the request being decoded
	private int headerLength = 0;
	private int contentLength = 0;
	private String path = "";
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private RtmpChunkedInfo chunkedInfo = null;
	private boolean chunkedMsgDone = false;

	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 0;
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * -1 in both means no bytes-to-write sample has been recorded yet.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;

	public RtmpSessionInfo(boolean ssl, String name)
	{
		this.ssl = ssl;
		this.name = name;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getName()
	{
		return name;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	// handler re-entry count: messages arriving while one is handled are queued
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	/**
	 * Messages come out oldest first; returns null on an empty queue instead of throwing, so
	 * callers can drain until null.
	 */
	public Object getFirstMessageQueue()
	{
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getLocalIpAddress()
	{
		return localIpAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Becomes false again after resetHeader sets the length back to 0.
	 */
	public boolean gotHeader()
	{
		return headerLength > 0;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	// bytes of the whole request: headers and content
	public int getReqSize()
	{
		// Example: 120 header bytes and 500 content bytes make a 620-byte request.
		return headerLength + contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public boolean inChunkedMessage()
	{
		return chunkedInfo != null;
	}

	public RtmpChunkedInfo getChunkedInfo()
	{
		return chunkedInfo;
	}

	/**
	 * A new chunked message starts not done, so a done flag left from the previous one cannot
	 * clear it at the next resetHeader.
	 */
	public void setChunkedInfo(RtmpChunkedInfo chunkedInfo)
	{
		this.chunkedInfo = chunkedInfo;
		this.chunkedMsgDone = false;
	}

	public void setChunkedMsgDone(boolean chunkedMsgDone)
	{
		this.chunkedMsgDone = chunkedMsgDone;
	}

	// called once a request was handed on: clears its headers, and the chunked state once the last chunk is in
	public void resetHeader()
	{
		// Resets to the same values the fields start with: empty strings, but null user agent and
		// protocol.
		headerLength = 0;
		contentLength = 0;
		path = "";
		userAgent = null;
		protocolStr = null;
		contentType = "";
		accept = "";
		method = "";
		// Between chunks the chunked info survives each reset; it is dropped only after
		// setChunkedMsgDone(true).
		if (chunkedMsgDone)
		{
			chunkedInfo = null;
			chunkedMsgDone = false;
		}
	}

	public boolean isLeftover()
	{
		return !leftovers.isEmpty();
	}

	/**
	 * Returns the live list, so changes made through it change this session's leftovers.
	 */
	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	/**
	 * The interleave map, the HTTP session set and the pending request are all guarded by this
	 * object's monitor.
	 */
	public synchronized void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		rtpInterleaveHandlers.put(channel, handler);
	}

	public synchronized IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		return rtpInterleaveHandlers.get(channel);
	}

	public synchronized void clearRTPInterleaveHandler()
	{
		rtpInterleaveHandlers.clear();
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public synchronized void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		httpSessions.add(httpSession);
	}

	public synchronized Set<IHTTPStreamerSession> getHTTPSession()
	{
		// Returns a copy, so callers can iterate it without the lock while sessions are still
		// being added.
		return new HashSet<IHTTPStreamerSession>(httpSessions);
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	/**
	 * Read and clear happen under one lock, so each pending request is handed out at most once.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}
}
