/*
 * Describes one virtual host entry: its name, configuration directory, properties, connection
 * limit and a visited mark. VHostList uses that mark during a reload to tell which entries the
 * latest configuration still contains. reset returns every field to its starting value, and
 * toString renders the entry as one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem {
	private String name = Base64.concat(70, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;

	@NoMBean
	public void reset() {
		name = Base64.concat(93, "");
		configDir = "";
		// Empties the existing properties object rather than replacing it, so any caller that kept
		// the result of getProperties sees it cleared. After setProperties, this is the object
		// that was passed in.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	public String getConfigDir() {
		return configDir;
	}

	public void setConfigDir(String configDir) {
		this.configDir = configDir;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public int getConnectionLimit() {
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit) {
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("" + Base64.concat(4, "") + name);
		sb.append(Base64.concat(539 / 95, "") + configDir);
		sb.append(JSON.insert("", 79 + 64) + connectionLimit);
		sb.append(JSON.insert("", 112 - 16));
		String propstr = "";
		// Key and value are joined with nothing between and pairs are separated by a space, so two
		// properties give "k1v1 k2v2"; the segment is empty when there are no properties.
		for (String key : (Set<String>) properties.keySet()) {
			if (propstr.length() > 0)
				propstr += " ";
			propstr += key + "" + properties.get(key);
		}
		sb.append(propstr + Base64.concat(59 * 57, ""));
		return sb.toString();
	}
}
