/*
 * Drives one live transcoding job for a single incoming stream. The constructor checks licensing
 * data. init then resolves and loads a template into a TranscoderStream, reads tuning properties
 * and initialises the TranscoderSession and the stream. Packets and metadata reach the session
 * only while the LicenseHolder reports valid; close and shutdown tear down the stream before the
 * session. Registered ILiveStreamTranscoderActionNotify listeners receive lifecycle and encoder
 * events through a family of notify methods that share one copy-then-call pattern.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Session that receives packets and metadata; it is created eagerly so handlePacket, close and
	 * shutdown can delegate to it unconditionally.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Stream description filled in by template loading; while it is empty, isTemplateLoaded
	 * reports false.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	
	/**
	 * Buffer counts for the decode and encode stages; these are defaults that init may replace
	 * from properties, and setters may change them later.
	 */
	private int videoDecodingBuffers = 2;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;

	/**
	 * Default of 5000 for the stream-name-group delay timeout, read back through
	 * getStreamNameGroupDelayStartTimeout and overridable from a property in init.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;
	
	
	/**
	 * Packet-sorting settings (on/off, buffer size, flush interval), defaults replaced by
	 * properties in init.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	/**
	 * Both template fields stay null until init reads them from the application's transcoder
	 * context.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Listener set guarded by synchronizing on itself; being a HashSet, adding the same listener
	 * twice keeps one entry.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	
	/**
	 * Default and upper frame-rate values for the source stream, each overridable by a property in
	 * init.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Checked at the top of handlePacket and handleOnMetadata; while invalid, incoming data is
	 * silently dropped.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Same stream that init passes to the superclass, kept here for getStream and replaceable by
	 * setStream.
	 */
	private IMediaStream stream = null;
	private boolean addTranscoderInfoToOnMetadata=true;
	private boolean extractSEIDataFromDecodedStream=true;
	
	/**
	 * Starts at 1 and is only stored and returned here; nothing in this class branches on it.
	 */
	private int transcoderType = 1;
	
	/**
	 * Any exception while reading or checking the licensing values is turned into a
	 * LicensingException, so a failed check, a missing entry or a bad cast all stop construction
	 * the same way.
	 */
	public LiveStreamTranscoder() throws LicensingException
    {
		try
		{
			// Two entries are taken from the shared info map on MediaStreamBase; the second is a
			// BigInteger whose bytes are passed to RTMPRequestAdapter.fS together with the first
			// to produce a string.
			String key = (String)MediaStreamBase.sinfo.get("");
			String lic = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),key);
			// Construction succeeds only if that string contains both expected substrings; each
			// one is built from another map entry plus a value from RTMPRequestAdapter.fN.
			if(lic.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.insert("", 51 * 25))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)))<0)throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if(lic.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.concat(13 - 17, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)))<0)throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception ein)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
    }
    
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}

	/**
	 * Returns true only when both the architecture property and the OS value are present, the OS
	 * value equals one of two accepted strings and the architecture equals one accepted string;
	 * otherwise it returns false and, if showMessage is set, logs a warning that includes both
	 * values.
	 */
	public static boolean isTranscoderAvailable(boolean showMessage)
	{
		boolean isAvailable = false;
		String arch = System.getProperty(JSON.insert("", 85 - 12));
		String os = System.getProperty(JSON.insert("", 63 * 47));
		// When the OS system property is absent, the value falls back on Commons Lang SystemUtils
		// flags; on a platform matching none of the three checks it stays null, so the method
		// returns false.
		if (os == null){
	    	if (SystemUtils.IS_OS_WINDOWS)
	    		os = JSON.insert("", 2 + 75);
	    	else if (SystemUtils.IS_OS_LINUX)
	    		os = Base64.concat(30 - 55, "");
	    	else if (SystemUtils.IS_OS_MAC_OSX)
	    		os = JSON.insert("", 26 + 99);

		}
		
		if (arch != null && os != null && (os.equals(Base64.concat(-20 - -43, "")) || os.equals(JSON.insert("", 45 - 3))) && arch.equals(Base64.concat(1736 / 254, "")))
			isAvailable = true;
		
		if (showMessage == true && isAvailable == false){
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 683 / 177) + os + Base64.concat(37 * 51, "") + arch);
		}

		return isAvailable;
	}

	/**
	 * The order matters: listeners hear onInitStart before the superclass is initialised, template
	 * loading is bracketed by the before/after notifications, properties are read after the
	 * template is loaded, and notifyInitStop fires only after the session and stream are
	 * initialised.
	 */
	@Override
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, liveStreamTranscoderItem);
		
		super.init(streamName, stream, transcoderName, appInstance, liveStreamTranscoderItem);

		this.stream = stream;
		
    	// set the template name
        LiveStreamTranscoderApplicationContext transcoderCtx = appInstance.getTranscoderApplicationContext();
    	// Template name and directory come from the application's transcoder context, so init
    	// needs appInstance to provide one.
    	templateName = transcoderCtx.getTemplateName();
    	templateDir = transcoderCtx.getTemplateDir();

    	IVHost vhost = appInstance.getVHost();
		// Variables in the template directory are expanded from the vhost name, vhost home path,
		// application name and instance name, letting one configured directory resolve differently
		// per application instance.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(JSON.insert("", 419 / 93), vhost.getName());
		envMap.put(JSON.insert("", 421 / 73), vhost.getHomePath());
		envMap.put(Base64.concat(42 + 48, ""), appInstance.getApplication().getName());
		envMap.put(JSON.insert("", 41 + 74), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envMap);
    	
		notifyInitBeforeLoadTemplate();

		// search for the template file
		String[] templateNames = templateName.split("");
		// Candidates are tried in order; blank entries are skipped, and the loop stops at the
		// first candidate that both resolves and loads.
		for(int i=0;i<templateNames.length;i++)
		{
			String curTemplateName = templateNames[i].trim();
			if (curTemplateName.length()>0)
			{
				// A token in the candidate name is replaced by the stream name, so one configured
				// name can select a different template for each stream.
				curTemplateName = curTemplateName.replace(JSON.insert("", 53 + 20), streamName);

				String resolvedTemplateName = null;
				
				// use the name as given, else look in the template directory
				if (resolvedTemplateName == null)
				{
					// A name without the marker string is treated as a file inside the template
					// directory and used only if that file exists, converted to a file URL; a name
					// containing the marker is used exactly as given.
					if (curTemplateName.indexOf(JSON.insert("", 51 * 55))<0)
					{
						String templateFileName = templateDir + "" + curTemplateName;
						File templateFile = new File(templateFileName);
						if (templateFile.exists())
							resolvedTemplateName = URLUtils.pathToFileURL(templateFileName);
					}
					else
						resolvedTemplateName = curTemplateName;
				}
				
				// try as remote URL
				if (resolvedTemplateName == null)
				{
					// If nothing was found locally and a configuration URL is set, a query with
					// the URL-encoded vhost name, a fixed value, the application name and the
					// template name is appended to it; the URL is adopted only after
					// TranscoderStreamUtils confirms the template exists there.
					String configURL = Bootstrap.getConfigURL();
					if (configURL != null)
					{
						String appName = appInstance.getApplication().getName();
						if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(configURL, Base64.concat(49 * 21, "")+URLUtils.encodeValue(vhost.getName())+JSON.insert("", 47 - 11)+URLUtils.encodeValue(JSON.insert("", 57 * 57))+JSON.insert("", 12 - -60)+URLUtils.encodeValue(appName)+JSON.insert("", 9 * 23)+URLUtils.encodeValue(curTemplateName)))==true)
						{
							resolvedTemplateName = URLUtils.appendParamsToUrl(configURL, JSON.insert("", 61 - 7)+URLUtils.encodeValue(vhost.getName())+JSON.insert("", -33 - 35)+URLUtils.encodeValue(Base64.concat(73 - 60, ""))+JSON.insert("", -29 - -64)+URLUtils.encodeValue(appName)+Base64.concat(-3 - 47, "")+URLUtils.encodeValue(curTemplateName));
						}								
					}
				}
				
				if (resolvedTemplateName != null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.insert("", 375 / 83) + appInstance.getContextStr() + "" + streamName + JSON.insert("", 788 / 169) + resolvedTemplateName);
	    			// When loading fails the loop moves on to the next candidate; if none loads,
	    			// transcodingStream stays empty and isTemplateLoaded returns false.
	    			if (TranscoderStreamUtils.loadTemplate(this, transcodingStream, resolvedTemplateName))
	    				break;
				}
			}
		}

		notifyInitAfterLoadTemplate();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The whole loaded stream description is written at debug level only, avoiding the cost of
		// toString when debug is off.
		if (logger.isDebugEnabled())
			logger.debug(JSON.insert("", 81 + 42)+appInstance.getContextStr() + "" + streamName+Base64.concat(270 / 47, "") + transcodingStream.toString());
		
    	// read property values
		videoDecodingBuffers = super.properties.getPropertyInt(JSON.insert("", 1108 / 175), videoDecodingBuffers);
		// Each property read passes the current field value as its fallback default, so a missing
		// property keeps the field's default.
		videoEncodingBuffers = super.properties.getPropertyInt(JSON.insert("", 39 + 35), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.concat(39 + 2, ""), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.concat(-31 - -35, ""), audioEncodingBuffers);
		sortPackets = super.properties.getPropertyBoolean(Base64.concat(61 * 45, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(Base64.concat(83 + 104, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(Base64.concat(-7 - -5, ""), sortFlushInterval);

		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(Base64.concat(647 / 215, ""), streamNameGroupDelayStartTimeout);
		
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.concat(43 * 47, ""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(Base64.concat(12 - -35, ""), sourceStreamMaxFrameRate);
		
		addTranscoderInfoToOnMetadata = super.properties.getPropertyBoolean(JSON.insert("", 29 * 21), addTranscoderInfoToOnMetadata);
		extractSEIDataFromDecodedStream = super.properties.getPropertyBoolean(Base64.concat(104 + 68, ""), extractSEIDataFromDecodedStream);
		
    	// initialize transcoder
		transcodingSession.init(this, transcodingStream);
    	// The session is initialised before the stream; both receive this transcoder and the
    	// stream description loaded above.
    	transcodingStream.init(this, transcodingStream);
    	
    	notifyInitStop();
	}
	
	public boolean isTemplateLoaded()
	{
		return !transcodingStream.isEmpty();
	}
	
	/**
	 * Joins the vhost name, the application context string and the stream name into one label.
	 */
	public String getContextStr(){
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr() + "" + getStreamName();
	}
	
	/**
	 * The default comes from the audio implementation of the template's source, so a template must
	 * be loaded first; a property whose key contains the codec name can override it per codec.
	 */
	public int getDecoderAudioImplementation(int decoderId)
	{
		int decoderImplementation = 0;
		// default to the implementation configured for the source
		decoderImplementation = transcodingStream.getSource().getAudio().getImplementation();
		
		String decoderKey = JSON.insert("", -20 - 33)+FLVUtils.audioCodecToString(decoderId)+Base64.concat(706 / 149, "");
		return super.properties.getPropertyInt(decoderKey,decoderImplementation);
	}
	
	/**
	 * Same lookup as the audio version: the template's video source implementation is the default,
	 * overridden by a property keyed on the video codec name.
	 */
	public int getDecoderVideoImplementation(int decoderId)
	{
		int decoderImplementation = 0;
		// default to the implementation configured for the source
		decoderImplementation = transcodingStream.getSource().getVideo().getImplementation();
		
		String decoderKey = Base64.concat(208 / 32, "")+FLVUtils.videoCodecToString(decoderId)+Base64.concat(930 / 147, "");
		return super.properties.getPropertyInt(decoderKey,decoderImplementation);
	}

	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}

	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}

	/**
	 * Packets are handed to the session only while the license holder reports valid; otherwise
	 * they are dropped without any log.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!licenseHolder.isValid())
			return;
		
		transcodingSession.handlePacket(stream, packet);
	}

	/**
	 * Metadata follows the same license gate as packets before the session sees it.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long onMetaDataTimecode, boolean onMetaDataSent)
	{
		if (!licenseHolder.isValid())
			return;
		
		transcodingSession.handleOnMetadata(stream, packet, onMetaDataTimecode, onMetaDataSent);
	}

	/**
	 * Listeners are told about the reset before the session resets its state for the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		transcodingSession.resetStream(stream);
	}

	/**
	 * The stream description is closed before the session.
	 */
	@Override
	public void close(IMediaStream stream){
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}
	
	/**
	 * Shutdown is bracketed by start and stop notifications, with the stream shut down before the
	 * session, matching the order in close.
	 */
	@Override
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Synchronised on the set so listeners can be added while notifications are in progress.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public boolean removeActionListener(ILiveStreamTranscoderActionNotify listener)
	{
		synchronized (actionListeners)
		{
			return actionListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the listeners under the lock and returns null when there are none, so each notify
	 * method can skip work and then call listeners without holding the lock; a listener that adds
	 * or removes listeners during a callback does not disturb the iteration.
	 */
	private final List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> copy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				copy = new ArrayList<ILiveStreamTranscoderActionNotify>();
				copy.addAll(actionListeners);
			}
		}
		return copy;
	}
	
	/**
	 * Every notify method follows this pattern: take a copy, call each listener in turn, and log
	 * any exception as a warning so one failing listener does not stop the rest from being called.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitStart(this, streamName, transcoderName, appInstance, liveStreamTranscoderItem);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(21 - -44, ""), e);
				}
			}
		}
	}
	
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", -7 - -26), e);
				}
			}
		}
	}

	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onShutdownStart(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(982 / 167, ""), e);
				}
			}
		}
	}

	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onShutdownStop(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 82 + 66), e);
				}
			}
		}
	}

	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onResetStream(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 689 / 222), e);
				}
			}
		}
	}

	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitBeforeLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(830 / 167, ""), e);
				}
			}
		}
	}

	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onInitAfterLoadTemplate(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 58 + 96), e);
				}
			}
		}
	}

	/**
	 * Passes the source video bitrate computed elsewhere to each listener.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onCalculateSourceVideoBitrate(this, bitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 9 * 11), e);
				}
			}
		}
	}

	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onCalculateSourceAudioBitrate(this, bitrate);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(15 * 41, ""), e);
				}
			}
		}
	}

	/**
	 * Fires as a session destination is created, before the per-encoder create, init and setup
	 * events that follow.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination destination)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionDestinationCreate(this, destination);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 32 + 35), e);
				}
			}
		}
	}

	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeCreate(this, encode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(15 * 23, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeCreate(this, encode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(8 + 90, ""), e);
				}
			}
		}
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionDataEncodeCreate(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(51 * 21, ""), e);
				}
			}
		}
	}

	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeInit(this, encode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 77 + 124), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeInit(this, encode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 50 - -50), e);
				}
			}
		}
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode dataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionDataEncodeInit(this, dataEncode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(219 / 37, ""), e);
				}
			}
		}
	}

	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeSetup(this, encode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 51 * 59), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode encode)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeSetup(this, encode);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 452 / 79), e);
				}
			}
		}
	}

	/**
	 * Passes the codec info for an encoder's output to listeners.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode encode, MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoEncodeCodecInfo(this, encode, codecInfoVideo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(-30 - -23, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode encode, MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioEncodeCodecInfo(this, encode, codecInfoAudio);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(61 - -15, ""), e);
				}
			}
		}
	}

	/**
	 * Decode-side codec info is sent without an encoder argument because it describes the incoming
	 * source.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfoVideo)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionVideoDecodeCodecInfo(this, codecInfoVideo);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(2 + 21, ""), e);
				}
			}
		}
	}

	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfoAudio)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onSessionAudioDecodeCodecInfo(this, codecInfoAudio);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(28 - -37, ""), e);
				}
			}
		}
	}

	/**
	 * Register and unregister events carry the stream name group concerned.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.concat(29 * 63, ""), e);
				}
			}
		}
	}

	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for (ILiveStreamTranscoderActionNotify listener : listeners)
			{
				try
				{
					listener.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.insert("", 768 / 189), e);
				}
			}
		}
	}

	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}

	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Asks the session whether it is active for the given session start time.
	 */
	public boolean isTranscoderActive(long sessionStartTime)
	{
		return transcodingSession.isSessionActive(sessionStartTime);
	}

	public IMediaStream getStream() {
		return stream;
	}

	public void setStream(IMediaStream stream) {
		this.stream = stream;
	}

	/**
	 * Read from a property during init; a setter call made before init is overwritten by that
	 * read.
	 */
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}

	public void setAddTranscoderInfoToOnMetadata(
			boolean addTranscoderInfoToOnMetadata) {
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}

	public int getTranscoderType() {
		return transcoderType;
	}

	public void setTranscoderType(int type) {
		this.transcoderType = type;
	}

	/**
	 * Like the metadata flag, this defaults to true and is replaced by a property during init.
	 */
	public boolean isExtractSEIDataFromDecodedStream()
	{
		return extractSEIDataFromDecodedStream;
	}

	public void setExtractSEIDataFromDecodedStream(
			boolean extractSEIDataFromDecodedStream) {
		this.extractSEIDataFromDecodedStream = extractSEIDataFromDecodedStream;
	}
}
