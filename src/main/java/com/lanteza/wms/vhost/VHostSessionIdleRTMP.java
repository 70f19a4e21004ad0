/*
 * Decides when an RTMP client has been quiet for its idle frequency and then calls the client's
 * own idle handling.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {

		try {
			long idleTimeout = sessionHolder.client.getIdleFrequency();

			// The later of the last I/O and the last idle event marks the start of the quiet
			// period.
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (idleTimeout > 0 && lastIoTime != 0L && (currentTimeMillis - lastIoTime) >= idleTimeout) {
				// No idle count is raised and no filter-chain event is fired here; the client does
				// the handling.
				sessionHolder.client.doIdle();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.concat(626 / 98, ""), e);
		}

	}
}
