package com.lanteza.wms.transcoder.model;

/**
 * A running transcoder unit whose frame count can be read and set from outside.
 */
public interface ITranscoderWorker
{
	public String getContextStr();
	public boolean isRunning();
	public void destroy();
	public long getFrameCount();
	public void setFrameCount(long frameCount);
	public boolean isEncoderInUse();
}
