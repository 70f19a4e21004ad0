package com.lanteza.wms.transcoder.model;

/**
 * Callback that receives the grabbed native video frame.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame frame);
}
