package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held in memory only: loaded from storage or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * Adds nothing to the base class.
	 */
	public DvrInternalManifest()
	{
		super();
	}
}
