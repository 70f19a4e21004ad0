package com.lanteza.wms.stream;

public abstract class MediaListReaderBase
{
}
