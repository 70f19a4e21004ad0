package com.lanteza.wms.drm.module.verimatrix;

// A key server answer: HTTP status, the key and where clients fetch it, license URLs
public class VerimatrixKeyResponse
{
	/**
	 * The code stays -1 until a status is set, so isGoodKey is false for an answer that was never
	 * filled in.
	 */
	public int code = -1;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;

	// a successful answer carrying a 16 byte key
	public boolean isGoodKey()
	{
		// Any 2xx status is accepted; a key of any length other than 16 bytes is refused.
		return this.code >= 200 && this.code < 300 && this.key != null && this.key.length == 16;
	}
}
