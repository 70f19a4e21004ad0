package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Callbacks around validating and resetting an application instance's media casters. The boolean
 * methods give a result for each caster.
 */
public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);

	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);

	public void onValidateMediaCastersStop(IApplicationInstance appInstance);

	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
}
