/*
 * Encodes and decodes a synchronized text frame body: an encoding byte, a 3-byte language, a
 * timestamp format, a content type, then a list of string and timecode pairs. serializeBody and
 * getBodySize must agree, which is why computeContentDescriptorsSize walks the list the same way
 * the write loop does. deserializeBody clears the shared descriptor list and refills it from the
 * buffer. getContentDescriptors returns that same list, so changes a caller makes to it appear in
 * the next serialization.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;

	public static final int TIMESTAMPFORMAT_MPEG = 0x01;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

	/**
	 * Written raw as the first body byte; nothing here checks it against the encoding constants.
	 */
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	
	/**
	 * Returned directly by getContentDescriptors, not as a copy.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();

	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		// Sets a default language from JSON.insert, which is later written as exactly 3 bytes.
		language = JSON.insert("", 105 - 2);
	}

	public ID3V2FrameSynchronizedText()
	{
		super(JSON.insert("", 410 / 91), 0);
		language = Base64.concat(1385 / 242, "");
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int bytesWritten = 0;

		try
		{
			buffer[offset + bytesWritten] = (byte) (textEncoding&0xff);
			bytesWritten += 1;

			// Copies exactly 3 bytes of the language in the platform default charset; a shorter
			// byte form makes arraycopy throw, and the catch then logs it with only the encoding
			// byte counted.
			System.arraycopy(language.getBytes(), 0, buffer, offset + bytesWritten, 3);
			bytesWritten += 3;

			buffer[offset + bytesWritten] = (byte) (timeStampFormat&0xff);
			bytesWritten += 1;

			buffer[offset + bytesWritten] = (byte) (contentType&0xff);
			bytesWritten += 1;
			
			// An empty list is written as a single zero byte, the same 1 that
			// computeContentDescriptorsSize counts for that case.
			if(contentDescriptors.size()>0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor d : this.contentDescriptors)
				{
					// Each pair is the string in serializeString's form followed by a 4-byte
					// timecode; "hi" at 500 takes serializeStringLen("hi") + 4 bytes.
					bytesWritten += serializeString(d.getValue(), buffer, offset + bytesWritten);
					
					BufferUtils.longToByteArray(d.getTimecode(), buffer, offset + bytesWritten, 4);
					bytesWritten += 4;
				}
			}
			else
			{
				buffer[offset + bytesWritten] = 0;
				bytesWritten += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(68 + 72, ""), e);
		}

		return bytesWritten;
	}

	/**
	 * Must mirror the serializeBody loop exactly, or getBodySize will disagree with the bytes
	 * actually written.
	 */
	private final int computeContentDescriptorsSize()
	{
		int nSize = 0;
		if(contentDescriptors.size()>0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor d : this.contentDescriptors)
			{
				nSize += serializeStringLen(d.getValue());
				nSize += 4;
			}
		}
		else
		{
			nSize += 1;
		}
		
		return nSize;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int limit)
	{
		try
		{
			if ((offset+1) < limit)
			{
				textEncoding = buffer[offset] & 0xff;
				offset += 1;

				if ((offset+3) < limit)
				{
					language = BufferUtils.byteArrayToString(buffer, offset, 3);
					offset += 3;

					if ((offset+1) < limit)
					{
						timeStampFormat = (byte) (buffer[offset] & 0xff);
						offset += 1;

						if ((offset+1) < limit)
						{
							contentType = (byte) (buffer[offset] & 0xff);
							offset += 1;

							// Cleared first so that deserializing twice does not append to earlier
							// descriptors.
							contentDescriptors.clear();
							String strValue = null;
							while((strValue = deserializeString(buffer, offset, limit))!=null && strValue.length()>0)
							{
								// Advances by the character count plus one terminator byte, so
								// "abc" moves offset by 4; this assumes one byte per character.
								offset += strValue.length()+1;
								
								// Unlike the header checks, this uses <=, so a timecode may end
								// exactly at limit; if it does not fit, the loop ends and that
								// string is dropped.
								if(offset + 4<=limit)
								{
									long longValue = BufferUtils.byteArrayToLong(buffer, offset, 4);
									offset += 4;

									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(longValue, strValue));
								}
								else
								{
									break;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(45 * 63, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		// 6 fixed bytes: 1 encoding byte + 3 language bytes + 1 format byte + 1 content type byte.
		int nSize = 6;
		nSize += computeContentDescriptorsSize();
		return nSize;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return this.language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return this.timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return this.contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor desc)
	{
		contentDescriptors.add(desc);
	}
	
	public void addContentDescriptor(long timecode, String value)
	{
		contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
