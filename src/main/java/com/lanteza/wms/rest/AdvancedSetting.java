package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

// one entry of an advanced settings list
@XStreamAlias("AdvancedSetting")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdvancedSetting
{
	/**
	 * JSON uses camel-case keys and XML uses capitalized element names for the same public fields.
	 * Unknown JSON keys are ignored when reading.
	 */
	@JsonProperty("enabled")	@XStreamAlias("Enabled")	public boolean enabled;
	@JsonProperty("canRemove")	@XStreamAlias("CanRemove")	public boolean canRemove;
	@JsonProperty("name")	@XStreamAlias("Name")	public String name;
	@JsonProperty("value")	@XStreamAlias("Value")	public String value;
	@JsonProperty("defaultValue")	@XStreamAlias("DefaultValue")	public String defaultValue;
	@JsonProperty("type")	@XStreamAlias("Type")	public String type;
	@JsonProperty("sectionName")	@XStreamAlias("SectionName")	public String sectionName;
	@JsonProperty("section")	@XStreamAlias("Section")	public String section;
	@JsonProperty("documented")	@XStreamAlias("Documented")	public boolean documented;
}
