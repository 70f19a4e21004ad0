package com.lanteza.wms.transcoder.model;

/**
 * Has no members of its own. All state comes from TranscoderStreamSourceBase.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
