package com.lanteza.wms.httpstreamer.model;

// The set of transcoder VOD renditions an HTTP session streams (kept by the session)
public interface IHTTPStreamerTranscoderVODIndex
{
}
