package com.lanteza.wms.stream.livetranscoder;

public interface ILiveStreamTranscoderNotify
{
}
