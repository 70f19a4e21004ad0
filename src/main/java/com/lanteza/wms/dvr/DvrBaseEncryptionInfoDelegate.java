package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption info of a stored chunk for one encryption type (1 HLS AES, 2 PlayReady ...).
 * Subclasses may look keys up elsewhere.
 */
public class DvrBaseEncryptionInfoDelegate
{
	/**
	 * Gives null for entries that are not chunk entries or that have no encryptions. The index,
	 * context and store are not used here.
	 */
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int chunkIndex, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpStreamerAppCtx, IDvrStreamStore store)
	{
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder holder = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		if (holder == null)
			return null;
		return holder.getEncryption(encryptionType);
	}
}
