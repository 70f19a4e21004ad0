package com.lanteza.wms.transcoder.model;

/**
 * Passed as is to the native vodTranscoder calls; it has no fields of its own.
 */
public class TranscoderNativeVODTranscoderSettings
{
}
