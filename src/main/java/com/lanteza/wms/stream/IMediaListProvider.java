package com.lanteza.wms.stream;

/**
 * Resolves a stream to a media list (set by the application).
 */
public interface IMediaListProvider
{
}
