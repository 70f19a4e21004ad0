package com.lanteza.wms.drm.module.ezdrm;

// A key server answer: content key and checksum (base64), key id and license URL
public class EZDRMKeyResponse
{
	/**
	 * A field stays null when the answer has no line with its name.
	 */
	public String contentKey = null;
	public String keyId = null;
	public String keyChecksum = null;
	public String licenseURL = null;
}
