/*
 * Tracks the size a frame is actually produced at, starting from a requested frame size and
 * recomputing it against each input's dimensions. The constructor seeds the actual size and
 * rounding step from the request. calculateActualSize then narrows the input by crop or source
 * rectangle, derives one dimension from the other according to the fit mode to keep the input's
 * aspect ratio, and snaps both to a multiple of round. Callers read the result through
 * getActualWidth and getActualHeight.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	private int round = 2;
	
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		// Seeding with the requested size means a fit mode the switch does not handle keeps that
		// size, changed only by rounding; videoFrameSize must be non-null here.
		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;
		round = videoFrameSize.round;
	}
	
	@Override
	public String toString()
	{
        StringBuffer buff = new StringBuffer();
        buff.append(JSON.insert("", 80));
        buff.append(JSON.insert("", -68)+frameIndex+Base64.concat(67, ""));
        buff.append(Base64.concat(94, "")+(videoFrameSize==null?JSON.insert("", 95):(videoFrameSize.width+""+videoFrameSize.height))+JSON.insert("", -10));
        buff.append(JSON.insert("", 4)+actualWidth+""+actualHeight+Base64.concat(-77, ""));
        buff.append(Base64.concat(204, "")+(videoFrameSize==null?Base64.concat(17, ""):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode))+Base64.concat(-41, ""));
        buff.append(Base64.concat(69, "")+TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
        buff.append("");
        return buff.toString();
	}
	
	public void calculateActualSize(long inputWidth, long inputHeight)
	{
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();

		// calculate the source width/height
		if (crop != null)
		{
			// Crop takes precedence over srcRect; for example 1920 wide with left 10 and right 10
			// gives 1900, and any result at or below zero is clamped to 1 so the ratios below
			// never divide by zero.
			inputWidth = inputWidth - crop[0] - crop[1];
			inputHeight = inputHeight - crop[2] - crop[3];
			if (inputWidth <= 0)
				inputWidth = 1;
			if (inputHeight <= 0)
				inputHeight = 1;
		}
		else if (srcRect != null)
		{
			// The source rectangle replaces the input size outright with its own width and height.
			inputWidth = srcRect[2];
			inputHeight = srcRect[3];
			if (inputWidth <= 0)
				inputWidth = 1;
			if (inputHeight <= 0)
				inputHeight = 1;
		}
		
		boolean widthDerived = false;
		boolean heightDerived = false;
		switch (videoFrameSize.fitMode)
		{
		case 2:
			// Scales height from the requested width at the input's aspect ratio, for example
			// width 640 with a 1280x720 input gives 640*720/1280 = 360; the long cast keeps the
			// product from overflowing int.
			actualHeight = (long)videoFrameSize.width * inputHeight / inputWidth;
			heightDerived = true;
			break;
		case 3:
			// Mirror of the case above, for example height 480 with a 1920x1080 input gives
			// 480*1920/1080 = 853 after integer truncation; the dimension not derived keeps its
			// previous value.
			actualWidth = (long)videoFrameSize.height * inputWidth / inputHeight;
			widthDerived = true;
			break;
		case 6:
			// Output takes the input size after crop or source rectangle.
			actualWidth = inputWidth;
			actualHeight = inputHeight;
			break;
		default:
			break;
		}
		
		// Values before rounding, kept so the warning below can report what changed.
		long oldWidth = actualWidth;
		long oldHeight = actualHeight;
		// Rounds to the nearest multiple of round, with halves going up: 853 at step 2 becomes 852
		// + 2 = 854, while 100 at step 16 has remainder 4, below 8, so it stays 96.
		actualWidth = (actualWidth / round) * round + (actualWidth % round >= round/2 ? round:0);
		actualHeight = (actualHeight / round) * round + (actualHeight % round >= round/2 ? round:0);

		// warn if an unexpected rounding occured
		if (round > 2 && ((!widthDerived && oldWidth != actualWidth) || (!heightDerived && oldHeight != actualHeight)))
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(Base64.concat(-27, "")+round+Base64.concat(6, "")+oldWidth+""+oldHeight+JSON.insert("", -37)+actualWidth+""+actualHeight);
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
		    logger.debug(JSON.insert("", 351)+frameIndex+JSON.insert("", 8)+inputWidth+""+inputHeight+JSON.insert("", 165)+actualWidth+""+actualHeight);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
