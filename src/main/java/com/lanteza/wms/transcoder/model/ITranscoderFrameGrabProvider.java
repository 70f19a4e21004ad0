package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * Queues frame grabs; getAndClearPendingFrameGrabs hands over the pending ones and empties the
 * queue.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
