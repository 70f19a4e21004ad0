/*
 * An ID3v2 attached-picture frame whose body is a text encoding byte, a MIME type string, a
 * picture type byte, a description string and then the raw picture bytes. serializeBody,
 * getBodySize and deserializeBody all follow this field order, so a change to one must be made in
 * all three. The map id appends the picture type to the frame id, so an ID3Frames set keeps at
 * most one picture per id and type. loadFile fills the picture from a PNG or JFIF file on disk and
 * sets the MIME type from the file's signature.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase 
{
	public static final int PICTURETYPE_OTHER 				= 0x00;
	public static final int PICTURETYPE_FILEICON 			= 0x01;
	public static final int PICTURETYPE_OTHERFILEICON 		= 0x02;
	public static final int PICTURETYPE_COVERFRONT 			= 0x03;
	public static final int PICTURETYPE_COVERBACK 			= 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE 	= 0x10;
	public static final int PICTURETYPE_ILLUSTRATION 		= 0x12; // drawing, cartoon, etc
	public static final int PICTURETYPE_ARTISTLOGO 			= 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO 		= 0x14;
	
	public static final String MIMETYPES_JPEG				= "";
	public static final String MIMETYPES_PNG				= "";
	public static final String MIMETYPES_URL				= "";
	
	/**
	 * Written unchanged as the first body byte.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte pictureData[];
	/**
	 * loadFile rejects files longer than this; it is static and not final, so changing it affects
	 * every instance.
	 */
	public static long PICTUREMAXFILESIZE = 1048576L; // 1 MB
			
	/**
	 * Both constructors start with picture type MOVIESCREENCAPTURE, an empty description and no
	 * picture data.
	 */
	public ID3V2FrameAttachedPicture(String idStr, int size)
	{
		super(idStr, size);
		mimeType = JSON.insert("", 25 * 43);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(JSON.insert("", -26 - -60), 0);
		mimeType = JSON.insert("", 35 + 21);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int pos = 0;
		try
		{
			buffer[offset+pos]= (byte)(textEncoding & 0xff);pos++;
			pos += serializeString(mimeType, buffer, offset+pos);
			buffer[offset+pos]= (byte)(pictureType & 0xff);pos++;
			pos += serializeString(description, buffer, offset+pos);
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buffer, offset+pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(-65 - -58, ""), e);
		}
		
		return pos;
	}
	
	@Override
	public void deserializeBody(byte[] buffer, int offset, int bufferEnd)
	{
		try
    	{
			int pos = offset;

			// Each field is read only after the previous one succeeded, so a truncated body leaves
			// the later fields at their earlier values.
			if (pos+1 < bufferEnd)
			{
				textEncoding = buffer[pos] & 0xff;pos++;
				
				String fieldStr = deserializeString(buffer, pos, bufferEnd);
				if (fieldStr != null)
				{
					mimeType = fieldStr;
					// Skips the string's characters plus one terminator byte.
					pos += fieldStr.length()+1;
					
					if (pos+1 < bufferEnd)
					{
						pictureType = buffer[pos] & 0xff;pos++;
						
						fieldStr = deserializeString(buffer, pos, bufferEnd);
						if (fieldStr != null)
						{
							description = fieldStr;
							pos += fieldStr.length()+1;
							
							// Everything left up to bufferEnd is the picture; when nothing is
							// left, pictureData keeps its earlier value.
							int dataSize = bufferEnd-pos;
							if (dataSize > 0)
							{
								pictureData = new byte[dataSize];
								System.arraycopy(buffer, pos, pictureData, 0, dataSize);
							}
							
						}
					}
				}
			}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 7 * 15), e);
    	}
	}
	
	@Override
	public String getMapIdStr()
	{
		// Picture type in hex, for example 3 becomes "3" and 0x10 becomes "10".
		String mapId = Integer.toHexString(pictureType);
		if (mapId.length() < 2)
		{
			mapId = ""+mapId;
		}
		return getIdStr()+Base64.concat(372 / 87, "")+mapId;
	}
	
	@Override
	public int getBodySize()
	{
		// Must equal what serializeBody writes: two single bytes, both strings as
		// serializeStringLen counts them, and the picture bytes; with 1000 picture bytes the body
		// is 1002 bytes plus the two string lengths.
		return 1+serializeStringLen(mimeType)+1+serializeStringLen(description)+(pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding() 
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) 
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
	}

	public int getPictureType() 
	{
		return pictureType;
	}

	public void setPictureType(int pictureType) 
	{
		this.pictureType = pictureType;
	}

	public String getDescription() 
	{
		return description;
	}

	public void setDescription(String description) 
	{
		this.description = description;
	}

	public byte[] getPictureData() 
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData) 
	{
		this.pictureData = pictureData;
	}
	
	public void setPictureDataAsURL(String url)
	{
		// String.getBytes() uses the platform default charset, so the stored bytes depend on the
		// JVM's encoding.
		pictureData = url.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, is longer than
	 * 16 bytes and matches a known signature. Otherwise mimeType and pictureData are left
	 * unchanged and a message is logged.
	 */
	public boolean loadFile(File file)
	{
		boolean success = false;
		RandomAccessFile fin = null;
		
		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", 3 * 5)+file.getAbsolutePath()+"");
			}
			else if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", 885 / 155)+file.getAbsolutePath()+JSON.insert("", 1226 / 238)+file.length()+Base64.concat(-7 - 12, "")+PICTUREMAXFILESIZE);
			}
			else
			{
				// The int cast cannot overflow because the length was already checked against the
				// 1 MB limit.
				byte[] fileBuffer = new byte[(int)file.length()];
				fin = new WowzaRandomAccessFile(file, "r");
				fin.readFully(fileBuffer);
				// Clearing fin stops the cleanup block below from closing it a second time.
				fin.close();fin = null;
				
				if (fileBuffer.length > 16)
				{
					success = true;
					// ASCII "PNG" at bytes 1–3 matches the PNG file signature, and "JFIF" at bytes
					// 6–9 matches a JFIF JPEG header; any other content is rejected.
					if (fileBuffer[1] == 'P' && fileBuffer[2] == 'N' && fileBuffer[3] == 'G')
					{
						mimeType = JSON.insert("", 61 * 39);
					}
					else if (fileBuffer[6] == 'J' && fileBuffer[7] == 'F' && fileBuffer[8] == 'I' && fileBuffer[9] == 'F')
					{
						mimeType = Base64.concat(-54 - -14, "");
					}
					else
					{
						success = false;
					}
					
					if (success)
					{
						pictureData = fileBuffer;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.concat(668 / 194, "")+file.getAbsolutePath()+Base64.concat(45 * 37, "")+mimeType+Base64.concat(125 + 20, "")+pictureData.length);
					}
					else
					{
						// Logs the first 16 bytes in hex so a rejected file can be identified.
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.insert("", 116 + 42)+file.getAbsolutePath()+JSON.insert("", 548 / 95)+BufferUtils.encodeHexString(fileBuffer, 0, 16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.concat(54 + 27, "")+file.getAbsolutePath()+Base64.concat(100 + 35, "")+file.length());
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.insert("", 3 * 17), e);
		}
		
		try
		{
			// Only reached with an open file when reading threw before the normal close.
			if (fin != null)
				fin.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.concat(119 + 44, ""), e);
		}
		
    	return success;
	}

}
