/*
 * Encrypts single audio frames and H.264 NAL units in place on a copy, leaving a fixed header
 * clear and encrypting only whole 16-byte blocks after it. Each call re-inits the cipher with the
 * same key and IV, so every frame or unit starts fresh. encryptChunk is a stub returning null, so
 * callers pick methods by isSampleEncryptor.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128 {

	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;	
	
	public static final int VIDEO_SKIPHEADER_SIZE = 32;	// header size until the start of block encryption

	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 23;		// aac codec headers sizes
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 39;

	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16;		// ac3 codec headers sizes
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 32;	// (SKIPHEADER_SIZE*2)

	public static final int BLOCKSIZE = 16;
	
	public final boolean isSampleEncryptor()
	{
		return true;
	}
	
	public final boolean isChunkEncryptor()
	{
		return false;
	}
	
	@Override
	protected void init(IEncryptionInfo encInfo, long ivSeedValue, SecretKeySpec key) {
		// Must come before super.init, which passes encryptionStr to Cipher.getInstance; this
		// replaces the value set by the instance initializer.
		encryptionStr = Base64.concat(21 - 28, "");
		super.init(encInfo,ivSeedValue, key);
	}
    
	public final byte[] encryptChunk(byte[] chunkBuffer, int chunkBufferOffset, int chunkBufferSize, boolean end)
	{
		return null;
	}
	
	/**
	 * startPos counts header bytes already behind offset, so the clear span shrinks by that much.
	 * Example for codec 10 with orgSize 100 and startPos 0: pos 23, end (100-23)/16 = 4, bytes
	 * 23..86 are encrypted and the last 13 stay clear. Frames below the minimum, and codecs other
	 * than 10 and 1, return null.
	 */
	public byte[] encryptAudioFrame(int codec, byte[] inBuf, int offset, int orgSize, int startPos)
	{
		byte[] encryptedBuf = null;
		
		switch (codec) {
		case 10:
			if((orgSize + startPos) >= AUDIO_AAC_MIN_FRAME_SIZE) {
				encryptedBuf = new byte[orgSize];
				System.arraycopy(inBuf, offset, encryptedBuf, 0, orgSize);
				int pos = AUDIO_AAC_SKIPHEADER_SIZE - startPos;
				int end = (orgSize-pos)/BLOCKSIZE;
				try {
					cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
					for(int i=0; i<end; i++) {
						cipher.update(encryptedBuf, pos, BLOCKSIZE, encryptedBuf, pos);
						pos += BLOCKSIZE;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+Base64.concat(37 * 59, ""),e);
				}
			}
			break;
		case 1:
			// Same layout as the case above, using the AC3-named sizes: a 16-byte clear header and
			// a 32-byte minimum.
			if((orgSize + startPos) >= AUDIO_AC3_MIN_FRAME_SIZE) {
				encryptedBuf = new byte[orgSize];
				System.arraycopy(inBuf, offset, encryptedBuf, 0, orgSize);
				int pos = AUDIO_AC3_SKIPHEADER_SIZE - startPos;
				int end = (orgSize-pos)/BLOCKSIZE;
				try {
					cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
					for(int i=0; i<end; i++) {
						cipher.update(encryptedBuf, pos, BLOCKSIZE, encryptedBuf, pos);
						pos += BLOCKSIZE;
					}
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+JSON.insert("", 7 * 43),e);
				}
			}
			break;
		}
		
		return encryptedBuf;
	}

	public byte[] encryptVideoNALUnit(byte[] inBuf, int offset, int size)
	{
		byte[] encryptedBuf = null;
		
		// Units of 48 bytes or less return null and stay unencrypted.
		if (size > VIDEO_MIN_NALUNIT_SIZE)
		{
			encryptedBuf = new byte[size];
			System.arraycopy(inBuf, offset, encryptedBuf, 0, size);

			int pos = VIDEO_SKIPHEADER_SIZE;
			int end = (size-pos)/BLOCKSIZE;
			// When the data after the header is an exact multiple of 16, the last block is left
			// clear. Example: size 64 gives 32/16 = 2, end becomes 1, and bytes 48..63 stay clear.
			if((size-pos) % BLOCKSIZE == 0)
				end--;
			try
			{
				cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			
				for(int i=0; i<end; i++)
				{
					// Only blocks 0, 10, 20 and so on are encrypted; pos still moves past each
					// skipped block. Example: size 100 gives end 4, so only bytes 32..47 change.
					if(i % VIDEO_ENC_INTERVAL == 0)
						cipher.update(encryptedBuf, pos, BLOCKSIZE, encryptedBuf, pos);
					pos += BLOCKSIZE;
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass+Base64.concat(20 - -47, ""),e);
			}
			
			// re-apply emulation prevention bytes if the encrypted data needs them
			
			if(H264Utils.needsNALEscape(encryptedBuf, 0, encryptedBuf.length))
				encryptedBuf = H264Utils.nalEscape(encryptedBuf, 0, encryptedBuf.length);
		}
		
		return encryptedBuf;
	}

}
