// Stand-in written for this project: small replacement of the REST framework class used by the REST admin code.
package org.restlet.ext.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigestUtils
{
	public static byte[] toHMacSha256(String text, String key)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			byte[] k = key.getBytes(StandardCharsets.UTF_8);
			// an empty key is not accepted by the JDK: use one zero byte, which HMAC pads to the same block
			mac.init(new SecretKeySpec(k.length == 0 ? new byte[1] : k, "HmacSHA256"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String toMd5(String text)
	{
		try
		{
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
