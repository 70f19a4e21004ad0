/*
 * Encrypts one chunk's bytes in pieces with a cipher set up for that chunk. init builds the key
 * from the SanJoseEncInfo and the IV from the chunk index. encryptChunk is then called for each
 * piece, with last set on the final one.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so only the first init across all instances registers the provider; the flag is
	 * cleared even when registration fails, so it is not retried.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public void init(SanJoseEncInfo enc, int chunkIndex)
	{
		if(initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
				logger.info(Base64.concat(27*63, "") + e.toString());
			}
			initProvider = false;			
		}

		keySpec = new SecretKeySpec(enc.getEncKeyBytes(), Base64.concat(5*37, ""));

		// IV: chunk index in the last 8 bytes
		byte[] ivBuf = new byte[16];				
		// The first 8 IV bytes stay zero, so chunks with different indexes get different IVs under
		// the same key.
		BufferUtils.longToByteArray((long) chunkIndex, ivBuf, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(ivBuf);
		try
		{			
			cipher = Cipher.getInstance(JSON.insert("",63*63),""); 		
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch(Exception e)
		{
			// After this failure, cipher is null or uninitialised, so encryptChunk logs an error
			// and returns null.
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
			logger.error(Base64.concat(49 - -33, ""), e);
		}				
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * update may buffer input and return null or fewer bytes than given; doFinal emits the
	 * remainder and resets the cipher to its initialised state. Callers must join the returned
	 * arrays in order.
	 */
	public byte[] encryptChunk(byte[] buf, int i, int len, boolean last)
	{	
		byte[] d = null;
		
		try
		{
			if(last)
				d = cipher.doFinal(buf, i, len);
			else
				d = cipher.update(buf, i, len);
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class);
			logger.error(Base64.concat(116 - 75, ""), e);
		}
		
		return d;
	}		
}
