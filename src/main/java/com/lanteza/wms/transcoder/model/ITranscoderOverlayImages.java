package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * Overlay frames held by integer index.
 */
public interface ITranscoderOverlayImages
{
	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame);
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages();
}
