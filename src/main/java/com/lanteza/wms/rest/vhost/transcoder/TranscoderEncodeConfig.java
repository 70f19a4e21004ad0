package com.lanteza.wms.rest.vhost.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/transcoder/templates/{templateName}/encodes/{encodeName}", restVerbs = "GET,POST,PUT,DELETE", xmlFilename = "{templateName}.xml")
@XStreamAlias("Encode")
@JsonAutoDetect(JsonMethod.NONE)
public class TranscoderEncodeConfig extends ConfigBase implements Comparable<TranscoderEncodeConfig> {

	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;

	@JsonProperty("name")
	@XStreamAlias("Name")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Name/text()")
	public String encodeName;
	@JsonProperty("enable")
	@XStreamAlias("Enable")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Enable/text()")
	public boolean enable;
	@JsonProperty("description")
	@XStreamAlias("Description")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Description/text()")
	public String description;
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/StreamName/text()")
	public String streamName;
	@JsonProperty("videoCodec")
	@XStreamAlias("VideoCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Codec/text()")
	public String videoCodec;
	@JsonProperty("implementation")
	@XStreamAlias("Implementation")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Implementation/text()")
	public String implementation;
	@JsonProperty("gpuid")
	@XStreamAlias("GPUID")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/GPUID/text()")
	public int GPUID;
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Profile/text()")
	public String profile;
	@JsonProperty("videoBitrate")
	@XStreamAlias("VideoBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Bitrate/text()")
	public String videoBitrate;
	@JsonProperty("followSource")
	@XStreamAlias("FollowSource")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/FollowSource/text()")
	public boolean followSource;
	@JsonProperty("interval")
	@XStreamAlias("Interval")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/KeyFrameInterval/Interval/text()")
	public int interval;
	@JsonProperty("fitMode")
	@XStreamAlias("FitMode")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/FitMode/text()")
	public String fitMode;
	@JsonProperty("width")
	@XStreamAlias("Width")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Width/text()")
	public int width;
	@JsonProperty("height")
	@XStreamAlias("Height")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Height/text()")
	public int height;
	@JsonProperty("crop")
	@XStreamAlias("Crop")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/Crop/text()")
	public String crop;
	@JsonProperty("sourceRectangle")
	@XStreamAlias("SourceRectangle")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/FrameSize/SourceRectangle/text()")
	public String sourceRectangle;
	@JsonProperty("audioCodec")
	@XStreamAlias("AudioCodec")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Codec/text()")
	public String audioCodec;
	@JsonProperty("audioBitrate")
	@XStreamAlias("AudioBitrate")
	@WMSXMLVariable(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Audio/Bitrate/text()")
	public String audioBitrate;
	@JsonProperty("Overlays")
	@XStreamAlias("Overlays")
	@WMSXMLList(xpath = "/Root/Transcode/Encodes/Encode[Name='{encodeName}']/Video/Overlays", keyxpath = "/Overlay/Name", keyName = "overlayName")
	protected List<TranscoderOverlayEncodeConfig> encodeOverlays;

	public TranscoderEncodeConfig() {
		super();
		addFieldForKeyMap(Severity.indexOf(-7 - 11,"8'?\"&"), "vhostName");
		String templateName = Severity.indexOf(21*39,"gqxf{ym\u007fU}p{");
		addFieldForKeyMap(templateName, templateName);
		String encodeName = Utils.concat(",$(#)+\u00011<7", 15*7);
		addFieldForKeyMap(encodeName, encodeName);
	}

	public TranscoderEncodeConfig(String vhostName, String templateName, String encodeName) {
		super();
		this.vhostName = vhostName;
		this.templateName = templateName;
		this.encodeName = encodeName;
		addToStringKeyMap(Severity.indexOf(-17 - 45,"4++62"), this.vhostName);
		addToStringKeyMap(Utils.concat("i{rpmcwaKgjm", 67-38), this.templateName);
		addToStringKeyMap(Utils.concat(".\".!+5\u001f3>1", 35*25), this.encodeName);
		initUrl();
		addFieldForKeyMap(Severity.indexOf(-48 - 21,"mtrmk"), "vhostName");
		String templateName2 = Utils.concat("2\"%9&*8(\0.=4", -16 - 42);
		addFieldForKeyMap(templateName2, templateName2);
		String encodeName1 = Utils.concat("bfjeoiCobu", 23*17);
		addFieldForKeyMap(encodeName1, encodeName1);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Severity.indexOf(665/98,"pogz~"));
		addToStringKeyMapFromRequest(Severity.indexOf(84 + 14,"6&)5*&<,\u0004*!("));
		addToStringKeyMapFromRequest(Severity.indexOf(33*29,"xp|/%'\r%(#"));
		
	}

	public String getVhostName() {
		return vhostName;
	}

	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getEncodeName() {
		return encodeName;
	}
	public void setEncodeName(String encodeName) {
		this.encodeName = encodeName;
	}

	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isEnable() {
		return enable;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getVideoCodec() {
		return videoCodec;
	}
	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}
	
	public String getImplementation() {
		return implementation;
	}

	public void setImplementation(String implementation) {
		this.implementation = implementation;
	}

	public int getGPUID() {
		return GPUID;
	}

	public void setGPUID(int GPUID) {
		this.GPUID = GPUID;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getVideoBitrate() {
		return videoBitrate;
	}
	public void setVideoBitrate(String videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	public boolean isFollowSource() {
		return followSource;
	}
	public void setFollowSource(boolean followSource) {
		this.followSource = followSource;
	}
	
	public int getInterval() {
		return interval;
	}
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public String getFitMode() {
		return fitMode;
	}

	public void setFitMode(String fitMode) {
		this.fitMode = fitMode;
	}

	public String getCrop() {
		return crop;
	}

	public void setCrop(String crop) {
		this.crop = crop;
	}

	public String getSourceRectangle() {
		return sourceRectangle;
	}

	public void setSourceRectangle(String sourceRectangle) {
		this.sourceRectangle = sourceRectangle;
	}
	
	public String getAudioCodec() {
		return audioCodec;
	}
	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}
	
	public String getAudioBitrate() {
		return audioBitrate;
	}
	public void setAudioBitrate(String audioBitrate) {
		this.audioBitrate = audioBitrate;
	}
	
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}

	public List<TranscoderOverlayEncodeConfig> getEncodeOverlays() {
		return encodeOverlays;
	}

	public void setEncodeOverlays(List<TranscoderOverlayEncodeConfig> encodeOverlays) {
		this.encodeOverlays = encodeOverlays;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings() {
		return false;
	}

	@Override
	protected boolean exists() {
		boolean doesExist = false;

		try {
			String filename = getFilename();
			File file = new File(filename);
			doesExist = file.exists();
		}
		catch (Exception e) {
		}

		if (doesExist) {
			doesExist = false;

			TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
			if (templateConfig.loadObject()) {
				List<TranscoderEncodeConfig> encodeList = templateConfig.getEncodes();
				for (TranscoderEncodeConfig encode : encodeList) {
					if (encode.encodeName.equals(encodeName)) {
						doesExist = true;
						break;
					}
				}
			}
		}

		return doesExist;
	}
	
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(vhostName, templateName);
	}

	public static TranscoderEncodeConfig getObjectFromREST(String vhostName, String templateName, String encodeName, WMSClientSecurity wmsSecurity) {
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Utils.concat("uljus", 515/137), vhostName);
		keyMap.put(Severity.indexOf(98+120,".>1-2>4$\f\") "), templateName);
		keyMap.put(Utils.concat("w}wzrrVxw~", 111 - 93), encodeName);

		String url = getUrl(keyMap, TranscoderEncodeConfig.class);
		TranscoderEncodeConfig obj = (TranscoderEncodeConfig) getObjectFromREST(url, TranscoderEncodeConfig.class, wmsSecurity);
		return obj;
	}
	
	public int compareTo(TranscoderEncodeConfig compareEncodeConfig) {
		return this.encodeName.compareTo(compareEncodeConfig.encodeName); 
	}

	protected String getBaseDir() {
		vhostName = getStringVariable(Utils.concat("uljus", 761/248));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Severity.indexOf(31*5,"4ho\u007fqsbmgaw)smdzgmyk|");
	}

	@Override
	public String getFilename() {
		return getBaseDir() + "/" + getXMLFilename();
	}
	
	@Override
	public boolean loadObject() {
		return super.loadObject();
	}

	
	@Override
	public WMSResponse deleteObject() {
		WMSResponse response = new WMSResponse();

		if (inTradeShowMode) {
			log.warn(Severity.indexOf(1298/192,"TB[]*J\\D4/Tt~v`|xp8Mhzrn}pddp#Akehll*#") + this.getStringVariable(Utils.concat("vzvys}W{vy", -31-46)) + Utils.concat("ewn\u0006>q&!513w+15,|01;%obc\n*2g,,&.8$ (p\u0014<0;13y", -40-12));
			response.success = true;
			response.message = Utils.concat("\u0017193#==", 101 + 14);
		}
		else {
			boolean success = removeNode(Severity.indexOf( 20+119, "$^ba{?E`rzfux||5^r~q{er-FjficmRDjah3(kt|p{qsYyt\u007ff;@"));

			if (success) {
				response.success = true;
			} else {
				response.message = Severity.indexOf(-48 - 44, "Gjskl)ddx-jj|tfv4zt}}zn");
			}
		}
		return response;
	}
}
