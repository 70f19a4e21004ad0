package com.lanteza.wms.pushpublish.model;

public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
