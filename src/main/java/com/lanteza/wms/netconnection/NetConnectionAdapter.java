/*
 * Drives one RTMP network connection through its handshake and then its message traffic, with one
 * call of service per incoming message. The connection's handshake state picks the step. At 0 the
 * client greeting is written. At 1 the server's reply is gathered across calls until complete,
 * then answered. From 2 on, each message body goes to the request processor. Every call that gets
 * past state 0 ends by flushing queued response functions and any publisher output, and adds the
 * bytes sent to the connection's counters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter 
{

	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int state = netConnection.getHandshake();
			
			// State 0 needs no input: the greeting is sent first, and the incoming message is
			// neither read nor counted.
			if (state == 0)
			{
				OutputStream out = response.getOutputStream();
				// The buffer holds one version byte 0x03 at index 0 and the handshake payload from
				// index 1; both branches take the copy length from the plain payload.
				byte[] hs = new byte[1537];
				hs[0] = 0x03;
				
				IServer server = Server.getInstance();
				if (((Server)server).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.concat(35 + 20, "") + server.isInitiateWOWZConnections());
				if (server.isInitiateWOWZConnections()) {
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, hs, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				else {
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, hs, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				}
				out.write(hs);
				
				netConnection.setHandshake(1);
				
				return;
			}
			
			int messageLength = request.getContentLength();
			int messageOffset = request.getHeaderLength();
			ByteBuffer data = request.getBody();			
			
			((NetConnection)netConnection).incrementTotalInBytes(messageLength);
			
			INetConnectionCallResult handshakeCallResult = null;
			
			if (state == 1)
			{
				if (messageLength==0)
					return;
				
				// Bytes kept from earlier short reads are joined with this body, so the reply can
				// arrive over several calls.
				byte[] srvHandshake = readRequestBytes(netConnection, data, messageOffset, messageLength);
				
				// Until 3073 bytes have built up, everything read so far is stored back as
				// left-over data and nothing is written; for example, 2000 bytes now plus 1073 on
				// the next call reach the limit.
				if (srvHandshake.length < 3073)
				{
					netConnection.setLeftOverData(srvHandshake, 0, srvHandshake.length);
					return;
				}
		
				OutputStream out = response.getOutputStream();
				
				int wowzVersion = WOWZUtils.getWOWZServerVersion(srvHandshake, 1);
				if (Server.getInstance().debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.insert("", 94 - 14)+wowzVersion);
				
				
				// A WOWZ version of 1 or more switches the connection and its output stream to
				// protocol 4 with a new session before the reply is written.
				if (wowzVersion >= 1)
				{
					WOWZSession wowzSession = new WOWZSession(wowzVersion, 0);
					netConnection.setProtocol(4);
					netConnection.setWowzSession(wowzSession);
					IFasterByteArrayOutputStream.setProtocol(out, 4);
					IFasterByteArrayOutputStream.setWOWZSession(out,wowzSession);
					out.write(RequestConnectHandshake.generateWOWZClientHandshake(srvHandshake, 1));
				}
				else
				{
					out.write(RequestConnectHandshake.generateClientHandshake(srvHandshake, 1));					
				}

								
				netConnection.setHandshake(2);
				// The handshake bytes were consumed and their buffer released in readRequestBytes,
				// so zeroing the length keeps them out of the processing step below.
				messageLength = 0;
				
				// The optional handshake callback is told once the reply is sent; it gets no
				// request or data.
				handshakeCallResult = netConnection.getHandshakeResult();
				if (handshakeCallResult != null)
					handshakeCallResult.onResult(netConnection, null, null);
			}
			
			
			if (messageLength > 0)
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				
				List<String> requestLog = new ArrayList<String>();
				NetConnectionProcessData.processNextRequest(netConnection, data, messageOffset, messageLength, requestLog);
				if (requestLog.size() > 0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.concat(89 + 27, "")+requestLog.size());
				}
				
				netConnection.packetComplete();
							
				netConnection.checkPingTimeout();
				netConnection.checkLastIdlePing();
				
				long sentBytes = netConnection.getTotalInBytes();

				// When the received-byte total passes the next confirm threshold, the threshold is
				// advanced and an empty response function is queued for the flush below.
				if (sentBytes > netConnection.getNextConfirmBytesReceived())
				{
					netConnection.incrementNextConfirmBytesReceived();
					byte[] rxData = new byte[0];
					ResponseFunction resp = new ResponseFunction(netConnection);
					resp.addBytes(rxData);
					netConnection.getRespFunctions().add(resp);
				}
				
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
			
			int outBytes = 0;

			OutputStream out = response.getOutputStream();
			// Protocol and session are set on the stream on every call, so output after the
			// handshake uses the values stored on the connection.
			IFasterByteArrayOutputStream.setProtocol(out, netConnection.getProtocol());
			IFasterByteArrayOutputStream.setWOWZSession(out,netConnection.getWowzSession());

			ResponseFunctions respFunctions = netConnection.getRespFunctions();			
			if (respFunctions.isPending())
			{
				outBytes += respFunctions.output(out, netConnection.getSendChunkSize());
			}
			
			INetConnectionPublisher publishHandler = netConnection.getPublishHandler();
			if (publishHandler != null)
			{
				// Bytes written by the publisher count as media output and also toward the total
				// of bytes sent.
				int ret = publishHandler.play(netConnection, out, new long[8]);
				outBytes += ret;
				((NetConnection)netConnection).incrementMediaOutBytes(ret, 1L);
			}
						
			((NetConnection)netConnection).incrementTotalOutBytes(outBytes);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.concat(11 + 82, ""), e);
		}
	}

	/**
	 * Takes any left-over bytes from the connection and clears them before building the result, so
	 * the same bytes are never joined twice. The result is the left-over bytes followed by
	 * messageLength body bytes read from messageOffset. The body buffer is released, so callers
	 * must not read data afterwards.
	 */
	private static byte[] readRequestBytes(INetConnection netConnection, ByteBuffer data, int messageOffset, int messageLength)
	{
		byte[] ret = null;
		
		byte[] leftOverData = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		
		if (leftOverData != null)
		{
			ret = new byte[leftOverData.length + messageLength];
			System.arraycopy(leftOverData, 0, ret, 0, leftOverData.length);
			data.position(messageOffset);
			data.get(ret, leftOverData.length, messageLength);
		}
		else
		{
			ret = new byte[messageLength];
			data.position(messageOffset);
			data.get(ret);
		}
		
		data.release();
			
		return ret;
	}
}
