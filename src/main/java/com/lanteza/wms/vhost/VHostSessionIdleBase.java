package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol session idle handlers.
 */
public class VHostSessionIdleBase
{
	/**
	 * This is the holder that the session map created for the session.
	 */
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
