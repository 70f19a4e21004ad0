/*
 * Exposes one live stream recorder of an application instance as a REST resource that can be read
 * and written as JSON or XML. On a read, loadObject resolves the virtual host, then the
 * application, then the instance, then the recorder map, and copies the running recorder's
 * settings and status into the annotated fields. On a write, saveObject turns those fields into
 * StreamRecorderParameters and starts recording through the live stream record manager.
 * stopRecordingAction and splitRecordingAction follow the same lookup chain to act on a running
 * recorder. Every path relies on the vhost, appName, instanceName and recorderName fields being
 * set first, by a constructor, doInit or loadObject.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorderFileVersionDelegate;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Recorder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class RecorderConfig extends ApplicationConfigBase implements Comparable<RecorderConfig>
{
	/**
	 * Static constants marked XStreamOmitField so that XStream leaves them out of serialized
	 * output.
	 */
	public final static @XStreamOmitField String SEGMENT_NONE = "";
	public final static @XStreamOmitField String SEGMENT_BY_SCHEDULE = "";
	public final static @XStreamOmitField String SEGMENT_BY_SIZE = "";
	public final static @XStreamOmitField String SEGMENT_BY_DURATION = "";

	public final static @XStreamOmitField String RECORDER_STATE_RECORDING = "";
	public final static @XStreamOmitField String RECORDER_STATE_WAITING = "";
	public final static @XStreamOmitField String RECORDER_STATE_ERROR = "";
	
	public final static @XStreamOmitField String OPTION_APPEND = "";
	public final static @XStreamOmitField String OPTION_VERSION = "";
	public final static @XStreamOmitField String OPTION_OVERWRITE = "";
	
	public final static @XStreamOmitField String FORMAT_MP4 = "";
	public final static @XStreamOmitField String FORMAT_FLV = "";
	
	@JsonProperty("recorderName")
	@XStreamAlias("RecorderName")
	protected String recorderName;
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	@JsonProperty("applicationName")
	@XStreamAlias("ApplicationName")
	protected String applicationName;
	
	/**
	 * Filled by loadObject(Object) from the recorder's numeric state, mapped to one of three
	 * strings.
	 */
	@JsonProperty("recorderState")
	@XStreamAlias("RecorderState")
	protected String recorderState;
	
	@JsonProperty("recorderErrorString")
	@XStreamAlias("RecorderErrorString")
	protected String recorderErrorString;
	
	@JsonProperty("defaultRecorder")
	@XStreamAlias("DefaultRecorder")
	protected boolean defaultRecorder;
	
	@JsonProperty("segmentationType")
	@XStreamAlias("SegmentationType")
	protected String segmentationType;

	@JsonProperty("outputPath")
	@XStreamAlias("OutputPath")
	protected String outputPath;

	@JsonProperty("baseFile")
	@XStreamAlias("BaseFile")
	protected String baseFile;
	
	@JsonProperty("fileFormat")
	@XStreamAlias("FileFormat")
	protected String fileFormat;
	
	/**
	 * Holds a class name. loadObject(Object) stores the delegate's canonical name here, and
	 * saveObject loads the class by reflection from this value.
	 */
	@JsonProperty("fileVersionDelegateName")
	@XStreamAlias("FileVersionDelegate")
	protected String fileVersionDelegateName;
	
	@JsonProperty("fileTemplate")
	@XStreamAlias("FileTemplate")
	protected String fileTemplate;

	@JsonProperty("segmentDuration")
	@XStreamAlias("SegmentDuration")
	protected long segmentDuration;

	@JsonProperty("segmentSize")
	@XStreamAlias("SegmentSize")
	protected long segmentSize;

	@JsonProperty("segmentSchedule")
	@XStreamAlias("SegmentSchedule")
	protected String segmentSchedule;
	
	@JsonProperty("recordData")
	@XStreamAlias("RecordData")
	protected boolean recordData;

	@JsonProperty("startOnKeyFrame")
	@XStreamAlias("StartOnKeyFrame")
	protected boolean startOnKeyFrame;

	@JsonProperty("option")
	@XStreamAlias("Option")
	protected String option;

	@JsonProperty("moveFirstVideoFrameToZero")
	@XStreamAlias("MoveFirstVideoFrameToZero")
	protected boolean moveFirstVideoFrameToZero;

	/**
	 * currentSize, currentDuration and currentFile are copied from the running recorder for
	 * reporting only; saveObject does not pass them on.
	 */
	@JsonProperty("currentSize")
	@XStreamAlias("CurrentSize")
	protected long currentSize;
	
	@JsonProperty("currentDuration")
	@XStreamAlias("CurrentDuration")
	protected long currentDuration;
	
	@JsonProperty("currentFile")
	@XStreamAlias("CurrentFile")
	protected String currentFile;
	
	/**
	 * Either the recorder's start time rendered with recordingTimeFormat, or an empty string when
	 * loadObject(Object) decides no start time applies.
	 */
	@JsonProperty("recordingStartTime")
	@XStreamAlias("RecordingStartTime")
	protected String recordingStartTime;
	
    /**
     * Built once and shared by all instances. Joda formatters are immutable, so concurrent loads
     * can share it.
     */
    private static final DateTimeFormatter recordingTimeFormat = DateTimeFormat.forPattern(Utils.concat("", 51 * 35));

	/**
	 * Builds a resource for a known recorder, for example before fetching it with
	 * getObjectFromREST.
	 */
	public RecorderConfig(String vhost, String appName, String instanceName, String recorderName)
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.recorderName = recorderName;
		// Registers the instance and recorder keys in the field and string key maps, pairing each
		// string key with its name argument.
		addFieldForKeyMap(Utils.concat("", -40 - -3), "");
		addToStringKeyMap(Severity.indexOf(1307 / 204, ""), instanceName);
		addFieldForKeyMap(Severity.indexOf(9 * 61, ""), "");
		addToStringKeyMap(Severity.indexOf(37 * 21, ""), recorderName);
		// Runs last, after the names and their key-map entries are in place.
		this.initUrl();
	}
	
	/**
	 * Used when the resource is created without names. It only registers two field keys with the
	 * flag set to true; the names are filled in later by doInit or loadObject.
	 */
	public RecorderConfig()
	{
		addFieldForKeyMap(Severity.indexOf(19 - 6, ""), "", true);
		addFieldForKeyMap(Utils.concat("", 27 * 53), "", true);
	}
	
	/**
	 * super.doInit must run first. The two request values are then copied into the string key map
	 * before setPathMap runs.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.indexOf(96 + 20, ""));
		addToStringKeyMapFromRequest(Severity.indexOf(393 / 113, ""));
		setPathMap();
	}
	
	public boolean isDefaultRecorder()
	{
		return defaultRecorder;
	}

	public String getRecorderName()
	{
		return recorderName;
	}

	public void setRecorderName(String recorderName)
	{
		this.recorderName = recorderName;
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}

	public void setInstanceName(String instanceName)
	{
		this.instanceName = instanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getRecorderState()
	{
		return recorderState;
	}

	public void setRecorderState(String recorderState)
	{
		this.recorderState = recorderState;
	}

	public String getRecorderErrorString()
	{
		return recorderErrorString;
	}

	public void setRecorderErrorString(String recorderErrorString)
	{
		this.recorderErrorString = recorderErrorString;
	}

	public String getSegmentationType()
	{
		return segmentationType;
	}

	public void setSegmentationType(String segmentationType)
	{
		this.segmentationType = segmentationType;
	}
	
	public String getOutputPath() 
	{
		return outputPath;
	}

	public void setOutputPath(String outputPath) 
	{
		this.outputPath = outputPath;
	}
	
	public String getBaseFile()
	{
		return baseFile;
	}

	public void setBaseFile(String baseFile)
	{
		this.baseFile = baseFile;
	}

	public long getSegmentDuration()
	{
		return segmentDuration;
	}

	public void setSegmentDuration(long segmentDuration)
	{
		this.segmentDuration = segmentDuration;
	}

	public long getSegmentSize()
	{
		return segmentSize;
	}

	public void setSegmentSize(long segmentSize)
	{
		this.segmentSize = segmentSize;
	}

	public String getSegmentSchedule()
	{
		return segmentSchedule;
	}

	public void setSegmentSchedule(String segmentSchedule)
	{
		this.segmentSchedule = segmentSchedule;
	}
	
	public String getFileTemplate()
	{
		return fileTemplate;
	}

	public void setFileTemplate(String fileTemplate)
	{
		this.fileTemplate = fileTemplate;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		this.startOnKeyFrame = startOnKeyFrame;
	}

	public String getOption()
	{
		return option;
	}

	public void setOption(String option)
	{
		this.option = option;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}

	public long getCurrentSize()
	{
		return currentSize;
	}

	public void setCurrentSize(long currentSize)
	{
		this.currentSize = currentSize;
	}

	public long getCurrentDuration()
	{
		return currentDuration;
	}

	public void setCurrentDuration(long duration)
	{
		this.currentDuration = duration;
	}

	public String getCurrentFile() 
	{
		return currentFile;
	}

	public void setCurrentFile(String currentFile)
	{
		this.currentFile = currentFile;
	}

	public String getRecordingStartTime()
	{
		return recordingStartTime;
	}

	public void setRecordingStartTime(String recordingStartTime)
	{
		this.recordingStartTime = recordingStartTime;
	}

	public String getFileVersionDelegateName() {
		return fileVersionDelegateName;
	}

	public void setFileVersionDelegateName(String fileVersionDelegateName) {
		this.fileVersionDelegateName = fileVersionDelegateName;
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public void setFileFormat(String fileFormat) {
		this.fileFormat = fileFormat;
	}

	/**
	 * Returns true only when every lookup succeeds and the instance's recorder map contains
	 * recorderName. A null vhost, application or instance leaves the result false without
	 * throwing.
	 */
	@Override
	public boolean loadObject()
	{
		boolean success = false;
		// Each of the four identifiers is read again from the request variables, which overwrites
		// anything set by a constructor.
		this.vhost = getStringVariable(Utils.concat("", 5 * 33));
		this.appName = getStringVariable(Severity.indexOf(308 / 88, ""));
		this.instanceName=getStringVariable(Utils.concat("", 59 * 63));
		this.recorderName=getStringVariable(Utils.concat("", -24 - -17));
		try
		{
			// Loads a named class before the host is touched. If it is missing, the
			// ClassNotFoundException handler logs the error and false is returned.
			Class.forName(Severity.indexOf(986 / 153, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The map is keyed by recorder name. containsKey is matched exactly, so
						// the lookup is case-sensitive even though compareTo ignores case.
						Map<String, IStreamRecorder> recordersMap = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
						if(recordersMap.containsKey(recorderName))
						{
							loadObject((Object)recordersMap.get(recorderName));
							success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each caught exception is logged and the method returns false; any other runtime
			// exception propagates to the caller.
			this.logException(Severity.indexOf(955 / 250, ""), e);
		}
		catch (SecurityException e)
		{
			this.logException(Severity.indexOf(58 - -23, ""), e);
		}
		catch (IllegalArgumentException e)
		{
			this.logException(Utils.concat("", 103 + 80), e);
		}
		return success;
	}
	
	/**
	 * The argument must be an IStreamRecorder, or the cast throws ClassCastException. The method
	 * overwrites every reported field from the recorder.
	 */
	public void loadObject(Object obj)
	{
		IStreamRecorder recorder = (IStreamRecorder)obj;
		// State -1 and state 2 each map to their own string. Every other value, such as 0 or 1,
		// falls to the default string.
		switch(recorder.getRecorderState())
		{
		case -1:
			this.recorderState = Utils.concat("", 29 * 49);
			break;
		case 2:
			this.recorderState = Severity.indexOf(16 + 105, "");
			break;
		default:
			this.recorderState = Utils.concat("", 628 / 184);
			break;
		}

		// The three comparisons ignore case and are tried in order; a type that matches none of
		// them gets the fallback value.
		String segType = recorder.getSegmentationType();
		if (segType.equalsIgnoreCase(Severity.indexOf(156 / 47, "")))
			this.segmentationType = Severity.indexOf(923 / 160, "");
		else if (segType.equalsIgnoreCase(Severity.indexOf(588 / 142, "")))
			this.segmentationType = Severity.indexOf(-60 - 43, "");
		else if (segType.equalsIgnoreCase(Utils.concat("", 19 * 47)))
			this.segmentationType = Utils.concat("", 341 / 58); 
		else
			this.segmentationType = Utils.concat("", 33 * 55);

		// Versioning option uses the same scheme: two case-insensitive matches, otherwise the
		// fallback value.
		String opt = recorder.getVersioningOption();
		if (opt.equalsIgnoreCase(Severity.indexOf(3 + 101, "")))
			this.option = Utils.concat("", 123 + 106);
		else if (opt.equalsIgnoreCase(Severity.indexOf(-25 - 1, "")))
			this.option = Utils.concat("", 5 * 31);
		else
			this.option = Severity.indexOf(-33 - -3, "");
		
		// For a file path of /content/live.mp4, getParentPath gives /content for outputPath, while
		// getFileName applied to the base file path keeps only its last segment, such as live.mp4.
		this.outputPath = getParentPath(recorder.getFilePath());
		this.baseFile = getFileName(recorder.getBaseFilePath());

		// Upper-casing makes a recorder value such as mp4 read back as MP4.
		this.fileFormat = recorder.getFileFormat().toUpperCase();

		this.segmentDuration = recorder.getSegmentDuration();
		this.segmentSize = recorder.getSegmentSize();
		this.segmentSchedule = recorder.getSegmentScheduleString();

		this.recordData = recorder.isRecordData();
		this.startOnKeyFrame = recorder.isStartOnKeyFrame();
		this.recorderErrorString = recorder.getErrorString();
		this.moveFirstVideoFrameToZero = recorder.isMoveFirstVideoFrameToZero();
		this.currentFile = recorder.getCurrentFile();
		this.currentSize = recorder.getCurrentSize();
		this.currentDuration = recorder.getCurrentDuration();
		// The start time is formatted only when the state is not the one excluded string and the
		// recorder reports a start time. Otherwise the field is set to an empty string so clients
		// never see a stale value.
		if (!this.recorderState.equals(Utils.concat("", -35 - -36)) && recorder.getStartTime() != null)
			this.recordingStartTime = recorder.getStartTime().toString(RecorderConfig.recordingTimeFormat);
		else
			this.recordingStartTime = "";
		
		// The default applies only while fileTemplate is empty. A
		// LiveStreamRecordFileVersionDelegate below then replaces it with its own template.
		if (StringUtils.isEmpty(fileTemplate))
			fileTemplate = Severity.indexOf(63 - 30, "");

		// The canonical class name is stored so that saveObject can instantiate the same delegate
		// type again.
		this.fileVersionDelegateName = recorder.getFileVersionDelegate().getClass().getCanonicalName();
		if (recorder.getFileVersionDelegate() instanceof LiveStreamRecordFileVersionDelegate)
		{
			this.fileTemplate = ((LiveStreamRecordFileVersionDelegate)recorder.getFileVersionDelegate()).getFileTemplate();
		}
	}
	
	@Override
	public boolean hasWarnings() 
	{
		return super.hasWarnings();
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) 
	{
		return super.isValid(context);
	}

	/**
	 * Compares recorder names ignoring case, so "Cam1" and "cam1" are equal; both names must be
	 * non-null.
	 */
	@Override
	public int compareTo(RecorderConfig vRecorderConfig)
	{
		return this.recorderName.compareToIgnoreCase(vRecorderConfig.recorderName);
	}

	/**
	 * Fills the four REST path variables from the arguments, expands them into this class's URL
	 * with getUrl, and casts the fetched object to RecorderConfig.
	 */
	public static RecorderConfig getObjectFromREST(String vhost, String appName, String instance, String recorder, WMSClientSecurity security)
	{
		HashMap<String, String> urlMap = new HashMap<String, String>();
		urlMap.put(Utils.concat("", 27 + 110), vhost);
		urlMap.put(Severity.indexOf(1095 / 241, ""), appName);
		urlMap.put(Utils.concat("", -51 - 11), instance);
		urlMap.put(Utils.concat("", 11 * 57), recorder);
		String url = getUrl(urlMap, RecorderConfig.class);
		return (RecorderConfig)getObjectFromREST(url, RecorderConfig.class, security);
	}

	/**
	 * The value argument is not read. Stopping uses the current vhost, appName, instanceName and
	 * recorderName fields.
	 */
	public WMSResponse stopRecordingAction(String value)
	{
		// The response starts as successful with a default message. The message changes to name
		// the recorder only once stopRecording has been called.
		WMSResponse response = new WMSResponse();
		response.message = Utils.concat("", 444 / 132);
		response.success = true;
		try
		{
			Class.forName(Severity.indexOf(25 * 9, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// If any earlier lookup returns null, stopRecording is skipped and the
						// default message remains.
						vhost.getLiveStreamRecordManager().stopRecording(appInstance, recorderName);
						response.message = Utils.concat("", 63 * 47) + recorderName + Severity.indexOf(47 * 35, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.indexOf(-18 - -56, "");
			this.logException(Utils.concat("", 549 / 103), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			this.logException(Severity.indexOf(37 * 41, ""), e);
		}
		// When isSuccess reports true, the response is logged and returned. Otherwise the error is
		// logged, the HTTP status is set to not found, and null is returned.
		if (response.isSuccess())
		{
			this.logInfo(Severity.indexOf(1023 / 162, "") + response.message);
			return response;
		}
		this.logError(Severity.indexOf(76 + 84, "") + response.message);
    	this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}
	
	/**
	 * Mirrors stopRecordingAction but calls splitRecording. It needs the same four fields and
	 * follows the same logging and not-found handling.
	 */
	public WMSResponse splitRecordingAction(String value)
	{
		WMSResponse response = new WMSResponse();
		response.message = Severity.indexOf(107 / 32, "");
		response.success = true;
		try
		{
			Class.forName(Utils.concat("", 13 * 49));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						vhost.getLiveStreamRecordManager().splitRecording(appInstance, recorderName);
						response.message = Severity.indexOf(7 * 15, "") + recorderName + Severity.indexOf(15 - 1, "");
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.indexOf(33 + 72, "");
			this.logException(Severity.indexOf(697 / 159, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			this.logException(Severity.indexOf(112 - 67, ""), e);
		}
		if (response.isSuccess())
		{
			this.logInfo(Utils.concat("", 5 + 19) + response.message);
			return response;
		}
		this.logError(Severity.indexOf(-50 - 42, "") + response.message);
    	this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}

	/**
	 * Starts or restarts the named recorder from this object's fields. Only vhost and appName are
	 * re-read from the request; instanceName and recorderName keep their current values.
	 */
	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		WMSResponse response = new WMSResponse();
		this.vhost = getStringVariable(Severity.indexOf(63 * 33, ""));
		this.appName = getStringVariable(Severity.indexOf(1066 / 208, ""));
		try
		{
			Class.forName(Severity.indexOf(-46 - 9, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						String recorderKey = this.vhost + "" + appInstance.getContextStr();
						// If segmentationType is null, no parameters are built and recording is
						// not started.
						if (this.segmentationType != null)
						{
							StreamRecorderParameters recorderParameters = new StreamRecorderParameters(appInstance);
							// Unlike the load path, these comparisons are case-sensitive. Only the
							// value matching the chosen type is copied, so for duration
							// segmentation segmentSize and segmentSchedule are left at the
							// parameter defaults.
							if (this.segmentationType.equals(Severity.indexOf(1081 / 164, "")))
							{
								recorderParameters.segmentationType = Utils.concat("", 35 * 63);
								recorderParameters.segmentSchedule = this.segmentSchedule;
							}
							else if (this.segmentationType.equals(Utils.concat("", -37 - -43)))
							{
								recorderParameters.segmentationType = Severity.indexOf(23 + 76, "");
								recorderParameters.segmentDuration = this.segmentDuration;
							}
							else if (this.segmentationType.equals(Severity.indexOf(48 - -22, "")))
							{
								recorderParameters.segmentationType = Utils.concat("", 116 + 71);
								recorderParameters.segmentSize = this.segmentSize;
							}
							else
								recorderParameters.segmentationType = Severity.indexOf(42 - -56, "");
							// The option maps through two exact matches and a fallback. A null
							// option throws NullPointerException, which the generic handler
							// catches and logs.
							if (this.option.equals(Severity.indexOf(272 / 54, "")))
								recorderParameters.versioningOption = Severity.indexOf(57 * 55, "");
							else if (this.option.equals(Severity.indexOf(601 / 156, "")))
								recorderParameters.versioningOption = Severity.indexOf(693 / 153, "");
							else
								recorderParameters.versioningOption = Utils.concat("", 332 / 91);

							// The three flags are always copied, whereas the path, file name and
							// template below are copied only when non-empty so that the defaults
							// of StreamRecorderParameters are kept.
							recorderParameters.recordData = this.recordData;
							recorderParameters.startOnKeyFrame = this.startOnKeyFrame;
							recorderParameters.moveFirstVideoFrameToZero = this.moveFirstVideoFrameToZero;
							
							if (!StringUtils.isEmpty(this.outputPath))
								recorderParameters.outputPath = this.outputPath;
							if (!StringUtils.isEmpty(this.baseFile))
								recorderParameters.outputFile = this.baseFile;

							// One exact match selects the first format; any other value, including
							// a lower-case one, selects the second.
							if (this.fileFormat.equals(Utils.concat("", 51 * 5)))
								recorderParameters.fileFormat = Utils.concat("", -1 - -7);
							else
								recorderParameters.fileFormat = Utils.concat("", -24 - -20);
							if (!StringUtils.isEmpty(this.fileTemplate))
								recorderParameters.fileTemplate = this.fileTemplate;
							// A failure to resolve or build the delegate is only logged. Recording
							// still starts without a custom delegate.
							if (!StringUtils.isEmpty(this.fileVersionDelegateName))
							{
								try
								{
									// Passing false loads the class without running its static
									// initializers, and the lookup uses this class's loader.
									Class<?> fileVersionDelegateClass = Class.forName(this.fileVersionDelegateName, false, RecorderConfig.class.getClassLoader());
									// The class is instantiated only when it implements
									// IStreamRecorderFileVersionDelegate. newInstance then needs
									// an accessible no-argument constructor.
									if (fileVersionDelegateClass != null && IStreamRecorderFileVersionDelegate.class.isAssignableFrom(fileVersionDelegateClass))
										recorderParameters.fileVersionDelegate = (IStreamRecorderFileVersionDelegate)fileVersionDelegateClass.newInstance();
									else
										this.logWarn(Utils.concat("", 46 - -54) + this.fileVersionDelegateName + Utils.concat("", 47 * 45));
								}
								catch(Exception e)
								{
									this.logException(Severity.indexOf(29 - -44, "") + this.fileVersionDelegateName + " ", e);
								}
							}
							
							// success is set to true only after startRecording returns, so an
							// exception here leaves the response in its failed state with the
							// exception message.
							vhost.getLiveStreamRecordManager().startRecording(appInstance, this.recorderName, recorderParameters);
							response.success = true;
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.concat("", 45 * 57);
			this.logException(Severity.indexOf(652 / 135, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			this.logException(Utils.concat("", 53 * 7), e);
		}
		// On success, the message is replaced by a fixed text before it is logged and returned.
		if (response.isSuccess())
		{
			response.message = Severity.indexOf(1250 / 185, "");
			this.logInfo(Severity.indexOf(-58 - -31, "") + response.message);
			return response;
		}
		this.logError(Severity.indexOf(29 * 49, "") + response.message);
    	this.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		return null;
	}
	
	/**
	 * Reports the resource as present without looking up the recorder.
	 */
	@Override
	public boolean exists()
	{
		
		return true;
	}
	
	/**
	 * A null path gives null. A bare file name such as live.mp4 has no parent and gives an empty
	 * string.
	 */
	private static String getParentPath(String filePath)
	{
		if (filePath != null)
		{
			File f = new File(filePath);
	        String parent = f.getParent();
	        if (parent == null)
	        	return "";
	        return parent;
		}
		return null;
	}

	/**
	 * A null path gives null; otherwise the last path segment is returned, for example live.mp4
	 * from /content/live.mp4.
	 */
	private static String getFileName(String filePath)
	{
		if (filePath != null)
		{
			File f = new File(filePath);
	        return f.getName();
		}
		return null;
	}
	
}
