package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * Overlays are set or cleared by index; pending changes are taken and cleared in one call.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);
	public void clearOverlay(int index);
	public boolean isOverlayAvailable();
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
