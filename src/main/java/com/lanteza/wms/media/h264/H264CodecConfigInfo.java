package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.CodecConfigInfoVideoBase;

// values decoded from an AVC decoder configuration record and its sequence parameter set
public class H264CodecConfigInfo extends CodecConfigInfoVideoBase
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	public int chromaFormatIDC = 1;
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;
	public boolean frameMBSOnly = true;
	public double frameRate = 0;
	public int nalUnitLen = 4;

	@Override
	public int getFrameWidth()
	{
		return width;
	}

	@Override
	public int getFrameHeight()
	{
		return height;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	@Override
	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public int getProfile()
	{
		return profileIDC;
	}

	@Override
	public int getLevel()
	{
		return levelIDC;
	}

	@Override
	public int getCodec()
	{
		return 7;
	}

	@Override
	public int getNALUnitLen()
	{
		return nalUnitLen;
	}
}
