package com.lanteza.wms.transcoder.model;

/*
 * A video frame exchanged with the transcoding engine: BGRA pixels (four bytes a pixel), its size and where it is drawn.
 */
public class TranscoderNativeVideoFrame
{
	public byte[] bytes = null;
	public int width = 0;
	public int height = 0;
	/**
	 * Bytes per row. With four bytes a pixel, a 1920 pixel row needs at least 7680 bytes.
	 */
	public int stride = 0;
	public int fourcc = 0;
	public int frameStartOffset = 0;
	/**
	 * Stays -1 until the public field is written, since no setter sets it.
	 */
	public long timecode = -1;
	/**
	 * Where and how large the frame is drawn. Zero until set.
	 */
	public int dstX = 0;
	public int dstY = 0;
	public int dstWidth = 0;
	public int dstHeight = 0;
	public int dstAlign = 0;

	// has pixel data
	public boolean a()
	{
		return bytes != null;
	}

	public boolean isValid()
	{
		// Unlike a(), this also needs a positive width and height. Stride, offset and fourcc are
		// not checked.
		return bytes != null && width > 0 && height > 0;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}
}
