package com.lanteza.wms.stream;

/**
 * Fast play (trick play) settings of a stream: speed multiplier, direction and key frame rate.
 */
public class FastPlaySettings
{
	/**
	 * Defaults apply until set; no setter checks its argument.
	 */
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 1.0;
	/**
	 * Both start at 0.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public void setMultiplier(double multiplier)
	{
		this.multiplier = multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public double getFps()
	{
		return fps;
	}

	public void setFps(double fps)
	{
		this.fps = fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
