package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Maps a stream name to its key layout. init is given the application instance first.
 */
public interface IVerimatrixStreamToResourceMapper
{
	public VerimatrixResourceToStream streamToResource(String streamName);
	public void init(IApplicationInstance appInstance);
}
