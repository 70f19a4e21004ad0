package com.lanteza.wms.stream.live;

public class NullLiveReceiver implements ILiveReceiver
{
}
