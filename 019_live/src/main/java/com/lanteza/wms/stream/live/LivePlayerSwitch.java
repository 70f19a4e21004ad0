package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
}
