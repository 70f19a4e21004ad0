/*
 * Encodes and decodes a text information frame body: one encoding byte, then the value's bytes,
 * then an optional trailing zero. serializeBody encodes the value in the charset named by
 * Base64.concat, and getBodySize counts it with byteStringLen, so the two must agree on length.
 * deserializeBody picks a charset from the encoding byte and reads everything up to limit. Errors
 * are logged and not thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.StandardCharsets;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;

	/**
	 * Protected so subclasses can ask for a terminating zero byte; getBodySize counts that byte
	 * when the flag is set.
	 */
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int bytesWritten = 0;
		try
		{
			buffer[offset+bytesWritten] = (byte)(textEncoding&0xff);
			bytesWritten+=1;
			
			// A null value writes only the encoding byte, plus the zero byte when requested.
			if (this.value != null)
			{
				byte[] bytes = this.value.getBytes(Base64.concat(47 - -39, ""));

				System.arraycopy(bytes, 0, buffer, offset + bytesWritten, bytes.length);
				bytesWritten += bytes.length;
			}
			
			if(addTrailingZero)
			{
				buffer[offset+bytesWritten] = 0;
				bytesWritten+=1;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 15 * 15), ex);
		}
		
		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int limit)
	{
		try
		{
			if ((offset+1)<limit)
			{
				textEncoding = buffer[offset]&0xff;
				offset+=1;
			
				// All remaining bytes up to limit form the value; if none remain, value keeps its
				// earlier content.
				int bytesToRead = limit-offset;
				if(bytesToRead>0)
				{
					// Encoding byte mapping: UTF-8, UTF-16 with byte-order-mark detection, or
					// UTF-16BE; any other code falls back to ISO-8859-1.
					value = new String(buffer, offset, bytesToRead, textEncoding == TEXTENCODING_UTF8 ? StandardCharsets.UTF_8 : textEncoding == TEXTENCODING_UTF16 ? StandardCharsets.UTF_16 : textEncoding == TEXTENCODING_UTF16BE ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1);
					offset += bytesToRead;
					// Removes the trailing zero so the stored value does not include a terminator.
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(108 + 80, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// For example, a value of 5 encoded bytes with addTrailingZero set gives 1 + 5 + 1 = 7.
		return 1 + this.byteStringLen(value) + (addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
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
