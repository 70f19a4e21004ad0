package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/*
 * Server-side RTMP client connection to another server.
 */
public interface INetConnection
{
	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public IApplicationInstance getAppInstance();

	public MediaStreamMap getStreams();

	public String getStreamType();

	public int getObjectEncoding();

	/**
	 * NetConnectionAdapter sets 4 once the server handshake reports a WOWZ version; the session
	 * handler writes only the raw body for 1 and 4.
	 */
	public int getProtocol();

	public void setProtocol(int protocol);

	public WOWZSession getWowzSession();

	public void setWowzSession(WOWZSession wowzSession);

	public boolean isSSL();

	/**
	 * 0 before anything is sent, 1 after the client handshake is written, 2 once the server
	 * handshake is answered.
	 */
	public int getHandshake();

	public void setHandshake(int handshake);

	public INetConnectionCallResult getHandshakeResult();

	/**
	 * Queues the call and returns its transaction id, which is 0 when result is null.
	 */
	public int call(String name, INetConnectionCallResult result, Object... params);

	public int call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params);

	/**
	 * Always queues the call, even when the handshake is not done; the queue is written later.
	 */
	public int callConnect(INetConnectionCallResult result, AMFDataObj connectObj, Object... params);

	public void registerCallback(String name, INetConnectionCallback callback);

	public void handleCallback(RequestFunction function);

	public NetConnectionCallResults getCallResults();

	public void ping(INetConnectionPingResult result);

	public void handlePingResult(int pingCmd, boolean isTimeout);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public INetConnectionIdle getIdleHandler();

	public long getIdleFrequency();

	public void doIdle();

	public INetConnectionPublisher getPublishHandler();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	/**
	 * Bytes held back from a short read, to be joined in front of the next one.
	 */
	public byte[] getLeftOverData();

	/**
	 * -1 when the left-over bytes belong to no chunk stream.
	 */
	public int getLeftOverCID();

	public void setLeftOverData(byte[] data, int offset, int len);

	public void setLeftOverData(byte[] data, int offset, int len, int cid);

	public void clearLeftOverData();

	/**
	 * Functions whose chunks have not all arrived yet, keyed by id.
	 */
	public Map<Integer, RequestFunction> getPartialFunctions();

	public void addPartialFunction(Integer id, RequestFunction function);

	public void clearPartialFunctions();

	public List getReqAMFObjs();

	public List getRespAMFObjs();

	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public ResponseFunctions getRespFunctions();

	public int getSendChunkSize();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public long getTotalInBytes();

	/**
	 * Total input byte count at which the next acknowledgement is due; it grows by the window each
	 * time.
	 */
	public long getNextConfirmBytesReceived();

	public void incrementNextConfirmBytesReceived();

	/**
	 * Called after a whole read has been processed.
	 */
	public void packetComplete();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	public void removePublishStreams(IMediaStream stream);

	public void close();
}
