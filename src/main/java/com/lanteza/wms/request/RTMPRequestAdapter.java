/*
 * Routes each incoming request for a virtual host to its client. A client id of -1 creates a new
 * client; any other id is handled under that client's request lock. For protocol 3, requests that
 * arrive out of sequence are parked in the client's pending map and merged back in order once the
 * gap closes. Body data first passes through a staged handshake and then goes to ClientWorker. The
 * queued function and stream output is then written into the response. Type 3 requests can also
 * start a ping that marks the client for shutdown when it fails.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	/**
	 * Indexed by the client's response counter to choose the one-byte completion marker; any index
	 * at or past its length writes 0x21 instead.
	 */
	static final byte[] responseTable = {};
	static long unsetTimestamp = -1L;
	
	/**
	 * Parses v as a base-36 number and drops the first byte of its two's-complement bytes. Each
	 * remaining byte is XORed with two key bytes: one at offset length+5 and one at an offset read
	 * from the key itself. Both offsets advance by one per byte. For example, 10 data bytes start
	 * the first offset at 15 mod the key length.
	 */
	public static String fN(String v)
	{
		// XOR key
		byte[] key = {};
		byte[] raw = new BigInteger(v, 36).toByteArray();
		byte[] data = new byte[raw.length-1];
		System.arraycopy(raw, 1, data, 0, data.length);

		int keyLen = key.length;
		int shift = data.length+5;

		// The second offset depends only on the key and the data length, so equal-length inputs
		// share the same offset sequence.
		int v2 = (key[data.length % keyLen]) & 0xff;
		
		for(int i = 0; i < data.length; i++)
		{
			data[i] ^= key[(shift+i)%keyLen];
			data[i] ^= key[(v2+i)%keyLen];
		}
		
		return new String(data);
	}

	public static String fS(byte[] s, String k)
	{
		// Delegates unchanged to Server.fS.
		return Server.fS(s, k);
	}

	/**
	 * Reads the character at index 11 as a seed and decodes it with s1 through
	 * ServerHandler.dDecode. ModuleConnect.getS2 turns the result into a position table. The
	 * characters at 11 and 21 are removed, which keeps indices 0-10, 12-20 and 22-24 as 23
	 * characters. Each of those is then written to the position p[i], so s needs at least 25
	 * characters and p needs 23 entries below 23.
	 */
	public static String sDescramble2(String s, int s1)
	{
		String k = "";
	
		String ps = s.substring(11, 12);
		int[] p = ModuleConnect.getS2(ServerHandler.dDecode(ps, s1));
	    String s2 = s.substring(0, 11)+s.substring(12, 21)+s.substring(22, 25);
	    int l2 = s2.length();
	    s = s2;
	    for (int i = 0; i < l2; i++) {
	      int ps2 = p[i];
	      // The replacement swaps exactly one character, so the working string keeps length l2.
	      // Characters are always taken from the unmodified s2. For example, p[0]=5 puts s2's
	      // first character at index 5.
	      s = s.substring(0, ps2)+s2.substring(i, i+1)+s.substring(ps2 + 1, l2);
	    }
	    k = s;

		return k;
	}

	public static String sUnpretty(String s)
	{
		String k = "";
		
		// String.split treats the separator as a regex. Joining at most the first five pieces
		// drops the separators and everything after the fifth field, and an empty input gives "".
		String[] ap = s.split(JSON.insert("", 3 + 53));
	    for (int i = 0; (i < ap.length) && (i < 5); i++)
	    {
	      k = k + ap[i];
	    }
		
		return k;
	}
	
	public static String sBaggage(String s)
	{
		String k = null;
		
		// 1583/246 is integer division and evaluates to 6.
		String ar = Base64.concat(1583/246, "");
		String[] sa = s.split(ar);
		// Returns the sixth field (index 5) only when the split yields more than five pieces;
		// otherwise the result is null.
		if (sa.length > 5)
		{
			k = sa[5];
		}
		
		return k;
	}
	
	/**
	 * Handles one request end to end and writes any reply bytes into response. Any exception is
	 * printed and swallowed, so a failing request leaves the response with whatever had already
	 * been written to it.
	 */
	public static void service(RtmpRequestMessage message, RtmpResponseMessage response)
	{
		long tStart = System.currentTimeMillis();
		
		int wt = 0;
		
		try
		{
			int rtype = message.getType();

			// Type 5 requests are handed entirely to FCSRequestAdapter and get none of the
			// handling below.
			if (rtype == 5){
				FCSRequestAdapter.service(message, response);
				return;
			}
			
			int clientId = message.getClientId();
			
			IVHost vhost = VHostSingleton.getInstance(message.getVHostName());
			// An unknown virtual host drops the request without writing anything.
			if (vhost == null)
				return;
			
			// connect
			if (clientId == -1)
			{
				// The logger is fetched only when debug is enabled, so later info and debug calls
				// first check it for null.
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled()?WMSLoggerFactory.getLogger(RTMPRequestAdapter.class):null;
				if (logger != null)
					logger.debug(Base64.concat(266/39, "")); 
				
				// The id of the client returned for -1 is sent back so later requests can address
				// that client.
				Client client = (Client)vhost.getClient(-1, true);
				int newClientId = client.getClientId();
				response.setClientId(newClientId);
				
				int protocol = message.getProtocol();
				// For protocol 3 the new id is sent as decimal text plus a newline; id 42, for
				// example, writes the 3 bytes "42\n". The next expected sequence becomes the
				// connect's sequence+1.
				if(protocol == 3){
					byte[] intBytes = (newClientId + "\n").getBytes();
					client.incrementTotalOutBytes(intBytes.length);
					response.getOutputStream().write(intBytes);
					client.setRequestRTMPTSequence(message.getSequence()+1);
				}
				
				client.setProtocol(protocol);
				client.setSSL(message.isSSL());
				client.setServerHostPort(message.getSessionInfo().getHostPort());
			}
			else
			{
				int inLen = 0;
				int inOffset = 0;
				ByteBuffer inByteBuffer = null;

				Client client = (Client)vhost.getClient(clientId);
				// A request for an unknown client id is dropped without output.
				if (client == null)
					return;
	
				// Leftover bytes, handshake stage, the pending map and the response index are all
				// read and changed under this lock, so requests for one client are handled one at
				// a time.
				synchronized(client.getRequestLock())
				{
					client.touch();
					
					client.setThreadContext();
	
					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled()?WMSLoggerFactory.getLogger(RTMPRequestAdapter.class):null;
					
					// The response index restarts whenever the request type changes, so marker
					// selection starts from the table's first entry after a switch.
					if (client.getLastRequestType() != rtype)
						client.resetResponseIndex();
					client.setLastRequestType(rtype);
	
						
					inLen = message.getContentLength();
					inOffset = message.getHeaderLength();
					inByteBuffer = message.getBody();
	
					if (message.getProtocol() == 3) 
					{
						long rtmptSequence = message.getSequence();
						Long rtmptSequenceL = new Long(rtmptSequence);
						
						long currentSequence = client.getRequestRTMPTSequence();
						Map<Long, RequestRTMPTHolder> requestPending = client.getRequestPending();
	
						// The fast path applies when the request arrived in order with nothing
						// parked: only the expected sequence moves and the request is processed as
						// received.
						if (requestPending.size() <= 0 && rtmptSequence == currentSequence) 
						{
							client.setRequestRTMPTSequence(rtmptSequence+1);
						}
						else if (requestPending.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.concat(29 * 41, "")+client.getClientId()+Base64.concat(76 + 84, "")+requestPending.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.insert("", 758/158)+client.getClientId()+Base64.concat(25 - 26, "")+requestPending.size()+Base64.concat(6 + 8, "")+rtmptSequence+""+client.getRequestRTMPTSequence());
							
							// park this request until the missing sequence numbers arrive
							RequestRTMPTHolder rh = new RequestRTMPTHolder();
							rh.sequence = rtmptSequence;
							rh.reqType = rtype;
							// Only type 2 carries a body. The body is copied out so the pooled
							// buffer can be released, and the request then continues as type 3 so
							// it only collects output unless a merge below restores data.
							if (rtype == 2) {
								rh.buffer = new byte[inLen];
								inByteBuffer.position(inOffset);
								inByteBuffer.get(rh.buffer, 0, inLen);
								inByteBuffer.release();
							}
							inByteBuffer = null;
							inOffset = 0;
							inLen = 0;
							rtype = 3;
							
							requestPending.put(rtmptSequenceL, rh);
							
							// This request closes the gap. The first pass walks consecutive parked
							// sequences to size the merged body and to spot any parked type 4. For
							// example, with 7 expected and 8 and 9 parked, request 7 collects 7, 8
							// and 9.
							if (rtmptSequence == currentSequence) 
							{
								long seekSeq = rtmptSequence;
								int bufLen = 0;
								boolean shutdownClient = false;
								for(;;)
								{
									Long seekSeqL = new Long(seekSeq);
									seekSeq++;
									rh = requestPending.get(seekSeqL);
									if (rh == null)
										break;
									if (rh.buffer != null)
										bufLen += rh.buffer.length;
									
									if (rh.reqType == 4)
										shutdownClient = true;
									
								}
								
								inByteBuffer = null;
								if (bufLen > 0)
									inByteBuffer = ByteBuffer.allocate(bufLen,false);
								
								// The second pass removes the same run in order, appends each body
								// and advances the expected sequence. In the example, the expected
								// sequence becomes 10 and a parked 11 stays parked.
								seekSeq = rtmptSequence;
								for(;;)
								{
									Long seekSeqL = new Long(seekSeq);
									seekSeq++;
									rh = requestPending.remove(seekSeqL);
									if (rh == null)
										break;
									client.setRequestRTMPTSequence(rh.sequence+1);
									if (rh.buffer != null)
										inByteBuffer.put(rh.buffer);
								}
									
								// When body bytes were merged, the request becomes type 2 over the
								// combined buffer. A parked type 4 then turns into the shutdown
								// flag rather than an immediate disconnect.
								if (inByteBuffer != null) {
									inByteBuffer.position(0);
									inOffset = 0;
									inLen = bufLen;
									
									rtype = 2;
									
									if (shutdownClient)
										client.setShutdownClient(true);

								}
							}
							else
							{
								// The gap is still open, so the total of all parked body bytes is
								// measured. Going over getMaximumPendingReadBytes or 200 entries
								// sets the shutdown flag, which the type 3 case below acts on for
								// this same request.
								Iterator<RequestRTMPTHolder> seekList = requestPending.values().iterator();
								int bufLen = 0;
								while(seekList.hasNext())
								{
									RequestRTMPTHolder seekRH = seekList.next();
									if (seekRH.buffer != null)
										bufLen += seekRH.buffer.length;
								}
								if (bufLen > client.getMaximumPendingReadBytes() || requestPending.size() > 200) 
									client.setShutdownClient(true);
							}
							
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.insert("", 580/183)+client.getClientId()+JSON.insert("", 410/74)+requestPending.size()+JSON.insert("", -87+112)+rtmptSequence+""+client.getRequestRTMPTSequence());
						}
					}
					
					
					// The output step is skipped only when the type 3 case has just disconnected
					// the client.
					boolean outputResponse = true;
	
					switch(rtype)
					{
					case 2:
							client.touch();
						
							client.incrementTotalInBytes(inLen);
							
							// Stage 0 expects the initial block, stage 1 the client's echo, and
							// stage 2 the first full message. Stage 3 and later send data straight
							// to ClientWorker.
							int handshake = client.getHandshake();
							if (handshake == 0)
							{
								// The new body is appended to bytes saved by earlier requests, so
								// a handshake may arrive across several requests.
								byte[] leftOverBytes = readRequestBody(client, inByteBuffer, inOffset, inLen);
								if (logger != null)
									logger.info(Base64.concat(-45 - 59, "")+leftOverBytes.length);
								
								// wait for the type byte plus the full 1536 byte client handshake
								if (leftOverBytes.length < 1537)
								{
									client.setLeftOverData(leftOverBytes, 0, leftOverBytes.length);
									return;
								}

								client.setHandshake(1);
								client.setLastHandshakeByte(leftOverBytes[1536]);
								
								IServer serverInstance = Server.getInstance();
								int wowzVersion = WOWZUtils.getWOWZClientVersion(leftOverBytes, 1);
								if (((Server)serverInstance).debugWOWZProtocol)
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.concat(5 + 79, "")+wowzVersion+JSON.insert("", 92-48)+serverInstance.isAcceptWOWZConnections());

								byte[] reply = null;
								int respLen = 0;
								OutputStream os = response.getOutputStream();

								// For a recognised WOWZ client, the client switches to protocol 4
								// with a new WOWZSession. The output stream is told to frame with
								// it before the type byte, the partial handshake and the echoed
								// 1536-byte block are written.
								if (wowzVersion >= 1 && serverInstance.isAcceptWOWZConnections())
								{
									WOWZSession wowzSession = new WOWZSession(wowzVersion, 0);
									client.setProtocol(4);
									client.setWowzSession(wowzSession);
									
									IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
									
									client.setEncrypted(false);
									reply = new byte[1536];
									System.arraycopy(leftOverBytes, 1, reply, 0, reply.length);
								
									byte[] tcTemp = new byte[4];

									
									tcTemp[0] = RequestConnectHandshake.getServerHandshakeType(leftOverBytes[0]);
									os.write(tcTemp, 0, 1);	// echo type
									respLen += 1;
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);	// send partial client handshake
									os.write(reply);		// send reply handshake
									respLen += reply.length + RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;
								}
								else
								{
									// Type byte 0x06 asks for an encrypted handshake. This is
									// accepted only when a secure handshake provider is set;
									// otherwise the stage is reset and the connection is killed.
									boolean encryptHandshake = leftOverBytes[0] == 0x06;
									
									if (!encryptHandshake || RequestConnectHandshake.rtmpTransportSecureHandshakeProvider != null)
									{
										client.setEncrypted(encryptHandshake);
										
										int clientHandshakeOffset = 0;
										// When byte 5 is zero, the client's 1536 bytes are echoed
										// unchanged. Otherwise RequestConnectHandshake locates the
										// client block and builds the server reply from it.
										if (leftOverBytes[5] == 0x00)
										{
											clientHandshakeOffset = 1;
											reply = new byte[1536];
											System.arraycopy(leftOverBytes, 1, reply, 0, reply.length);
										}
										else
										{
											clientHandshakeOffset = RequestConnectHandshake.getClientHandshakeLocation(leftOverBytes, 1);
											reply = RequestConnectHandshake.generateServerHandshake(leftOverBytes, 1, clientHandshakeOffset, encryptHandshake);
										}
		
										byte[] tcTemp = new byte[4];
										byte svrHandshakeType = RequestConnectHandshake.getServerHandshakeType(leftOverBytes[0]);
		
										// set the correct protocol value
										if (message.getProtocol() == 1)
										{
											tcTemp[0] = svrHandshakeType;
											os.write(tcTemp, 0, 1);	// echo type
											respLen += 1;
										}
										else
										{
											tcTemp[0] = 1;
											tcTemp[1] = svrHandshakeType;
											os.write(tcTemp, 0, 2);	// echo type
											respLen += 2;
										}
		
										if (encryptHandshake)
											os.write(RequestConnectHandshake.generateServerHandshake(client, leftOverBytes, 1, clientHandshakeOffset, encryptHandshake));	// send partial client handshake
										else
											os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);	// send partial client handshake
										
										os.write(reply);		// send reply handshake
										respLen += reply.length + RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
									}
									else
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.insert("", 21-59));
										client.setHandshake(0);
										RequestProcessData.killConnection(vhost, client);
										return;
									}
								}
								client.incrementTotalOutBytes(respLen);
								

								// Bytes beyond the first 1537 are kept as the start of stage 1
								// input.
								if (leftOverBytes.length > 1537)
									client.setLeftOverData(leftOverBytes, 1537, leftOverBytes.length-1537);
								return;
							}
							
							byte[] leftOverBytes = null;
							boolean handshakeProcessed = false;
							
							if (handshake == 1)
							{
								byte[] handshakeIn = readRequestBody(client, inByteBuffer, inOffset, inLen);
								if (logger != null)
									logger.debug(Base64.concat(49 * 23, "")+handshakeIn.length);
								// Stage 1 needs the full 1536-byte echo plus at least one more
								// byte before it can complete.
								if (handshakeIn.length <= 1536)
								{
									client.setLeftOverData(handshakeIn, 0, handshakeIn.length);
									return;
								}
								
								// timestamp is the first 4 bytes of the handshake
								int ts = BufferUtils.byteArrayToInt(handshakeIn, 0);
								client.setTimebase(~0L & ts);
								handshake = 2;
								client.setHandshake(handshake);
								
								// Whatever follows the echo flows directly into stage 2 in the
								// same call.
								leftOverBytes = new byte[handshakeIn.length-1536];
								System.arraycopy(handshakeIn, 1536, leftOverBytes, 0, leftOverBytes.length);
							}
							if (handshake == 2)
							{
								boolean writeOutputDebugHandshake = false;
								
								if (leftOverBytes == null)
									leftOverBytes = readRequestBody(client, inByteBuffer, inOffset, inLen);
								if (logger != null)
									logger.debug(Base64.concat(8 - -46, "")+leftOverBytes.length);
								
								// Protocol 3 finishes the handshake at once. Protocol 4 needs a
								// complete WOWZ header plus the header's declared size.
								if (message.getProtocol() == 3)
								{
									writeOutputDebugHandshake = true;
								}
								else if (client.getProtocol() == 4)
								{
									WOWZSession wowzSession = client.getWowzSession();
									int headerLen = 1;
									if (leftOverBytes.length >= headerLen)
									{
										
										headerLen = wowzSession.getHeaderSize(leftOverBytes[0]);
										if (leftOverBytes.length >= headerLen)
										{
											WOWZHeader wowzHeader = wowzSession.parseHeader(leftOverBytes, 0, leftOverBytes.length);
											if (wowzHeader != null && leftOverBytes.length >= (headerLen+wowzHeader.size))
												writeOutputDebugHandshake = true;
										}
									}
									if (!writeOutputDebugHandshake)
										client.setLeftOverData(leftOverBytes, 0, leftOverBytes.length);
								}
								else if (leftOverBytes.length > 12)
								{
									// For RTMP, the 3-byte message length at offset 4 follows a
									// 12-byte header. Each further chunk adds one byte: size 300
									// with chunk size 128 needs 12+300+2=314 bytes, and size 256
									// needs 12+256+1=269.
									int rtmpMsgSize = BufferUtils.byteArrayToInt(leftOverBytes, 4, 3, false);
									int chunkHdrLen = rtmpMsgSize / client.getReceiveChunkSize();
									if ((rtmpMsgSize % client.getReceiveChunkSize()) == 0)
										chunkHdrLen--;
									// wait until the first complete RTMP message has arrived
									if (leftOverBytes.length < (12 + rtmpMsgSize + chunkHdrLen))
										client.setLeftOverData(leftOverBytes, 0, leftOverBytes.length);
									else
										writeOutputDebugHandshake = true;
								}
								else
									client.setLeftOverData(leftOverBytes, 0, leftOverBytes.length);
								
								if (!writeOutputDebugHandshake)
									return;
								
								// The stage is set before processing, so later requests take the
								// normal data path.
								client.setHandshake(3);
								
								inByteBuffer = ByteBuffer.wrap(leftOverBytes);

								inLen = leftOverBytes.length;
								inOffset = 0;

								String ipAddress = message.getSessionInfo().getIpAddress();
								if (ipAddress != null)
									client.setIp(ipAddress);

								// Messages are parsed into reqList first and functions run
								// afterwards. Setting handshakeProcessed stops these bytes,
								// already decrypted in readRequestBody, from being decrypted or
								// processed a second time.
								ArrayList reqList = new ArrayList();
								RequestProcessData.processNextRequest(vhost, client, inByteBuffer, inOffset, inLen, reqList);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost, client, reqList);

								client.touch();
								handshakeProcessed = true;
							}
							
							if (!handshakeProcessed)
							{
								IRTMPEncrypt encryptedRequest = client.getRTMPEncryptHandlerIn();
								// Applies the inbound cipher in place to the new body before
								// ClientWorker parses it.
								if (encryptedRequest != null)
									encryptedRequest.encrypt(inByteBuffer.array(), inOffset, inLen);

								ClientWorker.processNextReq(vhost, client, inByteBuffer, inOffset, inLen);
							}
	
							client.touch();
						break;
					case 3:
						client.touch();

						// Only protocols 1 and 4 run the ping-based check. The shutdown flag,
						// whether set by a ping, a parked type 4 or pending limits, is acted on
						// here.
						if (message.getProtocol() == 1 || message.getProtocol() == 4)
							validateConnection(message, client);
						client.checkPingTimeout();
						
						if (client.isShutdownClient())
						{
							disconnectClient(client, message, response);
							outputResponse = false;
						}
						
						break;
					case 4:
						// Type 4 disconnects, but outputResponse stays true, so a reply is still
						// built.
						disconnectClient(client, message, response);
						break;
					default:
						break;
					}
					
					// output last			
					if (outputResponse)
					{
						response.addResponseListener(client.getWriteListener());
						
						client.touch();
						
						// When sending is allowed, play data, shared-object updates and direct
						// stream messages are gathered before the pending checks. doneSendData at
						// the end pairs with canSendData.
						boolean sendData = client.canSendData();
						
						if (sendData)
						{
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
						
						
						client.touch();
						
						ResponseFunctions responseFunctions = client.getRespFunctions();
						ResponseStreams responseStreams = client.getRespStreams();
	
						boolean addComplete = false;
						boolean encryptFirstByte = false;
	
						IFasterByteArrayOutputStream respBuffer = response.getOutputStream();
						IFasterByteArrayOutputStream.setProtocol(respBuffer, client.getProtocol());
						IFasterByteArrayOutputStream.setWOWZSession(respBuffer, client.getWowzSession());
						
						// Non-RTMP transports always end with one status byte, unless real data
						// replaces it below.
						if (message.getProtocol() != 1 && message.getProtocol() != 4)
						{
							addComplete = true;
						}
		
						if (sendData && (responseFunctions.isPending() || responseStreams.isPending()))
						{
							client.resetResponseIndex();
							
							// non-RTMP transports prefix the response with a marker byte
							if (message.getProtocol() != 1 &&
									message.getProtocol() != 4)
							{
								byte[] tcTemp = new byte[1];
								tcTemp[0] = 0x01;
								respBuffer.write(tcTemp);				// send type
								encryptFirstByte = true;
								wt += tcTemp.length;
							}
							
							int bytesWritten = responseFunctions.output(respBuffer, client.getSendChunkSize());
							wt += bytesWritten;
							client.touch();
							
							bytesWritten = responseStreams.output(respBuffer, client);
							wt += bytesWritten;
							
							client.touch();
							
							// Real data was written, so no completion marker follows it.
							addComplete = false;
						}
	
						if (addComplete)
						{
							byte[] tcTemp = new byte[1];
							// The marker index advances with every marker written. For example,
							// with a three-entry table, the fourth marker writes 0x21.
							int idx = client.incResponseIndex();
							
							if (idx >= responseTable.length)
								tcTemp[0] = (byte)0x21;
							else
								tcTemp[0] = responseTable[idx];
						
							client.touch();
							
							respBuffer.write(tcTemp);
							wt += tcTemp.length;
							encryptFirstByte = true;
						}
						
						
						// wt totals the marker and data bytes written in this step, so only those
						// are counted as output.
						if (wt > 0) {
							client.incrementTotalOutBytes(wt);
						}
						
		
						if (sendData)
							client.doneSendData();
						
						// The idle flag is cleared on the client in all cases, but it is passed to
						// the response only for transports other than protocol 3.
						if (client.clearImmediateIdle() && message.getProtocol() != 3)
						{
							response.setImmediateIdle(true);
						}
						
						IRTMPEncrypt encrypted = client.getRTMPEncryptHandlerOut();
						if (encrypted != null) {
							// The outbound cipher covers the whole buffer. encryptFirstByte tells
							// it whether a leading marker byte was written.
							respBuffer.encrypt(encrypted, encryptFirstByte); 
						}
					}
					
					if (message.getProtocol() == 1 || message.getProtocol() == 4) {
						// Data from direct-RTMP clients counts as proof of life and postpones the
						// next validation ping.
						if (rtype == 2) {
							client.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		long tDuration = System.currentTimeMillis() - tStart;
	}
	
	/**
	 * Combines saved leftover bytes with the new body, clears the saved copy and applies the
	 * inbound cipher to the new part only. The leftover bytes were already transformed when they
	 * first arrived. The buffer is released here, so callers must not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer inByteBuffer, int inOffset, int inLen)
	{
		byte[] result = null;
		
		byte[] leftOverBytes = client.getLeftOverData();
		client.clearLeftOverData();

		IRTMPEncrypt handshakeIn = client.getRTMPEncryptHandlerIn();

		if (leftOverBytes != null)
		{
			result = new byte[leftOverBytes.length+inLen];
			System.arraycopy(leftOverBytes, 0, result, 0, leftOverBytes.length);

			inByteBuffer.position(inOffset);
			inByteBuffer.get(result, leftOverBytes.length, inLen);
			if (handshakeIn != null) 
			{
				handshakeIn.encrypt(result, leftOverBytes.length, inLen);
			}
		}
		else
		{
			result = new byte[inLen];
			inByteBuffer.position(inOffset);
			inByteBuffer.get(result);
			if (handshakeIn != null) 
			{
				handshakeIn.encrypt(result, 0, inLen);
			}
		}
		inByteBuffer.release();
		
		return result;
	}
	
	/**
	 * Looks the host up again by name, removes the client and marks the response closed; nothing
	 * happens if the host is gone.
	 */
	private static void disconnectClient(Client client, RtmpRequestMessage message, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(message.getVHostName());
		if (vhost != null)
		{
		    WMSLoggerFactory.getLogger(VHost.class).debug(Base64.concat(58 + 115, "")+message.getVHostName()+Base64.concat(-23 - 1, "")+clientId);
		    vhost.removeClient(clientId);
			response.setDidClose(true);
		}
		
	}
	
	/**
	 * The first call only stamps the time. Live-encoder clients are skipped unless validation is
	 * enabled for them. A ping starts when none is running, the frequency is positive, and either
	 * the interval has passed or the scheduled write bytes exceed the limit. For example, a
	 * frequency of 20000 with last 100000 and now 125000 pings, because 25000 > 20000.
	 */
	private static void validateConnection(RtmpRequestMessage message, Client client)
	{
		long tNow = System.currentTimeMillis();
		long tLastValidate = client.getLastValidateTime();
		long timeout = client.getValidationFrequency();
		boolean validatePending = false;
		int schedulePending = 0;
		
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		
		if (maximumPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			schedulePending = ioSession == null ? 0 : ioSession.getScheduledWriteBytes();
			validatePending = schedulePending > maximumPendingWriteBytes;
		}

		if (tLastValidate == 0)
		{
			client.setLastValidateTime(tNow);
		}
		else if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
		{
			if (!client.isValidatingConnection() && timeout > 0 && ( (tNow-tLastValidate) > timeout || validatePending))
			{
				client.setValidatingConnection(true);
				
				final long validateTime = System.currentTimeMillis();
				client.setLastValidateTime(validateTime);
				client.ping(new IModulePingResult(){
					
					private long validateTime = 0l;
					private long writtenBytes = 0l;
					private long firstWriteRequestId = -1;
					private long scheduledWriteBytes = 0l;
					
					// snapshot of the session's write state when the ping was sent
					public IModulePingResult init(Client client, long validateTime)
					{
						this.validateTime = validateTime;
						
						IoSession ioSession = client.getIoSession();
						if(ioSession != null)
						{
							writtenBytes = ioSession.getWrittenBytes();
							firstWriteRequestId = ioSession.getFirstWriteRequestId();
							scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						}
						return this;
					}
					
					@Override
					public void onResult(IClient client, long resultId, int resultType, boolean gotResult) 
					{
						
						Client c = (Client)client;
						IoSession ioSession = c.getIoSession();
						long writtenBytes = 0;
						long state = -1;
						long lastPingMsg = c.getLastPingWriteId();
						int scheduledWriteBytes = 0;
						if(ioSession != null)
						{
							writtenBytes = ioSession.getWrittenBytes();
							scheduledWriteBytes = ioSession.getScheduledWriteBytes();
							state = ioSession.getFirstWriteRequestId();
						}
						
						boolean writeDebugLevel = false;
						if (writeDebugLevel)
							WMSLoggerFactory.getLogger(null).info(Base64.concat(71 + 66, "")+c.getClientId()+Base64.concat(70 + 73, "") + gotResult + Base64.concat(12 - 20, "") + validateTime + JSON.insert("", 46-(-32)) + c.getLastValidateTime() + JSON.insert("", 27-43) + this.scheduledWriteBytes + Base64.concat(808/174, "") + this.writtenBytes + Base64.concat(43*51, "") + writtenBytes);
						
						// a missing pong is forgiven while the session is still making write progress
						if (!gotResult)
						{
							if (lastPingMsg == -1 || lastPingMsg != state)
							{
								if (this.writtenBytes > 0 && writtenBytes > 0 && this.scheduledWriteBytes > 0 && this.writtenBytes != writtenBytes)
								{
									if (writeDebugLevel)
										WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(94 + 111, "")+c.getClientId() + JSON.insert("", 364 / 53) + this.scheduledWriteBytes + JSON.insert("", 916 / 225) + this.writtenBytes + "" + writtenBytes);
									
									gotResult = true;
								}
								
								if (validateTime != c.getLastValidateTime())
								{
									if (writeDebugLevel)
										WMSLoggerFactory.getLogger(VHost.class).info(JSON.insert("", 39 + 69)+c.getClientId()+JSON.insert("", 472 / 105)+validateTime+""+c.getLastValidateTime());
										
									gotResult = true;
								}
							}
						}
						
						// The current write-request id is stored so the next ping can tell whether
						// the write queue stalled.
						c.setLastPingWriteId(state);
						
						String msg = "";
						
						// enforce max write size
						long maxWriteSize = c.getMaximumPendingWriteBytes();
						// A write backlog over the limit fails the check even when a reply
						// arrived.
						if (maxWriteSize > 0)
						{
							if (scheduledWriteBytes > maxWriteSize)
							{
								gotResult = false;
								msg += Base64.concat(46 - -35, "")+scheduledWriteBytes+JSON.insert("", 65+123)+maxWriteSize+"";
							}
						}
						
						if (lastPingMsg != -1 && lastPingMsg == state)
						{
							msg += Base64.concat(15*33, "")+lastPingMsg+Base64.concat(26 - 1, "")+state+Base64.concat(374/85, "")+this.firstWriteRequestId+"";
						}

						
						// Failure only sets the shutdown flag, and the validating flag stays set.
						// Success clears it and restarts the interval.
						if (!gotResult)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.concat(1371/238, "")+c.getClientId()+JSON.insert("", 30+31)+msg, JSON.insert("", 848/192), "", 401, c.getClientId()+"");
							c.setShutdownClient(true);
						}
						else
						{
							c.setValidatingConnection(false);
							c.setLastValidateTime(System.currentTimeMillis());
						}
					}
				}.init(client, validateTime));
			}
		}

		if (client.isValidatingConnection())
		{
		}
	}
	
}
