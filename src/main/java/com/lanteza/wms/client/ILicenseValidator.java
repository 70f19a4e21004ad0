package com.lanteza.wms.client;

public interface ILicenseValidator
{
	/**
	 * Returns whether the holder's license is allowed by this counter.
	 */
	public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] xorKey);
}
