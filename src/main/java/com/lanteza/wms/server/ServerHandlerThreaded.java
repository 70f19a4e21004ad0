package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

/**
 * Passes a host port's session events on to its ServerHandler.
 */
public class ServerHandlerThreaded extends IoHandlerAdapter
{
	private ServerHandler serverHandler = null;

	/**
	 * Each callback forwards unchanged. Per-session ordering and the single-runner rule come from
	 * ServerHandler; this class adds no locking or thread handoff.
	 */
	public ServerHandlerThreaded(ServerHandler serverHandler)
	{
		this.serverHandler = serverHandler;
	}

	public ServerHandler getServerHandler()
	{
		return serverHandler;
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		serverHandler.sessionCreated(session);
	}

	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		serverHandler.sessionOpened(session);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		serverHandler.sessionClosed(session);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		serverHandler.sessionIdle(session, status);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception
	{
		serverHandler.exceptionCaught(session, cause);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception
	{
		serverHandler.messageReceived(session, message);
	}
}
