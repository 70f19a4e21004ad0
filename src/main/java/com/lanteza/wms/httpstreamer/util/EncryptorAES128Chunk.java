/*
 * Encrypts a stream as a series of buffers fed through one cipher, with no regard to sample
 * boundaries. The sample-level methods are stubs that return null, and isChunkEncryptor tells
 * callers to use encryptChunk instead.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class EncryptorAES128Chunk extends EncryptorAES128 {
	
	public final boolean isChunkEncryptor() {
		return true;
	}

	public final boolean isSampleEncryptor() {
		return false;
	}	
	
	public final byte[] encryptVideoNALUnit(byte[] inBuf, int offset, int size) {
		return null;
	}
	
	public final byte[] encryptAudioFrame(int codec, byte[] inBuf, int offset, int orgSize, int startPos)
	{
		return null;
	}

	/**
	 * Call with doFinalize false for each middle piece and true once for the last, since doFinal
	 * completes and resets the cipher. update may return null or fewer bytes than given while a
	 * block is incomplete. On any exception the result is null.
	 */
	public byte[] encryptChunk(byte[] buffer, int bufferOffset, int bufferSize, boolean doFinalize)
	{
		byte[] result = null;
		try
		{
			if (doFinalize)
			{
				result = cipher.doFinal(buffer, bufferOffset, bufferSize);
			}
			else
			{
				result = cipher.update(buffer, bufferOffset, bufferSize);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+Base64.concat(54 - -52, ""),e);
		}
		
		return result;
	}
	
}
