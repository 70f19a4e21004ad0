/*
 * Shared groundwork for RTP depacketizers. Subclasses inherit RTP header helpers for removing
 * padding and skipping extensions, filtering of RTP and RTCP packets by sender address and SSRC, a
 * warning when RTCP goes missing, time sync from RTP-Info, and STUN binding handling for ICE. init
 * reads rtcpMissingWarningTime from the properties, so setProperties must come first. The RTP and
 * RTCP checks each do their own first-call setup and keep their own address, but they share one
 * ssrc field. Whichever packet type is checked first therefore fixes the expected SSRC for both.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * Expected sender SSRC, -1 until the first checked RTP or RTCP packet supplies it;
	 * checkRTPSSRC and checkRTCPSSRC both compare against it.
	 */
	private long ssrc = -1;
	/**
	 * Set by either checkRTPSSRC warning or by the checkRTCPSSRC address warning, so once any one
	 * of those three fires, none of them logs again.
	 */
	private boolean ssrcWarningLogged = false;
	private boolean rtcpSsrcWarningLogged = false;

	protected boolean debugLog = false;


	// RTP
	private boolean rtpSsrcFirstCheck = true;
	private boolean rtpCheckSsrc = true;
	/**
	 * Sender IP captured on the first check when the stream asks for address checks; while null,
	 * the address comparison is skipped.
	 */
	private String rtpRemoteHostAddress = null;

	// RTCP
	private boolean rtcpSsrcFirstCheck = true;
	private boolean rtcpCheckSsrc = true;
	private String rtcpRemoteHostAddress = null;

	/**
	 * Milliseconds before checkRTCPMissingWarning warns (6000 by default); init may override it,
	 * and zero or less turns the warning off.
	 */
	protected int rtcpMissingWarningTime = 1000 * 6;
	protected long lastRTCPCheckTime = -1;
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);

	/**
	 * One-shot guards, so only the first codec id given to setVideoCodecId or setAudioCodecId
	 * reaches the track.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();

	/**
	 * When the P bit (0x20 of the first header byte) is set, the packet's last byte counts padding
	 * bytes to drop. Example: len 100 with last byte 4 gives 96; a count above len clamps to 0,
	 * and len 0 returns 0 without reading buf.
	 */
	protected int removeRTPPadding(byte[] buf, int pos, int len)
	{
		int ret = len;

		boolean usePadding = len > 0 && (((buf[pos] >> 5) & 1) == 1);

		if (usePadding)
		{
			ret -= (buf[pos + len - 1] & 0xFF);

			if (ret < 0)
				ret = 0;
		}

		return ret;
	}

	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if (!this.setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			this.setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if (!this.setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			this.setAudioCodecId = true;
		}
	}

	@Override
	public void setProperties(WMSProperties depacketizerProperties)
	{
		this.properties.putAll(depacketizerProperties);
	}

	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;

		// Keeps the current value when the property is absent.
		this.rtcpMissingWarningTime = properties.getPropertyInt(JSON.insert("", 41 - 7), this.rtcpMissingWarningTime);
		
		this.initDebugLog();
	}
	
	protected void initDebugLog()
	{
		// Read once here, so later logger level changes are not reflected in debugLog.
		debugLog = WMSLoggerFactory.getLogger(null).isDebugEnabled();
	}

	/**
	 * The first call only starts the timer. After that, a call made more than
	 * rtcpMissingWarningTime ms after the last stamp warns and restarts the timer. Example: with
	 * 6000 ms and a call every second, 6000 > 6000 fails at 6 s, so warnings come at 7 s, 14 s and
	 * so on.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else if (rtcpMissingWarningTime > 0 && System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 855 / 226));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns true only when the sender IP matches the first one seen (if address checking is on)
	 * and the SSRC at header offset 8 matches the expected one (if SSRC checking is on). Stream
	 * settings are read on the first call only.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int pos, int bufLen)
	{
		// setup prior to first check
		if (rtpSsrcFirstCheck)
		{
			rtpCheckSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
				rtpRemoteHostAddress = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
			rtpSsrcFirstCheck = false;
		}

		// check the address
		boolean addressMatched = true;
		if (rtpRemoteHostAddress != null)
		{
			// A remoteAddress that is null or not an InetSocketAddress leaves addressMatched true.
			if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress) remoteAddress).getAddress().getHostAddress().equals(rtpRemoteHostAddress))
				{
					addressMatched = false;
				}
			}
			if (!addressMatched && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 1 + 39) + ((InetSocketAddress) remoteAddress).getAddress().getHostAddress() + "" + rtpRemoteHostAddress);
				ssrcWarningLogged = true;
			}
		}

		// check the SSRC value
		boolean ssrcMatched = true;
		if (rtpCheckSsrc)
		{
			ssrcMatched = false;
			long curSSRC = BufferUtils.byteArrayToLong(buf, pos + 8, 4);
			// The first packet to get here fixes the expected SSRC and so always matches.
			if (ssrc == -1)
			{
				ssrc = curSSRC;
				ssrcMatched = true;
			}
			else if (curSSRC == ssrc)
				ssrcMatched = true;
			if (!ssrcMatched && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 68 + 76) + Long.toHexString(this.ssrc) + "" + Long.toHexString(curSSRC));
				ssrcWarningLogged = true;
			}
		}

		return addressMatched && ssrcMatched;
	}

	/**
	 * Same flow as checkRTPSSRC, but the SSRC is read at offset 4, where RTCP carries the sender
	 * SSRC after its 4-byte common header.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int pos, int bufLen)
	{
		// setup prior to first check
		if (rtcpSsrcFirstCheck)
		{
			rtcpCheckSsrc = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
				rtcpRemoteHostAddress = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
			rtcpSsrcFirstCheck = false;
		}

		// check the address
		boolean addressMatched = true;
		if (rtcpRemoteHostAddress != null)
		{
			if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress) remoteAddress).getAddress().getHostAddress().equals(rtcpRemoteHostAddress))
				{
					addressMatched = false;
				}
			}
			if (!addressMatched && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 979 / 190) + ((InetSocketAddress) remoteAddress).getAddress().getHostAddress() + "" + rtcpRemoteHostAddress);
				ssrcWarningLogged = true;
			}
		}

		// check the SSRC value
		boolean ssrcMatched = true;
		if (rtcpCheckSsrc)
		{
			ssrcMatched = false;
			long curSSRC = BufferUtils.byteArrayToLong(buf, pos + 4, 4);
			if (ssrc == -1)
			{
				ssrc = curSSRC;
				ssrcMatched = true;
			}
			else if (curSSRC == ssrc)
				ssrcMatched = true;
			// Has its own flag, so an RTCP SSRC mismatch can still warn after an RTP warning has
			// fired.
			if (!ssrcMatched && !rtcpSsrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.insert("", 352 / 77) + Long.toHexString(this.ssrc) + "" + Long.toHexString(curSSRC));
				rtcpSsrcWarningLogged = true;
			}
		}

		return addressMatched && ssrcMatched;
	}

	/**
	 * Loads the class named by a property, builds it with its no-argument constructor, gives it
	 * the timecode provider and adds it to rtcpHandler. Nothing happens without an application
	 * instance or the property; failures are logged, not thrown.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider rtpTimecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() == null)
			return;

		String rtpNotifyClassName = properties.getPropertyStr(Base64.concat(52 + 127, ""));
		if (rtpNotifyClassName != null)
		{
			try
			{
				Class<?> notifyClass = Class.forName(rtpNotifyClassName);
				if (notifyClass != null)
				{
					IRTCPEventNotify notify = (IRTCPEventNotify) notifyClass.newInstance();
					if (notify != null)
					{
						notify.setTimecodeProvider(rtpTimecodeProvider);
						rtcpHandler.addEventListener(notify);
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.concat(112 + 2, "") + rtpNotifyClassName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(JSON.insert("", 3 * 47) + rtpNotifyClassName);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.concat(417 / 80, ""), e);
			}
		}
	}


	/**
	 * pos is an offset from bufPos. When the X bit (0x10) is set, the 16-bit word at pos+2 gives
	 * the extension length in 32-bit words, excluding its 4-byte header. Example: pos 12 with
	 * length 2 returns 12 + 3*4 = 24. When fewer than 4 bytes remain or the result would reach
	 * bufLen, pos comes back unchanged.
	 */
	public int skipRTPExtensions(byte[] buf, int bufPos, int bufLen, int pos)
	{
		int ret = pos;

		boolean extensionsExist = bufLen > 0 && ((buf[bufPos] >> 4) & 1) == 1;
		if (extensionsExist && pos >= 0 && pos + 4 <= bufLen)
		{
			int extensionsStart = pos;
			int extensionsHeaderCount = (((buf[bufPos + extensionsStart + 2]) & 0xFF) << 8) + (buf[bufPos + extensionsStart + 3] & 0xFF);
			ret += (extensionsHeaderCount + 1) << 2;
			if (ret >= bufLen)
				ret = pos;
		}

		return ret;
	}


	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int pos, int bufLen)
	{
		// Non-negative only while an RTP-Info sequence number awaits its packet; it is reset to -1
		// below, so the sync is set once.
		long rtpInfoSeq = rtpTrack.getRTPInfoSeq();
		if (rtpInfoSeq >= 0)
		{
			if (bufLen >= 12)
			{
				long rtpSeq = BufferUtils.byteArrayToLong(buf, pos + 2, 2);
				if (rtpSeq == rtpInfoSeq)
				{
					long rtpTime = BufferUtils.byteArrayToLong(buf, pos + 4, 4);
					
					long rtpInfoNTPTime = rtpTrack.getRTPInfoNTPTime();

					// The leading zero byte makes BigInteger read the 64-bit NTP value as
					// unsigned.
					byte[] ntpTimeBytes = new byte[9];
					ntpTimeBytes[0] = 0;
					BufferUtils.longToByteArray(rtpInfoNTPTime, ntpTimeBytes, 1, 8);
					
					BigInteger ntpTime = new BigInteger(ntpTimeBytes);
					
					// NTP time is 32.32 fixed-point seconds, so dividing by 2^32 gives seconds,
					// and dividing by a power of two always terminates. Example:
					// 0x0000000180000000 gives 1.5 s, which becomes 1500 ms.
					BigDecimal calculatedTimeAsNumber = new BigDecimal(ntpTime).divide(new BigDecimal(4294967296.0));
					long calculatedTimeAsMs = Math.round(calculatedTimeAsNumber.doubleValue() * 1000);
					
					rtcpHandler.setTimeSyncValues(rtpTrack, calculatedTimeAsMs, rtpTime);
					
					rtpTrack.setRTPInfoSeq(-1);
				}
			}
		}
	}
	
	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buf, int pos, int bufLen)
	{
	}
	
	
	/**
	 * Returns true for any packet STUNMessage recognizes, answered or not. It answers only binding
	 * requests that pass isSTUNRequestAuthentic.
	 */
	public boolean handleSTUN(SocketAddress address, RTPTrack rtpTrack, RTPPort rtpPort, byte[] buf, int pos, int bufLen)
	{
		boolean isSTUN = false;

		if (STUNMessage.isSTUNMessage(buf, pos, bufLen))
		{
			isSTUN = true;

			// get type
			int typePos = 0;
			int type = BufferUtils.byteArrayToInt(buf, pos + typePos, 2);
			// Keeps the low 10 bits of the message type; a binding request is 1.
			type = type & 0x03FF;

			// get tranId
			int tranIdPos = 8;
			byte[] tranId = new byte[12];
			System.arraycopy(buf, pos + tranIdPos, tranId, 0, tranId.length);

			String typeStr = Integer.toHexString(type);
			while (typeStr.length() < 4)
				typeStr = "0" + typeStr;

			// get attributes
			int attribValStart = 20;
			byte[] attribData2 = null; 
			int integrityPos = -1;
			// Each attribute is type, length and value, with the value padded to 4 bytes (length 5
			// advances 8). The walk is bounded by bufLen relative to pos and stops at any value
			// that overruns it.
			while (attribValStart + 4 <= bufLen)
			{
				// attribute type
				int attribType = BufferUtils.byteArrayToInt(buf, pos + attribValStart, 2);
				attribValStart += 2;
				// attribute length
				int attribLen = BufferUtils.byteArrayToInt(buf, pos + attribValStart, 2);
				attribValStart += 2;
				// attribute data

				if (attribValStart + attribLen > bufLen)
				{
					break;
				}

				// USERNAME; a later one replaces an earlier one.
				if (attribType == 6 && attribLen > 0)
				{
					attribData2 = new byte[attribLen];
					System.arraycopy(buf, pos + attribValStart, attribData2, 0, attribData2.length);
				}

				// MESSAGE-INTEGRITY, a 20-byte HMAC-SHA1; only the first is kept, and integrityPos
				// points at its 4-byte attribute header.
				if (attribType == 8 && attribLen == 20 && integrityPos < 0)
					integrityPos = attribValStart - 4;

				// attribute data is padded to a multiple of 4 bytes
				if (attribLen % 4 == 0)
					attribValStart += attribLen;
				else
					attribValStart += attribLen + (4 - (attribLen % 4));

			}

			if (type == 1) // STUN BINDING REQUEST
			{
				String key = JSON.insert("", 45 * 59);
				String username = JSON.insert("", 74 - 64);

				// answer only a request that carries our ICE credentials
				if (!isSTUNRequestAuthentic(buf, pos, bufLen, integrityPos, attribData2, username, key))
					return isSTUN;

				// Before replying, sends its own binding request to the peer. MESSAGE-INTEGRITY
				// covers the attributes before it, and FINGERPRINT comes last.
				STUNMessage res = new STUNMessage(1);

				int peerprio = 7935;
				byte[] tieBrk = BufferUtils.longToByteArray(111111L);
				res.addAttributeUsername(username); // username
				res.addAttributeICEControlled(tieBrk); // tiebreaker
				res.addAttributePriority(peerprio); // priority
				res.addAttributeMessageIntegrity(key.getBytes()); // message
																	// integrity
				res.addAttributeFingerprint(); // fingerprint

				// convert message to bytes
				byte[] resbuf = res.serialize();

				// queue UDP packet for sending
				rtpPort.sendResponse(resbuf, 0, resbuf.length);

				// 257 (0x0101) is a binding success response; it reuses the request's transaction
				// ID and reports the sender's address as seen here.
				res = new STUNMessage(257, tranId);
				res.addAttributeMappedAddress(address, true);
				res.addAttributeMessageIntegrity(key.getBytes());
				res.addAttributeFingerprint();

				resbuf = res.serialize();
								
				rtpPort.sendResponse(resbuf, 0, resbuf.length);
			}

		}
		return isSTUN;
	}

	// RFC 5389 short-term credential check of a request: its USERNAME starts with our ufrag (what follows the colon
	// of the USERNAME that we send, as ICE pairs them) and it carries a MESSAGE-INTEGRITY that our password signs
	private static boolean isSTUNRequestAuthentic(byte[] buf, int pos, int len, int integrityPos, byte[] requestUsername, String username, String key)
	{
		// The prefix is what follows the first colon of username, plus a colon, so "x:y" requires
		// "y:". Without a colon the whole username is used. A missing USERNAME or
		// MESSAGE-INTEGRITY fails without calling isSTUNMessageValid.
		if (requestUsername == null || integrityPos < 0 || !new String(requestUsername).startsWith(username.substring(username.indexOf(':') + 1) + ":"))
			return false;
		return STUNMessage.isSTUNMessageValid(buf, pos, len, key);
	}
}
