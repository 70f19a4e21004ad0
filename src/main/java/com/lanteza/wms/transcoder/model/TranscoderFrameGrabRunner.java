/*
 * Hands one captured native video frame to the grab callback of a frame-grab holder. It does
 * nothing if the frame or the holder's callback is null. Any exception the callback throws is
 * logged and swallowed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable {

	private TranscoderFrameGrabHolder grabHolder = null;
	private TranscoderNativeVideoFrame nativeFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder grabHolder, TranscoderNativeVideoFrame nativeFrame) {
		this.grabHolder = grabHolder;
		this.nativeFrame = nativeFrame;
	}

	@Override
	public void run() {
		if (this.nativeFrame == null)
			return;
		// The callback is read from the holder when run executes, not at construction, so a
		// callback cleared in between makes this a no-op.
		if (this.grabHolder.grabResult == null)
			return;

		try {
			this.grabHolder.grabResult.onGrabFrame(nativeFrame);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.concat(37 * 53, ""), e);
		}
	}
}
