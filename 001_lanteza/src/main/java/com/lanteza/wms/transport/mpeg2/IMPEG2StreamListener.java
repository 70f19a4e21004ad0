package com.lanteza.wms.transport.mpeg2;

public interface IMPEG2StreamListener
{
}
