/*
 * Holds the video part of a track's sample description on top of the generic fields of
 * QTWriterTrackCodecConfig: dimensions, quality, resolution, frame count, encoder name and depth.
 * buildBytes appends 66 bytes after the base class's bytes, and parse reads the same layout back
 * after the base class's parse. getSize, buildBytes and parse must therefore stay in step. The
 * H.264 subclass feeds width and height in through the setters after decoding its config.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTWriterTrackCodecConfigVideo extends QTWriterTrackCodecConfig
{
	static public String	ENCODER_NAME	= JSON.insert("", 63 - 62);
	/**
	 * Width and height stay -1 until a setter or parse fills them.
	 */
	private int				height			= -1;
	private int				width			= -1;
	private int				vendor			= 0;
	private int				temporalQuality	= 0;
	private int				spatialQuality	= 0;
	private int				horizontalRes	= 0x00480000;
	private int				verticalRes		= 0x00480000;
	private short			frameCount		= 1;
	private short			depth			= 0x18;
	/**
	 * parse and equals use this field, but buildBytes always writes 0xFFFF in its place.
	 */
	private short			colorTableId	= -1;
	private String			encoderName		= ENCODER_NAME;
	/**
	 * Filled by parse and compared by equals, while buildBytes writes zero in this slot.
	 */
	private int				reserved		= 0;
	private byte			extraBytes[]	= null;
	/**
	 * 12 bytes of vendor and qualities, 4 of dimensions, 8 of resolution, 4 reserved, 2 frame
	 * count, 1 name length, 31 name, 2 depth and 2 color table, totalling 66.
	 */
	static private int	ownSize	= 66;

	public int getVideoHeight()
	{
		return height;
	}

	public void setVideoHeight(int height)
	{
		this.height = height;
	}

	public int getVideoWidth()
	{
		return width;
	}

	public void setVideoWidth(int width)
	{
		this.width = width;
	}

	public int getVendorName()
	{
		return vendor;
	}

	public void setVendorName(int vendor)
	{
		this.vendor = vendor;
	}

	public int getTemporalQuality()
	{
		return temporalQuality;
	}

	public void setTemporalQuality(int temporalQuality)
	{
		this.temporalQuality = temporalQuality;
	}

	public int getSpatialQuality()
	{
		return spatialQuality;
	}

	public void setSpatialQuality(int spatialQuality)
	{
		this.spatialQuality = spatialQuality;
	}

	public int getHorizontalRes()
	{
		return horizontalRes;
	}

	public void setHorizontalRes(int horizontalRes)
	{
		this.horizontalRes = horizontalRes;
	}

	public int getVerticalRes()
	{
		return verticalRes;
	}

	public void setVerticalRes(int verticalRes)
	{
		this.verticalRes = verticalRes;
	}

	public short getFrameCount()
	{
		return frameCount;
	}

	public void setFrameCount(short frameCount)
	{
		this.frameCount = frameCount;
	}

	public short getDepth()
	{
		return depth;
	}

	public void setDepth(short depth)
	{
		this.depth = depth;
	}

	public short getColorTableId()
	{
		return colorTableId;
	}

	public void setColorTableId(short colorTableId)
	{
		this.colorTableId = colorTableId;
	}

	/**
	 * Pre-formatted configs return the base class's bytes unchanged; otherwise the record is
	 * rebuilt from the fields.
	 */
	public byte[] getBytes()
	{
		if (super.isPreFormatted())
			return super.getBytes();
		return buildBytes();
	}

	public int getSize()
	{
		return super.getSize() + ownSize; 
	}

	
	// private methods
	private final byte[] buildBytes()
	{
		// The array comes from getSize, so a subclass that overrides getSize changes its length;
		// the base bytes fill the start.
		int pos = 0;
		byte data[] = new byte[getSize()];
		System.arraycopy(super.getBytes(), 0, data, pos, super.getSize());
		pos += super.getSize();
		BufferUtils.intToByteArray(vendor, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(temporalQuality, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(spatialQuality, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(width, data, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(height, data, pos, 2);
		pos += 2;
		BufferUtils.intToByteArray(horizontalRes, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(verticalRes, data, pos, 4);
		pos += 4;
		// The reserved slot is written as zero regardless of the reserved field.
		BufferUtils.intToByteArray(0, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(frameCount, data, pos, 2);
		pos += 2;
		// The name occupies a length byte and a 31-byte slot; bytes not copied stay zero from the
		// new array. String.getBytes uses the platform default charset.
		data[pos++] = (byte) encoderName.length();
		System.arraycopy(encoderName.getBytes(), 0, data, pos, encoderName.length());
		pos += 31;
		BufferUtils.intToByteArray(depth, data, pos, 2);
		pos += 2;
		// Writes 0xFFFF, the 16-bit form of colorTableId's default of -1, whatever the field
		// holds.
		BufferUtils.intToByteArray(0xFFFF, data, pos, 2);
		return data;
	}


	/**
	 * Compares every video field, including reserved and encoderName but not extraBytes, and then
	 * defers to the base class.
	 */
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		if (obj instanceof QTWriterTrackCodecConfigVideo)
		{
			QTWriterTrackCodecConfigVideo codecConfig = (QTWriterTrackCodecConfigVideo)obj;
			if (	this.height == codecConfig.height &&
					this.width == codecConfig.width &&
					this.vendor == codecConfig.vendor &&
					this.temporalQuality == codecConfig.temporalQuality &&
					this.spatialQuality == codecConfig.spatialQuality &&
					this.horizontalRes == codecConfig.horizontalRes &&
					this.verticalRes == codecConfig.verticalRes &&
					this.frameCount == codecConfig.frameCount &&
					this.depth == codecConfig.depth &&
					this.colorTableId == codecConfig.colorTableId &&
					this.reserved == codecConfig.reserved &&
					this.encoderName.equals(codecConfig.encoderName)
					)					
			{
				isEqual = super.equals(obj);
			}
		}
		return isEqual;
	}

	/**
	 * Reads the buildBytes layout after the base class's part and returns the offset just past it;
	 * a non-positive base result is returned unchanged.
	 */
	public int parse(byte data[])
	{
		int offset = 0;
		
		offset = super.parse(data);
		
		if (offset <= 0)
			return offset;

		vendor = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		temporalQuality = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		spatialQuality = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		width = BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		height = BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		horizontalRes = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		verticalRes = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		reserved = BufferUtils.byteArrayToInt(data, offset);
		offset += 4;
		frameCount = (short)BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		// The length byte is signed, and the offset always moves past the full 31-byte slot
		// whatever the name length is.
		int nameLen = data[offset];
		offset += 1;
		encoderName = BufferUtils.byteArrayToString(data, offset, nameLen);
		offset += 31;
		depth = (short)BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		colorTableId = (short)BufferUtils.byteArrayToShort(data, offset);
		offset += 2;
		
		return offset;
	}
}
