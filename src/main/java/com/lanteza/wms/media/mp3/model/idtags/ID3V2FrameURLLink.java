/*
 * Encodes and decodes a URL link frame body as raw URL bytes, with no encoding byte and no
 * terminator. serializeBody writes the URL in the charset named by JSON.insert, deserializeBody
 * reads all bytes up to limit through BufferUtils.byteArrayToString, and getBodySize measures the
 * URL with byteStringLen.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int bytesWritten = 0;
		try
		{
			// With a null URL nothing is written and 0 is returned.
			if (this.url != null)
			{
				byte[] bytes = this.url.getBytes(JSON.insert("", 27 - 36));
				System.arraycopy(bytes, 0, buffer, offset + bytesWritten, bytes.length);
				bytesWritten += bytes.length;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(-34 - 23, ""), ex);
		}
		
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int limit)
	{
		try
		{
			// Everything from offset to limit is the URL; if limit is not past offset, url keeps
			// its earlier value.
			int bytesToRead = limit-offset;
			if(bytesToRead>0)
			{
				url = BufferUtils.byteArrayToString(buffer, offset, bytesToRead);
				offset += bytesToRead;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 483 / 72), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// Must equal the number of bytes serializeBody writes for the same URL.
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String value)
	{
		this.url = value;
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
