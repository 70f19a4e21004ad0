package com.lanteza.wms.server;

public interface IServerNotify2
{
}
