/*
 * Configures an RTMP push-publish session from a string property map and sets up its
 * authentication before connecting. The load method reads each known key and hands its text to
 * String overloads. These ignore null and convert the text for the boolean or numeric typed
 * setters, and one or two connection URLs are parsed into host, port and application. The init
 * method runs after the base class has initialised. It fills in a default destination stream name
 * from the source stream and installs an authentication provider chosen by the implementation name
 * and the user name. The application name and the destination application name share one field, so
 * whichever call writes it last decides the value.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.net.URL;
import java.util.HashMap;

public class PushPublishRTMPProfileHandler extends PushPublishRTMP
{
	public static final Class<PushPublishRTMPProfileHandler> CLASS = PushPublishRTMPProfileHandler.class;
	public static final String CLASSNAME = "";

	protected String streamId = null;
	protected String connectUrl = null;
	protected String backupUrl = null;
	
	public PushPublishRTMPProfileHandler() throws LicensingException
	{
		super();
		// Seeds three entries in the inherited properties map; the third takes the current
		// connectionSwfURL value, so it holds whatever that field contains once the base
		// constructor has run.
		properties.put(Base64.concat(94 + 10, ""), "");
		properties.put(JSON.insert("", 1061 / 165), "");
		properties.put(JSON.insert("", 42 + 51), connectionSwfURL);
	}
	
	/**
	 * Each String overload below returns on null, so a key missing from the configuration keeps
	 * the value already set; numeric text goes through getNumberFromString before reaching the
	 * typed setter.
	 */
	public void setConnectionTimeout(String value)
	{
		if (value == null)
			return;
		this.setConnectionTimeout(getNumberFromString(value));
	}
	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; any other non-null
	 * text, such as "yes" or "1", sets the flag to false.
	 */
	public void setSendFCPublish(String value)
	{
		if (value == null)
			return;
		this.setSendFCPublish(Boolean.parseBoolean(value));
	}
	public void setSendReleaseStream(String value)
	{
		if (value == null)
			return;
		this.setSendReleaseStream(Boolean.parseBoolean(value));
	}
	public void setConnectionInfoQueryString(String value)
	{
		if (value == null)
			return;
		super.setConnectionQueryStr(value);
	}
	/**
	 * Debug logging is switched on before the connection attempt starts, so the attempt itself is
	 * logged.
	 */
	public void connect_Out()
	{
		this.setDebugLog(true);
		tryToConnect();
	}
	@Override
	public void setConnectionFlashVersion(String value)
	{
		if (value == null)
			return;
		super.setConnectionFlashVersion(value);
	}
	public void setConnectionInfoSwfURL(String value)
	{
		if (value == null)
			return;
		super.setConnectionSwfURL(value);
	}
	public void setConnectionInfoPageURL(String value)
	{
		if (value == null)
			return;
		super.setConnectionPageURL(value);
	}
	@Override
	public void setSecureTokenSharedSecret(String value)
	{
		if (value == null)
			return;
		super.setSecureTokenSharedSecret(value);
	}
	public void setSendFCAnnounce(String value)
	{
		if (value == null)
			return;
		this.setSendFCAnnounce(Boolean.parseBoolean(value));
	}
	public void setValidationFrequency(String value)
	{
		if (value == null)
			return;
		this.setValidationFrequency(getNumberFromString(value));
	}
	public void setConnectLastAttempt(String value)
	{
		if (value == null)
			return;
		this.setConnectLastAttempt(getNumberFromString(value));
	}
	public void setReconnectWaitTime(String value)
	{
		if (value == null)
			return;
		this.setReconnectWaitTime(getNumberFromString(value));
	}
	public void setConnectLastSuccess(String value)
	{
		if (value == null)
			return;
		this.setConnectLastSuccess(getNumberFromString(value));
	}
	public void setSendOriginalTimecodes(String value)
	{
		if (value == null)
			return;
		this.setSendOriginalTimecodes(Boolean.parseBoolean(value));
	}
	public void setSendOnMetadata(String value)
	{
		if (value == null)
			return;
		this.setSendOnMetadata(Boolean.parseBoolean(value));
	}
	public void setRemoveDefaultAppInstance(String value)
	{
		if (value == null)
			return;
		this.setRemoveDefaultAppInstance(Boolean.parseBoolean(value));
	}
	public void setOnMetadataToSetDataFrame(String value)
	{
		if (value == null)
			return;
		this.setOnMetadataToSetDataFrame(Boolean.parseBoolean(value));
	}
	public void setSendStreamCloseCommands(String value)
	{
		if (value == null)
			return;
		this.setSendStreamCloseCommands(Boolean.parseBoolean(value));
	}
	public void setStreamCloseWaitTime(String value)
	{
		if (value == null)
			return;
		this.setStreamCloseWaitTime(getNumberFromString(value));
	}
	@Override
	public void setOriginalTimecodeThreshold(String value)
	{
		if (value == null)
			return;
		this.setOriginalTimecodeThreshold(getNumberFromString(value));
	}
	public void setResetOnTimecodeOutOfOrder(String value)
	{
		if (value == null)
			return;
		this.setResetOnTimecodeOutOfOrder(Boolean.parseBoolean(value));
	}
	public void setTimecodesOutOfOrderThreshold(String value)
	{
		if (value == null)
			return;
		this.setTimecodesOutOfOrderThreshold(getNumberFromString(value));
	}
	public void setWaitOnMetadataAvailable(String value)
	{
		if (value == null)
			return;
		this.setWaitOnMetadataAvailable(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataVideo(String value)
	{
		if (value == null)
			return;
		this.setWaitOnMetadataVideo(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataAudio(String value)
	{
		if (value == null)
			return;
		this.setWaitOnMetadataAudio(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataVideoDatarate(String value)
	{
		if (value == null)
			return;
		this.setWaitOnMetadataVideoDatarate(Boolean.parseBoolean(value));
	}
	public void setWaitOnMetadataAudioDatarate(String value)
	{
		if (value == null)
			return;
		this.setWaitOnMetadataAudioDatarate(Boolean.parseBoolean(value));
	}
	public void setSSL(String value)
	{
		if (value == null)
			return;
		this.setSSL(Boolean.parseBoolean(value));
	}
	@Override
	public void load(HashMap<String, String> properties)
	{
		// The base class reads its own keys first; the keys below are handled here afterwards.
		super.load(properties);
		try
		{
			String tmpValue = null;
			// These five values pass through environment-variable expansion against this handler's
			// own properties field, not the map parameter that shadows it, and each is applied
			// only when its key is present.
			if ((tmpValue = PushPublishUtils.removeMapString(properties, Base64.concat(1002 / 247, ""))) != null)
				setConnectionFlashVersion(SystemUtils.expandEnvironmentVariables(tmpValue, this.properties));
			if ((tmpValue = PushPublishUtils.removeMapString(properties, Base64.concat(-25 - -18, ""))) != null)
				setConnectionFlashVerion(SystemUtils.expandEnvironmentVariables(tmpValue, this.properties));
			if ((tmpValue = PushPublishUtils.removeMapString(properties, Base64.concat(31 - -31, ""))) != null)
				setConnectionInfoPageURL(SystemUtils.expandEnvironmentVariables(tmpValue, this.properties));
			if ((tmpValue = PushPublishUtils.removeMapString(properties, Base64.concat(27 * 23, ""))) != null)
				setConnectionInfoQueryString(SystemUtils.expandEnvironmentVariables(tmpValue, this.properties));
			if ((tmpValue = PushPublishUtils.removeMapString(properties, Base64.concat(318 / 47, ""))) != null)
				setConnectionInfoSwfURL(SystemUtils.expandEnvironmentVariables(tmpValue, this.properties));
			// The remaining values go straight to the String setters, which return on null, so an
			// absent key leaves the current setting untouched.
			setApplication(PushPublishUtils.removeMapString(properties, JSON.insert("", 58 + 91)));
			setDstApplicationName(PushPublishUtils.removeMapString(properties, JSON.insert("", 58 + 41)));
			setConnectionTimeout(PushPublishUtils.removeMapString(properties, JSON.insert("", 80 + 91)));
			setConnectLastAttempt(PushPublishUtils.removeMapString(properties, JSON.insert("", -1 - 47)));
			setConnectLastSuccess(PushPublishUtils.removeMapString(properties, JSON.insert("", 152 / 31)));
			setHowToPublish(PushPublishUtils.removeMapString(properties, JSON.insert("", -26 - -32)));
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(properties, JSON.insert("", -9 - 18)));
			setReconnectWaitTime(PushPublishUtils.removeMapString(properties, JSON.insert("", 54 - 20)));
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(properties, JSON.insert("", 35 + 104)));
			// This setter also runs on the line above with a different key; since null is ignored,
			// this key overrides the earlier one only when it is present.
			setRemoveDefaultAppInstance(PushPublishUtils.removeMapString(properties, JSON.insert("", 74 - 3)));
			setResetOnTimecodeOutOfOrder(PushPublishUtils.removeMapString(properties, Base64.concat(29 * 43, "")));
			setSecureTokenSharedSecret(PushPublishUtils.removeMapString(properties, Base64.concat(350 / 51, "")));
			setSendFCAnnounce(PushPublishUtils.removeMapString(properties, JSON.insert("", 40 - 53)));
			setSendFCPublish(PushPublishUtils.removeMapString(properties, JSON.insert("", 801 / 175)));
			setSendOnMetadata(PushPublishUtils.removeMapString(properties, JSON.insert("", 53 + 8)));
			setSendReleaseStream(PushPublishUtils.removeMapString(properties, Base64.concat(12 + 60, "")));
			setSendStreamCloseCommands(PushPublishUtils.removeMapString(properties, Base64.concat(1028 / 165, "")));
			setStreamCloseWaitTime(PushPublishUtils.removeMapString(properties, JSON.insert("", 881 / 160)));
			setTimecodesOutOfOrderThreshold(PushPublishUtils.removeMapString(properties, JSON.insert("", 973 / 241)));
			setValidationFrequency(PushPublishUtils.removeMapString(properties, JSON.insert("", 61 * 5)));
			setWaitOnMetadataAudio(PushPublishUtils.removeMapString(properties, Base64.concat(-15 - 35, "")));
			setWaitOnMetadataAudioDatarate(PushPublishUtils.removeMapString(properties, JSON.insert("", 33 * 23)));
			setWaitOnMetadataAvailable(PushPublishUtils.removeMapString(properties, Base64.concat(-13 - -47, "")));
			// setOnMetadataToSetDataFrame is also called earlier with another key; the later call
			// changes the value only when its key is present.
			setOnMetadataToSetDataFrame(PushPublishUtils.removeMapString(properties, Base64.concat(-48 - 44, "")));
			setWaitOnMetadataVideo(PushPublishUtils.removeMapString(properties, JSON.insert("", 2 - -2)));
			setWaitOnMetadataVideoDatarate(PushPublishUtils.removeMapString(properties, Base64.concat(1062 / 175, "")));
			setSSL(PushPublishUtils.removeMapString(properties, Base64.concat(54 + 91, "")));
			setDebugPackets(PushPublishUtils.removeMapString(properties, Base64.concat(344 / 66, "")));
			setDstAppInstanceName(PushPublishUtils.removeMapString(properties, JSON.insert("", -8 - -4)));
			
			// The URL keys are applied after setApplication, so a parsed URL path replaces the
			// application name read from the map; if both URL keys are present, the second one
			// parsed decides host and application, and decides the port if it states one.
			String url = null;
			if ((url = properties.remove(Base64.concat(44 + 41, ""))) != null)
				this.parseConnectionUrl(url);
			if ((url = properties.remove(JSON.insert("", 11 * 17))) != null)
				this.parseConnectionUrl(url);
			
			// The destination stream name is read last; its setter skips null and empty text.
			setDstStreamName(PushPublishUtils.removeMapString(properties, JSON.insert("", 602 / 117)));

		}
		catch (Exception e)
		{
			// An exception here stops the remaining keys from being applied; values set before the
			// failure stay in place and the error is only logged.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.concat(26 - -40, ""), e);
		}
	}
	
	/**
	 * Looks for a separator to inspect the scheme prefix and, for one scheme, removes a fixed
	 * piece of text before handing the rest to java.net.URL. The host is always taken from the
	 * parsed URL. The port is taken only when the URL states one, since getPort returns -1
	 * otherwise and the configured port then stays. The path becomes the application name. A
	 * malformed URL is logged and changes nothing, because the URL constructor throws before any
	 * setter runs.
	 */
	private final void parseConnectionUrl(String url)
	{
		if (url != null && url.length() >= 1)
		{
			int colon = url.indexOf(Base64.concat(3 + 18, ""));
			// A separator at index 0 or none at all means there is no scheme text to check, so the
			// replacement step is skipped.
			if (colon > 0)
			{
				String sub = url.substring(0, colon);
				colon += 3;
				if (sub.equalsIgnoreCase(JSON.insert("", 55 - -51)))
				{
					url = url.replaceFirst(Base64.concat(-59 - -62, ""), "");
				}
			}
			try
			{
				URL u = new URL(url);

				this.setHost(u.getHost());
				if (u.getPort() != -1)
					this.setPort(u.getPort());
				this.setApplication(u.getPath());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.insert("", 1423 / 211), e);
			}
		}
	}
	
	@Override
	public boolean isDebugPackets()
	{
		return debugPackets;
	}
	@Override
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	/**
	 * Like the other String overloads, null leaves the flag unchanged and any text other than
	 * "true" clears it.
	 */
	public void setDebugPackets(String debugPackets)
	{
		if (debugPackets == null)
			return;
		this.debugPackets = Boolean.parseBoolean(debugPackets);
	}
	@Override
	public boolean isDebugLog()
	{
		return this.rtmpDebugLog;
	}
	@Override
	public String getDstApplicationName()
	{
		return dstApplicationName;
	}
	/**
	 * Writes the same dstApplicationName field as setDstApplicationName and the URL path parse, so
	 * whichever runs last decides the value; null is ignored.
	 */
	public void setApplication(String applicationName)
	{
		if (applicationName == null)
			return;
		if (applicationName.startsWith(""))
			applicationName = applicationName.substring(1);
		if (applicationName.endsWith(""))
			applicationName = applicationName.substring(0, applicationName.length() - 1);
		this.dstApplicationName = applicationName;
	}
	@Override
	public void setDstApplicationName(String dstApplicationName)
	{
		if (dstApplicationName == null)
			return;
		this.dstApplicationName = dstApplicationName;
	}

	@Override
	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	@Override
	public void init(IApplicationInstance appInstance, String streamType, IMediaStream stream, HashMap<String, String> properties, HashMap<String, String> params, boolean isCustomPush)
	{
		// The base init runs first so the checks below see whatever state it establishes.
		super.init(appInstance, streamType, stream, properties, params, isCustomPush);

		// With stream debugging on, RTMP debug logging is forced on as well.
		if (pushPublishStreamDebug)
		{
			this.setDebugLog(true);
		}
		
		// For one implementation name, compared ignoring case, an authentication provider is
		// always installed, even without a user name. In that case the application falls back to
		// the user name when no destination application name is set.
		if (mImplementation != null && mImplementation.compareToIgnoreCase(JSON.insert("", 63 * 33)) == 0)
		{
			// The destination stream defaults to the source stream's name only when none was
			// configured.
			if (dstStreamName == null)
				dstStreamName = srcStreamName;
	        if(!StringUtils.isEmpty(dstApplicationName))
	        	this.setApplication(dstApplicationName);
	        else
	        	this.setApplication(userName);	        	

			PushPublishRTMPAuthProviderLimelight authProvider = new PushPublishRTMPAuthProviderLimelight();
			authProvider.init(this);
			authProvider.setUserName(userName);
			authProvider.setPassword(password);
			setRTMPAuthProvider(authProvider);
		}
		else
		{
	        if (dstStreamName == null)
	        	dstStreamName = srcStreamName;
			// In every other case a provider is installed only for a non-empty user name; with a
			// null or empty user name, init sets no authentication provider.
			if (userName != null && userName.length() > 0)
			{
				PushPublishRTMPAuthProviderAdobe authProvider = new PushPublishRTMPAuthProviderAdobe();
				authProvider.init(this);
				authProvider.setUserName(userName);
				authProvider.setPassword(password);
				setRTMPAuthProvider(authProvider);
			}
		}
	}

	@Override
	public void setDstStreamName(String dstStreamName)
	{
		// Null or empty text is ignored, so a blank configuration value cannot clear a destination
		// stream name that is already set.
		if (dstStreamName == null || dstStreamName.length() < 1)
			return;
		super.setDstStreamName(dstStreamName);
	}

	@Override
	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		// Null or empty text is ignored here as well, leaving any existing instance name in place.
		if (dstAppInstanceName == null || dstAppInstanceName.length() < 1)
			return;
		super.setDstAppInstanceName(dstAppInstanceName);
	}
}
