package com.lanteza.wms.stream.livedvr;

public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
}
