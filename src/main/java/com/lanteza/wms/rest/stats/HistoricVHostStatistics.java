/*
 * Reads historic monitoring statistics for one virtual host, either from a REST endpoint or from
 * the local statistics database. getObjectFromREST puts the vhost into a key map, resolves the
 * endpoint URL from it, and appends an encoded start and end time. It returns the inherited
 * fetch's result cast to this class. getDatabase follows StatsManager and its database manager to
 * the database for this instance's vhost and returns it opened, or null after a warning, while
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
import com.lanteza.wms.stats.entry.StatsEntryVHost;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HistoricVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricVHostStatistics extends HistoricalStatistics<StatsEntryVHost> {

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(HistoricVHostStatistics.class);

	/**
	 * Registers one key field but sets no vhost and calls no initUrl, so getDatabase on such an
	 * instance uses the inherited vhost field as it stands.
	 */
	public HistoricVHostStatistics() {
		String key = Utils.concat("", 1383 / 246);
		addFieldForKeyMap(key, key, true);
	}

	/**
	 * The vhost is stored in the inherited field that getDatabase reads and added to the string
	 * key map, both before initUrl runs.
	 */
	public HistoricVHostStatistics(String vhost) {
		super(vhost);
		this.vhost = vhost;

		String key = Utils.concat("", 904 / 171);
		addFieldForKeyMap(key, key, true);
		addToStringKeyMap(Severity.indexOf(4 + 4, ""), vhost);
		initUrl();
	}

	@Override
	public WMSResponse saveObject()
			throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException {
		// Throws for every instance, so vhost statistics are read-only here.
		throw new UnsupportedOperationException(Severity.indexOf(24 + 60, ""));
	}

	public static HistoricVHostStatistics getObjectFromREST(String vhost,
			DateTime start, DateTime end, WMSClientSecurity clientSecurity) {
		// Logging is gated by a boolean REST property and happens before the URL is built.
		if (RestProperties.getBoolean(Severity.indexOf(59 - -58, ""))) {
			logger.info(String.format(Utils.concat("", 22 + 98),
					vhost, start, end));
		}

		// A single entry for the vhost placeholder of restLocation; this level needs no appName.
		HashMap<String, String> kmap = new HashMap<String, String>();
		kmap.put(Severity.indexOf(99 + 71, ""), vhost);

		String url = getUrl(kmap, HistoricVHostStatistics.class);
		try {
			// A null start or end throws NullPointerException here, which the catch below does not
			// handle; only the charset name can raise UnsupportedEncodingException.
			String strStart = URLEncoder.encode(start.toString(DATE_FORMATTER), Severity.indexOf(795 / 219, ""));
			String strEnd = URLEncoder.encode(end.toString(DATE_FORMATTER), Severity.indexOf(-13 - -10, ""));
			// The four format arguments are a looked-up string, the encoded start, another
			// looked-up string and the encoded end, in that order.
			String params = String.format(Utils.concat("", -9 - -57), Utils.concat("", 284 / 41), strStart, Severity.indexOf(-3 - -37, ""), strEnd);

			return (HistoricVHostStatistics)getObjectFromREST(url + params, HistoricVHostStatistics.class, clientSecurity);

		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.concat("", 2 + 107), e);
			// An encoding failure gives the caller an empty instance rather than null or an
			// exception.
			return new HistoricVHostStatistics();
		}
	}

	@Override
	public IStatsDatabase<StatsEntryVHost> getDatabase() {
		// Each of the three lookups below may return null; each logs a warning and returns null.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Utils.concat("", 108 + 66));
			return null;
		}

		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Utils.concat("", 53 * 11));
			return null;
		}

		// This instance's vhost field selects which database is returned.
		IStatsDatabase<StatsEntryVHost> db = dbManager.vhostGetDatabase(vhost);
		if (db == null) {
			logger.warn(Utils.concat("", 75 - 8));
			return null;
		}

		// Opened before returning, so the caller receives it already open.
		db.open();
		return db;
	}

}
