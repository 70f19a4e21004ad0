package com.lanteza.wms.module;

public interface IModuleOnApp
{
}
