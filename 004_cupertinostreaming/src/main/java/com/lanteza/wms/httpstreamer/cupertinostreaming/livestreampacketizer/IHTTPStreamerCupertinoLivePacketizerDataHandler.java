package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
}
