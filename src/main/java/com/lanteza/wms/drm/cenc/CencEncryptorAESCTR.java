/*
 * Encrypts sample data in AES counter mode built by hand: a block cipher turns a 16-byte counter
 * block into keystream, which is XORed with the input. `init` must run first and sets the key, the
 * cipher and a random 64-bit nonce. `startEncryption` begins each sample with the next nonce as
 * its 8-byte IV and resets the block counter. `encryptData` then uses and advances that counter
 * across one or more calls for the same sample.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{
    /**
     * This one-time flag is shared by all instances and is separate from the flag in
     * `CencEncryptorFactory`.
     */
    public static boolean initProvider = true;

    public final static int CTR_IVSIZESMALL=8; 
    public final static int CTR_IVSIZELARGE=16;

    private SecretKeySpec secretKey = null;
    private Cipher cipher = null;
	private long nonceCounter =0;
	private byte[] iv = null;
	
    /**
     * The counter block holds the IV in bytes 0-7; bytes 8-11 stay zero, and bytes 12-15 hold the
     * block index, most significant byte first.
     */
    private byte[] counterBlock = new byte[16];
    private byte[] keystreamBlock = new byte[16];
    private int blockIndex=0;
    private int blockSize=16;
    private boolean started = false;
	
    public static void initProvider()
	{
		if(initProvider)
        {
        	try 
        	{
        		SystemUtils.addBouncyCastleSecurityProvider();
			} 
        	catch (Exception e) 
			{
        		WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(JSON.insert("",-51 - 4) + e.toString());
			} 
        	// The flag is cleared even after a failure, so registration is tried only once.
        	initProvider = false;
        }
	}
	
	@Override
	public void init(IEncryptionInfo encInfo) 
	{
		initProvider();
		
    	SecureRandom r = new SecureRandom();
    	byte[] nonce = new byte[CTR_IVSIZESMALL];
    	r.nextBytes(nonce);
		// Only the starting value is random; each later IV is this value plus the number of
		// samples started since `init`.
		nonceCounter = BufferUtils.byteArrayToLong(nonce);
		
		secretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.insert("",35 * 21));
		try 
		{
			cipher = Cipher.getInstance(Base64.concat(45 - 42,""), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} 
		catch (Exception e) 
		{
			// If setup fails, the error is logged and `cipher` stays null, so a later
			// `encryptData` throws inside its try block and returns zeros.
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.insert("",73 + 110), e);
		}
	}
	
	@Override
	public byte[] startEncryption()
	{
		iv = BufferUtils.longToByteArray(nonceCounter);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		// Incrementing after each sample gives the next sample a different IV.
		nonceCounter++;
		blockIndex = 0;
		return iv;
	}
	
	@Override
	public byte[] encryptData(byte[] dataIn, int offset, int length) 
	{
		int j;
		byte[] dataOut = new byte[length];
		int src_index = offset;
		int dst_index = 0;
		try 
		{
			// The counter continues from the `blockIndex` left by the previous call, so several
			// calls in one sample never reuse a block.
			counterBlock[12] = (byte)((blockIndex >> 24) & 0xff); 
			counterBlock[13] = (byte)((blockIndex >> 16) & 0xff); 
			counterBlock[14] = (byte)((blockIndex >> 8) & 0xff); 
			counterBlock[15] = (byte)(blockIndex & 0xff);
			
	        do
			{
	            int blockSize = this.blockSize;
	            // The last block may be partial: for length 40 the steps are 16, 16 and 8, and
	            // `blockIndex` rises by 3, with the unused 8 keystream bytes dropped.
	            if ((dst_index + blockSize) > length)
	                blockSize = (length - dst_index);

	            // encrypt counter block 
	            cipher.update(counterBlock,0, 16,keystreamBlock,0);

	            // byte-xor the plaintext with the counter keystream to create the ciphertext 
	            for (j=0; j<blockSize; j++)
                    dataOut[dst_index + j] = (byte) (keystreamBlock[j] ^ dataIn[src_index + j]);

	            // increment the current counter block.
	        	blockIndex++;
	        	// A length of 0 still runs the loop once with `blockSize` 0 and moves the counter
	        	// on by one.
	        	counterBlock[12] = (byte)((blockIndex >> 24) & 0xff); 
	        	counterBlock[13] = (byte)((blockIndex >> 16) & 0xff); 
	        	counterBlock[14] = (byte)((blockIndex >> 8) & 0xff); 
	        	counterBlock[15] = (byte)(blockIndex & 0xff);

				dst_index += blockSize;
				src_index += blockSize;
			} while(dst_index < length);
		} catch (Exception e) {
			// On failure, the output is returned with the bytes already filled and zeros after
			// them.
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(Base64.concat(12 + 115,""), e);
		}
		return dataOut;
	}
	
	@Override
	public int getBlockSize() 
	{
		return blockSize;
	}
}
