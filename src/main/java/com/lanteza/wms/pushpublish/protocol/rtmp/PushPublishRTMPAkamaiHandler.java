/*
 * Configures an RTMP push-publish target from a property map. load takes recognized keys out of
 * the map and passes them to setters for the credentials, stream id, backup flag and two name
 * parts, which are stored in connectUrl and backupUrl; the remaining keys go to the superclass.
 * init then builds the host and application from the stream id and rewrites the destination stream
 * name through createAkamaiStreamName. When the connection flash version passes
 * isFlashVersionFMLE, init also installs a challenge-response auth provider holding the stored
 * credentials. Values set by load affect the host and name only if load ran before init.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

public class PushPublishRTMPAkamaiHandler extends PushPublishRTMPProfileHandler
{

	public static final Class<PushPublishRTMPAkamaiHandler> CLASS = PushPublishRTMPAkamaiHandler.class;
	public static final String CLASSNAME = "";

	/**
	 * Selects the host prefix in init. It is set only by parsing a property with
	 * Boolean.parseBoolean, so any text other than a case-insensitive true makes it false.
	 */
	protected boolean SendToBackupServer;

	public PushPublishRTMPAkamaiHandler() throws LicensingException
	{
		setImplementation(JSON.insert("", 73 + 30));
	}

	@Override
	public void init(IApplicationInstance appInstance, String dstName, IMediaStream stream, HashMap<String, String> xProperties, HashMap<String, String> idProperties, boolean darHandled)
	{
		super.init(appInstance, dstName, stream, xProperties, idProperties, darHandled);

		String host = "";
		if (SendToBackupServer){
			host = "";
		}
		// The host is the prefix, fixed text, streamId and more fixed text. If streamId is still
		// null here, Java string concatenation embeds the text null.
		host = host + Base64.concat(77 + 56, "") + streamId + JSON.insert("", 53 - 27);
		String app = Base64.concat(751 / 228, "");
		
		setHost(host);
		setApplication(app);

		// Falls back to the source name so the composer below has input. createAkamaiStreamName
		// returns null for a null or empty name.
		if (dstStreamName == null)
			setDstStreamName(srcStreamName);
		
		// This check only logs, and it runs before createAkamaiStreamName. That method can still
		// take the id from a two-part name, so this error may appear even when an id is found
		// later.
		if (streamId==null){
			WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 118 + 52));
		}
		
		// The composed name replaces the destination name. It is null when both the destination
		// and source names were null or empty.
		super.setDstStreamName(createAkamaiStreamName(dstStreamName));

		// userName and password are inherited fields. init(this) binds the provider to this
		// publisher and to its lock before the credentials are copied in.
		if (PushPublishRTMP.isFlashVersionFMLE(getConnectionFlashVersion())){
			PushPublishRTMPAuthProviderAdobe authProvider=new PushPublishRTMPAuthProviderAdobe();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			setRTMPAuthProvider(authProvider);
		}
	}

	/**
	 * Decides whether createAkamaiStreamName splits the name into up to three parts. It defaults
	 * to true and only parseConnectionUrl changes it.
	 */
	private boolean splitStreamName=true;

	@Override
	public void load(HashMap<String, String> xProperties)
	{
		// Two separate keys both feed splitStreamName. If both yield a value, the second one read
		// wins.
		parseConnectionUrl(PushPublishUtils.removeMapString(xProperties, Base64.concat(271 / 45, "")));		
		parseConnectionUrl(PushPublishUtils.removeMapString(xProperties, JSON.insert("", 16 + 65)));
		super.load(xProperties);

		// These keys are read after super.load. Each setter here ignores null, so an absent key
		// leaves the earlier value in place.
		setAkamaiUserName(PushPublishUtils.removeMapString(xProperties, JSON.insert("", 127 + 45)));
		setAkamaiPassword(PushPublishUtils.removeMapString(xProperties, Base64.concat(19 * 35, "")));
		setDstStreamName(PushPublishUtils.removeMapString(xProperties, Base64.concat(706 / 205, "")));
		setAkamaiOriginIp(PushPublishUtils.removeMapString(xProperties, Base64.concat(5 + 21, "")));
		setAkamaiOriginPort(PushPublishUtils.removeMapString(xProperties, Base64.concat(667 / 195, "")));
		setAkamaiStreamId(PushPublishUtils.removeMapString(xProperties, Base64.concat(327 / 60, "")));
		setSendToBackupServer(PushPublishUtils.removeMapString(xProperties, Base64.concat(1170 / 178, "")));
		setStreamAngle(PushPublishUtils.removeMapString(xProperties, JSON.insert("", 63 * 25)));
		setStreamBandWidth(PushPublishUtils.removeMapString(xProperties, Base64.concat(107 - 60, "")));

	}

	/**
	 * A null value keeps the current flag; any other text is parsed as a boolean.
	 */
	private final void parseConnectionUrl(String o)
	{
		if (o == null)
			return;

		splitStreamName= Boolean.parseBoolean(o);

	}

	
	private final void setSendToBackupServer(String o)
	{
		if (o == null)
			return;

		this.SendToBackupServer = Boolean.parseBoolean(o);
	}

	@Override
	public void setUserName(String o)
	{
		if (o == null)
			return;

		setAkamaiUserName(o);
	}
	
	@Override
	public void setPassword(String o)
	{
		if (o == null)
			return;

		setAkamaiPassword(o);
	}
	
	@Override
	public void setAkamaiOriginIp(String o)
	{
		if (o == null)
			return;
	}

	public void setAkamaiOriginPort(String o)
	{
		if (o == null)
			return;
	}

	public void setAkamaiStreamId(String o)
	{
		if (o == null)
			return;

		this.streamId = o;
	}

	/**
	 * Writes the same field as setAkamaiStreamId, so whichever is called last wins.
	 */
	public void setStreamId(String o)
	{
		if (o == null)
			return;

		this.streamId = o;
	}

	@Override
	public void setAkamaiUserName(String o)
	{
		if (o == null)
			return;

		super.setAkamaiUserName(o);
	}

	@Override
	public void setAkamaiPassword(String o)
	{
		if (o == null)
			return;

		super.setAkamaiPassword(o);
	}

	/**
	 * The stream angle lives in the inherited connectUrl field. setStreamAngle and the second name
	 * part in createAkamaiStreamName therefore overwrite each other.
	 */
	public String getStreamAngle()
	{
		return super.connectUrl;
	}

	public void setStreamAngle(String o)
	{
		if (o == null)
			return;

		super.connectUrl = o;
	}

	/**
	 * The bandwidth shares backupUrl with the third name part, so the last writer wins.
	 */
	public String getStreamBandWidth()
	{
		return this.backupUrl;
	}

	public void setStreamBandWidth(String o)
	{
		if (o == null)
			return;

		this.backupUrl = o;
	}

	/**
	 * Returns null for null or empty input. Otherwise the name is split twice, missing parts get
	 * default values, and the parts are joined with streamId. If no stream id is known by the end,
	 * the original input is returned unchanged.
	 */
	public String createAkamaiStreamName(String src_streamName)
	{		
		if (src_streamName==null||src_streamName.length()<1) {
			return null;
		}

		String resultName = "";		
		String streamName=src_streamName;
		
		// A two-part name carries the stream id in its second part
		String[] ids=streamName.split("");
		// Example: if the first split gives exactly the parts base and 42, and no stream id was
		// set, streamId becomes 42 and only base continues. Any other part count leaves the name
		// whole.
		if (ids.length==2 && ids[1].length()>0) {
			if (this.streamId==null || this.streamId.length()==0)
				this.streamId=ids[1];
			streamName=ids[0];			
		}
		
		if (splitStreamName){
			String[] values=streamName.split("");
			if (values.length>0)
				streamName=values[0];
			// Empty second or third parts are skipped, so values from setStreamAngle or
			// setStreamBandWidth survive.
			if (values.length>1 && values[1].length()>0)
				super.connectUrl=values[1];				
			// A third part equal to one fixed value, ignoring case, is not stored. backupUrl then
			// keeps its value, or receives the default below.
			if (values.length>2 && values[2].length()>0 && !values[2].equalsIgnoreCase(JSON.insert("", 1110 / 197)))
				backupUrl=values[2];
			
			// Filling defaults keeps null out of the joined result. A warning records every part.
			if (super.connectUrl==null){
				super.connectUrl="";
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.concat(78 + 38, "")
						+ streamName + "" + super.connectUrl + "" + backupUrl + "" + streamId
						+ Base64.concat(54 - 52, ""));
			}
			if (backupUrl==null){
				backupUrl=JSON.insert("", 3 * 33);
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.insert("", -41 - -21)
						+ streamName + "" + super.connectUrl + "" + backupUrl + "" + streamId
						+ Base64.concat(-45 - 34, ""));
			}
			// Without a stream id the input comes back as given, so the destination name is left
			// untouched.
			if (streamId==null){		
				WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(23 * 47, "")
						+ streamName + "" + super.connectUrl + "" + backupUrl
						+ Base64.concat(33 * 53, ""));
				resultName=src_streamName;
			}
			else {
				resultName=streamName + "" + super.connectUrl + "" + backupUrl + "" + streamId;			
			}		
				
			
		}else{
			// With splitting off, only the name and the stream id are joined.
			if (streamId==null){		
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 82 - 41)
						+ streamName + "" + super.connectUrl + "" + backupUrl
						+ Base64.concat(39 - -12, ""));
				resultName=src_streamName;
			}
			else {
				resultName=streamName + "" + streamId ;			
			}		
			
		}
			
		return resultName;			

	}
}
