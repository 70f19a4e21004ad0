package com.lanteza.wms.stream.mediacaster;

public class MediaCasterMappedName
{
}
