package com.lanteza.wms.rtp.depacketizer;

/**
 * Marker for a transcoder attached to a depacketizer.
 */
public interface ITranscode
{
}
