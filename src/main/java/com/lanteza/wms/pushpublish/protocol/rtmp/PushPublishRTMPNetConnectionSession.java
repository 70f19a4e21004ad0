package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * One outgoing RTMP connection of a push publisher: its net connection, socket session,
 * the stream created on it and the streams waiting to be published once it is up.
 */
public class PushPublishRTMPNetConnectionSession
{
	public NetConnection netConnection = null;
	public IoSession session = null;
	public IMediaStream publishStream = null;
	/**
	 * The list starts empty and is never replaced here, so callers can add to it without a null
	 * check.
	 */
	public List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(NetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public NetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Only the socket session can be swapped; netConnection is fixed once the object is built.
	 */
	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
