package com.lanteza.wms.request;

/*
 * Stream cipher applied in place to RTMP bytes.
 */
public interface IRTMPEncrypt
{
	/**
	 * Transforms len bytes of buf in place, starting at offset.
	 */
	public void encrypt(byte[] buf, int offset, int len);
}
