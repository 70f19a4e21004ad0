package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

// Names the log category of WebM live stream packet handling
public class WebMStreamingPacketHandler
{
}
