package com.lanteza.wms.mediacache.impl;

/**
 * Former name of the media cache server listener, kept for its log category.
 */
public class MediaCacheServerListener extends MediaCacheServerListener2
{
}
