/*
 * Checks one HTTP session for keep-alive expiry each time the idle timer calls onIdle, using the
 * virtual host's keep-alive timeout.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {
			long idleTimeout = sessionHolder.vhost.getKeepAliveTimeout();

			// Taking the later of the last I/O and the last idle event restarts the wait after
			// each fired idle event. For example, with timeout 20000, last I/O 1000 and now 21000,
			// the event fires.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of zero or less disables the check, and a zero timestamp skips it.
			if (idleTimeout > 0 && lastIoTime != 0L && (currentTimeMillis - lastIoTime) >= idleTimeout) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(JSON.insert("", -3 - -18), e);
		}

	}
}
