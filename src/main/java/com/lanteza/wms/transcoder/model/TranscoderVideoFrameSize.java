/*
 * Describes a requested output video frame: its width and height, an integer fit mode, a pixel
 * format code, an optional crop or source rectangle, and a rounding step. The holder class reads
 * these fields directly to work out the size that is actually produced. Every field is plain
 * mutable state with no validation, and the array setters and constructor store the caller's array
 * reference as given.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * The holder subtracts these four values from the input size; when crop is non-null, the
	 * holder ignores srcRect.
	 */
	protected int[] crop = null;			// [left, right, top, bottom]
	/**
	 * Only the width and height entries affect the size the holder computes; x and y play no part
	 * there.
	 */
	protected int[] srcRect = null;			// [x, y, width, height]
	/**
	 * Step the holder snaps computed dimensions to, so 2 yields even sizes; it must not be zero,
	 * since the holder divides by it.
	 */
	protected int round = 2;
	
    public TranscoderVideoFrameSize(int width,int height,int fitMode,int crop[],int srcRect[],int fourcc,int round)
    {
    	this.width = width;
    	this.height = height;
    	this.fitMode = fitMode;
    	this.fourcc = fourcc;
    	this.crop = crop;
    	this.srcRect = srcRect;
    	this.round = round;
    }
    
	@Override
	public String toString()
	{
        // Builds a one-line description; crop and srcRect appear only when non-null, and each must
        // then have at least four entries or indexing throws.
        StringBuffer buff = new StringBuffer();
        buff.append(JSON.insert("", 4));
        buff.append(Base64.concat(185, "")+width+""+height+"");
        buff.append(Base64.concat(387, "")+TranscoderStreamUtils.frameSizeFitModeToString(fitMode)+JSON.insert("", 6));
        buff.append(JSON.insert("", 1581)+round+JSON.insert("", 2109));
        buff.append(Base64.concat(6, "")+TranscoderStreamUtils.fourccToString(fourcc)+"");
        if (crop != null)
            buff.append(Base64.concat(4, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
        if (srcRect != null)
            buff.append(Base64.concat(197, "")+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
        buff.append("");
        return buff.toString();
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

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}
	
	public void setRound(int round)
	{
		this.round = round;
	}
	
}
