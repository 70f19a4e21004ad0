package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

import java.io.OutputStream;

/**
 * Listener callbacks from PushPublishRTMP. Each call goes over a copy of the listener list, so a
 * listener may add or remove listeners during a callback. An exception thrown by one listener
 * propagates and skips the listeners after it.
 */
public interface IPushPublishRTMPNotify
{
	public void onConnectStart(PushPublishRTMPNetConnectionSession session);

	public void onConnectSuccess(PushPublishRTMPNetConnectionSession session);

	public void onConnectFailure(PushPublishRTMPNetConnectionSession session);

	public void onHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	public void onStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params);

	/**
	 * Called at the start of each play pass, before any packets are written; out and videodata are
	 * the ones passed to play.
	 */
	public void onPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream out, long[] videodata);

	public void onSessionIdle(PushPublishRTMPNetConnectionSession session);

	public void onSessionOpened(PushPublishRTMPNetConnectionSession session);

	public void onSessionClosed(PushPublishRTMPNetConnectionSession session);

	public void onValidateSession(PushPublishRTMPNetConnectionSession session);

	/**
	 * result already includes the progress checks that can turn a failed ping into true.
	 */
	public void onValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean result);

	public void onPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session);

	public void onPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session);
}
