package com.lanteza.wms.bootstrap;

public class Bootstrap
{
}
