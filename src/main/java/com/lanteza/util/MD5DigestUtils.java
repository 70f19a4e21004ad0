package com.lanteza.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/*
 * MD5 hashes, and HTTP/RTSP digest authentication responses (RFC 2617).
 */
public class MD5DigestUtils
{
	public static byte[] generateHashBytes(String str)
	{
		try
		{
			// Every Java platform must provide MD5, so the catch is not expected to run.
			return MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/*
	 * MD5 of str as 32 lower case hex digits.
	 */
	public static String generateHash(String str)
	{
		// 16 digest bytes give 32 hex digits.
		return BufferUtils.encodeHexString(generateHashBytes(str));
	}

	/*
	 * The digest response: MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) without qop, where
	 * HA1 = MD5(username:realm:password) and HA2 = MD5(method:uri).
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// nc and cnonce go into the response only when a qop is given.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nc, String cnonce)
	{
		return generateAuth(method, uri, username, password, realm, nonce, qop, nc, cnonce);
	}
}
