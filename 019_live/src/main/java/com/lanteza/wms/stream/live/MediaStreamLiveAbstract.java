package com.lanteza.wms.stream.live;

public abstract class MediaStreamLiveAbstract extends com.lanteza.wms.stream.MediaStream
{
}
