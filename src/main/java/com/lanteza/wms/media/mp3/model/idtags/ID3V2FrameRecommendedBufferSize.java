/*
 * Encodes and decodes the body of a frame that holds a buffer size, a one-byte embedded flag and
 * an offset to the next tag. serializeBody writes them in order as 3 + 1 + 4 bytes, which matches
 * the fixed 8 that getBodySize reports. deserializeBody reads the same fields in the same order
 * and stops at the first field that does not fit, so any field it skips keeps its earlier value.
 * Errors in either method are logged rather than thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	/**
	 * Written as a 3-byte field, so values up to 16777215 fit; the default 10000 is well inside
	 * that range.
	 */
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;

	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	/**
	 * Passes a fixed frame id built by Base64.concat and zero flags.
	 */
	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.concat(21 * 3, ""), 0);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		// Counts bytes from offset; if an exception cuts the writing short, the partial count is
		// returned, which can be less than 8.
		int bytesWritten = 0;
		try
        {
			BufferUtils.intToByteArray(bufferSize, buffer, offset + bytesWritten, 3);
			bytesWritten += 3;
			
			buffer[offset + bytesWritten] = (byte) (embeddedFlag&0xff);
			bytesWritten += 1;
			
			BufferUtils.longToByteArray(offsetToNextTag, buffer, offset + bytesWritten, 4);
			bytesWritten += 4;

        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(46 + 29, ""), e);
        }

		return bytesWritten;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int limit)
	{
		try
		{
			// Each field is read only when offset plus its width is strictly below limit, checked
			// field by field.
			if((offset+3)<limit)
			{
				bufferSize = BufferUtils.byteArrayToInt(buffer, offset, 3);
				offset += 3;
				
				if((offset+1)<limit)
				{
					embeddedFlag = (byte) (buffer[offset]&0xff);
					offset+=1;
					
					
					if((offset+4)<limit)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buffer, offset, 4);
						offset+=4;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(14 + 70, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// 3 bytes of buffer size, 1 flag byte and 4 bytes of offset, whatever the field values.
		return 8;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
