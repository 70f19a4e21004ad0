package com.lanteza.wms.vhost;

import javax.net.ssl.TrustManager;

/**
 * Trust managers for the host ports' SSL contexts; null lets the JDK use its default trust store.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Static and shared: a value set here applies to every host port.
	 */
	public static TrustManager[] trustManagers = null;
}
