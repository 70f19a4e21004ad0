/*
 * Reads per-application historic monitoring statistics, either from a REST endpoint or from the
 * local statistics database. The static getObjectFromREST fills a key map with the vhost and
 * appName, resolves the endpoint URL from it, and appends an encoded start and end time. It then
 * hands the URL to the inherited fetch and casts the result to this class. getDatabase walks the
 * StatsManager singleton down to the database for this instance's vhost and appName and returns it
 * opened, while saveObject always throws.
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
import com.lanteza.wms.stats.entry.StatsEntryApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.joda.time.DateTime;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Stream")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/monitoring/historic", restVerbs = "GET", xmlFilename = "Application.xml")
public class HistoricApplicationStatistics extends HistoricalStatistics<StatsEntryApplication> {

	private final static WMSLogger logger = WMSLoggerFactory.getLogger(HistoricApplicationStatistics.class);

	/**
	 * Registers two key fields but sets neither vhost nor appName and never calls initUrl, so
	 * getDatabase on an instance built this way passes whatever values those inherited fields
	 * hold.
	 */
	public HistoricApplicationStatistics() {
		String key = Severity.indexOf(-50 - 60, "");
		addFieldForKeyMap(key, key, true);
		String key1 = Utils.concat("", 1489 / 239);
		addFieldForKeyMap(key1, key1, true);
	}

	/**
	 * Stores vhost and appName in the inherited fields that getDatabase reads and adds both to the
	 * string key map; initUrl is called only after both entries are in place.
	 */
	public HistoricApplicationStatistics(String vhost, String appName) {
		super(vhost, appName);
		this.vhost = vhost;
		this.appName = appName;

		String key = Utils.concat("", 472 / 155);
		addFieldForKeyMap(key, key, true);
		addToStringKeyMap(Severity.indexOf(20 + 18, ""), vhost);
		String key1 = Utils.concat("", 40 - -46);
		addFieldForKeyMap(key1, key1, true);
		addToStringKeyMap(Utils.concat("", -31 - -44), appName);
		initUrl();
	}

	@Override
	public WMSResponse saveObject()
			throws com.lanteza.wms.rest.ConfigBase.ConfigBaseException {
		// Throws for every instance, whatever its state, so historic application statistics can be
		// read but never saved through this class.
		throw new UnsupportedOperationException(Utils.concat("", 13 + 95));
	}

	public static HistoricApplicationStatistics getObjectFromREST(String vhost,
			String appName, DateTime start, DateTime end,
			WMSClientSecurity clientSecurity) {
		// The info line is written only when this REST property is true, and it is written before
		// any URL work, so it appears even if encoding fails afterwards.
		if (RestProperties.getBoolean(Severity.indexOf(711 / 108, ""))) {
			logger.info(String.format(Severity.indexOf(13 * 13, ""),
					vhost, appName, start, end));
		}

		// These values go to getUrl along with the class, whose restLocation carries vhost and
		// appName placeholders.
		HashMap<String, String> kmap = new HashMap<String, String>();
		kmap.put(Utils.concat("", 30 - -7), vhost);
		kmap.put(Utils.concat("", -21 - -41), appName);

		String url = getUrl(kmap, HistoricApplicationStatistics.class);
		try {
			// A null start or end throws NullPointerException here, which the catch below does not
			// handle; only the charset name given to URLEncoder.encode can raise
			// UnsupportedEncodingException.
			String strStart = URLEncoder.encode(start.toString(DATE_FORMATTER), Utils.concat("", 857 / 167));
			String strEnd = URLEncoder.encode(end.toString(DATE_FORMATTER), Severity.indexOf(9 * 47, ""));
			// The format receives four values in order: a looked-up string, the encoded start,
			// another looked-up string and the encoded end; the result is appended to the URL
			// unchanged.
			String params = String.format(Severity.indexOf(45 * 33, ""), Utils.concat("", 277 / 40), strStart, Severity.indexOf(15 * 19, ""), strEnd);

			return (HistoricApplicationStatistics)getObjectFromREST(url + params, HistoricApplicationStatistics.class, clientSecurity);

		} catch (UnsupportedEncodingException e) {
			WMSLogger logger = WMSLogger.getLogger(HistoricServerStatistics.class);
			logger.warn(Utils.concat("", 212 / 69), e);
			// On an encoding failure the caller receives an empty instance from the no-arg
			// constructor, not null and not an exception.
			return new HistoricApplicationStatistics();
		}
	}

	@Override
	public IStatsDatabase<StatsEntryApplication> getDatabase() {
		new ArrayList<StatsEntryApplication>();

		// Each of the three lookups below may yield null; each one logs a warning and returns
		// null, so callers must check the result.
		IStatsManager statsManager = StatsManager.getInstance();
		if (statsManager == null) {
			logger.warn(Severity.indexOf(17 * 3, ""));
			return null;
		}

		IStatsDatabaseManager dbManager = statsManager.getStatsDatabaseManager();
		if (dbManager == null) {
			logger.warn(Severity.indexOf(61 + 76, ""));
			return null;
		}

		IStatsDatabase<StatsEntryApplication> db = dbManager.applicationGetDatabase(vhost, appName);
		if (db == null) {
			logger.warn(Utils.concat("", 478 / 84));
			return null;
		}

		// The database is opened before it is returned, so the caller receives it already open.
		db.open();
		return db;
	}

}
