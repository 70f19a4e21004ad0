package com.lanteza.wms.bootstrap;

public class BootstrapSystemTuningInfo
{
}
