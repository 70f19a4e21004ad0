/*
 * Runs periodic housekeeping for a net connection stored as a session attribute. It calls an idle
 * callback at the connection's idle frequency, then runs the ping-timeout and idle-ping checks on
 * every call.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {

			INetConnection nc = (INetConnection) sessionHolder.session.getAttribute(Base64.concat(1426 / 230, ""));

			if (nc.getIdleHandler() != null) {
				long rtmpLastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				// Measured from the last session idle time only, with no zero guard, so a
				// frequency of zero or less calls doIdle on every tick.
				if ((currentTimeMillis - rtmpLastIdleTime) >= nc.getIdleFrequency()) {
					nc.doIdle();
				}
			}

			// These two checks run whether or not an idle handler is set.
			nc.checkPingTimeout();

			nc.checkLastIdlePing();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.insert("", 37 * 57), e);
		}
	}
}
