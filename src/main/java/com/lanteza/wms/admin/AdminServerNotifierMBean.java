package com.lanteza.wms.admin;

/*
 * Management interface of the server notifier (notifications only, no attributes).
 */
public interface AdminServerNotifierMBean
{
}
