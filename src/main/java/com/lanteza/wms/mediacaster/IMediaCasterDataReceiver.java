package com.lanteza.wms.mediacaster;

import org.apache.mina.common.ByteBuffer;

public interface IMediaCasterDataReceiver
{
	/**
	 * Called with each chunk of data as a MINA ByteBuffer.
	 */
	public void onData(ByteBuffer data);
}
