package com.lanteza.wms.application;

public class DatagramPortRange
{
}
