/*
 * Wraps a MINA IoSession as a transport send path and counts each write on the handler. Writes go
 * to the session's own peer, or to an explicit address on broadcast-capable sessions.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{

	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public void init(IoSession session, RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	@Override
	public void write(byte[] buff, int offset, int len, SocketAddress addr)
	{
		try
		{
			if(session != null)
			{
				// A null address, or a session that cannot address individual peers, sends to the
				// session's fixed remote end.
				if(addr == null || !(session instanceof BroadcastIoSession))
					session.write(ByteBuffer.wrap(buff,offset,len));
				else
				{
					BroadcastIoSession dgSesion = (BroadcastIoSession)session;
					dgSesion.write(ByteBuffer.wrap(buff,offset,len), addr);
				}
				// Counted only after the write call returns without throwing; failures are logged
				// and not rethrown to the caller.
				if(udpHandler != null)
					udpHandler.incSentPacketCount();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.concat(35 * 3, ""),ex);
		}
	}

}
