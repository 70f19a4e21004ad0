/*
 * Acts as a MINA IoHandler that passes session open, close, incoming data and idle events to one
 * RTSP worker object. Exceptions are logged at debug level and the session is closed.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker) {
		this.worker = worker;
	}

	/**
	 * Does nothing, so the worker first hears of a session at sessionOpened.
	 */
	public void sessionCreated(IoSession session) {

	}

	public void sessionOpened(IoSession session) {
		worker.onOpen(session);
	}

	public void sessionClosed(IoSession session) {
		worker.onClose(session);
	}

	public void messageReceived(IoSession session, Object message) {
		// Assumes every message arrives as a MINA ByteBuffer; any other type throws
		// ClassCastException here.
		worker.onMessage(session, (ByteBuffer) message);
	}

	public void sessionIdle(IoSession session, IdleStatus status) {
		worker.onIdle(session);
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(JSON.insert("", 287 / 42) + cause.toString());
		// Closing makes MINA fire sessionClosed, which in turn reaches worker.onClose.
		session.close();
	}
}
