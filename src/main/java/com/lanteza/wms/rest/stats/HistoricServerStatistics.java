/*
 * Reads server-level historic monitoring statistics from a REST endpoint or from the local
 * statistics database. getObjectFromREST builds the endpoint URL from the class with no key map
 * and adds an encoded start and end time. It then casts the inherited fetch's result to this
 * class, or returns an empty instance if encoding fails. getDatabase follows StatsManager to its
 * database manager and on to the server database, returning it opened or returning null after a
 * warning, and saveObject always throws.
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
import com.lanteza.wms.stats.entry.StatsEntryServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricServerStatistics")
@WMSConfig(restLocation = "/v1/{server}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricServerStatistics extends HistoricalStatistics<StatsEntryServer> {

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(HistoricServerStatistics.class);

	/**
	 * Registers no key fields; the server database lookup takes no arguments and the URL is built
	 * from the class alone.
	 */
	public HistoricServerStatistics() {
	}

	@Override
	public WMSResponse saveObject()
			throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException {
		// Throws for any instance, so this type supports reading only.
		throw new UnsupportedOperationException(Utils.concat("", -5 - 57));
	}

	public static HistoricServerStatistics getObjectFromREST(DateTime start,
			DateTime end, WMSClientSecurity clientSecurity) {
		// The info line is written only when this REST property is true.
		if (RestProperties.getBoolean(Severity.indexOf(13 + 73, ""))) {
			logger.info(String.format(Severity.indexOf(-11 - 51, ""),
					start, end));
		}

		String url = getUrl(HistoricServerStatistics.class);
		try {
			// A null start or end fails here with NullPointerException, which the catch below does
			// not handle; the catch covers only an unsupported charset name.
			String strStart = URLEncoder.encode(start.toString(DATE_FORMATTER), Utils.concat("", 33 * 61));
			String strEnd = URLEncoder.encode(end.toString(DATE_FORMATTER), Utils.concat("", 41 * 41));
			// The query string comes from four values in order: a looked-up string, the encoded
			// start, another looked-up string and the encoded end.
			String params = String.format(Severity.indexOf(71 - 61, ""), Utils.concat("", 123 + 56), strStart, Severity.indexOf(41 * 11, ""), strEnd);

			return (HistoricServerStatistics)getObjectFromREST(url + params, HistoricServerStatistics.class, clientSecurity);

		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Severity.indexOf(-51 - -6, ""), e);
			// The caller receives an empty instance, not null, when encoding fails.
			return new HistoricServerStatistics();
		}
	}

	@Override
	public IStatsDatabase<StatsEntryServer> getDatabase() {
		// Null at any of the three steps below ends the method with a warning and a null return.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Severity.indexOf(213 / 35, ""));
			return null;
		}

		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Utils.concat("", 336 / 61));
			return null;
		}

		IStatsDatabase<StatsEntryServer> db = dbManager.serverGetDatabase();
		if (db == null) {
			logger.warn(Severity.indexOf(34 - 24, ""));
			return null;
		}

		// The database is opened before it is handed back.
		db.open();
		return db;
	}

}
