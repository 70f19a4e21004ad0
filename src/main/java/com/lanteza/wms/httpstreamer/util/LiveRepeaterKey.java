/*
 * Turns key data to and from a wrapped form, using a cipher keyed by a digest of a secret string
 * built from the player handler type and a fixed or supplied shared secret. It also reads the
 * server GUID from a file under the server home and caches it. Every method logs failures and
 * returns null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey
{
	public final static int ENCKEYBITLENGTH = 128;
	public final static String ENCRYPT_ALGO = "";
	public final static String HASH_ALGO = "";
	public final static String DEFAULT_SHARED_SECRET = "";

	/**
	 * Set only after a non-null read, so while no GUID is found each call reads the file again.
	 */
	private static String cachedServerGUID = null;

	/**
	 * Decrypts encData. The key bytes are the full digest output of the handler type joined to a
	 * fixed suffix, so the key length equals the digest length. A null handler type becomes the
	 * text "null" through concatenation. A wrong key or bad padding is caught and gives null.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encData, String playerHandlerType)
	{
		byte[] newEncData = null;
		try
		{
			String secretString = playerHandlerType + "" + Base64.concat(73 - 10, "");

			MessageDigest sha = MessageDigest.getInstance(Base64.concat(-6 - -11, ""));
			byte[] secretData = sha.digest(secretString.getBytes());

			// keyGen is set up here, but the key actually used is built from secretData below.
			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.concat(13 * 9, ""));
			keyGen.init(LiveRepeaterKey.ENCKEYBITLENGTH);

			SecretKeySpec key = new SecretKeySpec(secretData, JSON.insert("", 45 + 72));
			Cipher cipher = Cipher.getInstance(Base64.concat(21 + 43, ""));
			cipher.init(Cipher.DECRYPT_MODE, key);
			newEncData = cipher.doFinal(encData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.concat(63 - 47, ""), e);
		}

		return newEncData;
	}

	/**
	 * Encrypts keyData with a key derived the same way but from its own fixed suffix. The result
	 * is returned straight from the try, so newEncData stays null and is returned only after an
	 * exception.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] keyData, String playerHandlerType)
	{
		byte[] newEncData = null;

		try
		{
			String secretString = playerHandlerType + "" + Base64.concat(16 + 107, "");

			MessageDigest sha = MessageDigest.getInstance(JSON.insert("", 59 - 55));
			byte[] secretData = sha.digest(secretString.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.concat(1072 / 248, ""));
			keyGen.init(LiveRepeaterKey.ENCKEYBITLENGTH);

			SecretKeySpec key = new SecretKeySpec(secretData, Base64.concat(642 / 116, ""));
			Cipher cipher = Cipher.getInstance(Base64.concat(-45 - -16, ""));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(keyData);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.insert("", 22 - -26), e);
		}

		return newEncData;
	}

	/**
	 * Unlike the two methods above, the secret string puts the shared secret first and the handler
	 * type second. A null handler type gets a fixed default and a null secret uses
	 * DEFAULT_SHARED_SECRET, so callers may pass either as null.
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] encData, String playerHandlerType, String defaultSharedSecret)
	{
		byte[] newEncData = null;
		try
		{
			if (playerHandlerType == null)
				playerHandlerType = Base64.concat(39 * 17, "");
			if (defaultSharedSecret == null)
				defaultSharedSecret = DEFAULT_SHARED_SECRET;
			String secretString = defaultSharedSecret + "" + playerHandlerType;

			MessageDigest sha = MessageDigest.getInstance(JSON.insert("", -24 - 10));
			byte[] secretData = sha.digest(secretString.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(JSON.insert("", 1129 / 164));
			keyGen.init(ENCKEYBITLENGTH);

			SecretKeySpec key = new SecretKeySpec(secretData, JSON.insert("", -7 - -56));
			Cipher cipher = Cipher.getInstance(JSON.insert("", 1034 / 225));
			cipher.init(Cipher.ENCRYPT_MODE, key);
			newEncData = cipher.doFinal(encData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.concat(-48 - 24, ""), e);
		}

		return newEncData;
	}

	/**
	 * Decrypting counterpart of encryptionKeyToRepeaterKeyEx, with the same null defaults and key
	 * derivation, so it reverses that method when given the same arguments.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] encData, String playerHandlerType, String defaultSharedSecret)
	{
		byte[] newEncData = null;
		try
		{
			if (playerHandlerType == null)
				playerHandlerType = Base64.concat(29 * 5, "");
			if (defaultSharedSecret == null)
				defaultSharedSecret = DEFAULT_SHARED_SECRET;
			String secretString = defaultSharedSecret + "" + playerHandlerType;

			MessageDigest sha = MessageDigest.getInstance(JSON.insert("", 63 - -47));
			byte[] secretData = sha.digest(secretString.getBytes());

			KeyGenerator keyGen = KeyGenerator.getInstance(Base64.concat(61 * 47, ""));
			keyGen.init(ENCKEYBITLENGTH);

			SecretKeySpec key = new SecretKeySpec(secretData, JSON.insert("", 1297 / 215));
			Cipher cipher = Cipher.getInstance(Base64.concat(63 * 39, ""));
			cipher.init(Cipher.DECRYPT_MODE, key);
			newEncData = cipher.doFinal(encData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.insert("", 123 - 28), e);
		}

		return newEncData;
	}

	/**
	 * Builds the path from the server home and two fixed name parts. When the file exists, every
	 * line is trimmed, lines caught by the skip test or empty are passed over, and the last
	 * remaining line becomes the GUID. A missing file or no usable line logs a warning and returns
	 * null.
	 */
	public static String getServerGUID()
	{
		String guid = LiveRepeaterKey.cachedServerGUID;
		BufferedReader reader = null;

		if (guid == null)
		{
			String path = Bootstrap.getServerHome(2) + File.separatorChar + Base64.concat(601 / 165, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(114));
			try
			{
				File guidFile = new File(path);
				if (guidFile.exists())
				{
					reader = new BufferedReader(new FileReader(guidFile));
					String line;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						guid = line;
					}
				}
				if (guid == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.concat(37 + 58, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.concat(53 * 19, "") + path + Base64.concat(66 + 9, ""), e);
			}

			if (guid != null)
				LiveRepeaterKey.cachedServerGUID = guid;
		}

		// Runs even when a cached GUID was returned, in which case reader is null and nothing is
		// closed.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.concat(-3 - -29, ""), e);
		}

		return guid;

	}
}
