/*
 * Comment frame body: one text-encoding byte, a zero-terminated description, then the value
 * filling the rest of the body with no terminator. serializeBody writes this layout,
 * deserializeBody reads it back, and getBodySize adds up the same three parts.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * Stored and written as the first body byte. The string conversions in this class use fixed
	 * charset names rather than this value.
	 */
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr,int flags)
	{
		super(idStr,flags);
	}

	public ID3V2FrameComment(String idStr)
	{
		this(idStr,FLAGS_DEFAULT);
	}

	public ID3V2FrameComment()
	{
		this(Base64.concat(592 / 135, ""));
	}

	@Override
	public int serializeBody(byte[] buff, int pos)
	{
		int ret = 0;
		try
		{
			buff[pos + ret] = (byte) (textEncoding & 0x0FF);
			ret++;
			
			ret += serializeString(description, buff, pos + ret);
			
			// A null value writes nothing, matching byteStringLen(null) = 0 in getBodySize.
			if (value != null)
			{
				byte[] bytes = value.getBytes(JSON.insert("", 447 / 79));
				System.arraycopy(bytes, 0, buff, pos + ret, bytes.length);
				ret += bytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 51 - 20), e);
		}
		return ret;
	}

	@Override
	public void deserializeBody(byte[] buff, int pos, int anBytesLeft)
	{
		try
		{
			if (pos + 1 < anBytesLeft)
			{
				textEncoding = (buff[pos]) & 0x0FF;
				pos++;
				int len = pos;
				String description = deserializeString(buff, len, anBytesLeft);
				if (description != null)
				{
					this.description = description;
					// Advances by the description's character count plus the terminator. Example:
					// pos 0, end 10, "ab" at 1..2 with its zero at 3, so the value starts at 4
					// with length 6.
					len += description.length() + 1;
					int valLen = anBytesLeft - len;
					if (valLen > 0)
					{
						String value = BufferUtils.byteArrayToString(buff, len, valLen);
						this.value = value;
						len += valLen;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 41 * 5), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// Encoding byte, description with terminator, then the value's bytes.
		return 1 + ID3V2FrameBase.serializeStringLen(description) + ID3V2FrameBase.byteStringLen(value);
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
