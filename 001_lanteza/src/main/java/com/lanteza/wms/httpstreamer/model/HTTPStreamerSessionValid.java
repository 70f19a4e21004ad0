package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerSessionValid
{
}
