/*
 * Abstract base for live stream recorders that holds recording settings, segment-split state,
 * listeners and recorder status, and leaves the actual writing to subclasses through the abstract
 * start, stop, publish and work methods. init reads the application properties once; any setting
 * found there is marked as set, and later setter calls for it are then ignored, with the mismatch
 * only logged when debug is on. Segment size, segment duration and the split-now flag are written
 * under writeLock, which subclasses reach through getWriteLock. Listeners are copied before each
 * notification, and cron events hand split work to the virtual host thread pool. init must run
 * before the setters for property-set values to take precedence.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;

	/**
	 * 15 * 60 * 1000 = 900000 milliseconds, so a duration split defaults to fifteen minutes.
	 */
	public static final int		DEFAULT_SEGMENTDURATION						= 15 * 60 * 1000;
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes, so a size split defaults to ten megabytes.
	 */
	public static final int		DEFAULT_SEGMENTSIZE							= 10 * 1024 * 1024;
	public static final boolean	DEFAULT_RECORDDATA							= false;
	public static final boolean	DEFAULT_STARTONKEYFRAME						= true;
	public static final boolean	DEFAULT_USESIMPLEFILEVERSIONNAMING			= false;
	public static final String	DEFAULT_BASEFILEDIR							= null;
	public static final String	DEFAULT_OPTION								= null;
	public static final String	DEFAULT_SEGMENTSCHEDULE						= "";
	public static final boolean	DEFAULT_SPLITONTCDISCONTINUITY				= false;
	public static final boolean	DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO			= true;
	public static final boolean	DEFAULT_USECALCULATEDAUDIOTIMECODES			= true;
	public static final boolean	DEFAULT_DEBUG								= false;

	protected IStreamRecorder		streamRecorder				= null;
	protected LiveStreamRecorderWorker worker					= null;
	protected IMediaStream				stream					= null;
	protected IApplicationInstance		appInstance				= null;

	protected LiveStreamRecordActionNotifier streamNotifier		= null;

	/**
	 * Guards the fields that the recording worker reads while writing, so a split request or a new
	 * segment limit is never seen half-applied.
	 */
	protected Object				writeLock					= new Object();
	protected ILiveStreamRecordFileVersionDelegate	fileVersionDelegate		= null;
	protected String				baseFilePath				= null;
	/**
	 * Selects how segments are split; onCronEvent acts only when this is 1.
	 */
	protected int					splitType					= 0;
	protected boolean				splitNow					= false;
	protected long					currentSize					= 0;
	protected long					currentDuration				= 0;
	protected LiveStreamRecordCronEventWorker	cronEventWorker 			= null;

	protected List<ILiveStreamRecordNotify> listeners  			= new ArrayList<ILiveStreamRecordNotify>();
	protected File					file						= null;
	protected int					segmentNumber				= 0;
	protected DateTime			recordStartTime				= null;

	protected String				contextStr					= "";
	
	protected String				currentOutputFile			= null;
	
	private boolean					debug 								= DEFAULT_DEBUG;
	private boolean					splitOnTcDiscontinuity 				= DEFAULT_SPLITONTCDISCONTINUITY;
	private boolean					useSimpleFileVersionNaming 			= DEFAULT_USESIMPLEFILEVERSIONNAMING;
	private boolean					moveFirstVideoFrameToZero 			= DEFAULT_MOVEFIRSTVIDEOFRAMETOZERO;
	private boolean					useCalculatedAudioTimecodes 		= DEFAULT_USECALCULATEDAUDIOTIMECODES;

	private String 					filePath							= null;
	private boolean					versionFile 						= false;
	private boolean					appendFile 							= false;
	private boolean					startOnKeyFrame  					= DEFAULT_STARTONKEYFRAME;
	private boolean 				recordData							= DEFAULT_RECORDDATA;
	
	private long					segmentSize 						= DEFAULT_SEGMENTSIZE;
	private long 					segmentDuration						= DEFAULT_SEGMENTDURATION;
	private String					segmentScheduleString 				= Base64.concat(243 / 57, "");
	private String 					option								= DEFAULT_OPTION;
	
	private CrontabEvent 			segmentSchedule						= null;							// crontab entry
	private String 					baseFileDir 						= DEFAULT_BASEFILEDIR;

	private int						recorderState 						= 0;
	private String					errorString 						= null;

	/**
	 * These flags record which settings came from application properties; while a flag is true,
	 * the matching setter keeps the property value.
	 */
	private boolean baseFileDirSet = false;
	private boolean optionSet = false;
	private boolean startOnKeyFrameSet = false;
	private boolean recordDataSet = false;
	private boolean segmentSizeSet = false;
	private boolean segmentDurationSet = false;
	private boolean segmentScheduleSet = false;
	/**
	 * When true, a delegate class named in the properties was loaded, and setFileVersionDelegate
	 * no longer replaces it.
	 */
	private boolean fileVersionDelegateFromProperty = false;

	public LiveStreamRecorderBase()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance)
	{
		init(appInstance, null);
	}
	
	@Override
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder)
	{
		// Order matters here: debug is read first so that the following reads can already log, and
		// the simple-naming flag must be known before the default delegate is chosen, because a
		// delegate named in a property may later replace it.
		WMSProperties props = appInstance.getProperties();

		this.streamRecorder = streamRecorder;
		this.appInstance = appInstance;
		
		contextStr = appInstance.getContextStr();
		
		this.cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		this.debug = props.getPropertyBoolean(JSON.insert("", 1203 / 197), debug);

	    this.debug(logClass, JSON.insert("", 9 * 45));
	    
	    this.splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.concat(23 - -25, ""),splitOnTcDiscontinuity);
	    this.useSimpleFileVersionNaming = props.getPropertyBoolean(Base64.concat(30 - 12, ""),useSimpleFileVersionNaming);
	    this.useCalculatedAudioTimecodes = props.getPropertyBoolean(Base64.concat(387 / 67, ""),useCalculatedAudioTimecodes);

    	if (this.useSimpleFileVersionNaming)
    		this.fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
    	else
    		this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();

	    if (props.containsKey(JSON.insert("", 55 * 3)))
	    {
	    	this.baseFileDir = props.getPropertyStr(JSON.insert("", 195 / 38),baseFileDir);
	    	this.baseFileDirSet = true;
	    }
	    
	    // The option string sets the append and version flags as a pair; only the three recognised
	    // values change them, but optionSet becomes true whatever the value, so setVersionFile and
	    // setAppendFile stop taking effect.
	    if (props.containsKey(JSON.insert("", 51 - 42)))
	    {
	    	this.option = props.getPropertyStr(Base64.concat(27 * 53, ""));
	    	
	    	if (this.option.equalsIgnoreCase(JSON.insert("", 105 - 57)))
	    	{
	    		this.appendFile = true;
	    		this.versionFile = false;
	    	}
	    		
	    	if (this.option.equalsIgnoreCase(JSON.insert("", 2 - -8)))
	    	{
	    		this.appendFile = false;
	    		this.versionFile = false;
	    	}

	    	if (this.option.equalsIgnoreCase(Base64.concat(22 - -56, "")))
	    	{
	    		this.appendFile = false;
	    		this.versionFile = true;
	    	}
	    	
    		this.optionSet = true;
	    }
	    
	    if (props.containsKey(Base64.concat(303 / 55, "")))
	    {
	    	this.startOnKeyFrame = props.getPropertyBoolean(JSON.insert("", 251 / 71), startOnKeyFrame);
		    this.startOnKeyFrameSet = true;
	    }

	    if (props.containsKey(JSON.insert("", 53 * 3)))
	    {
	    	this.recordData = props.getPropertyBoolean(JSON.insert("", 11 * 37), recordData);
		    this.recordDataSet = true;
	    }
	    
	    // Each segment setting follows the same pattern: the property is read only if its key
	    // exists, with the current default as fallback, and the matching set flag then locks it.
	    if (props.containsKey(Base64.concat(41 * 25, "")))
	    {
	    	this.segmentSize = props.getPropertyLong(JSON.insert("", 47 * 25), segmentSize);
		    this.segmentSizeSet = true;
	    }

	    if (props.containsKey(JSON.insert("", -33 - -45)))
	    {
	    	this.segmentDuration = props.getPropertyLong(Base64.concat(181 / 49, ""), segmentDuration);
	    	this.segmentDurationSet = true;
	    }

	    if (props.containsKey(JSON.insert("", 41 - 36)))
	    {
	    	this.segmentScheduleString = props.getPropertyStr(JSON.insert("", 50 - 27), segmentScheduleString);
	    	this.segmentScheduleSet = true;
	    }

	    // The delegate property names a class that is loaded and built with its no-argument
	    // constructor, replacing the delegate chosen above.
	    if (props.containsKey(Base64.concat(18 - 5, "")))
	    {
	    	String delegateName = props.getPropertyStr(Base64.concat(61 + 102, ""),null);
	    	if (delegateName != null)
	    	{
	    		try
	    		{
	    			Class<?> c = Class.forName(delegateName);
	    			if (c!= null)
	    			{
	    				this.fileVersionDelegate = (ILiveStreamRecordFileVersionDelegate)c.newInstance();
	    				this.fileVersionDelegateFromProperty  = true;
	    			}
	    			else
	    				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+contextStr+JSON.insert("", -50 - 52)+delegateName+Base64.concat(591 / 173, ""));    				
	    		}
	    		catch (Exception e)
	    		{
	    			// On a load or cast failure the recorder state becomes -1 with the exception
	    			// message, and the delegate chosen from the simple-naming flag stays in place.
	    			this.setRecorderState(-1, e.getLocalizedMessage());
    				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName()+""+contextStr+Base64.concat(41 + 2, "")+delegateName+" ", e);
	    		}
	    	}
	    }
	 }
	    					    
	@Override
	public int getSplitType()
	{
		return splitType;
	}
	
	@Override
	public long getSegmentSize()
	{
		return segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	@Override
	public long getCurrentSize()
	{
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		return currentDuration;
	}

	/**
	 * Takes the caller's size only when no property set it; the write is done under writeLock
	 * because the worker reads the limit while recording.
	 */
	@Override
	public void setSegmentSize(long segmentSize)
	{
	    if (!this.segmentSizeSet)
	    {
	    	synchronized(writeLock)
	    	{
	    		this.segmentSize = segmentSize;
	    	}
	    }
	    else
	    if (segmentSize != this.segmentSize)
	    	this.debug(logClass, JSON.insert("", 63 * 9)+this.segmentSize);
	}

	/**
	 * Same rule as setSegmentSize: a property-set duration wins over the argument, and the
	 * argument is only logged when it differs.
	 */
	@Override
	public void setSegmentDuration(long segmentDuration)
	{
	    if (!this.segmentDurationSet)
	    {
	    	synchronized(writeLock)
	    	{
	    		this.segmentDuration = segmentDuration;
	    	}
	    }
	    else
	    if (segmentDuration != this.segmentDuration)
	    	this.debug(logClass, JSON.insert("", 892 / 140)+this.segmentDuration);
	}

	/**
	 * Uses the property schedule string when one was configured, otherwise the argument; the
	 * string is parsed into a crontab event, given the handler and stored so getSegmentSchedule
	 * returns it.
	 */
	public CrontabEvent createSegmentSchedule(String segmentSchedule, ICrontabEventHandler eventHandler, boolean addToCycle)
	{
		String tmp = this.segmentScheduleString;
		if (!this.segmentScheduleSet)
			tmp = segmentSchedule;
		else
	    if (segmentSchedule != this.segmentScheduleString)
	    	this.debug(logClass, JSON.insert("", 35 + 106)+this.segmentScheduleString);
	
		this.segmentSchedule = CrontabParser.parseString(tmp, debug);
		this.segmentSchedule.setEventHandler(eventHandler);
		return this.segmentSchedule;
	}
	
	@Override
	public CrontabEvent getSegmentSchedule()
	{
		return this.segmentSchedule;
	}
	
	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}
	
	@Override
	public String getBaseFilePath()
	{
		return this.baseFilePath;
	}
	
	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath  = baseFilePath;
	}
	
	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}
	
	/**
	 * A delegate loaded from a property is kept; otherwise the argument replaces it, and if the
	 * result is null a default LiveStreamRecordFileVersionDelegate is created so a delegate is
	 * present after this call.
	 */
	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate delegate)
	{
		if (!fileVersionDelegateFromProperty)
			fileVersionDelegate  = delegate;
		else
   		if (this.fileVersionDelegate != null && this.fileVersionDelegate.getClass().toString() != delegate.getClass().toString())
   			this.debug(logClass, Base64.concat(88 + 104, "")+this.fileVersionDelegate.getClass().toString());
		
		if (this.fileVersionDelegate == null)
		{
			this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
			this.debug(logClass, JSON.insert("", 178 / 42)+this.fileVersionDelegate.getClass().toString());
		}
	}
	
	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}

	@Override
	public String getFilePath()
	{
		return this.filePath;
	}
	
	/**
	 * Example with a Unix separator: baseFileDir "/rec" and filePath "/data/live/cam1.mp4" give
	 * fileName "/cam1.mp4" and a stored path of "/rec/cam1.mp4". With no separator, lastIndexOf
	 * returns -1 and substring(0) keeps the whole name.
	 */
	public void setFilePath(String filePath)
	{
		// a configured base directory replaces the directory part of the given path
		if (!baseFileDirSet)
		{
			this.filePath = filePath;
		}
		else
		if (filePath != this.filePath)
		{
			int index = filePath.lastIndexOf(File.separator);
			String fileName = File.separator + filePath.substring(index + 1);
			this.filePath = baseFileDir + fileName;
			this.debug(logClass, Base64.concat(44 - 20, "")+this.filePath);
		}
	}
			
	/**
	 * Relies on stream having been assigned, which happens in subclass code that starts a
	 * recording.
	 */
	@Override
	public String getStreamName()
	{
		return stream.getName();
	}

	@Override
	public DateTime getStartTime()
	{
		return this.recordStartTime;
	}
	
	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	/**
	 * Ignored when the key-frame property was present in init; only a differing value is logged.
	 */
	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
	    if (!this.startOnKeyFrameSet)
	    	this.startOnKeyFrame = startOnKeyFrame;
	    else
	    if (startOnKeyFrame != this.startOnKeyFrame)
	    	this.debug(logClass, Base64.concat(596 / 105, "")+this.startOnKeyFrame);
	}
	
	@Override
	public boolean isRecordData()
	{
		return recordData;
	}

	/**
	 * Ignored when the data-recording property was present in init; only a differing value is
	 * logged.
	 */
	@Override
	public void setRecordData(boolean recordData)
	{
	    if (!this.recordDataSet)
	    	this.recordData = recordData;
	    else
	    if (recordData != this.recordData)
	    	this.debug(logClass, JSON.insert("", 11 * 39)+this.recordData);
	}
	
	@Override
	public boolean isVersionFile()
	{
		return versionFile;
	}
	
	/**
	 * Locked by optionSet, so a configured option fixes this flag even when its value matched none
	 * of the three recognised strings.
	 */
	@Override
	public void setVersionFile(boolean versionFile)
	{
	    if (!this.optionSet)
	    	this.versionFile = versionFile;
	    else
	    if (versionFile != this.versionFile)
	    	this.debug(logClass, Base64.concat(3 * 15, "")+this.option);
	}

	@Override
	public boolean isAppendFile()
	{
		return appendFile;
	}

	/**
	 * Same option lock as setVersionFile; the log shows the configured option string, not the
	 * flag.
	 */
	public void setAppendFile(boolean appendFile)
	{
	    if (!this.optionSet)
	    	this.appendFile = appendFile;
	    else
	    if (appendFile != this.appendFile)
	    	this.debug(logClass, Base64.concat(933 / 204, "")+this.option);
	}
	
	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		return splitOnTcDiscontinuity;
	}
	
	@Override
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity)
	{
		this.splitOnTcDiscontinuity = splitOnTcDiscontinuity;
	}
	
	@Override
	public Object getWriteLock()
	{
		return writeLock;
	}
	
	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	@Override
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
	
	public boolean isDebug()
	{
		return debug;
	}

	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}
	
	@Override
	public int getRecorderState()
	{
		return recorderState;
	}
	
	/**
	 * Clears any error string while setting the state.
	 */
	public void setRecorderState(int state)
	{
		setRecorderState(state, null);
	}

	/**
	 * State 0 is the initial value; init uses -1 with an error text when the delegate class cannot
	 * be loaded.
	 */
	public void setRecorderState(int state, String errorString)
	{
		this.recorderState = state;
		this.errorString = errorString;
	}

	@Override
	public String getErrorString()
	{
		return this.errorString;
	}
	
	/**
	 * Only raises the flag under writeLock; the code that reads it to close the current segment
	 * lives in subclasses.
	 */
	@Override
	public void splitRecordingNow()
	{
		synchronized(writeLock)
		{
			this.splitNow = true;
		}
	}
	
	/**
	 * A null listener is not added and is returned as given; the same listener can be added more
	 * than once.
	 */
	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		if (listener != null)
		{
			synchronized(listeners)
			{
				listeners.add(listener);
			}
		}
		return listener;
	}

	@Override
	public boolean removeListener(ILiveStreamRecordNotify notify)
	{
		synchronized(listeners)
		{
			return listeners.remove(notify);
		}
	}
	
	/**
	 * Runs the split work on the virtual host thread pool rather than on the cron thread, and only
	 * for split type 1 while the worker reports it is running.
	 */
	@Override
	public void onCronEvent(CrontabEvent event)
	{
		if (splitType == 1 && worker != null && worker.running())
			this.appInstance.getVHost().getThreadPool().execute(cronEventWorker);
	}

	/**
	 * Returns a copy made under the list lock, so notifications run without holding it and
	 * listeners may add or remove themselves during a callback.
	 */
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		List<ILiveStreamRecordNotify> list  = new ArrayList<ILiveStreamRecordNotify>();
		synchronized(listeners)
		{
			list.addAll(listeners);
		}
		return list;
	}
	
	/**
	 * Each listener in the snapshot is called in order on the calling thread; an exception from
	 * one stops the rest from being called.
	 */
	protected void notifySegmentStart(ILiveStreamRecord recorder)
	{
		List<ILiveStreamRecordNotify> list = getLocalListeners();
		Iterator<ILiveStreamRecordNotify> itr = list.iterator();
		while(itr.hasNext())
		{
			ILiveStreamRecordNotify listener = itr.next();
			listener.onSegmentStart(recorder);
		}
	}
	
	protected void notifySegmentEnd(ILiveStreamRecord recorder)
	{
		List<ILiveStreamRecordNotify> list = getLocalListeners();
		Iterator<ILiveStreamRecordNotify> itr = list.iterator();
		while(itr.hasNext())
		{
			ILiveStreamRecordNotify listener = itr.next();
			listener.onSegmentEnd(recorder);
		}
	}
	
	public boolean isUseCalculatedAudioTimecodes()
	{
		return useCalculatedAudioTimecodes;
	}

	public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
	{
		this.useCalculatedAudioTimecodes = useCalculatedAudioTimecodes;
	}
	
	/**
	 * Nothing is logged unless debug is on; each message is prefixed with contextStr and the class
	 * simple name.
	 */
	protected void debug(Class logClass, String out)
	{
		if (this.debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(contextStr+logClass.getSimpleName()+out);
		}
	}

	/**
	 * Subclasses supply the recording loop and the start variants; the setters above only store
	 * settings that those implementations read.
	 */
	@Override
	abstract public void work();
	
	@Override
	abstract public void startRecording(IMediaStream stream, boolean versionFile);
	
	@Override
	abstract public void startRecording(IMediaStream stream,String filePath, boolean versionFile);

	@Override
	abstract public void startRecording(IMediaStream stream,String filePath, boolean versionFile, Map<String, Object> options);
	
	@Override
	abstract public void startRecording(IMediaStream stream,String filePath, boolean versionFile, Map<String, Object> options, int splitOnType);

	@Override
	abstract public void startRecordingSegmentBySize(IMediaStream stream ,String filePath, Map<String, Object> options, long segmentSize);

	@Override
	abstract public void startRecordingSegmentByDuration(IMediaStream stream ,String filePath, Map<String, Object> options, long segmentDuration);

	@Override
	abstract public void startRecordingSegmentBySchedule(IMediaStream stream ,String filePath, Map<String, Object> options, String segmentSchedule);

	@Override
	abstract public void stopRecording();

	@Override
	abstract public void onPublish();
	
	@Override
	abstract public void onUnPublish();

	@Override
	abstract public void workStop();

}
