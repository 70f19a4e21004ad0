package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a repeater store: filled from the origin's manifest items, never from recording.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super();
		this.store = store;
		// A null store leaves the context string at the base class default.
		if (store != null)
			setContextStr(store.getContextStr());
	}
}
