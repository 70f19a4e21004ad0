package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	/**
	 * Each callback gets the license counter, the user's holder, and the session's start time and
	 * unique timestamp.
	 */
	public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date sessionStartTime, long uniqueTimeStamp);

	public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date sessionStartTime, long uniqueTimeStamp);

	public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isNormalShutdown, Date sessionStartTime, long uniqueTimeStamp);
}
