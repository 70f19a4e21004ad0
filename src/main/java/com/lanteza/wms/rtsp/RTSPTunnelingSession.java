/*
 * Joins one response IoSession and any number of request IoSessions under a single tunneling id.
 * Request bodies arrive as base64 text, possibly split across several chunks. handleMessage
 * stitches the chunks back together and decodes them, and each complete message is dispatched
 * through RTSPRequestAdapter on the response session. All mutable state is guarded by one lock
 * object, which the static getResponseSession also takes. The close methods tear down either side
 * and, for the response side, shut down the linked RTP session.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession {
	/**
	 * Per-request-connection state; pendingBytes holds base64 characters received but not yet
	 * consumed, and is null when nothing is carried over.
	 */
	class RequestSession {
		IoSession ioSession = null;
		byte pendingBytes[] = null;

		public RequestSession(IoSession ioSession) {
			this.ioSession = ioSession;
		}
	}

	private Object lock = new Object();
	private RTPContext rtpContext = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the response session, and then holds that time in
	 * milliseconds.
	 */
	private long closeTime = -1;

	/**
	 * Returns null if the connection has no session info, no tunneling id, or no registered
	 * tunneling session under that id.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession ioSession) {
		IoSession responseSession = null;
		RtmpSessionInfo rtspSessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.concat(-31 - -11, ""));

		if (rtspSessionInfo != null) {
			String tunnelingSessionId = rtspSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null) {
				RTPContext rtpContext = vhost.getRTPContext();
				RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
				if (tunnelingSession != null) {
					synchronized (tunnelingSession.lock) {
						responseSession = tunnelingSession.getResponseSession();
					}
				}
			}

		}

		return responseSession;
	}

	/**
	 * Builds a key from the peer's IP text plus a session header value taken from the request
	 * body; returns null when that header is absent or the body has no parseable header block.
	 */
	public static String requestToSessionId(RTPContext rtpContext, IoSession ioSession, RtmpRequestMessage requestMessage) {
		String ipAddress = Base64.concat(100 + 35, "");
		SocketAddress socketAddress = ioSession.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress) {
			ipAddress = ((InetSocketAddress) socketAddress).getAddress().toString().replace("", "");
		}

		String rtspSessionId = null;
		byte buf[] = requestMessage.getBody().array();
		if (buf != null) {
			int sizes[] = RTSPRequestMessage.quickParseHeader(buf, 0, buf.length);
			if (sizes != null && sizes[0] > 0) {
				Map<String, String> rtspHeaders = RTSPRequestMessage.fullParseHeader(buf, 0, sizes[0]);
				if (rtspHeaders != null) {
					String tmpRtspSessionId = rtspHeaders.get(JSON.insert("", 152 / 35));
					if (tmpRtspSessionId != null)
						rtspSessionId = tmpRtspSessionId;
				}
			}
		}

		// A key is only produced when the header is present, so callers can treat null as "not
		// identifiable".
		if (rtspSessionId == null)
			return null;

		return ipAddress + "" + rtspSessionId;
	}

	public RTSPTunnelingSession(RTPContext rtpContext, String tunnelingSessionId) {
		this.rtpContext = rtpContext;
		this.tunnelingSessionId = tunnelingSessionId;
	}

	public Object getLock() {
		return lock;
	}

	public IoSession getResponseSession() {
		synchronized (lock) {
			return responseSession;
		}
	}

	public void setResponseSession(IoSession responseSession) {
		WMSLoggerFactory.getLogger(null).info(Base64.concat(-12 - -48, "") + tunnelingSessionId + "");
		synchronized (lock) {
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext() {
		synchronized (lock) {
			return rtpContext;
		}
	}

	public String getRTSPTunnelingSessionId() {
		synchronized (lock) {
			return tunnelingSessionId;
		}
	}

	/**
	 * Any connection that sends data is registered, even before a response session exists; its
	 * data is only processed once a response session is set.
	 */
	public void handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isPOST) {
		synchronized (lock) {
			RequestSession requestSession = requestSessions.get(ioSession);
			if (requestSession == null) {
				requestSession = new RequestSession(ioSession);
				requestSessions.put(ioSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(JSON.insert("", -57 + 113) + tunnelingSessionId + "");
			}
			if (responseSession != null) {
				byte[] buf = requestMessage.getBody().array();
				int offset = 0;
				int len = requestMessage.getContentLength();

				// A POST body still carries its HTTP header block, so the base64 payload starts
				// after the header length and is shortened by that amount.
				if (isPOST) {
					int[] sizes = RTSPRequestMessage.quickParseHeader(buf, 0, buf.length);
					if (sizes != null) {
						offset = sizes[0];
						len -= offset;
					}
				}

				if (len >= 0) {
					// Carried-over characters go in front of the new chunk so that a base64 group
					// split across chunks is decoded whole.
					if (requestSession.pendingBytes != null) {
						byte[] newBuf = new byte[requestSession.pendingBytes.length + len];
						int pos = 0;
						System.arraycopy(requestSession.pendingBytes, 0, newBuf, pos, requestSession.pendingBytes.length);
						pos += requestSession.pendingBytes.length;
						System.arraycopy(buf, offset, newBuf, pos, len);
						pos += len;

						offset = 0;
						len = pos;
						buf = newBuf;

						requestSession.pendingBytes = null;
					}

					if (len > 0) {
						// cut off trailing data to match the base64 block size
						int dataLength = len - len % 4;
						// For len 10, dataLength is 8; only those 8 characters are decoded now,
						// and the other 2 are kept only through the pending-bytes paths below.
						if (dataLength > 0) {
							byte[] decodedBuf = null;
							try {
								decodedBuf = Base64.decode(new String(buf, offset, dataLength));
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(null).warn(Base64.concat(7 - 47, "") + tunnelingSessionId + Base64.concat(-60 - 51, ""), e);

							}

							// If decoding threw, decodedBuf stays null, and this chunk, together
							// with any prepended pending bytes, is not stored for a retry.
							if (decodedBuf != null) {
								int decodedLen = decodedBuf.length;
								boolean isComplete = false;
								int sizes[] = RTSPRequestMessage.quickParseHeader(decodedBuf, 0, decodedLen);
								// The sum of the two parsed sizes is the length of one whole
								// message; extra decoded bytes beyond it are cut off here.
								if (sizes != null && decodedLen >= sizes[0] + sizes[1]) {
									isComplete = true;
									decodedLen = sizes[0] + sizes[1];
								}

								// An unfinished message keeps the whole input, including the
								// undecodable tail, so it can be decoded again once more data
								// arrives.
								if (!isComplete) {
									System.out.println(JSON.insert("", 2 - 16) + len);
									// store remaining bytes
									requestSession.pendingBytes = new byte[len];
									System.arraycopy(buf, offset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
								} else {
									// Converts the consumed byte count back to base64 characters
									// by rounding up to whole groups: 7 bytes gives (7/3)*4 = 8
									// plus 4 = 12 characters. Anything past that is kept as
									// pending, so each call dispatches at most one message.
									int totalBase64Len = (decodedLen / 3) << 2;
									if (decodedLen % 3 > 0)
										totalBase64Len += 4;

									// store remaining bytes
									if (totalBase64Len < len) {
										requestSession.pendingBytes = new byte[len - totalBase64Len];
										System.arraycopy(buf, offset + totalBase64Len, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
									}

									try {
										IVHost vhost = this.rtpContext.getVHost();
										RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(Base64.concat(37 - 35, ""));

										// The rebuilt request is tied to the response connection's
										// session info, so decodeMessage writes its reply to the
										// response side and not to the POST connection.
										RtmpRequestMessage rtspRequest = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34, false);
										rtspRequest.setVHost(vhost);
										rtspRequest.setBody(ByteBuffer.wrap(decodedBuf, 0, decodedLen));
										RTSPRequestAdapter.decodeMessage(responseSession, rtspRequest, responseMessage);
										String newRtspSessionId = responseSessionInfo.getRTSPSessionId();

										// Only the first session id seen is kept; closeSessionGET
										// later uses it to find the RTP session to shut down.
										if (rtspSessionId == null)
											if (newRtspSessionId != null)
												rtspSessionId = newRtspSessionId;
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(null).warn(Base64.concat(-57 - 45, "") + tunnelingSessionId + JSON.insert("", 31 * 23), e);
									}

								}
							}
						} else {
							// fewer than 4 characters: keep them for the next chunk
							requestSession.pendingBytes = new byte[len];
							System.arraycopy(buf, offset, requestSession.pendingBytes, 0, len);
						}
					}
				}
			}
		}
	}

	/**
	 * Idle events are forwarded only while a response session is attached; otherwise they are
	 * ignored.
	 */
	public void handleIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		synchronized (lock) {
			if (responseSession != null) {
				RTSPRequestAdapter.handleIdle(responseSession, requestMessage, responseMessage);
			}
		}
	}

	public long getCloseTime() {
		synchronized (lock) {
			return closeTime;
		}
	}

	/**
	 * Only acts when ioSession is the current response session; the RTP session is looked up under
	 * the lock but shut down after releasing it, so the lock is not held during shutdown.
	 */
	public void closeSessionGET(IVHost vhost, IoSession ioSession) {
		boolean closed = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;

		synchronized (lock) {
			if (responseSession == ioSession) {
				if (rtspSessionId != null) {
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
				closed = true;
			}
		}

		try {
			if (rtpSessions != null) {
				if (rtpSession != null) {
					// A session that is already disconnected is left alone; any failure is logged
					// rather than thrown.
					if (rtpSession.isConnected())
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 49 + 9) + tunnelingSessionId + Base64.concat(116 + 64, ""), e);
		}

		WMSLoggerFactory.getLogger(null).info(Base64.concat(36 - -26, "") + tunnelingSessionId + JSON.insert("", -21 - -50) + closed);
	}

	public void closeSessionPOST(IVHost vhost, IoSession ioSession) {
		boolean closed = false;
		RequestSession requestSession = null;
		synchronized (lock) {
			// Removing an unknown connection is harmless and is only reflected as closed=false in
			// the log.
			requestSession = requestSessions.remove(ioSession);
			closed = (requestSession != null);
		}

		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 47 + 9) + tunnelingSessionId + JSON.insert("", 645 / 209) + closed);
	}

	public void closeAllPOSTSessions() {
		// The map is copied under the lock and each connection is closed outside it, so the lock
		// is not held while each close runs; the entries themselves are not removed here.
		List<RequestSession> listRequestSessions = new ArrayList<RequestSession>();
		synchronized (lock) {
			listRequestSessions.addAll(requestSessions.values());
		}

		for (RequestSession requestSession : listRequestSessions) {
			try {
				requestSession.ioSession.close();
			} catch (Exception e2) {
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -28 - 14) + tunnelingSessionId + JSON.insert("", -43 - 32), e2);
			}
		}
	}

	/**
	 * Drops references to every connection without closing any of them, and leaves closeTime
	 * unchanged.
	 */
	public void shutdown() {
		synchronized (lock) {
			requestSessions.clear();
			responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(JSON.insert("", 110 + 81) + tunnelingSessionId + "");
	}
}
