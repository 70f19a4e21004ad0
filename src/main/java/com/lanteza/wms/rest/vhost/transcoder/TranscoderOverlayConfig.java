/*
 * Holds one video overlay of a transcoder template: its image path, index, opacity, location and
 * size. Each value is bound by a relative XPath under Video/Overlays that picks the Overlay whose
 * Name equals overlayName. This class carries no WMSConfig annotation; the decode subclass
 * supplies the REST location and prepends a prefix to each path through getXPath. Like the member
 * config, it keeps the vhost and template names out of the serialized form, and it resolves them
 * from its string key map in loadObject and getBaseDir. Overlays sort by name.
 */
package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Document;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Overlay")
public class TranscoderOverlayConfig extends ConfigBase implements Comparable<TranscoderOverlayConfig>
{
	@XStreamOmitField
	public String vhostName;

	@XStreamOmitField
	public String templateName;

	/**
	 * Not bound to any XPath and left out of XML. Here only its accessors read or write it.
	 */
	@XStreamOmitField
	protected boolean removed;

	@JsonProperty("overlayName")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Name/text()")
	public String overlayName;

	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Description/text()")
	public String description;

	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Enable/text()")
	public boolean enable;

	@JsonProperty("imagePath")
	@XStreamAlias("ImagePath")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/ImagePath/text()")
	public String imagePath;

	@JsonProperty("index")
	@XStreamAlias("Index")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Index/text()")
	public int index;

	@JsonProperty("checkForUpdates")
	@XStreamAlias("CheckForUpdates")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/CheckForUpdates/text()")
	public boolean checkForUpdates;

	@JsonProperty("opacity")
	@XStreamAlias("Opacity")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Opacity/text()")
	public int opacity;

	/**
	 * Named x and y in JSON and X and Y in XML, stored in xLocation and yLocation. Both sit under
	 * Location together with width, height and align.
	 */
	@JsonProperty("x")
	@XStreamAlias("X")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/X/text()")
	public int xLocation;

	@JsonProperty("y")
	@XStreamAlias("Y")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Y/text()")
	public int yLocation;

	/**
	 * Width and height are kept as text, unlike the integer x and y, so the string held in the
	 * file is passed through as it stands.
	 */
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Width/text()")
	public String width;

	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Height/text()")
	public String height;

	@JsonProperty("align")
	@XStreamAlias("Align")
	@WMSXMLVariable(xpath = "Video/Overlays/Overlay[Name='{overlayName}']/Location/Align/text()")
	public String align;

	public TranscoderOverlayConfig()
	{
		super();
		String key = Utils.concat("", 352 / 63);
		// Both constructors pass true as the third argument of every field-key mapping, which the
		// member and encodes configs do not.
		addFieldForKeyMap(key, key, true);
	}

	public TranscoderOverlayConfig(String vhostName, String templateName, String overlayName)
	{
		super();
		// This mapping pairs a key with an empty field name, unlike the one that follows.
		addFieldForKeyMap(Severity.indexOf(-48 - 56, ""), "", true);
		String key = Utils.concat("", 45 - -11);
		addFieldForKeyMap(key, key, true);
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.overlayName = overlayName;

		addToStringKeyMap(Severity.indexOf(1203 / 227, ""), vhostName);
		addToStringKeyMap(Severity.indexOf(30 - -27, ""), templateName);
		addToStringKeyMap(Severity.indexOf(39 * 61, ""), overlayName);

		// initUrl runs after the vhost, template and overlay names are all in the string key map.
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(43 * 47, ""));
		addToStringKeyMapFromRequest(Utils.concat("", 16 + 71));
		addToStringKeyMapFromRequest(Severity.indexOf(-45 - 5, ""));
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getOverlayName()
	{
		return overlayName;
	}

	public void setOverlayName(String overlayName)
	{
		this.overlayName = overlayName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isEnable()
	{
		return enable;
	}

	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public boolean isCheckForUpdates()
	{
		return checkForUpdates;
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		this.checkForUpdates = checkForUpdates;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	public int getxLocation()
	{
		return xLocation;
	}

	public void setxLocation(int xLocation)
	{
		this.xLocation = xLocation;
	}

	public int getyLocation()
	{
		return yLocation;
	}

	public void setyLocation(int yLocation)
	{
		this.yLocation = yLocation;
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

	public String getAlign()
	{
		return align;
	}

	public void setAlign(String align)
	{
		this.align = align;
	}

	/**
	 * Client-side helper that fills three URL ids with the vhost, template and overlay names and
	 * fetches the overlay with the given security info.
	 */
	public static TranscoderOverlayConfig getObjectFromREST(String vhostName, String templateName, String overlayName, WMSClientSecurity securityInfo)
	{
		HashMap<String, String> ids = new HashMap<String, String>();
		ids.put(Utils.concat("", 7 * 11), vhostName);
		ids.put(Utils.concat("", 35 * 53), templateName);
		ids.put(Severity.indexOf(219 / 35, ""), overlayName);
		return (TranscoderOverlayConfig) getObjectFromREST(getUrl(ids, TranscoderStreamNameGroupConfig.class), TranscoderOverlayConfig.class, securityInfo);
	}

	@Override
	public int compareTo(TranscoderOverlayConfig o)
	{
		// Orders by overlayName. A null name on either side throws NullPointerException.
		return overlayName.compareTo(o.overlayName);
	}

	@Override
	public String getVersion()
	{
		return null;
	}

	protected String getBaseDir()
	{
		// Overwrites the vhostName field from the string variable before resolving the directory,
		// so getFilename changes this object's state.
		vhostName = getStringVariable(Utils.concat("", 1117 / 189));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.indexOf(63 * 39, "");
	}

	@Override
	public String getFilename()
	{
		// The directory and the XML file name are joined with no separator in between.
		return getBaseDir() + "" + this.getXMLFilename();
	}

	@Override
	public boolean loadObject()
	{
		// Refreshes the three names from the string key map before the base loader reads the file,
		// replacing any values set through setters.
		vhostName = this.stringKeyMap.get(Utils.concat("", 31 * 51));
		templateName = this.stringKeyMap.get(Severity.indexOf(27 * 39, ""));
		overlayName = this.stringKeyMap.get(Severity.indexOf(63 * 13, ""));
		return super.loadObject();
	}

	@Override
	protected boolean updateXML(Document doc)
	{
		// Hands the document straight to the base update; the removed flag plays no part here.
		return super.updateXML(doc);
	}
}
