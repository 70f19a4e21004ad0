/*
 * Fires a session-idle event on an HTTP streaming session at the frequency set by its streamer
 * adapter. The adapter is found through the session info stored as a session attribute. A missing
 * virtual host, session, session info or adapter ends the check without action.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			if (sessionHolder.vhost != null && sessionHolder.session != null) {
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.concat(470 / 97, ""));
				if (sessionInfo != null) {
					IHTTPStreamerAdapter httpstreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
					if (httpstreamerAdapter != null) {
						long idleTimeout = httpstreamerAdapter.getIdleFrequency();
						long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(),
								sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

						// The elapsed test uses the last idle event alone, not the later I/O time,
						// so recent I/O does not delay the event; lastIoTime only has to be
						// non-zero. For example, with frequency 10000, last idle 5000 and now
						// 15000, the event fires.
						long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

						if (idleTimeout > 0 && lastIoTime != 0L && (currentTimeMillis - lastIdleTime) >= idleTimeout) {
							// The idle count is raised before the event goes down the filter
							// chain, so handlers see the updated count.
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.concat(-51 - 7, ""), e);
		}
	}
}
