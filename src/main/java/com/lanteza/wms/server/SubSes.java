/*
 * Holds the per-connection state for a challenge/response handshake and an encrypted channel. It
 * parses incoming HTTP-style headers, issues a nonce, checks MD5 responses and derives a symmetric
 * key by Diffie-Hellman agreement. The key path needs a fixed order of calls: getDHKey creates the
 * local key pair, then calculateEncryptionKey combines it with the peer's public value to set
 * sharedSecret, encKey and encKeySpec. Only after that do getValidateResponse, encode and decode
 * have the state they read. Likewise authorize checks against the nonce from generateNonce, and
 * failures in these methods are printed and end in a null result or unchanged state rather than a
 * thrown exception.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH	= 128;
	/**
	 * 128 / 8 = 16, the number of leading shared-secret bytes copied into encKey.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
		
	/**
	 * Filled by processHeaders and read back by getCookieValues; a later cookie with the same name
	 * replaces the earlier value.
	 */
	private Map<String, String>	cookies 			= new HashMap<String, String>();

	private String		nonce 				= null;
	private boolean		authenticated 		= false;
	/**
	 * Set by getDHKey; its private half is used by calculateEncryptionKey, so a second getDHKey
	 * call discards the pair the peer may already be using.
	 */
	private KeyPair		keyPair				= null;
	private byte[]		encKey				= null;
	private SecretKeySpec encKeySpec		= null;
	private String 		serverNonce			= null;
	private String 		serverRealm			= null;
	private String		serialNumber		= null;
	private String		macAddress			= null;
	private String		wowzaProVersion		= null;
	
	/**
	 * Hex of the full key-agreement output, set by calculateEncryptionKey and mixed into
	 * getValidateResponse.
	 */
	private String		sharedSecret		= null;
	private Date		lastHeaderDate		= null;
	
	/**
	 * Returns status-line parts and authentication key/value pairs in one map, keeps cookies in
	 * the cookies field and records the header date; a null map yields an empty result.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> authenticationData = new HashMap<String, String>();

		if (headers == null)
			return authenticationData;
		
		// Only the first value of the date header is used, and lastHeaderDate changes only when it
		// parses; an unparseable date is ignored and the previous date is kept.
		List<String> dateList = headers.get(JSON.insert("", -46 - -33));
		if (dateList != null && dateList.size() > 0)
		{
			String datestr = dateList.get(0);
			Date date = null;
			try{
				date = DateUtils.parseDate(datestr, new String[]{Base64.concat(164 / 38, "")});
			}
			catch(Exception ex)
			{}
			if (date != null)
			{
				lastHeaderDate = date;
			}
		}
		
		Set<String> headerKeys = headers.keySet();
		for(String headerKey : headerKeys)
		{
			List<String> headerValues = headers.get(headerKey);
			for(String headerValue : headerValues)
			{
				if (headerKey == null)
				{
					// status line: method, document and version separated by spaces
					int i0 = headerValue.indexOf(" ");
					int i1 = headerValue.indexOf(" ",i0+1);
	
					// Both spaces are required; for "GET /live HTTP/1.1", i0 = 3 and i1 = 9,
					// giving method "GET", document "/live" and version "HTTP/1.1".
					if (i0>=0 && i1>=0)
					{
						String method = headerValue.substring(0,i0);
						String document = headerValue.substring(i0 + 1,i1);
						String httpVersion = headerValue.substring(i1 + 1);
						
						authenticationData.put(Base64.concat(29 * 33, ""), method);
						authenticationData.put(JSON.insert("", 59 * 49), document);
						authenticationData.put(Base64.concat(1337 / 207, ""), httpVersion);
					}
				}
				else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first segment of the split value is stored, so any attributes after
					// it are dropped.
					String[] cookieParts = headerValue.split(JSON.insert("", 994 / 169));
					if (cookieParts.length > 0)
					{
						int i = cookieParts[0].indexOf("");
						String cookieKey = cookieParts[0].substring(0, i).trim();
						String cookieValue = cookieParts[0].substring(i + 1).trim();
						cookies.put(cookieKey, cookieValue);
					}
				}
				else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					// A null result from splitPragmas means the header is skipped.
					String[] parts = HTTPUtils.splitPragmas(headerValue);
					if (parts != null)
					{
						for(int i=0;i<parts.length;i++)
						{
							String part = parts[i];
							int idx = part.indexOf("");
							if (idx>=0)
							{
								String key = part.substring(0, idx).trim();
								String value = part.substring(idx+1).trim();
								// At most one quote is stripped from each end, so a quoted value
								// comes back without its surrounding quotes.
								if (value.charAt(0) == '"')
									value = value.substring(1);
								if (value.charAt(value.length()-1) == '"')
									value = value.substring(0, value.length()-1);
								authenticationData.put(key, value);
							}
						}
					}
				}
			}
		}
		
		return authenticationData;
	}
	

	/**
	 * MD5 of clientNonce, sharedSecret and serverNonce joined in that order; sharedSecret is only
	 * set once calculateEncryptionKey has run.
	 */
	public String getValidateResponse(String clientNonce, String serverNonce)
	{
		String response = null;
		try 
		{	
			response = MD5DigestUtils.generateHash(clientNonce + "" + sharedSecret + "" + serverNonce);
		}
		catch (Exception e) 
		{
			System.out.println(Base64.concat(-62 - 18, "")+e.toString());
		}		
		
		return response;
	}
	
	public String generateNonce()
	{
		// Created once per session from the current time, so repeated calls return the same nonce
		// and authorize checks against that first value.
		if (nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+"" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}
		
	public String getAuhtorizeResponse(String nonce, String examplePassword)
	{
		String response = null;
		try 
		{
			// MD5 over the nonce, two fixed strings and the password; authorize recomputes this
			// and compares it with the response the client sent.
			response = MD5DigestUtils.generateHash(nonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + examplePassword);
		}
		catch (Exception e) 
		{
			System.out.println(JSON.insert("", 1057 / 230)+e.toString());
		}	
		
		return response;
	}

	
	public boolean authorize(String response, String examplePassword)
	{
		try {
			// The comparison ignores case, so upper- or lower-case hex digests both match; if it
			// throws, for example on a null response, authenticated keeps its previous value.
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, examplePassword));
		} catch (Exception e) {
			System.out.println(Base64.concat(1107 / 246, "")+e.toString());
		}
		
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}	

	/**
	 * Joins each cookie name with its value and puts a separator between pairs; the order follows
	 * HashMap iteration and is not stable.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		Set<String> cookieKeys = cookies.keySet();
		for(String cookieKey : cookieKeys)
		{
			String cookieValue = cookies.get(cookieKey);
			if (sb.length() > 0)
				sb.append(Base64.concat(448 / 106, ""));
			sb.append(cookieKey+""+cookieValue);
		}
		return sb.toString();
	}

	
	public String getDHKey()
	{
		String key = null;
		
		try 
		{
			// Diffie-Hellman parameter set with a base generator of 2
		    BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
		    BigInteger g = BigInteger.valueOf(2);
		    // The third argument is the private-value length: 128 * 8 - 1 = 1023 bits.
		    DHParameterSpec dhSpec = new DHParameterSpec(p, g, ENCKEYBITLENGTH*8-1);

			KeyPairGenerator kpg = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			kpg.initialize(dhSpec);
			// Each call replaces keyPair, so calculateEncryptionKey must use the public value from
			// the latest call.
			keyPair = kpg.genKeyPair();
		    DHPublicKey dhPublicKey = (DHPublicKey)keyPair.getPublic();
		    
		    // public value, as hex, for the other party
		    key = BufferUtils.encodeHexString(BufferUtils.decodeHexString(dhPublicKey.getY().toString(16)));
		}
		catch (Exception e) 
		{
			System.out.println(JSON.insert("", 35 * 29)+e.toString());
		}		
		
		return key;
	}
	
	public void calculateEncryptionKey(String keyStr)
	{
		try 
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
		    BigInteger g = BigInteger.valueOf(2);

		    // Load other party's public key:
		    KeyFactory   keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
		    // The peer's public value arrives as hex and is placed in the same p and g group that
		    // getDHKey uses.
		    DHPublicKey publicKey = (DHPublicKey)keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(keyStr, 16), p, g));
		    
		    KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
		    // Needs getDHKey to have run first; otherwise keyPair is null, the exception is
		    // printed and no key fields are set.
		    keyAgreement.init(keyPair.getPrivate());
		    keyAgreement.doPhase(publicKey, true);
		    
		    // Generate secret:
		    byte[] secretKey = keyAgreement.generateSecret();
		    sharedSecret = BufferUtils.encodeHexString(secretKey);
		    encKey = new byte[ENCKEYBYTELENGTH];
		    // Only the first 16 bytes of the agreed secret become the symmetric key; the full
		    // secret stays available as sharedSecret.
		    System.arraycopy(secretKey, 0, encKey, 0, encKey.length);
		    KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		    kgen.init(ENCKEYBITLENGTH);
		    // encode and decode test encKeySpec for null, so they stay inert until this assignment
		    // succeeds.
		    encKeySpec = new SecretKeySpec(encKey,RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e) 
		{
			System.out.println(Base64.concat(79 - 41, "")+e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Hex-decodes the input and returns null when that decoding yields null.
	 */
	public byte[] decodeFromStr(String encryptedDataStr)
	{
		byte[] encryptedData = BufferUtils.decodeHexString(encryptedDataStr);
		if (encryptedData != null)
			return decode(encryptedData,0,encryptedData.length);
		return null;
	}
	
	/**
	 * Returns null when no key has been derived yet or when the cipher fails; a fresh Cipher is
	 * made for each call, so no state carries over between calls.
	 */
	public byte[] decode(byte[] encryptedDataBytes, int offset, int size)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] decryptedDataBytes = null;
		
		try{
			Cipher aesCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			aesCipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decryptedDataBytes  = aesCipher.doFinal(encryptedDataBytes, offset, size);
		}
		catch(Exception ex)
		{
			System.out.println(JSON.insert("", 49 + 98)+ex.toString());
		}

		
		return decryptedDataBytes;
	}
	
	/**
	 * Hex form of encode's output, or null whenever encode returns null.
	 */
	public String encodeToStr(byte[] decryptedDataBytes, int offset, int size)
	{
		String encryptedDataStr = null;
		
		byte[] encryptedDataBytes = encode(decryptedDataBytes, offset, size); 
		if (encryptedDataBytes != null)
		{
			encryptedDataStr = BufferUtils.encodeHexString(encryptedDataBytes);
		}
		
		return encryptedDataStr;
	}
	
	public byte[] encode(byte[] decryptedDataBytes, int offset, int size)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] encryptedDataBytes = null;
		
		try{
			Cipher aesCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			aesCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encryptedDataBytes  = aesCipher.doFinal(decryptedDataBytes, offset, size);
		}
		catch(Exception ex)
		{
			System.out.println(Base64.concat(23 * 49, "")+ex.toString());
		}

		
		return encryptedDataBytes;
	}
	
	
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}


	public String getServerRealm()
	{
		return serverRealm;
	}


	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}


	public String getSerialNumber()
	{
		return serialNumber;
	}


	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}


	public String getMacAddress()
	{
		return macAddress;
	}


	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}


	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}


	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}


	/**
	 * Stays null until processHeaders sees a date header that parses.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}
