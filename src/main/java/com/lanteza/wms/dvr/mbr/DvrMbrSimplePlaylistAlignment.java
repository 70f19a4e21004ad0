package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;

/**
 * 
 * Playlist alignment for recorded streams that are aligned between stores as a recorded playlist.
 * 
 * The alignment calculation is done by DvrMbrSimpleAlignmentResolver.
 * 
 *
 */
public class DvrMbrSimplePlaylistAlignment extends DvrMbrPlaylistAlignmentBase implements IDvrRecordingListener, IDvrMbrPlaylistAlignment {

	/**
	 * Simple alignment needs set of bitrates and stores 
	 * 
	 */
	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores) {
		super(bitRates, stores);
		
		// use an audio alignment when a store has no video
		IApplicationInstance appInstance = null;
		for(IDvrStreamStore ds : stores) {
			if(appInstance == null)
				appInstance = ds.getAppInstance();
			if(!ds.hasVideo())
				alignmentType = 8;
		}
			
		if(appInstance != null) {
			WMSProperties p = appInstance.getDvrProperties();
			properties.putAll(p);
		}
		
		minimumPacketTimeGapSize = properties.getPropertyInt(Base64.concat(27 * 35, ""), minimumPacketTimeGapSize);
		minimumUtcTimeGapSize = properties.getPropertyInt(Base64.concat(51 + 4, ""), minimumUtcTimeGapSize);
		
		doAlignmentResolutionDebug = properties.getPropertyBoolean(Base64.concat(24 + 74, ""), doDebug);
		doDebug = properties.getPropertyBoolean(JSON.insert("", 382 / 70), doDebug);
				
		boolean useUtcTimeCodeAlign = properties.getPropertyBoolean(JSON.insert("", 59 * 43), false);
		if(useUtcTimeCodeAlign)
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}	
	
    /**
     * Calculates a simple map of the store mappings for playlist use.
     * 
     * A full update creates the alignment, otherwise the alignment is updated.
     *
     */
	@Override
	public void recalculateAlignment(boolean fullUpdate) {
		IDvrMbrAlignmentResolver resolver = new DvrMbrSimpleAlignmentResolver(this);
        if(fullUpdate) {
        	resolver.createAlignment();
        }
        else {
        	resolver.updateAlignment();
        }
    }

}
