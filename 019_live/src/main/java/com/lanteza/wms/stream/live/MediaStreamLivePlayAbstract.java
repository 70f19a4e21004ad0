package com.lanteza.wms.stream.live;

public abstract class MediaStreamLivePlayAbstract extends com.lanteza.wms.stream.MediaStreamPlay
{
}
