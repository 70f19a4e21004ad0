package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import javax.crypto.spec.SecretKeySpec;

// Picks the HLS encryptor for an encryption method: whole chunk AES-128 or sample AES
public class CupertinoEncryptorFactory
{
	/**
	 * Whole-chunk AES-128 encryptor. init builds the AES key spec from the enc info's key bytes
	 * before handing off to the base init.
	 */
	static class ChunkEncryptor extends EncryptorAES128Chunk implements ICupertinoEncryptor
	{
		public void init(CupertinoEncInfo encInfo, long chunkIndex)
		{
			super.init(encInfo, chunkIndex, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"));
		}
	}

	static class SampleEncryptor extends EncryptorAES128Sample implements ICupertinoEncryptor
	{
		public void init(CupertinoEncInfo encInfo, long chunkIndex)
		{
			super.init(encInfo, chunkIndex, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"));
		}
	}

	/**
	 * Returns null when there is no enc info, no key bytes, or an unknown method. Callers must
	 * treat null as "no encryption".
	 */
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		if (encInfo == null || encInfo.getEncKeyBytes() == null)
			return null;
		switch (encInfo.getEncMethod())
		{
			case CupertinoEncInfo.ENCMETHOD_AES128:
				return new ChunkEncryptor();
			// All three sample-level methods share the sample encryptor; only ENCMETHOD_AES128
			// gets whole-chunk encryption.
			case CupertinoEncInfo.ENCMETHOD_SAMPLEAES:
			case CupertinoEncInfo.ENCMETHOD_SAMPLEAES_DRM:
			case CupertinoEncInfo.ENCMETHOD_PLAYREADY:
				return new SampleEncryptor();
		}
		return null;
	}
}
