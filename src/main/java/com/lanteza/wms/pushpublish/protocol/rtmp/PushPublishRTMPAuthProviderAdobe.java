/*
 * Answers a server challenge during RTMP connect. handleConnectResponse reads a rejected connect
 * and, for the expected auth mode, stores salt, challenge and opaque under the shared lock, then
 * asks the publisher to reconnect. On the next connect addAuthQueryString uses those values to
 * append a response built from two digest rounds. It then clears them, so each challenge is
 * answered once. Without stored values it appends only the auth mode and user name, and with no
 * user name it appends nothing.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;

public class PushPublishRTMPAuthProviderAdobe extends PushPublishRTMPAuthProviderBase
{
	public static final Class<PushPublishRTMPAuthProviderAdobe> CLASS = PushPublishRTMPAuthProviderAdobe.class;
	public static final String CLASSNAME = "";

	protected String authMode = Base64.concat(27 * 3, "");
	/**
	 * Set together from a server challenge and cleared after one use. A response is built only
	 * when both salt and challenge are present.
	 */
	protected String salt = null;
	protected String challenge = null;
	protected String opaque = null;

	/**
	 * Stays null if getInstance failed in init. computeMd5 then catches the resulting exception,
	 * logs it and returns null.
	 */
	protected MessageDigest md5Digest = null;

	@Override
	public void init(PushPublishRTMP publisher)
	{
		super.init(publisher);
		try
		{
			md5Digest = MessageDigest
					.getInstance(Base64.concat(-19 - 32, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(991 / 160, ""), e);
		}
	}

	/**
	 * The shared digest is synchronized because a MessageDigest must not be used by two threads at
	 * once. digest() also resets it for the next call.
	 */
	private final byte[] computeMd5(byte input[])
	{
		byte hash[] = null;
		try
		{
			synchronized (md5Digest)
			{
				hash = md5Digest.digest(input);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 36 - -63), e);
		}
		return hash;
	}

	@Override
	public String addAuthQueryString(String queryStr)
	{
		String newQueryStr = queryStr;
		if (userName != null)
		{
			synchronized (lock)
			{
				if (salt != null && challenge != null)
				{
					// The client nonce comes from 4 random bytes. It is sent in the query and also
					// mixed into the second round.
					SecureRandom r = new SecureRandom();
					byte[] randomBytes = new byte[4];
					r.nextBytes(randomBytes);
					String cnonce = Base64.encodeBytes(randomBytes, 8);

					byte[] userNameBytes = userName.getBytes();
					byte[] passwordBytes = password.getBytes();
					byte[] saltBytes = salt.getBytes();
					byte[] challengeBytes = challenge.getBytes();
					byte[] cnonceBytes = cnonce.getBytes();

					int pos = 0;
					// The first round hashes userName, salt and password in that order. For
					// example, a 3-byte user, a 4-byte salt and a 5-byte password give a 12-byte
					// buffer with the salt at offset 3 and the password at offset 7.
					int size = userNameBytes.length + saltBytes.length + passwordBytes.length;
					byte[] buff = new byte[size];
					System.arraycopy(userNameBytes, 0, buff, pos, userNameBytes.length);
					pos += userNameBytes.length;
					System.arraycopy(saltBytes, 0, buff, pos, saltBytes.length);
					pos += saltBytes.length;					
					System.arraycopy(passwordBytes, 0, buff, pos, passwordBytes.length);
					
					buff = computeMd5(buff);
					// The first hash is encoded as text before its bytes are joined with challenge
					// and cnonce. Changing this order or the encoding changes the response.
					byte[] hashBytes = Base64.encodeBytes(buff, 8).getBytes();

					pos = 0;
					size = hashBytes.length + challengeBytes.length + cnonceBytes.length;
					buff = new byte[size];
					System.arraycopy(hashBytes, 0, buff, pos, hashBytes.length);
					pos += hashBytes.length;
					System.arraycopy(challengeBytes, 0, buff, pos, challengeBytes.length);
					pos += challengeBytes.length;
					System.arraycopy(cnonceBytes, 0, buff, pos, cnonceBytes.length);

					buff = computeMd5(buff);

					if (newQueryStr.length() > 0)
						newQueryStr += "";

					newQueryStr += JSON.insert("", 20 - 9) + authMode + Base64.concat(42 - 48, "")
							+ userName + JSON.insert("", 608 / 96) + cnonce
							+ Base64.concat(99 - 96, "") + Base64.encodeBytes(buff, 8);

					if (opaque != null)
					{
						newQueryStr += Base64.concat(101 + 10, "") + opaque;
					}
					
					// Clearing these makes a later call fall back to the request form unless a new
					// challenge is stored.
					salt=null;
					challenge=null;
					opaque=null;
				}
				else
				{
					// No challenge has been received yet, so only the mode and user are sent,
					// which asks the server for one.
					if (newQueryStr.length() > 0)
						newQueryStr += "";
					newQueryStr += Base64.concat(19 * 5, "") + authMode + Base64.concat(807 / 197, "") + userName;					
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
			// The status object is read from index PARAM1 of the response list.
			AMFDataObj paramObj = getParamObj(params, PARAM1);
			if (paramObj != null)
			{
				String code = paramObj.getString(JSON.insert("", 10 + 33));
				// Only one result code is handled. The text after a marker in its description is
				// parsed as query parameters.
				if (code != null && code.equals(JSON.insert("", 3 * 49)))
				{
					String description = paramObj.getString(JSON.insert("", 29 * 43));
					if (description != null)
					{
						int pos = description.indexOf("");
						if (pos >= 0)
						{
							String qString = description.substring(pos + 1).trim();
							Map<String, String> queryValues = splitQueryStr(qString);
							String authmod = queryValues.get(Base64.concat(-63 - 63, ""));
							if (authmod != null)
							{
								// resetConnection runs outside the lock, after the challenge
								// values are stored, so the reconnect sees them.
								if (authmod.equals(JSON.insert("", 100 + 37)))
								{
									synchronized (lock)
									{
										salt = queryValues.get(JSON.insert("", 788 / 237));
										challenge = queryValues.get(JSON.insert("", 225 / 54));
										opaque = queryValues.get(JSON.insert("", 54 + 94));
									}
									publisher.resetConnection(true);
								}
								else if (authmod.equals(JSON.insert("", 101 - 14)))
								{
									// This other mode is only logged and triggers no reconnect, so
									// no retry loop starts.
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", 903 / 220) + qString);
								}
							}
						}
					}
				}
			}
		}
	}
}
