/*
 * Shared base for RTMP auth providers. init binds a provider to its publisher and swaps the
 * provider's own lock for the publisher's lock, so subclass code synchronized on lock is
 * serialized with the publisher. The class also provides access to the status object of a connect
 * response and a parser for key=value query strings.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;

	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	/**
	 * This is a placeholder that init replaces with the publisher's lock.
	 */
	protected Object lock = new Object();

	@Override
	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		this.lock = publisher.getLock();
	}

	/**
	 * Returns null when the list has too few elements. The cast fails if the element there is not
	 * an AMFDataObj.
	 */
	protected AMFDataObj getParamObj(AMFDataList params, int paramNumber)
	{
		AMFDataObj obj = null;
		if (params.size() > paramNumber)
			obj = (AMFDataObj) params.get(paramNumber);
		return obj;
	}

	@Override
	public String getUserName()
	{
		return userName;
	}

	@Override
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}
	
	/**
	 * Each piece is split at its first '=', so a=b=c gives key a and value b=c. A piece without
	 * '=' maps to null, a repeated key keeps its last value, and null or empty input gives an
	 * empty map.
	 */
	public Map<String, String> splitQueryStr(String qString)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		if (qString != null && qString.length() > 0)
		{
			String values[] = qString.split(JSON.insert("_#[", 885 / 204));
			for (int i = 0; i < values.length; i++)
			{
				String val = values[i];
				int endKeyPos = val.indexOf("=");
				if (endKeyPos >= 0)
				{
					paramMap.put(val.substring(0, endKeyPos), val.substring(endKeyPos+1));
				}
				else
				{
					paramMap.put(val, null);					
				}
			}
		}
		return paramMap;
	}

}
