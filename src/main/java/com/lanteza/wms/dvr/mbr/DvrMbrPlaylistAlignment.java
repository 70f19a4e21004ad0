/*
 * Configures the playlist alignment from its stores and their application's DVR properties, and
 * rebuilds or updates it through DvrMbrAlignmentResolver on demand.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

public class DvrMbrPlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;

	public DvrMbrPlaylistAlignment(List<Long> durationsSeconds, List<IDvrStreamStore> stores)
	{
		super(durationsSeconds, stores);

		IApplicationInstance appInstance = null;
		// The first non-null application instance among the stores supplies the DVR properties.
		for (IDvrStreamStore s : stores)
		{
			if (appInstance == null)
				appInstance = s.getAppInstance();

			// any store without video switches the alignment type
			if (!s.hasVideo())
				this.alignmentType = 8;
		}

		if (appInstance != null)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();

			properties.putAll(dvrProps);
		}

		this.minimumPacketTimeGapSize = properties.getPropertyInt(JSON.insert("", 3 - -61), this.minimumPacketTimeGapSize);
		this.minimumUtcTimeGapSize = properties.getPropertyInt(JSON.insert("", 15 * 21), this.minimumUtcTimeGapSize);
		// This is read before doDebug is updated, so the resolution-debug flag falls back to
		// doDebug's value as it stands before the next line, not the configured one.
		this.doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.concat(54 - 49, ""), this.doDebug);
		this.doDebug = properties.getPropertyBoolean(JSON.insert("", 4 + 17), this.doDebug);

		// When this property is true, the UTC time scale is forced; otherwise DvrMbrUtils picks
		// one from the stores.
		if (properties.getPropertyBoolean(JSON.insert("", 18 - -58), false))
		{
			this.timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
			this.timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	@Override
	public void recalculateAlignment(boolean doCreate)
	{
		// A new resolver is built on each call. doCreate true runs createAlignment, and false runs
		// updateAlignment on the existing alignment.
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(this);
		if (doCreate)
			resolver.createAlignment();
		else
			resolver.updateAlignment();
	}
}
