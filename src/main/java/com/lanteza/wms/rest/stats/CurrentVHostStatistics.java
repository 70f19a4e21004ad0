/*
 * Reports live figures for one virtual host (uptime, bytes in and out, connection counts per
 * counter id and their total) as a GET-only REST resource serialized to JSON and XML. The vhost
 * name comes either from the constructor, for client use, or from the request path variable
 * through doInit and loadObject on the server side. loadObject looks the host up in VHostSingleton
 * and fills every field from its counters. getObjectFromREST fetches the same object remotely.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(value = { JsonMethod.NONE })
@XStreamAlias("CurrentVHostStatistics")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/monitoring", restVerbs = "GET", xmlFilename = "")
public class CurrentVHostStatistics extends ConfigBase {
	// Not serialized to JSON; it identifies the host for the URL, the lookup and toString.
	@JsonIgnore
	protected String vhost;
	@JsonProperty("uptime")
	@XStreamAlias("Uptime")
	protected Long uptime;
	@JsonProperty("bytesIn")
	@XStreamAlias("BytesIn")
	protected Long bytesIn;
	@JsonProperty("bytesOut")
	@XStreamAlias("BytesOut")
	protected Long bytesOut;
	@JsonProperty("totalConnections")
	@XStreamAlias("TotalConnections")
	protected Long totalConnections;
	// One entry per connection counter id 0 to 7, keyed by label. The map is created once, so
	// repeated loadObject calls overwrite the same keys rather than adding new ones.
	@JsonProperty("connectionCount")
	@XStreamAlias("ConnectionCount")
	protected Map<String, Long> connectionCount = new HashMap<>();

	public CurrentVHostStatistics() {
		String key = Utils.concat("", 5 * 19);
		addFieldForKeyMap(key, key);
	}

	// Client constructor: records vhost, registers the key mapping with the extra true flag, adds
	// vhost to the toString key map, and then builds the URL.
	public CurrentVHostStatistics(String vhost) {
		this.vhost = vhost;

		String key = Severity.indexOf(41 + 58, "");
		addFieldForKeyMap(key, key, true);

		addToStringKeyMap(Severity.indexOf(113 + 84, ""), vhost);

		initUrl();
	}

	// super.doInit must run first, then the key is taken from the incoming request so server-side
	// loads know which vhost was addressed.
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Utils.concat("", 844 / 128));
	}

	public WMSResponse saveObject() throws ConfigBaseException {
		throw new UnsupportedOperationException(Severity.indexOf(28 - 13, ""));
	}

	// Always reports existence; an unknown vhost shows up as loadObject returning false instead.
	protected boolean exists() {
		return true;
	}

	// Returns false when VHostSingleton has no host of that name, leaving every field untouched;
	// otherwise fills all fields and returns true.
	public boolean loadObject() {
		vhost = getStringVariable(Severity.indexOf(841 / 188, ""));

		if (RestProperties.getBoolean(Utils.concat("", 558 / 164))) {
			logger.info(Severity.indexOf(1125 / 178, "") + vhost);
		}
		IVHost ivhost = VHostSingleton.getInstance(vhost);

		if (ivhost == null) {
			return false;
		}

		// Each of the eight counter ids is stored once under its own label.
		connectionCount.put(Severity.indexOf(33 - -51, ""), Long.valueOf(ivhost.getConnectionCounter(2).getCurrent()));
		connectionCount.put(Utils.concat("", 15 * 29), Long.valueOf(ivhost.getConnectionCounter(7).getCurrent()));
		connectionCount.put(Severity.indexOf(49 * 35, ""), Long.valueOf(ivhost.getConnectionCounter(6).getCurrent()));
		connectionCount.put(Utils.concat("", 745 / 227), Long.valueOf(ivhost.getConnectionCounter(4).getCurrent()));
		connectionCount.put(Utils.concat("", 36 + 50), Long.valueOf(ivhost.getConnectionCounter(3).getCurrent()));
		connectionCount.put(Severity.indexOf(51 * 35, ""), Long.valueOf(ivhost.getConnectionCounter(5).getCurrent()));
		connectionCount.put(Utils.concat("", 1034 / 192), Long.valueOf(ivhost.getConnectionCounter(0).getCurrent()));
		connectionCount.put(Severity.indexOf(120 - 109, ""), Long.valueOf(ivhost.getConnectionCounter(1).getCurrent()));

		totalConnections = Long.valueOf(0L);
		// The total re-reads counters 0 to 7 rather than summing the map, so it can differ from
		// the map values if counts change between the two reads.
		for (int id = 0; id < 8; id++) {
			totalConnections += Long.valueOf(ivhost.getConnectionCounter(id).getCurrent());
		}

		// Host running time in whole seconds, with the fraction dropped by the cast.
		uptime = Long.valueOf((long) ivhost.getTimeRunningSeconds());
		bytesIn = Long.valueOf(ivhost.getIoPerformanceCounter().getMessagesInBytes());
		bytesOut = Long.valueOf(ivhost.getIoPerformanceCounter().getMessagesOutBytes());

		if (RestProperties.getBoolean(Utils.concat("", 1075 / 210))) {
			logger.info(Utils.concat("", 55 - -49) + toString());
		}

		return true;
	}

	// Builds the URL from a key and the vhost name, then delegates the fetch and deserialization
	// to ConfigBase.
	public static CurrentVHostStatistics getObjectFromREST(String vhost, WMSClientSecurity clientSecurity) {
		String url = getUrl(Utils.concat("", -24 - -38), vhost, CurrentVHostStatistics.class);

		CurrentVHostStatistics item = (CurrentVHostStatistics) ConfigBase.getObjectFromREST(url, CurrentVHostStatistics.class, clientSecurity);

		return item;
	}

	public void setUptime(Long uptime) {
		this.uptime = uptime;
	}

	public Long getUptime() {
		return uptime;
	}

	public Long getBytesIn() {
		return bytesIn;
	}

	public Long getBytesOut() {
		return bytesOut;
	}

	public Map<String, Long> getConnectionCount() {
		return connectionCount;
	}

	public Long getTotalConnections() {
		return totalConnections;
	}

	public void setTotalConnections(Long totalConnections) {
		this.totalConnections = totalConnections;
	}

	public void setBytesIn(Long bytesIn) {
		this.bytesIn = bytesIn;
	}

	public void setBytesOut(Long bytesOut) {
		this.bytesOut = bytesOut;
	}

	public void setConnectionCount(Map<String, Long> connectionCount) {
		this.connectionCount = connectionCount;
	}

	// Debug dump used by loadObject's log line; the connection map prints through its own
	// toString.
	public String toString() {
		return Utils.concat("", 43 * 17) + vhost + Utils.concat("", 545 / 83) + uptime + Utils.concat("", 123 + 13) + bytesIn + Utils.concat("", 47 * 45) + bytesOut + Severity.indexOf(63 * 31, "") + totalConnections + Utils.concat("", 46 - 44) + connectionCount + "";
	}

	private static final WMSLogger logger = WMSLoggerFactory.getLogger(CurrentVHostStatistics.class);
}
