/*
 * Holds the system id and key URL shared by DRM info subclasses and declares the operations each
 * subclass supplies: serialization, protection bytes, namespace and content-protection strings,
 * and key generation. The integer constants name the kinds of info, and getDrmInfoType reads that
 * kind from the first byte of a buffer.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.BufferUtils;

public abstract class CencDRMInfo {
	public static final int CENC_DRM_INFO_TYPE_PLAYREADY = 1;
	public static final int CENC_DRM_INFO_TYPE_VCAS = 2;
	public static final int CENC_DRM_INFO_TYPE_WIDEVINE = 3;
	protected String systemId = null;
	protected String url = null;
	public abstract int serialize(byte[] buffer, int offset);
	public abstract byte[] serialize();
	public abstract byte[] getProtectionBytes(boolean mpegDash, boolean version1_1);
	public abstract String getNameSpaceString();
	public abstract String getMPEGDashCPString(String defaultKeyId, boolean useDefaultKid);
	public abstract byte[] generateKey(byte[] keyId);
	public abstract String generateRandomKID();
	public abstract void updateKeyInfo(byte[] contentKey, byte[] keyIdBytes);
	
	public String getURL()
	{
		return url;
	}
	
	public void setURL(String keyurl)
	{
		url = keyurl;
	}
	
	public void setSystemId(String keySystemId)
	{
		systemId = keySystemId;
	}
	
	public byte[] getSystemIdBytes()
	{
		// Dashes are removed so a hyphenated id decodes as plain hex, for example "12-34" becomes
		// "1234", which gives two bytes. systemId must be set first, or the replace call throws.
		byte[] bytes = BufferUtils.decodeHexString(systemId.replace("-", ""));
		byte[] retBytes = null;
		retBytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, retBytes, 0, bytes.length);
		return retBytes;
	}

	public String getSystemId()
	{
		return systemId;
	}

	public boolean isComplete()
	{
		// Both the URL and the system id are needed before the info counts as complete.
		if (url == null || systemId == null)
			return false;
		
		return true;
	}
	
	public static int getDrmInfoType(byte[] bytes)
	{
		// The byte is sign-extended, so stored values above 127 come back negative. An empty array
		// throws.
		int drmType = bytes[0];
		return drmType;
	}
}
