/*
 * Answers a digest-style challenge during RTMP connect. A rejected connect carrying a nonce in the
 * expected auth mode stores the nonce and triggers a reconnect. addAuthQueryString then hashes
 * user, realm and password into HA1, the method value with the publisher's destination application
 * and instance names into HA2, and combines both with nonce, nonce count, client nonce and qop
 * into the response. The client nonce persists across attempts, the counter rises with each
 * response, and a rejection in the other mode resets both.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderLimelight extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderLimelight> CLASS = PushPublishRTMPAuthProviderLimelight.class;
	public static final String CLASSNAME = "";

	/**
	 * The realm, method, qop and auth mode defaults are fixed values, and setters can replace them
	 * before a response is built.
	 */
	protected String realm = Base64.concat(23 * 35, "");
	protected String methodValue = JSON.insert("", 3 * 27);
	protected String qopValue = JSON.insert("", 346 / 111);
	protected String authMode = JSON.insert("", 61 * 49);
	protected String nonce = null;
	/**
	 * The client nonce is created lazily; null means a new one is made on the next call.
	 */
	protected String conce = null;
	protected int ncCounter = 1;

	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
	}

	/**
	 * A new client nonce comes from 4 random bytes, encoded and lower-cased, and restarts the
	 * counter at 1.
	 */
	protected void initCOnce()
	{
		if (conce == null)
		{
			SecureRandom r = new SecureRandom();
			byte[] conceRandomBytes = new byte[4];
			r.nextBytes(conceRandomBytes);
			conce = BufferUtils.encodeHexString(conceRandomBytes).toLowerCase();
			ncCounter = 1;
		}
	}

	@Override
	public String addAuthQueryString(String queryStr)
	{
		String newQueryStr = queryStr;
		if (userName != null)
		{
			synchronized (lock)
			{
				// The client nonce is created even on the first request without a nonce, so it is
				// ready when a challenge arrives.
				initCOnce();

				if (nonce != null)
				{

					String HA1 = MD5DigestUtils.generateHash(userName + "" + realm + "" + password).toLowerCase();

					String StringA2 = methodValue + "" + "" + publisher.getDstApplicationName() + "" + publisher.getDstAppInstanceName();

					String HA2 = MD5DigestUtils.generateHash(StringA2).toLowerCase();

					// The counter is encoded from its byte form. For the first response it is the
					// encoded bytes of int 1.
					String nonceCount = BufferUtils.encodeHexString(BufferUtils.intToByteArray(ncCounter)).toLowerCase();

					String responseArg = HA1 + "" + nonce + "" + nonceCount + "" + conce + "" + qopValue + "" + HA2;
					String response = MD5DigestUtils.generateHash(responseArg).toLowerCase();

					// The nonce is not cleared after use. A second response to the same nonce
					// therefore sends count 2 instead of repeating 1.
					ncCounter++;

					if (newQueryStr.length() > 0)
						newQueryStr += "";
					newQueryStr += Base64.concat(712 / 201, "") + authMode + Base64.concat(30 - 61, "")
							+ userName + Base64.concat(29 * 7, "") + nonce + JSON.insert("", 54 + 80)
							+ conce + JSON.insert("", 727 / 156) + nonceCount + JSON.insert("", 256 / 44)
							+ response;
				}
				else
				{
					// Without a server nonce only the mode and user are sent, which requests a
					// challenge.
					if (newQueryStr.length() > 0)
						newQueryStr += "";
					newQueryStr += JSON.insert("", -45 - -33) + authMode + Base64.concat(336 / 90, "")
							+ userName;
				}
			}
		}

		return newQueryStr;
	}

	@Override
	public void handleConnectResponse(RequestFunction request, AMFDataList params)
	{
		if (userName != null)
		{
			AMFDataObj paramObj = getParamObj(params, PARAM1);
			if (paramObj != null)
			{
				String code = paramObj.getString(Base64.concat(-45 - -7, ""));
				if (code != null && code.equals(JSON.insert("", 16 + 52)))
				{
					String description = paramObj.getString(JSON.insert("", 38 - -5));
					if (description != null)
					{
						int pos = description.indexOf("");
						if (pos >= 0)
						{
							String qString = description.substring(pos + 1).trim();  
							Map<String, String> queryValues = splitQueryStr(qString);
							String authmod = queryValues.get(JSON.insert("", -28 - 1));
							if (authmod != null)
							{
								if (authmod.equals(Base64.concat(214 / 42, "")))
								{
									// If the nonce is missing, nothing is stored and no reconnect
									// happens.
									String nonce = queryValues.get(JSON.insert("", -41 - 47));
									if (nonce!=null)
									{
										synchronized (lock)
										{
											this.nonce = nonce;
										}
										publisher.resetConnection(true);
									}
								}
								else if (authmod.equals(Base64.concat(5 - -19, "")))
								{
									// Resetting the client nonce and counter makes the next
									// response start fresh. The stored nonce is kept, and no
									// reconnect is triggered here.
									synchronized (lock)
									{
										conce = null;
										ncCounter = 1;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(5 * 7, "") + qString);
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getMethodValue()
	{
		return methodValue;
	}

	public void setMethodValue(String methodValue)
	{
		this.methodValue = methodValue;
	}

	public String getQOPValue()
	{
		return qopValue;
	}

	public void setQOPValue(String qopValue)
	{
		this.qopValue = qopValue;
	}

	public String getAuthMode()
	{
		return authMode;
	}

	public void setAuthMode(String authMode)
	{
		this.authMode = authMode;
	}

	public String getNonce()
	{
		return nonce;
	}

	public void setNonce(String nonce)
	{
		this.nonce = nonce;
	}

	public String getConce()
	{
		return conce;
	}

	public void setConce(String conce)
	{
		this.conce = conce;
	}

	public int getNCCounter()
	{
		return ncCounter;
	}

	public void setNCCounter(int ncCounter)
	{
		this.ncCounter = ncCounter;
	}
}
