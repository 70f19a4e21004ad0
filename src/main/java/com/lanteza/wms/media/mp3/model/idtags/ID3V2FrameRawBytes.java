/*
 * Fallback frame that keeps the body bytes as they are, used by deserializeFrame for ids that have
 * no dedicated class.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte data[] = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}
	public ID3V2FrameRawBytes(String idStr)
	{
		this(idStr,FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buff, int pos)
	{
		int ret = 0;
		try
		{
			if (data != null)
			{
				System.arraycopy(data, 0, buff, pos+ret, data.length);
				ret += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 21 * 33), e);
		}

		return ret;
	}

	@Override
	public void deserializeBody(byte[] buff, int pos, int maxPos)
	{
		// An empty body leaves data unchanged, so a new frame reports a body size of 0.
		if (pos < maxPos)
		{
			int framePrivateSize = maxPos - pos;

			data = new byte[framePrivateSize];
			
			System.arraycopy(buff, pos, data, 0, framePrivateSize);
		}
	}

	@Override
	public int getBodySize()
	{
		// Matches serializeBody, which writes data verbatim or nothing when it is null.
		return (data == null ? 0 : data.length);
	}
}
