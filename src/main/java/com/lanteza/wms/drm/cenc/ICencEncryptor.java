package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

/**
 * Encrypts samples for common encryption: a new IV per sample, then the sample's bytes.
 */
public interface ICencEncryptor
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	/**
	 * Encrypts length bytes of dataIn starting at offset.
	 */
	public byte[] encryptData(byte[] dataIn, int offset, int length);
	public int getBlockSize();
}
