/*
 * Checks a media caster session for inactivity, using the idle timeout of the caster stored as a
 * session attribute. It fires the session-idle event on the filter chain once that much time
 * passes with neither I/O nor an earlier idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify {

	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long currentTimeMillis) {
		try {

			// A session without the caster attribute fails on the next call and ends in the catch
			// block, which logs it.
			IMediaCaster mediaCaster = (IMediaCaster) sessionHolder.session.getAttribute(Base64.concat(951 / 137, ""));
			long idleTimeout = mediaCaster.getIdleTimeout();

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A timeout of zero or less turns the check off. With timeout 60000 and both
			// timestamps still 0, the check never fires, because zero counts as no timestamp.
			if (idleTimeout > 0 && lastIoTime != 0L && (currentTimeMillis - lastIoTime) >= idleTimeout) {
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.concat(122 - 103, ""), e);
		}
	}
}
