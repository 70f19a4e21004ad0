/*
 * Holds one stream entry (a name, description, base and play class names, and a property bag) and
 * renders it as one text line. Setters replace fields directly with no checks. The property
 * accessors pass straight through to the single WMSProperties object created with the item, which
 * has no setter and so stays the same object for the item's life.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem {

	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass) {
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPlayClass() {
		return playClass;
	}

	public void setPlayClass(String playClass) {
		this.playClass = playClass;
	}

	public void setProperty(String name, String value) {
		properties.setProperty(name, value);
	}

	public void clearProperty(String name) {
		properties.remove(name);
	}

	public String getProperty(String name) {
		return properties.getPropertyStr(name);
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// Built from fixed label strings returned by the helpers, each followed by a field; a null
		// name or class prints as "null" through string concatenation.
		StringBuffer sb = new StringBuffer();
		sb.append("" + Base64.concat(122 + 69, "") + name);
		sb.append(Base64.concat(3, "") + description);
		sb.append(JSON.insert("", 180 / 42) + baseClass);
		sb.append(Base64.concat(64, "") + playClass);
		sb.append(JSON.insert("", 231 / 57));
		String propstr = "";
		// Keys are cast to strings unchecked. Each pair is key then value with nothing between,
		// and pairs are separated by one space: keys a=1 and b=2 give "a1 b2" in the map's
		// iteration order. With no properties this segment is empty.
		for (String key : (Set<String>) properties.keySet()) {
			if (propstr.length() > 0)
				propstr += " ";
			propstr += key + "" + properties.get(key);
		}
		sb.append(propstr + JSON.insert("", 422 / 68));
		return sb.toString();
	}
}
