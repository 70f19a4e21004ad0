package com.lanteza.wms.stream.file;

/**
 * Declares no fields or methods, so it carries no state or behaviour.
 */
public class PlaylistParser
{
}
