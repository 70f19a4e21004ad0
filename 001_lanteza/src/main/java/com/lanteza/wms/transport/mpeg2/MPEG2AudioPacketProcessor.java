package com.lanteza.wms.transport.mpeg2;

public class MPEG2AudioPacketProcessor
{
}
