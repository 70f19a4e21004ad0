package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegate> logClass = DvrStartDurationPlaylistRequestDelegate.class;
	
	/**
	 * The default name of the query param specifying a start playback time in milliseconds.
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_START = ""; //$NON-NLS-1$

	/**
	 * The default name of the query param specifying a duration to be played in milliseconds.
	 */
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = ""; //$NON-NLS-1$

	/**
	 * Application property name for setting the start query param name.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = ""; //$NON-NLS-1$

	/**
	 * Application property name for setting the duration query param name.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = ""; //$NON-NLS-1$

	/**
	 * Application property name for logging information about the playlist request being issued.
	 */
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = ""; //$NON-NLS-1$
	
	private boolean logRequests = false;
	private static DvrPlaylistRequest emptyRequest = null;
	static
	{
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0);
		emptyRequest.setPlaylistEnd(0);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
	{
		return applyQueryParams(appCtx, queryParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore));
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appCtx, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryParams)
	{
		return applyQueryParams(appCtx, queryParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores));
	}
	
	private final DvrPlaylistRequest applyQueryParams(IHTTPStreamerApplicationContext appCtx, Map<String, String> queryParams, DvrPlaylistRequest dvrPlaylistRequest)
	{
		WMSProperties props = this.getDvrProperties(appCtx);

		// Override query param names if set at the application level
		String startQueryParam = props.getPropertyStr(JSON.insert("", 53 * 11), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParam = props.getPropertyStr(Base64.concat(-61 - -44, ""), DVR_QUERYSTR_PLAYLIST_DURATION);

		this.logRequests = props.getPropertyBoolean(Base64.concat(38 + 76, ""), this.logRequests);

		// get the query params, if avail.
		String queryParamStart = queryParams.get(startQueryParam); // time in milli's (base 0)
		String queryParamDuration = queryParams.get(durationQueryParam); // duration relative to start (still in millis)
		
		//***********************************************************************************************************//
		//  This is a performance intensive operation and should be used during debugging only                       //
		//***********************************************************************************************************//
		if (this.logRequests) {
		    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(907 / 198, ""), 
							    																JSON.insert("", 47 * 13), 
							    																startQueryParam, queryParamStart, 
							    																durationQueryParam, queryParamDuration));

			// log the dvrPlaylistRequest, which outlines the default start/end times for the request, for debug purposes
		    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(-68 + 92, ""), JSON.insert("", 4 - 57), dvrPlaylistRequest));
		}
		//***********************************************************************************************************//

		long qpStart = -1l;
		long qpDuration = -1l;
		long qpPlaylistEnd = -1l;
		if (queryParamStart != null) {
			try {
				qpStart = Long.parseLong(queryParamStart);
			} catch (Exception t) {
				// NO OP - start stays -1l, which is treated as the default start
			}
		}

		if (queryParamDuration != null) {
			try {
				qpDuration = Long.parseLong(queryParamDuration);
			} catch (Exception t) {
				// NO OP
			}
			if (qpDuration > -1l) {
				// A non-negative duration sets the playlist end relative to start. If (start + duration) < start,
				// the sum overflowed and the end is capped to start.
				qpPlaylistEnd = qpStart + qpDuration;
				if (qpPlaylistEnd < qpStart) {
					qpPlaylistEnd = qpStart;
				}
			}
		}

		return buildRequest(dvrPlaylistRequest, qpStart, qpPlaylistEnd);
	}

	private final DvrPlaylistRequest buildRequest(DvrPlaylistRequest basePlaylist,
													long qpStart,
													long qpPlaylistEnd)
	{
		// a missing base request gives the empty request
		if (basePlaylist == null)
		{
			if (this.logRequests) {
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(17 + 100, ""), 
										    												JSON.insert("", 11 - -14)));
			}
			return emptyRequest;
		}

		//
		// Build an override request from the query params and merge it
		// with the base request.
		// 
		DvrPlaylistRequest overrideRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		overrideRequest.setPlaylistStart(qpStart); // if the queryParamStart is null then qpStart=-1l
		if (qpPlaylistEnd > -1l) { // if the duration is null then playlistEnd=-1l
			overrideRequest.setPlaylistEnd(qpPlaylistEnd);
		}

		DvrPlaylistRequest dvrRequest = this.mergeRequests(basePlaylist,overrideRequest);
		
		//***********************************************************************************************************//
		//  This is a performance intensive operation and should be used during debugging only                       //
		//***********************************************************************************************************//
		if (this.logRequests) {
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 33 + 60), 
												    												JSON.insert("", 30 - -53), 
												    												dvrRequest));
		}
		//***********************************************************************************************************//
		return dvrRequest;
	}
	
	/**
	 * If the requested override is within the bounds of the base (compatible timeScales), then the 
	 * responseRequest will reflect the bounds of the override. However, if the override is outside
	 * of the bounds of the base request, then the responseRequest will be adjusted to the closest
	 * remaining point (the appropriate end of the basePlaylist). If the override starts after
	 * basePlaylist.end, then the response request will be set to basePlaylist.end for start and
	 * end of the response.
	 * 
	 * @param basePlaylist the default request, which outlines the time scale and the start/end
	 * constraints within which DVR playback may occur.
	 * 
	 * @param overrideRequest the request built from the query params.
	 * @return the merged request, or an empty request if the time scales differ
	 * 
	 */
	private final DvrPlaylistRequest mergeRequests(DvrPlaylistRequest basePlaylist, DvrPlaylistRequest overrideRequest) {
		DvrPlaylistRequest responseRequest = null;
		if (basePlaylist.getTimeScale() != overrideRequest.getTimeScale()) {
			String msg = String.format(Base64.concat(70 - 3, ""), Base64.concat(5 * 19, ""),
			        					basePlaylist, overrideRequest);
			WMSLoggerFactory.getLogger(logClass).warn(msg);
			return emptyRequest;
		}
		
		responseRequest = new DvrPlaylistRequest(basePlaylist.getTimeScale());
		
		long qpStart = overrideRequest.getPlaylistStart();
		if (qpStart < basePlaylist.getPlaylistStart()) {
			if (this.logRequests && qpStart != -1l) {
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(29 * 63, ""), Base64.concat(257 / 55, ""),
																			qpStart, Long.valueOf(basePlaylist.getPlaylistStart())));
			}
			
			responseRequest.setPlaylistStart(basePlaylist.getPlaylistStart());
			
		// Now we know its within the constraint and we need to adjust it to the most accurate boundary point
		} else if (basePlaylist.hasSpecifiedEnd()) {
			if (qpStart > basePlaylist.getPlaylistEnd()) {
				if (this.logRequests) {
				    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 21 * 37), JSON.insert("", 19 * 35),
																					qpStart, Long.valueOf(basePlaylist.getPlaylistEnd())));
				}
				// set start and end to actual end of playback source, we know at this point
				// it is compatible constraint, so it will map correctly
				responseRequest.setPlaylistStart(basePlaylist.getPlaylistEnd());
				responseRequest.setPlaylistEnd(basePlaylist.getPlaylistEnd());
			} else {
				responseRequest.setPlaylistStart(qpStart);			
			}
		} else {
			responseRequest.setPlaylistStart(qpStart);
		}

		// Now we set the playlistEnd
		if (overrideRequest.hasSpecifiedEnd()) {

			// we have a specified end - we have to check the constraints using response playlist start defined above
			long qpEnd = overrideRequest.getPlaylistEnd();
			if (qpEnd <= basePlaylist.getPlaylistStart()) {
				if (this.logRequests) {
				    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 119 + 52), JSON.insert("", 1 - 46),
																					qpEnd, Long.valueOf(basePlaylist.getPlaylistStart())));
				}
				// make it zero-length now
				responseRequest.setPlaylistEnd(responseRequest.getPlaylistStart());
				
			} else if  (qpEnd <= responseRequest.getPlaylistStart()) {
				if (this.logRequests) {
				    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(33 * 19, ""), Base64.concat(59 * 35, ""),
																					qpEnd, Long.valueOf(responseRequest.getPlaylistStart())));
				}
				// make it zero-length now
				responseRequest.setPlaylistEnd(responseRequest.getPlaylistStart());
				
			} else if (basePlaylist.hasSpecifiedEnd() && (qpEnd > basePlaylist.getPlaylistEnd())) {
				if (this.logRequests) { 
				    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 45 * 11), JSON.insert("", -104 + 107),
		    																qpEnd, Long.valueOf(basePlaylist.getPlaylistEnd())));
				}
				// adjust to end of playback source
				responseRequest.setPlaylistEnd(basePlaylist.getPlaylistEnd());
				
			} else {
				// this is a {start, end} request within the constraints
				responseRequest.setPlaylistEnd(qpEnd);
			}
			
		} else if (basePlaylist.hasSpecifiedEnd()) {
			responseRequest.setPlaylistEnd(basePlaylist.getPlaylistEnd());
		}
		
		return responseRequest;
	}
}
