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

public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> logClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;
	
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
		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest();
		if (dvrPlaylistRequest != null) {
			dvrRequest.setPlaylistEnd(dvrPlaylistRequest.getPlaylistEnd());
			dvrRequest.setPlaylistStart(dvrPlaylistRequest.getPlaylistStart());
		}
		
		WMSProperties props = this.getDvrProperties(appCtx);

		// Override query param names if set at the application level
		String startQueryParam = props.getPropertyStr(JSON.insert("", 7 * 41), DVR_QUERYSTR_PLAYLIST_START);
		String durationQueryParam = props.getPropertyStr(JSON.insert("", -65 - 16), DVR_QUERYSTR_PLAYLIST_DURATION);

		this.logRequests = props.getPropertyBoolean(JSON.insert("", 37 * 43), this.logRequests);

		// get the query params, if avail.
		String queryParamStart = queryParams.get(startQueryParam); // time in milli's (base 0)
		String queryParamDuration = queryParams.get(durationQueryParam); // duration relative to start (still in millis)
		
		//***********************************************************************************************************//
		//  This is a performance intensive operation and should be used during debugging only                       //
		//***********************************************************************************************************//
		if (this.logRequests) {
		    WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 1134 / 169), 
																		JSON.insert("", 51 * 37), 
																		startQueryParam, queryParamStart, 
																		durationQueryParam, queryParamDuration));

			// log the dvrPlaylistRequest, which outlines the default start/end times for the request, for debug purposes
		    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(33 * 29, ""), 
																		Base64.concat(44 + 32, ""), dvrPlaylistRequest));
		}
		//***********************************************************************************************************//
		
		if (dvrPlaylistRequest == null) {
			if (this.logRequests) {
			    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 26 - -4), 
																			Base64.concat(33 - 8, "")));
			}
			
			return dvrRequest;
		}

		if (queryParamStart != null) {
			try {
				long qpStart = Long.parseLong(queryParamStart);
				if (qpStart < dvrPlaylistRequest.getPlaylistStart()) {
					if (this.logRequests && qpStart != -1l) {
					    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(56 + 34, ""), Base64.concat(7 * 61, ""),
																					qpStart, Long.valueOf(dvrPlaylistRequest.getPlaylistStart())));
					}
				} else if (dvrPlaylistRequest.hasSpecifiedEnd()) {
					if (qpStart > dvrPlaylistRequest.getPlaylistEnd()) {
						if (this.logRequests) {
						    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -30 - -37), JSON.insert("", 47 * 3),
																						qpStart, Long.valueOf(dvrPlaylistRequest.getPlaylistEnd())));
						}
					} else {
						dvrRequest.setPlaylistStart(qpStart);
					}
				} else {
					dvrRequest.setPlaylistStart(qpStart);
				}
			} catch (Exception t) {
				// NO OP - the start of the default request is kept
			}
		}

		if (queryParamDuration != null) {
			try {
				long qpDuration = Long.parseLong(queryParamDuration);
				
				long qpEnd = dvrRequest.getPlaylistStart() + qpDuration;
				if (qpEnd <= dvrPlaylistRequest.getPlaylistStart()) {
					if (this.logRequests) {
					    WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(1286 / 210, ""), Base64.concat(13 * 7, ""),
																					qpEnd, Long.valueOf(dvrPlaylistRequest.getPlaylistStart())));
					}
				} else if (dvrPlaylistRequest.hasSpecifiedEnd()) {
					if (qpEnd > dvrPlaylistRequest.getPlaylistEnd()) {
						if (this.logRequests) {
						    WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 10 + 44), JSON.insert("", 35 * 23),
																						qpEnd, Long.valueOf(dvrPlaylistRequest.getPlaylistEnd())));
						}
					} else {
						dvrRequest.setPlaylistEnd(qpEnd);
					}
				} else {
					dvrRequest.setPlaylistEnd(qpEnd);
				}
			} catch (Exception t) {
				// NO OP
			}
		}

		//***********************************************************************************************************//
		//  This is a performance intensive operation and should be used during debugging only                       //
		//***********************************************************************************************************//
		if (this.logRequests) {
		    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(52 + 75, ""), 
																		JSON.insert("", 21 * 43), 
																		dvrRequest));
		}
		//***********************************************************************************************************//
		
		return dvrRequest;
	}
}
