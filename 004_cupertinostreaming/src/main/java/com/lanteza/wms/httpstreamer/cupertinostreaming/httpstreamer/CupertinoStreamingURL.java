package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

public class CupertinoStreamingURL
{
}
