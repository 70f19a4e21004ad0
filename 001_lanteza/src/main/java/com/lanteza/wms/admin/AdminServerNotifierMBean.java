package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
