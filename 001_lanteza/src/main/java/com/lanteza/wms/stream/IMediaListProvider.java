package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
