package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Server-wide product information. The licence information map holds no key.
 */
public class MediaStreamBase
{
	public static final String p = "Media Server";
	public static final String productName = p;
	/**
	 * Shared and unsynchronised; read when licences are taken and released.
	 */
	public static final Map<String, Object> sinfo = new HashMap<String, Object>();
}
