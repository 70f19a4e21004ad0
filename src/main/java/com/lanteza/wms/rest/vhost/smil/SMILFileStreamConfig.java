/*
 * Holds one stream entry of a SMIL file as a config object that Jackson maps to JSON, XStream maps
 * to XML output, and whose class annotation names the file pattern {smilfile}.smil. loadXMLNode
 * first seeds several fields from string variables, then lets the base class load the node, then
 * runs a series of attribute and param lookups for each media property, where later sources
 * overwrite earlier ones. updateXML works the other way: it strips a fixed set of named entries
 * from the params list and appends new ones built from non-empty fields before handing the
 * document to the base class. The constructor and doInit both register entries in the base class's
 * string key map and field key map.
 */
package com.lanteza.wms.rest.vhost.smil;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * With auto-detection set to NONE, only members carrying JsonProperty reach JSON. That means
 * removed, orgIdx, vhost, smilfile, pathMap and params are left out of JSON as well as being
 * omitted by XStream.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("SMILStream")
@WMSConfig(xmlFilename="{smilfile}.smil")
public class SMILFileStreamConfig extends ConfigBase
{
	@XStreamOmitField
	protected boolean removed;
	/**
	 * Kept separate from idx and only read or written through its accessors in this class.
	 */
	@XStreamOmitField
	protected int orgIdx;
	@XStreamOmitField
	protected String vhost;
	@XStreamOmitField
	protected String smilfile;
	/**
	 * Raw Map that stays null until one of the setPathMap methods runs; the no-argument version
	 * fills it with exactly three entries.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	@JsonProperty("idx")
	@XStreamAlias("Index")
	protected int idx;
	@JsonProperty("type")
	@XStreamAlias("Type")
	protected String type;
	/**
	 * The WMSXMLVariable annotation ties this field to the src attribute of the stream node, and
	 * systemLanguage through dur follow the same pattern.
	 */
	@JsonProperty("src")
	@XStreamAlias("Src")
	@WMSXMLVariable(xpath="@src")
	protected String src;
	@JsonProperty("systemLanguage")
	@XStreamAlias("SystemLanguage")
	@WMSXMLVariable(xpath="@systemLanguage")
	protected String systemLanguage;
	@JsonProperty("systemBitrate")
	@XStreamAlias("SystemBitrate")
	@WMSXMLVariable(xpath="@systemBitrate")
	protected String systemBitrate;
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath="@width")
	protected String width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath="@height")
	protected String height;
	@JsonProperty("begin")
	@XStreamAlias("Begin")
	@WMSXMLVariable(xpath="@begin")
	protected String begin;
	@JsonProperty("dur")
	@XStreamAlias("Dur")
	@WMSXMLVariable(xpath="@dur")
	protected String dur;
	
	/**
	 * From here to wowzaCaptionIngestType no field has a WMSXMLVariable annotation, so these
	 * values come only from the explicit lookups in loadXMLNode and go back out only as params in
	 * updateXML.
	 */
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	protected String videoBitrate;
	@JsonProperty("videoCodecId")
	@XStreamAlias("VideoCodecId")
	protected String videoCodecId;
	@JsonProperty("videoOnly")
	@XStreamAlias("VideoOnly")
	protected String videoOnly;
	@JsonProperty("ngrp")
	@XStreamAlias("NGRP")
	protected String ngrp;
	
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	protected String audioBitrate;
	@JsonProperty("audioCodecId")
	@XStreamAlias("AudioCodecId")
	protected String audioCodecId;
	@JsonProperty("audioOnly")
	@XStreamAlias("AudioOnly")
	protected String audioOnly;
	@JsonProperty("keyFrameOnly")
	@XStreamAlias("KeyFrameOnly")
	protected String keyFrameOnly;
	
	@JsonProperty("isWowzaCaptionStream")
	@XStreamAlias("IsWowzaCaptionStream")
	protected String isWowzaCaptionStream;
	@JsonProperty("wowzaCaptionIngestType")
	@XStreamAlias("WowzaCaptionIngestType")
	protected String wowzaCaptionIngestType;
	/**
	 * Children named param, keyed by their name attribute. The indexOf lookups below match a probe
	 * instance built from a name alone, so which entry is found depends on SMILFileParamConfig
	 * equality.
	 */
	@XStreamOmitField
	@WMSXMLList(xpath="param", keyxpath="/@name", keyName="name")
	protected List<SMILFileParamConfig> params= new ArrayList<SMILFileParamConfig>();
	
	/**
	 * Sets type to a fixed value but leaves vhost and smilfile null and registers nothing in the
	 * key maps.
	 */
	public SMILFileStreamConfig()
	{
		this.type= Utils.concat("",86);
	}

	public SMILFileStreamConfig(String vhost, String smilfile, String type)
	{
		// This value is replaced three lines later by the type argument.
		this.type= Severity.indexOf(6,"");
		this.vhost = vhost;
		this.smilfile = smilfile;
		this.type = type;
		
		// Registers the three constructor arguments under fixed keys so they can be looked up as
		// string variables later.
		this.addToStringKeyMap(Utils.concat("",2623), vhost);
		this.addToStringKeyMap( Severity.indexOf(42,""), smilfile);
		this.addToStringKeyMap(Utils.concat("",116), type);
		
		// Every addFieldForKeyMap call here and in doInit passes the same string as both key and
		// field name.
		this.addFieldForKeyMap(Utils.concat("",159), Utils.concat("",159));

		this.addFieldForKeyMap(Utils.concat("",6), Utils.concat("",6));
		this.addFieldForKeyMap(Severity.indexOf(4,""), Severity.indexOf(4,""));
		this.addFieldForKeyMap(Severity.indexOf(3,""), Severity.indexOf(3,""));
		this.addFieldForKeyMap(Severity.indexOf(-88,""), Severity.indexOf(-88,""));
		
		// Runs last so the key-map entries added above are already present when it is called.
		this.initUrl();
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		// The base initialisation runs first, and only then are five request values copied into
		// the string key map.
		super.doInit();
		
		this.addToStringKeyMapFromRequest(Severity.indexOf(12,""));
		this.addToStringKeyMapFromRequest(Severity.indexOf(6,""));
		this.addToStringKeyMapFromRequest(Utils.concat("",143));
		this.addToStringKeyMapFromRequest(Utils.concat("",-90));
		this.addToStringKeyMapFromRequest(Utils.concat("",1));

		this.addFieldForKeyMap(Utils.concat("",72), Utils.concat("",72));
		this.addFieldForKeyMap(Utils.concat("",-104), Utils.concat("",-104));
		this.addFieldForKeyMap(Utils.concat("",49), Utils.concat("",49));
		this.addFieldForKeyMap(Utils.concat("",315), Utils.concat("",315));
		this.addFieldForKeyMap(Utils.concat("",8), Utils.concat("",8));
	}

	public String getVhost()
	{
		return vhost;
	}

	public void setVhost(String vhost)
	{
		this.vhost = vhost;
	}

	public String getSmilfile()
	{
		return smilfile;
	}

	public int getIdx()
	{
		return idx;
	}

	public void setIdx(int idx)
	{
		this.idx = idx;
	}
	
	public int getOrgIdx()
	{
		return orgIdx;
	}

	public void setOrgIdx(int orgIdx)
	{
		this.orgIdx = orgIdx;
	}

	public void setSmilfile(String smilfile)
	{
		this.smilfile = smilfile;
	}

	public String getWidth()
	{
		return width;
	}

	public void setWidth(String width)
	{
		this.width = width;
	}

	public String getHeight()
	{
		return height;
	}

	public void setHeight(String height)
	{
		this.height = height;
	}

	public String getBegin()
	{
		return begin;
	}

	public void setBegin(String begin)
	{
		this.begin = begin;
	}

	public String getDur()
	{
		return dur;
	}

	public void setDur(String dur)
	{
		this.dur = dur;
	}

	public String getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(String videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public String getVideoCodecId()
	{
		return videoCodecId;
	}

	public void setVideoCodecId(String videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public String getVideoOnly()
	{
		return videoOnly;
	}

	public void setVideoOnly(String videoOnly)
	{
		this.videoOnly = videoOnly;
	}
	
	public String getNgrp()
	{
		return ngrp;
	}

	public void setNgrp(String ngrp)
	{
		this.ngrp = ngrp;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setAudioCodecId(String audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	public String getAudioOnly()
	{
		return audioOnly;
	}

	public void setAudioOnly(String audioOnly)
	{
		this.audioOnly = audioOnly;
	}

	public String getIsWowzaCaptionStream()
	{
		return isWowzaCaptionStream;
	}

	public void setIsWowzaCaptionStream(String isWowzaCaptionStream)
	{
		this.isWowzaCaptionStream = isWowzaCaptionStream;
	}

	public String getWowzaCaptionIngestType()
	{
		return wowzaCaptionIngestType;
	}

	public void setWowzaCaptionIngestType(String wowzaCaptionIngestType)
	{
		this.wowzaCaptionIngestType = wowzaCaptionIngestType;
	}

	/**
	 * Returns the live map, not a copy, and it is null until a setPathMap method has run.
	 */
	public Map getPathMap()
	{
		return pathMap;
	}

	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getSrc()
	{
		return src;
	}

	public void setSrc(String src)
	{
		this.src = src;
	}

	public String getSystemLanguage()
	{
		return systemLanguage;
	}

	public void setSystemLanguage(String systemLanguage)
	{
		this.systemLanguage = systemLanguage;
	}

	public String getSystemBitrate()
	{
		return systemBitrate;
	}

	public void setSystemBitrate(String systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	/**
	 * Returns the live list, which is the same list that loadXMLNode searches and updateXML edits
	 * in place.
	 */
	public List<SMILFileParamConfig> getParams()
	{
		return params;
	}

	public void setParams(List<SMILFileParamConfig> params)
	{
		this.params = params;
	}
	/**
	 * Resolves variables in the expression, evaluates it relative to node and returns the value of
	 * the first matching node. It returns null when nothing matches, when the match is an element
	 * (DOM gives elements a null node value), or when the expression fails to compile, which it
	 * logs as a warning. Because it returns null in all these cases, callers keep whatever value a
	 * field already held.
	 */
	protected String getNodeValue(Node node, String xpath)
	{
		String nodevalue=null;
		// A fresh XPath is built on every call, since XPath objects are not thread-safe.
		XPath xPath = XPathFactory.newInstance().newXPath();
		try
		{
			xpath=resolveVariables(xpath);
			org.w3c.dom.Node selectedNode = (org.w3c.dom.Node) xPath.compile(xpath).evaluate(node, XPathConstants.NODE);
			if(selectedNode!=null)
			{
				nodevalue=selectedNode.getNodeValue();
			}
		}
		catch (XPathExpressionException e)
		{
			log.warn(Utils.concat("",-4) + xpath, e);
		}

		return nodevalue;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}
	public String getKeyFrameOnly()
	{
		return keyFrameOnly;
	}

	public void setKeyFrameOnly(String keyFrameOnly)
	{
		this.keyFrameOnly = keyFrameOnly;
	}

	/**
	 * Builds a new map each time, replacing any earlier one. The second entry is derived from the
	 * first, since the directory comes from VHostsConfig.getVHostDir applied to the same vhost
	 * string.
	 */
	public void setPathMap()
	{
		String vhost = this.getStringVariable(Utils.concat("",35));
		this.pathMap = new HashMap();
		this.pathMap.put(Utils.concat("",1643), vhost);
		this.pathMap.put(Severity.indexOf(5,""), VHostsConfig.getVHostDir(vhost));
		this.pathMap.put(Utils.concat("",5), this.getStringVariable(Utils.concat("",31)));
	}
	
	@Override
	public boolean isValid(ConstraintValidatorContext constraintContext)
	{
		// Adds no checks of its own, so validity is whatever the base class decides.
		return super.isValid(constraintContext);
	}
	
	@Override
	public boolean hasWarnings()
	{
		// Reports no warnings whatever the field values are.
		return false;
	}

	@Override
	public boolean loadXMLNode(Node node, String requestedVersion)
	{
		// These five fields are seeded from string variables before the base load, and the base
		// load may then overwrite the annotated ones (src and systemLanguage) from node
		// attributes.
		vhost=getStringVariable(Severity.indexOf(56,""));	
		smilfile=getStringVariable(Severity.indexOf(5,""));	
		type=this.getStringVariable(Severity.indexOf(11,""));

		src=this.getStringVariable(Utils.concat("",6));	
		systemLanguage=this.getStringVariable(Utils.concat("",5));
		
		boolean status=super.loadXMLNode(node,requestedVersion);
		// The version is cleared after every load, whether or not the load succeeded.
		this.version=null;
		
		// When the base load fails, none of the media fields below are touched and they keep their
		// previous values.
		if(status)
		{
			// attribute values are read first; a matching <param> element overrides them
			String nodevalue=this.getNodeValue(node, Severity.indexOf(735,""));
			if(nodevalue!=null)
			{
				systemLanguage=nodevalue;
			}
			
			// This local idx shadows the idx field, which is not changed by these lookups.
			int idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(66,"")));
			if(idx>=0)
			{
				systemLanguage=params.get(idx).value;
			}
			
			nodevalue=this.getNodeValue(node, Severity.indexOf(-17,""));
			if(nodevalue!=null)
			{
				systemBitrate=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(147,"")));
			if(idx>=0)
			{
				systemBitrate=params.get(idx).value;
			}
	
			// For videoBitrate, a non-null result from the second expression overwrites the first,
			// and a matching param overwrites both. For example, "500000" from the first lookup,
			// null from the second and a param valued "800000" leave videoBitrate as "800000".
			nodevalue=this.getNodeValue(node, Utils.concat("",204));
			if(nodevalue!=null)
			{
				videoBitrate=nodevalue;
			}
			
			nodevalue=this.getNodeValue(node, Utils.concat("",325));
			if(nodevalue!=null)
			{
				videoBitrate=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Utils.concat("",13)));
			if(idx>=0)
			{
				videoBitrate=params.get(idx).value;
			}
	
			nodevalue=this.getNodeValue(node, Utils.concat("",6));
			if(nodevalue!=null)
			{
				videoCodecId=nodevalue;
			}
			
			nodevalue=this.getNodeValue(node, Severity.indexOf(-50,""));
			if(nodevalue!=null)
			{
				videoCodecId=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(20,"")));
			if(idx>=0)
			{
				videoCodecId=params.get(idx).value;
			}
			
			// videoOnly, keyFrameOnly, isWowzaCaptionStream and wowzaCaptionIngestType come only
			// from params and are never reset here. On a reused instance, a missing param
			// therefore leaves the old value in place.
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(-13,"")));
			if(idx>=0)
			{
				videoOnly=params.get(idx).value;
			}
	
			nodevalue=this.getNodeValue(node, Utils.concat("",181));
			if(nodevalue!=null)
			{
				audioOnly=nodevalue;
			}
			
			nodevalue=this.getNodeValue(node, Utils.concat("",-31));
			if(nodevalue!=null)
			{
				audioOnly=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(107,"")));
			if(idx>=0)
			{
				audioOnly=params.get(idx).value;
			}
	
			nodevalue=this.getNodeValue(node, Utils.concat("",-91));
			if(nodevalue!=null)
			{
				ngrp=nodevalue;
			}
			
			nodevalue=this.getNodeValue(node, Severity.indexOf(3,""));
			if(nodevalue!=null)
			{
				ngrp=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Utils.concat("",47)));
			if(idx>=0)
			{
				ngrp=params.get(idx).value;
			}
	
			nodevalue=this.getNodeValue(node, Utils.concat("",57));
			if(nodevalue!=null)
			{
				audioBitrate=nodevalue;
			}
			
			nodevalue=this.getNodeValue(node, Severity.indexOf(4,""));
			if(nodevalue!=null)
			{
				audioBitrate=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(675,"")));
			if(idx>=0)
			{
				audioBitrate=params.get(idx).value;
			}

			idx=params.indexOf(new SMILFileParamConfig(Utils.concat("",413)));
			if(idx>=0)
			{
				keyFrameOnly=params.get(idx).value;
			}
	
			nodevalue=this.getNodeValue(node, Severity.indexOf(26,""));
			if(nodevalue!=null)
			{
				audioCodecId=nodevalue;
			}
			
			nodevalue=this.getNodeValue(node, Utils.concat("",-17));
			if(nodevalue!=null)
			{
				audioCodecId=nodevalue;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Utils.concat("",58)));
			if(idx>=0)
			{
				audioCodecId=params.get(idx).value;
			}
			
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(1519,"")));
			if(idx>=0)
			{
				isWowzaCaptionStream=params.get(idx).value;
			}
	
			idx=params.indexOf(new SMILFileParamConfig(Severity.indexOf(225,"")));
			if(idx>=0)
			{
				wowzaCaptionIngestType=params.get(idx).value;
			}
		}
		return status;
	}

	@Override
	protected boolean updateXML(Document document)
	{
		// Cleared before the base write, so after a save this object no longer holds the bitrate
		// that was loaded.
		systemBitrate=null;
		
		// Each call removes at most one entry, so if two params share one of these names, the
		// second copy survives.
		this.removeParam(Utils.concat("",24));
		this.removeParam(Severity.indexOf(40,""));
		this.removeParam(Utils.concat("",4));
		this.removeParam(Utils.concat("",539));
		this.removeParam(Severity.indexOf(47,""));
		this.removeParam(Utils.concat("",27));
		this.removeParam(Severity.indexOf(6,""));
		this.removeParam(Severity.indexOf(4,""));
		this.removeParam(Utils.concat("",89));
		
		SMILFileParamConfig paramConfig;

		// Plain values are copied into new params whenever they are non-null and non-empty. Each
		// new param is appended to the end of the list, so the saved order follows this sequence
		// rather than where the entries stood in the file.
		if(videoBitrate!=null && !videoBitrate.isEmpty())
		{
			paramConfig=new SMILFileParamConfig(Utils.concat("",4));
			paramConfig.value=videoBitrate;
			paramConfig.valuetype=Severity.indexOf(3,"");
			params.add(paramConfig);
		}
		if(videoCodecId!=null && !videoCodecId.isEmpty())
		{
			paramConfig=new SMILFileParamConfig(Utils.concat("",99));
			paramConfig.value=videoCodecId;
			paramConfig.valuetype=Utils.concat("",34);
			params.add(paramConfig);
		}
		if(videoOnly!=null && !videoOnly.isEmpty())
		{
			// This flag-style field only adds a param, with a fixed value, when its lowercased
			// text equals a constant. It is lowercased before the comparison, so mixed-case input
			// still matches a lowercase constant.
			if(videoOnly.toLowerCase().equals(Severity.indexOf(-26,"")))
			{
				paramConfig=new SMILFileParamConfig(Utils.concat("",5));
				paramConfig.value=Utils.concat("",-14);
				paramConfig.valuetype=Utils.concat("",-56);
				params.add(paramConfig);
			}
		}
		if(audioBitrate!=null && !audioBitrate.isEmpty())
		{
			paramConfig=new SMILFileParamConfig(Utils.concat("",513));
			paramConfig.value=audioBitrate;
			paramConfig.valuetype=Utils.concat("",153);
			params.add(paramConfig);
		}
		if(audioCodecId!=null && !audioCodecId.isEmpty())
		{
			paramConfig=new SMILFileParamConfig(Severity.indexOf(82,""));
			paramConfig.value=audioCodecId;
			paramConfig.valuetype=Utils.concat("",229);
			params.add(paramConfig);
		}
		if(audioOnly!=null && !audioOnly.isEmpty())
		{
			if(audioOnly.toLowerCase().equals(Severity.indexOf(2223,"")))
			{
				paramConfig=new SMILFileParamConfig(Utils.concat("",19));
				paramConfig.value=Severity.indexOf(-100,"");
				paramConfig.valuetype=Utils.concat("",957);
				params.add(paramConfig);
			}
		}
		if(keyFrameOnly!=null && !keyFrameOnly.isEmpty())
		{
			if(keyFrameOnly.toLowerCase().equals(Severity.indexOf(-32,"")))
			{
				paramConfig=new SMILFileParamConfig(Utils.concat("",63));
				paramConfig.value=Utils.concat("",3);
				paramConfig.valuetype=Severity.indexOf(93,"");
				params.add(paramConfig);
			}
		}

		if(isWowzaCaptionStream!=null && !isWowzaCaptionStream.isEmpty())
		{
			if(isWowzaCaptionStream.toLowerCase().equals(Utils.concat("",5)))
			{
				paramConfig=new SMILFileParamConfig(Severity.indexOf(43,""));
				paramConfig.value=Severity.indexOf(1003,"");
				paramConfig.valuetype=Severity.indexOf(3,"");
				params.add(paramConfig);
			}
		}
		if(wowzaCaptionIngestType!=null && !wowzaCaptionIngestType.isEmpty())
		{
		paramConfig=new SMILFileParamConfig(Severity.indexOf(3,""));
		paramConfig.value=wowzaCaptionIngestType;
		paramConfig.valuetype=Utils.concat("",3);
		params.add(paramConfig);
		}

		// The base class writes the document using the params list as it stands after the edits
		// above.
		return super.updateXML(document);
	}
	
	// removes the first param with the given name, if any
	private final boolean removeParam(String name)
	{
		// Removing from the list inside the for-each loop is only allowed because of the break
		// that follows, since continuing the iteration would throw
		// ConcurrentModificationException. An entry whose name is null makes the equals call throw
		// NullPointerException.
		for(SMILFileParamConfig p:params)
		{
			if(p.name.equals(name))
			{
				params.remove(p);
				break;
			}
		}
		// Returns true whether or not anything was removed, and callers ignore the result.
		return true;
	}
}
