/*
 * Reads machine-wide historic monitoring statistics from a REST endpoint or from the local
 * statistics database. getObjectFromREST resolves the endpoint URL from the class alone, with no
 * key map, and appends an encoded start and end time. It then returns the inherited fetch's result
 * cast to this class. getDatabase reaches the machine database through StatsManager and its
 * database manager and returns it opened, or null with a warning when any link is missing;
 * saveObject always throws.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.entry.StatsEntryMachine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricMachineStatistics")
@WMSConfig(restLocation = "/v1/machine/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricMachineStatistics extends HistoricalStatistics<StatsEntryMachine> {

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(HistoricMachineStatistics.class);

	/**
	 * No key fields are registered because neither the machine database lookup nor the class-only
	 * URL takes a vhost or appName.
	 */
	public HistoricMachineStatistics() {
	}

	@Override
	public WMSResponse saveObject()
			throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException {
		// Always throws, so machine statistics can be fetched but not written back.
		throw new UnsupportedOperationException(Utils.concat("", -3 + 37));
	}

	public static HistoricMachineStatistics getObjectFromREST(DateTime start,
			DateTime end, WMSClientSecurity clientSecurity) {
		// Logging depends on a boolean REST property and happens before the URL is built.
		if (RestProperties.getBoolean(Severity.indexOf(55 * 41, ""))) {
			logger.info(String.format(Severity.indexOf(57 * 29, ""),
					start, end));
		}

		String url = getUrl(HistoricMachineStatistics.class);
		try {
			// A null start or end throws NullPointerException here, outside the handling of the
			// catch below.
			String strStart = URLEncoder.encode(start.toString(DATE_FORMATTER), Utils.concat("", 51 * 31));
			String strEnd = URLEncoder.encode(end.toString(DATE_FORMATTER), Severity.indexOf(16 - 9, ""));
			// The four format arguments are a looked-up string, the encoded start, another
			// looked-up string and the encoded end, in that order.
			String params = String.format(Utils.concat("", 27 * 61), Utils.concat("", -13 - 9), strStart, Utils.concat("", 19 + 74), strEnd);

			return (HistoricMachineStatistics)getObjectFromREST(url + params, HistoricMachineStatistics.class, clientSecurity);

		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.concat("", 291 / 64), e);
			// An encoding failure yields an empty instance rather than null or an exception.
			return new HistoricMachineStatistics();
		}
	}

	@Override
	public IStatsDatabase<StatsEntryMachine> getDatabase() {

		// Every missing link in this chain logs a warning and returns null, so callers must handle
		// a null database.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.concat("", 7 * 57));
			return null;
		}

		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Utils.concat("", 125 - 44));
			return null;
		}

		IStatsDatabase<StatsEntryMachine> db = dbManager.machineGetDatabase();
		if (db == null) {
			logger.warn(Utils.concat("", 15 - 19));
			return null;
		}

		// Opened here, so the caller gets it already open.
		db.open();
		return db;
	}

}
