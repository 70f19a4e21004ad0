package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/*
 * Server-side RTMP client connection: connects out (through the VHost's NetConnectionConnection),
 * calls functions on the remote server and routes its answers and calls back.
 * Outgoing messages queue in getRespFunctions() and go out with the session's next service or doIdle().
 */
public class NetConnection implements INetConnection
{
	/**
	 * In bytes. Once total input passes the threshold, it moves up by one window, e.g. 2,500,000
	 * then 5,000,000.
	 */
	public static final int ACK_WINDOW = 2500000;

	private IApplicationInstance appInstance;
	private int netConnectionId;
	private int clientId = -1;
	private IoSession session = null;
	private boolean isSSL = false;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	private int objectEncoding = 0;
	private String streamType = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	/**
	 * Milliseconds.
	 */
	private long idleFrequency = 250;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;

	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Map<String, INetConnectionCallback> callbacks = new HashMap<String, INetConnectionCallback>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private Map<IMediaStream, AMFObj[]> streamAMFObjs = new HashMap<IMediaStream, AMFObj[]>();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private List<IOPerformanceCounter> ioPerformanceCounters = new ArrayList<IOPerformanceCounter>();

	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * 128 is the RTMP default chunk size; sending must use it until a larger size is agreed.
	 */
	private int sendChunkSize = 128;
	private int receiveChunkSize = 128;
	private long totalInBytes = 0;
	private long totalOutBytes = 0;
	private long mediaInBytes = 0;
	private long mediaOutBytes = 0;
	private long nextConfirmBytesReceived = ACK_WINDOW;
	private long lastValidateTime = System.currentTimeMillis();
	private long lastIdlePingTime = System.currentTimeMillis();
	private long lastPingWriteId = -1;
	private boolean validatingConnection = false;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Chunk streams 0-4 are made up front, so stream channels start at 5: the first stream
		// gets 5, 6, 7 and the second 8, 9, 10.
		for (int i = 0; i < 5; i++)
			respAMFObjs.add(new AMFObj(i, objectEncoding));
	}

	public void connect(String host, int port, boolean isSSL, HostPortSSLConfig sslConfig, int timeoutMsec, INetConnectionCallResult handshakeResult)
	{
		this.isSSL = isSSL;
		// A null result keeps the handler already set.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		NetConnectionConnection connection = ((VHost)appInstance.getVHost()).getNetConnectionConnection();
		// Until this returns, session is null; flush and close check for that.
		session = connection.connect(this, host, port, isSSL, sslConfig, timeoutMsec);
	}

	public IoSession getSession()
	{
		return session;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance == null ? null : appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	public boolean isSSL()
	{
		return isSSL;
	}

	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	private void addParams(ResponseFunction function, Object[] params)
	{
		// A null result from convertParams leaves the body unchanged.
		AMFData[] data = AMFUtils.convertParams(params);
		if (data != null)
			for (AMFData d : data)
				function.addBody(d);
	}

	// queues the command; returns its transaction id (0 without a result handler)
	public int call(String name, INetConnectionCallResult result, Object... params)
	{
		return call(name, null, result, params);
	}

	public int call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		// Without a result handler nothing is registered, so any answer cannot be matched to this
		// call.
		int id = result == null ? 0 : callResults.add(result);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(name, id);
		if (stream != null)
			function.setSrc(stream.getSrc());
		addParams(function, params);
		respFunctions.add(function);
		return id;
	}

	public int callConnect(INetConnectionCallResult result, AMFDataObj connectObj, Object... params)
	{
		int id = callResults.add(result);
		ResponseFunction function = new ResponseFunction(this);
		// connect always goes out as AMF0, whatever objectEncoding is.
		function.setForceAMF0(true);
		function.createDefaultMessage("connect", id);
		// Body 2 holds the command object, after the name and transaction id; an empty object is
		// used when none is given.
		function.setBody(2, connectObj == null ? new AMFDataObj() : connectObj);
		addParams(function, params);
		respFunctions.add(function);
		return id;
	}

	public void registerCallback(String name, INetConnectionCallback callback)
	{
		synchronized (callbacks)
		{
			// Registering a name again replaces the earlier callback.
			callbacks.put(name, callback);
		}
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// Empty messages are ignored, since the name is taken from element 0.
		if (params == null || params.size() == 0)
			return;
		INetConnectionCallback callback;
		synchronized (callbacks)
		{
			callback = callbacks.get(params.getString(0));
		}
		// The callback runs outside the lock, so it may register callbacks itself.
		if (callback != null)
			callback.onCallback(this, function, params);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	// user control message on chunk stream 2
	private void sendUserControl(int event, int value)
	{
		// Two-byte event type, then four-byte value, both big-endian: event 6 and value 0x01020304
		// give 00 06 01 02 03 04.
		byte[] body = {(byte)(event >> 8), (byte)event, (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Chunk stream 2 with message type 4, the RTMP user control message.
			ResponseFunction.writeChunks(out, 2, 4, 0, 0, body, sendChunkSize);
		}
		catch (IOException e)
		{
			// Writing to a ByteArrayOutputStream does not fail; the exception is only rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(out.toByteArray());
		respFunctions.add(function);
	}

	public void ping(INetConnectionPingResult result)
	{
		long now = System.currentTimeMillis();
		// The low 31 bits of the clock keep the value non-negative; it is bumped until unused, so
		// two pings in the same millisecond differ.
		int pingCmd = (int)(now & 0x7FFFFFFF);
		while (pingResults.exists(pingCmd))
			pingCmd++;
		pingResults.add(now, pingCmd, result);
		sendUserControl(6, pingCmd);
	}

	public void handlePingResult(int pingCmd, boolean isTimeout)
	{
		pingResults.handleResult(this, pingCmd, isTimeout);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// The timestamp only advances once idleFrequency milliseconds have passed.
		if (now - lastIdlePingTime >= idleFrequency)
			lastIdlePingTime = now;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(long idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	// idle tick: lets the idle handler run, then writes what is queued
	public void doIdle()
	{
		if (idleHandler != null)
			idleHandler.onIdle(this, session);
		// Flushes after the handler, so anything the handler queued goes out in this tick.
		flush();
	}

	public synchronized int flush()
	{
		// Nothing is written before handshake state 2, so calls queued early wait until the
		// handshake is done.
		if (session == null || handshake < 2 || !respFunctions.isPending())
			return 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Returns the bytes written, or 0 when nothing was sent.
		int len = respFunctions.output(out, sendChunkSize);
		session.write(ByteBuffer.wrap(out.toByteArray()));
		incrementTotalOutBytes(len);
		return len;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		setLeftOverData(data, offset, len, -1);
	}

	public void setLeftOverData(byte[] data, int offset, int len, int cid)
	{
		// The cid is recorded even when the data is cleared.
		leftOverCID = cid;
		if (data == null || len <= 0)
		{
			leftOverData = null;
			return;
		}
		// Copies the bytes, so the caller's buffer can be reused.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	public Map<Integer, RequestFunction> getPartialFunctions()
	{
		// Returns the live, unsynchronized map rather than a copy.
		return partialFunctions;
	}

	public void addPartialFunction(Integer id, RequestFunction function)
	{
		partialFunctions.put(id, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	// three chunk streams (audio, video, data) per stream
	private synchronized AMFObj[] getStreamAMFObjs(IMediaStream stream)
	{
		AMFObj[] objs = streamAMFObjs.get(stream);
		if (objs == null)
		{
			int cid = respAMFObjs.size();
			objs = new AMFObj[]{new AMFObj(cid, objectEncoding), new AMFObj(cid + 1, objectEncoding), new AMFObj(cid + 2, objectEncoding)};
			for (AMFObj obj : objs)
				respAMFObjs.add(obj);
			streamAMFObjs.put(stream, objs);
		}
		return objs;
	}

	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		return getStreamAMFObjs(stream)[0];
	}

	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		return getStreamAMFObjs(stream)[1];
	}

	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		return getStreamAMFObjs(stream)[2];
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public synchronized long getTotalInBytes()
	{
		return totalInBytes;
	}

	public synchronized void incrementTotalInBytes(int len)
	{
		totalInBytes += len;
		// Each call counts as one message on every counter.
		for (IOPerformanceCounter counter : ioPerformanceCounters)
			counter.incrementMessagesIn(len, 1);
	}

	public synchronized void incrementTotalOutBytes(int len)
	{
		totalOutBytes += len;
		for (IOPerformanceCounter counter : ioPerformanceCounters)
			counter.incrementMessagesOut(len, 1);
	}

	public synchronized long getTotalOutBytes()
	{
		return totalOutBytes;
	}

	public synchronized void incrementMediaInBytes(int len)
	{
		mediaInBytes += len;
	}

	public synchronized void incrementMediaOutBytes(int len, long count)
	{
		mediaOutBytes += len;
	}

	public synchronized void addIOPerformance(IOPerformanceCounter counter)
	{
		ioPerformanceCounters.add(counter);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public void incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += ACK_WINDOW;
	}

	// a whole read was processed
	public void packetComplete()
	{
		lastValidateTime = System.currentTimeMillis();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			// A stream registered twice is kept once.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			if (!publishStreams.contains(stream))
				publishStreams.add(stream);
		}
	}

	public void removePublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.remove(stream);
		}
	}

	public void close()
	{
		// Does nothing before connect.
		if (session != null)
			session.close();
	}
}
