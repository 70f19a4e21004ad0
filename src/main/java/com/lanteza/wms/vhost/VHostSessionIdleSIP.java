/*
 * Applies an idle timeout to a SIP session the same way as for RTSP. The RTP session is looked up
 * by the RTSP session id in the session info attribute, and its idle frequency is cached in
 * sessionIdleTimeout. The virtual host's RTP idle frequency is used when no positive per-session
 * value exists.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify {

	public long lastIdleTime = -1;
	/**
	 * Starts at minus one, meaning unresolved; the lookup runs on each call until the RTP session
	 * is found with a non-negative idle frequency.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			if (sessionHolder.vhost != null) {

				if (sessionIdleTimeout < 0) {
					RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(JSON.insert("", 346 / 54));
					if (rtmpSessionInfo != null) {
						String rtspSessionId = rtmpSessionInfo.getRTSPSessionId();
						if (rtspSessionId != null) {
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if (rtpSession != null) {
								int rtpSessionIdleTimeout = rtpSession.getIdleFrequency();
								if (rtpSessionIdleTimeout >= 0)
									sessionIdleTimeout = rtpSessionIdleTimeout;
							}
						}
					}
				}

				long idleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				if (sessionIdleTimeout > 0)
					idleTimeout = sessionIdleTimeout;

				long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

				// For example, with timeout 30000, last I/O 10000, no idle event yet and now
				// 40000, the elapsed 30000 meets the timeout, so the idle count rises and the
				// event fires.
				if (idleTimeout > 0 && lastIoTime != 0L && (currentTimeMillis - lastIoTime) >= idleTimeout) {
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}

			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.insert("", 467 / 130), e);
		}
	}

}
