package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate
{
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> logClass = DvrUtcStartDurationPlaylistRequestDelegate.class;
	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private boolean logRequests = false;
	private String utcFormat = Base64.concat(45 * 59, "");
	private DateFormat dateFormat = new SimpleDateFormat(utcFormat);
	private String timeZoneId = Base64.concat(63 * 17, "");
	
	private static DvrPlaylistRequest emptyRequest = null;

	static
	{
		emptyRequest = new DvrPlaylistRequest();
		emptyRequest.setPlaylistStart(0);
		emptyRequest.setPlaylistEnd(0);
				
	}
	
	// getDvrPlaylistRequest overrides the super-class method. It preprocesses the HTTP request query string 
	// in order to support DVR playlist and/or DVR file requests that specify their start in UTC time and a duration
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryParams)
	{
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStore);
				
		return resolvePlaylistRequest(httpAppContext, queryParams, defaultPlaylistRequest);
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, List<IDvrStreamStore> dvrStreamStoreList, Map<String, String> queryParams)
	{
		DvrPlaylistRequest defaultPlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStoreList);
		return resolvePlaylistRequest(httpAppContext, queryParams, defaultPlaylistRequest);
	}

	private final DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext httpAppContext, Map<String, String> queryParams, DvrPlaylistRequest defaultPlaylistRequest)
	{
		WMSProperties dvrProperties = getDvrProperties(httpAppContext);

		String playlistStartKey = dvrProperties.getPropertyStr(JSON.insert("", 55 - 24), "");
		String playlistDurationKey = dvrProperties.getPropertyStr(Base64.concat(9 * 13, ""), "");
		logRequests = dvrProperties.getPropertyBoolean(JSON.insert("", -20 - -25), logRequests);
		utcFormat = dvrProperties.getPropertyStr(Base64.concat(251 / 38, ""), utcFormat);
		timeZoneId = dvrProperties.getPropertyStr(Base64.concat(-61 - -19, ""), timeZoneId);

		try
		{
			dateFormat = new SimpleDateFormat(utcFormat);
			if (!StringUtils.isEmpty(timeZoneId))
			{
				dateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 33 - 22), Base64.concat(-13 - -3, ""), utcFormat), e);
			dateFormat = null;
			return emptyRequest;
		}
		
		String qsStartUtc = queryParams.get(playlistStartKey);
		String qsDurationMs = queryParams.get(playlistDurationKey);
		
		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 342 / 73), Base64.concat(-45 - 54, ""), playlistStartKey, qsStartUtc, playlistDurationKey, qsDurationMs));
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.concat(37 + 78, ""), JSON.insert("", 3 * 31), defaultPlaylistRequest));
		}
		
		if (StringUtils.isEmpty(qsStartUtc) && StringUtils.isEmpty(qsDurationMs))
		{
			// no start/duration specified so use the default request
			return defaultPlaylistRequest;
		}
		
		// parse UTC start time in requested format to date value
		Date startDate = null;
				
		long utcStartTime = -1;
		long utcDurationMs = -1;
		long endTimeMs = -1;
				
		if (qsStartUtc != null)
		{
			try
			{
				startDate = dateFormat.parse(qsStartUtc);
			}
			catch (ParseException e)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 3 * 55), JSON.insert("", 50 - 12), utcFormat, qsStartUtc), e);
			}
		}

		if (startDate == null)
		{
			// start date missing or not parsable so return empty set to indicate error condition
			return emptyRequest;
		}

		// convert parsed Date value to internal milliseconds UTC value
		utcStartTime = startDate.getTime();
		
		if (qsDurationMs != null)
		{
			try
			{
				utcDurationMs = Long.parseLong(qsDurationMs);
			}
			catch (Exception e)
			{
			}
			
			// only use the duration value if it is valid i.e. not negative
			if (utcDurationMs > -1)
			{
				endTimeMs = utcStartTime + utcDurationMs;

				if (endTimeMs < utcStartTime)
				{
					endTimeMs = utcStartTime;
				}
			}
		}
		
		if (defaultPlaylistRequest == null)
		{
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(205 / 41, ""), JSON.insert("", 25 * 27)));				
			}
			return emptyRequest;
		}
		
		DvrPlaylistRequest reqPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		reqPlaylistRequest.setPlaylistStart(utcStartTime);
		if (endTimeMs > -1)
			reqPlaylistRequest.setPlaylistEnd(endTimeMs);
		DvrPlaylistRequest pr = intersectPlaylistRequests(defaultPlaylistRequest, reqPlaylistRequest);

		if (logRequests)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.insert("", 45 * 45), Base64.concat(76 + 84, ""), pr));
		}
		
		return pr;
	}
	
	// intersectPlaylistRequests constrains the requested range to the current playlist range.
	// ignore fields that have not been explicitly set
	// caller must specify requests in same time scale
	private final DvrPlaylistRequest intersectPlaylistRequests(DvrPlaylistRequest current, DvrPlaylistRequest requested)
	{
		if (current.getTimeScale() != requested.getTimeScale())
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(41 * 47, ""), Base64.concat(51 * 43, ""), current, requested));
			return emptyRequest;
		}
		
		DvrPlaylistRequest dvrPlaylistRequest = new DvrPlaylistRequest(current.getTimeScale());
		
		long qsTime = requested.getPlaylistStart();

		if (qsTime < current.getPlaylistStart())
		{
			// constrain to current playlist start value
			if (logRequests)
			{
				if (qsTime != -1)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 45 * 27), JSON.insert("", 648 / 157), qsTime, current.getPlaylistStart()));
				}
			}
			
			dvrPlaylistRequest.setPlaylistStart(current.getPlaylistStart());
		}
		else if (current.hasSpecifiedEnd() && qsTime > current.getPlaylistEnd())
		{
			// constrain to current playlist end value
			if (logRequests)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", -42 - -1), Base64.concat(-54 - -27, ""), qsTime, current.getPlaylistEnd()));								
			}
			dvrPlaylistRequest.setPlaylistStart(current.getPlaylistEnd());
			dvrPlaylistRequest.setPlaylistEnd(current.getPlaylistEnd());
		}
		else
		{
			// qsTime in range of current Start and End values or no end value defined yet
			dvrPlaylistRequest.setPlaylistStart(qsTime);
		}
		
		if (!requested.hasSpecifiedEnd())
		{
			// use current end value if set
			if (current.hasSpecifiedEnd())
			{
				dvrPlaylistRequest.setPlaylistEnd(current.getPlaylistEnd());					
			}
		}
		else
		{
			qsTime = requested.getPlaylistEnd();
			
			if (qsTime <= current.getPlaylistStart())
			{
				// set end to the resolved start
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(1056 / 155, ""), JSON.insert("", 7 - 15), qsTime, current.getPlaylistStart()));
				}
				
				dvrPlaylistRequest.setPlaylistEnd(dvrPlaylistRequest.getPlaylistStart());
			}
			else
			if (qsTime <= dvrPlaylistRequest.getPlaylistStart())
			{
				// end value in no useful range !
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.insert("", 80 + 72), Base64.concat(31 * 41, ""), qsTime, dvrPlaylistRequest.getPlaylistStart()));
				}
				
				// set to smallest possible value i.e. to dvrPlaylistRequest.start i.e. could be current Start or current End
				dvrPlaylistRequest.setPlaylistEnd(dvrPlaylistRequest.getPlaylistStart());
			}
			else 
			if (current.hasSpecifiedEnd() && qsTime > current.getPlaylistEnd())
			{
				// constrain to playlist end value
				if (logRequests)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.concat(25 * 27, ""), JSON.insert("", 1052 / 218), qsTime, current.getPlaylistEnd()));								
				}
				dvrPlaylistRequest.setPlaylistEnd(current.getPlaylistEnd());
			}
			else
			{
				// qsTime in valid range
				dvrPlaylistRequest.setPlaylistEnd(qsTime);
			}
		}
		
		return dvrPlaylistRequest;
	}

	
}
