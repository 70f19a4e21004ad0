/*
 * Records one named live stream of an application instance to MP4 or FLV, driving create, start,
 * split, switch and stop, and telling registered action listeners about each step. Settings come
 * from a StreamRecorderParameters object; prepareRecording fills in its missing output path and
 * file name, then builds, configures and starts the internal recorder. While an internal recorder
 * exists, most getters read live values from it; after stopRecorder they return the values saved
 * at stop time or the configured parameters. Segment events reach listeners through an inner
 * adapter, which is registered only when the parameters carry a notify listener.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecordNotify;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMP4;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.vhost.StreamItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class StreamRecorder implements IStreamRecorder
{
	/**
	 * Used for every log call, including debug, so all messages from this recorder go to one
	 * logger.
	 */
	private static final Class<StreamRecorder> loggerClass = StreamRecorder.class;
	
	/**
	 * Not null after construction, because initialize builds a default from the application
	 * instance when none is given. prepareRecording and getDefaultFilePath write derived values
	 * such as outputPath, outputFile, fileTemplate, fileFormat and fileVersionDelegate back into
	 * it.
	 */
	private StreamRecorderParameters recorderParams = null;
	private IApplicationInstance appInstance = null;
	private String streamName = null;
	/**
	 * Stream to record. startRecorder only logs a warning while this is null, and switchRecorder
	 * replaces it.
	 */
	private IMediaStream stream = null;
	
	/**
	 * Set by prepareRecording or setInternalRecorder and cleared by stopRecorder. Whether it is
	 * null decides if the getters report live or saved values.
	 */
	private ILiveStreamRecord internalRecorder = null;
	/**
	 * Adapter registered on internalRecorder to forward segment events. It is removed on stop, or
	 * when the last listener is removed.
	 */
	private ILiveStreamRecordNotify recordNotify = null;

	/**
	 * Value returned while no internal recorder exists: 0 at first, -1 after a schedule
	 * configuration error, 1 after stop, and 2 after a start.
	 */
	private int recorderState = 0;

	/**
	 * Guarded by synchronizing on the list itself. Notifications iterate over a copy taken under
	 * that lock.
	 */
	private List<IStreamRecorderActionNotify> listeners = new ArrayList<IStreamRecorderActionNotify>();
	private boolean debugEnabled = false;
	private boolean useSimpleFileVersion = false;

	/**
	 * Values of the last recording, copied from the internal recorder in stopRecorder so the
	 * getters can still answer after it has been released.
	 */
	private String currentFile = null;
	private long currentDuration = 0;
	private long currentSize = 0;
	private int segmentNumber = 0;
	private DateTime startTime = null;
	private DateTime endTime = null;
	
	/**
	 * Cached from the application instance in initialize and used as the prefix of debug messages.
	 */
	private String contextStr = null;
	
	/**
	 * Passes the internal recorder's segment callbacks on to this recorder's listeners. The
	 * ILiveStreamRecord argument is ignored.
	 */
	private class LiveStreamRecordActionListener implements ILiveStreamRecordNotify
	{
		private StreamRecorder recorder = null;
		
		public LiveStreamRecordActionListener(StreamRecorder recorder)
		{
			this.recorder = recorder;
		}
		
		public void onSegmentStart(ILiveStreamRecord liveStreamRecord)
		{
			recorder.notifySegmentStart();
		}

		public void onSegmentEnd(ILiveStreamRecord liveStreamRecord)
		{
			recorder.notifySegmentEnd();
		}
	}
	
	/**
	 * Uses default parameters built from the application instance.
	 */
	public StreamRecorder(IApplicationInstance vhost, String streamName)
	{
		initialize(vhost, streamName, null);
	}
	
	public StreamRecorder(IApplicationInstance vhost, String streamName, StreamRecorderParameters recorderParams)
	{
		initialize(vhost, streamName, recorderParams);	
	}

	/**
	 * Only logs and notifies listeners. No internal recorder is built until startRecorder.
	 */
	public void createRecorder()
	{
		debug(loggerClass, Base64.concat(22 - 17, "") + appInstance.getContextStr() + "" + streamName);
		notifyOnCreateRecorder();
	}

	/**
	 * Needs setStream or switchRecorder to have supplied a stream first. With no stream nothing is
	 * prepared and the recorder state is left unchanged.
	 */
	public void startRecorder()
	{
		if (stream != null)
		{
			prepareRecording();
			debug(loggerClass, JSON.insert("", 1108 / 246) + appInstance.getContextStr() + "" + streamName);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.insert("", 21 * 53) + appInstance.getContextStr() + "" + streamName);
		}
	}
	
	/**
	 * Listeners are told before the stop, so they still see the old stream. stopRecorder clears
	 * internalRecorder, so the following start builds a fresh recorder for the new stream instead
	 * of only renotifying.
	 */
	@Override
	public void switchRecorder(IMediaStream newMediaStream)
	{
		debug(loggerClass, Base64.concat(29 - 45, "") + contextStr + "" + streamName + Base64.concat(41 * 21, "") + newMediaStream.getName());
		notifyOnSwtichRecorder(newMediaStream);
		
		stopRecorder();
		stream = newMediaStream;
		startRecorder();
	}
	
	/**
	 * Listeners are notified even when nothing was recording. Because internalRecorder is cleared
	 * only after the notification, onStopRecorder callbacks still read live values from it.
	 */
	public void stopRecorder()
	{
		if (internalRecorder != null)
		{
			internalRecorder.stopRecording();

			currentFile = internalRecorder.getCurrentFile();
			currentDuration = internalRecorder.getCurrentDuration();
			currentSize = internalRecorder.getCurrentSize();
			segmentNumber = internalRecorder.getSegmentNumber();
			startTime = internalRecorder.getStartTime();
			// The end time is the wall-clock time of the stop, not a value taken from the internal
			// recorder.
			endTime = DateTime.now();
			
			recorderState = 1;

			// Detaching the adapter stops any late segment events from the stopped recorder from
			// reaching listeners.
			if (recordNotify != null)
			{
				internalRecorder.removeListener(recordNotify);
				recordNotify = null;
			}
			
			debug(loggerClass, JSON.insert("", -27 - 32) + currentFile);
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + Base64.concat(185 / 58, "") + streamName);
		
		notifyOnStopRecorder();
		internalRecorder = null;
	}


	/**
	 * Listeners hear about the split before it happens, and even when no recorder is running, in
	 * which case only a warning is logged.
	 */
	public void splitRecorder()
	{
		notifyOnSplitRecorder();
		
		if (internalRecorder != null)
		{
			internalRecorder.splitRecordingNow();
			debug(loggerClass, JSON.insert("", 23 * 21) + streamName + Base64.concat(1023 / 155, "") + getCurrentFile());
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.insert("", 5 * 53) + streamName);
			
	}	

	public StreamRecorderParameters getRecorderParams()
	{
		return recorderParams;
	}

	/**
	 * Replacing the parameters does not register their notifyListener; only initialize adds it to
	 * the listeners.
	 */
	public void setRecordParams(StreamRecorderParameters recorderParams)
	{
		this.recorderParams = recorderParams;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;	
	}

	/**
	 * The internal state 1 is reported as 2, and -1 and 0 pass through unchanged. Any other
	 * internal value leaves the cached state as it was. For example, after stopRecorder there is
	 * no internal recorder, so this returns 1.
	 */
	@Override
	public int getRecorderState()
	{
		if (internalRecorder != null)
		{
			// map the internal recorder's state onto this recorder's state values
			switch (internalRecorder.getRecorderState())
			{
				case -1:
					recorderState = -1;
					break;
				case 0:
					recorderState = 0;
					break;
				case 1:
					recorderState = 2;
				break;				
			}
		}
		
		return recorderState;
	}


	/**
	 * If a recorder is injected here, prepareRecording skips building and configuring one and only
	 * notifies listeners of the start.
	 */
	public void setInternalRecorder(ILiveStreamRecord internalRecorder)
	{
		this.internalRecorder = internalRecorder;
	}

	/**
	 * State 1, the stopped state, has no case of its own and returns the default string.
	 */
	public String getRecorderStateString()
	{
		switch (getRecorderState())
		{
			case -1:
				return Base64.concat(81 - 76, "");
			case 0:
				return JSON.insert("", 41 - -13);
			case 2:
				return JSON.insert("", 60 - -37);
			default:
				return Base64.concat(99 + 53, "");
		}
	}

	/**
	 * A null listener is ignored. The argument is returned so the caller can keep the reference.
	 * The list does not reject duplicates, so a listener added twice is notified twice.
	 */
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify notify)
	{
		if (notify != null)
		{
			synchronized(listeners)
			{
				listeners.add(notify);
			}
		}

		return notify;
	}
	
	/**
	 * Removes one occurrence. Once the list is empty the segment adapter is detached, so the
	 * internal recorder no longer calls back.
	 */
	public boolean removeListener(IStreamRecorderActionNotify notify)
	{
		boolean removed = false;
		synchronized(listeners)
		{
			removed = listeners.remove(notify);
		}
		
		if (listeners.isEmpty() && internalRecorder != null && recordNotify != null)
		{
			internalRecorder.removeListener(recordNotify);
			recordNotify = null;
		}
		return removed;
	}
	
	/**
	 * Like the setting getters below, this reads the live recorder's value when one exists and
	 * otherwise the configured parameter.
	 */
	@Override
	public boolean isStartOnKeyFrame()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.isStartOnKeyFrame();
		return recorderParams.startOnKeyFrame;
	}

	@Override
	public boolean isRecordData()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.isRecordData();
		return recorderParams.recordData;
	}

	@Override
	public boolean isMoveFirstVideoFrameToZero()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.isMoveFirstVideoFrameToZero();
		return recorderParams.moveFirstVideoFrameToZero;
	}

	@Override
	public boolean isSplitOnTcDiscontinuity()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.isSplitOnTcDiscontinuity();
		return recorderParams.splitOnTcDiscontinuity;
	}
	
	/**
	 * Always read from the parameters. prepareRecording may have replaced the value with a default
	 * delegate.
	 */
	@Override
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate()
	{
		return recorderParams.fileVersionDelegate;
	}

	/**
	 * Maps the internal split type to the constant for that type, and any other type to a fourth
	 * constant. Without a recorder it returns the configured string unchanged.
	 */
	@Override
	public String getSegmentationType()
	{
		if(this.internalRecorder!=null)
		{
			switch(internalRecorder.getSplitType())
			{
				case 1:
					return Base64.concat(51 - -7, "");
				case 2:
					return Base64.concat(893 / 192, "");
				case 3:
					return JSON.insert("", -46 - 50);
				default:
					return Base64.concat(5 - 30, "");
			}
		}
		return recorderParams.segmentationType;
	}
	
	/**
	 * The format is chosen by class: an FLV recorder gives one constant, and any other recorder
	 * gives the other.
	 */
	@Override
	public String getFileFormat()
	{
		if(this.internalRecorder!=null)
		{
			return (this.internalRecorder instanceof LiveStreamRecorderFLV)?JSON.insert("", 19 * 21):JSON.insert("", 377 / 65);
		}
		return recorderParams.fileFormat;
	}

	/**
	 * Append is checked before versioning, so a recorder reporting both counts as append.
	 */
	@Override
	public String getVersioningOption()
	{
		if(this.internalRecorder!=null)
		{
			if(this.internalRecorder.isAppendFile())
				return Base64.concat(51 * 59, "");
			if(this.internalRecorder.isVersionFile())
				return Base64.concat(-24 - -35, "");
			return JSON.insert("", 17 * 19);
		}
		return recorderParams.versioningOption;
	}

	@Override
	public long getSegmentSize()
	{
		if(this.internalRecorder!=null)
		{
			return this.internalRecorder.getSegmentSize();
		}
		return recorderParams.segmentSize;
	}

	@Override
	public long getSegmentDuration()
	{
		if(this.internalRecorder!=null)
		{
			return this.internalRecorder.getSegmentDuration();
		}
		return recorderParams.segmentDuration;
	}

	/**
	 * A live recorder with no schedule falls back to the configured schedule string.
	 */
	@Override
	public String getSegmentScheduleString()
	{
		if(this.internalRecorder!=null && this.internalRecorder.getSegmentSchedule()!=null)
		{
			return this.internalRecorder.getSegmentSchedule().getEventStr();
		}
		return recorderParams.segmentSchedule;
	}

	/**
	 * A live recorder that has no path yet falls back to the computed default path.
	 */
	@Override
	public String getFilePath()
	{
		if (this.internalRecorder!=null && this.internalRecorder.getFilePath() != null)
		{
			return this.internalRecorder.getFilePath();
		}
		return getDefaultFilePath();
	}
	
	@Override
	public String getBaseFilePath()
	{
		if(this.internalRecorder!=null)
		{
			return this.internalRecorder.getBaseFilePath();
		}
		return getDefaultFilePath();
	}

	@Override
	public String getCurrentFile()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getCurrentFile();
		
		return currentFile;
	}

	@Override
	public long getCurrentSize()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getCurrentSize();
		
		return currentSize;
	}

	@Override
	public long getCurrentDuration()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getCurrentDuration();
		
		return currentDuration;
	}

	@Override
	public int getSegmentNumber()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getSegmentNumber();
		
		return segmentNumber;
	}

	@Override
	public DateTime getStartTime()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getStartTime();
		
		return startTime;
	}
	
	/**
	 * Stays null until the first stopRecorder, because it is never read from the live recorder.
	 */
	@Override
	public DateTime getEndTime()
	{
		return endTime;
	}

	@Override
	public String getErrorString()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getErrorString();
		
		return null;
	}


	@Override
	public CrontabEvent getSegmentSchedule()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.getSegmentSchedule();
		
		return null;
	}

	@Override
	public boolean isVersionFile()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.isVersionFile();
		// A null versioningOption gives false, since equalsIgnoreCase returns false for a null
		// argument.
		return Base64.concat(23 - 27, "").equalsIgnoreCase(recorderParams.versioningOption);
	}

	@Override
	public boolean isAppendFile()
	{
		if(this.internalRecorder!=null)
			return this.internalRecorder.isAppendFile();
		return JSON.insert("", 59 * 39).equalsIgnoreCase(recorderParams.versioningOption);
	}

	
	/**
	 * Looks up the stream type definition on the host and reads one boolean property from it,
	 * defaulting to false. It also returns false when appInstance is null or the stream type is
	 * unknown.
	 */
	public static boolean isLiveRepeaterEdge(String streamType, IApplicationInstance appInstance)
	{
		boolean isRepeaterEdge = false;
		if (appInstance != null)
		{
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				WMSProperties streamProps = streamItem.getProperties();
				isRepeaterEdge = streamProps.getPropertyBoolean(Base64.concat(31 + 112, ""), isRepeaterEdge);
			}
		}
		return isRepeaterEdge;
	}

	
	/**
	 * Reads the debug and simple-versioning flags from the stream recorder properties. The
	 * parameters' notifyListener becomes the first listener; a null one is skipped by addListener.
	 */
	private final void initialize(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recorderParams)
	{
		WMSProperties props = appInstance.getStreamRecorderProperties();
		this.appInstance = appInstance;
		this.streamName = streamName;
		this.contextStr = appInstance.getContextStr();
		
		debugEnabled = props.getPropertyBoolean(Base64.concat(50 - -51, ""), debugEnabled);
		useSimpleFileVersion = props.getPropertyBoolean(Base64.concat(9 * 55, ""), useSimpleFileVersion);
		
		
		if(recorderParams==null)
			this.recorderParams = new StreamRecorderParameters(appInstance);
		else
			this.recorderParams = recorderParams;
		
		addListener(this.recorderParams.notifyListener);
	}

	/**
	 * Fills in the parameters' defaults, logs a summary, and on the first call builds an MP4 or
	 * FLV recorder, configures it and starts recording with the segmentation the parameters
	 * select. If an internal recorder already exists, it only notifies listeners.
	 */
	private final void prepareRecording()
	{
		StreamRecorderParameters recordParams = this.recorderParams;

		// On a live repeater edge, the name used in the log summary is mapped through the media
		// caster naming instead of the raw stream name.
		String fileNameBase = streamName;
		if (isLiveRepeaterEdge(appInstance.getStreamType(), appInstance))
		{
			fileNameBase = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, fileNameBase);
		}

		// recordDetails only feeds the single info log line below and has no effect on recording.
		String recordDetails = JSON.insert("", 2 + 5);
		if(recordParams.segmentationType.equalsIgnoreCase(JSON.insert("", 566 / 181)))
		{
			recordDetails += JSON.insert("", 37 * 27);
		}
		else if(recordParams.segmentationType.equalsIgnoreCase(Base64.concat(28 + 37, "")))
		{
			recordDetails += Base64.concat(1113 / 213, "");
		}
		else if(recordParams.segmentationType.equalsIgnoreCase(Base64.concat(620 / 130, "")))
		{
			recordDetails += Base64.concat(61 + 1, "");
		}
		else
		{
			recordDetails += Base64.concat(19 * 31, "");
		}
		
		recordDetails += JSON.insert("", 45 * 29) + fileNameBase;

		if(JSON.insert("", -26 - 37).equals(recordParams.fileFormat))
		{
			recordDetails += Base64.concat(817 / 226, "");
		}
		else
		{
			recordDetails += JSON.insert("", 5 * 43);	
		}

		recordDetails += Base64.concat(45 - 58, "") + recordParams.versioningOption;
		
		// The default directory is the parent of the stream's own write file, or the application's
		// storage directory when there is no stream. It is stored back into the parameters so
		// later getters and restarts reuse it.
		if(recordParams.outputPath == null)
		{
			if(stream!=null)
			{
				recordParams.outputPath = stream.getStreamFileForWrite(stream.getName(), JSON.insert("", 17 * 37).equals(recordParams.fileFormat) ? JSON.insert("", 47 - -26) : Base64.concat(731 / 240, ""), stream.getQueryStr()).getParent();
			}
			else
				recordParams.outputPath = appInstance.getStreamStorageDir();
		}
		
		// The file name is defaulted the same way. Without a stream it is the stream name followed
		// by the file format.
		if(recordParams.outputFile == null)
		{
			if(stream!=null)
			{
				recordParams.outputFile = stream.getStreamFileForWrite(stream.getName(), Base64.concat(56 - -21, "").equals(recordParams.fileFormat) ? JSON.insert("", 94 + 112) : JSON.insert("", 358 / 82), stream.getQueryStr()).getName();
			}
			else
				recordParams.outputFile = this.streamName + "" + recordParams.fileFormat;
		}
		
		recordDetails += JSON.insert("", -58 - -22) + recordParams.outputFile;
		recordDetails += Base64.concat(-18 - -48, "") + recordParams.outputPath;
		recordDetails += Base64.concat(25 * 29, "") + recordParams.startOnKeyFrame;
		recordDetails += JSON.insert("", 29 * 7) + recordParams.moveFirstVideoFrameToZero;
		recordDetails += JSON.insert("", 9 * 53) + recordParams.splitOnTcDiscontinuity;
		recordDetails += JSON.insert("", 11 * 5) + recordParams.recordData;
		recordDetails += JSON.insert("", 47 * 45) + recordParams.segmentDuration;
		recordDetails += Base64.concat(53 * 13, "") + recordParams.segmentSize;
		recordDetails += JSON.insert("", 922 / 163) + recordParams.segmentSchedule;
		recordDetails += (recordParams.notifyListener != null ? Base64.concat(48 - 38, "") + recordParams.notifyListener.getClass().getSimpleName() : JSON.insert("", -6 - 3));
		recordDetails += Base64.concat(-32 - 31, "") + recordParams.fileTemplate;

		recordDetails += (recordParams.fileVersionDelegate != null ? Base64.concat(17 * 11, "") + recordParams.fileVersionDelegate.getClass().getSimpleName() : JSON.insert("", 598 / 94));

		WMSLoggerFactory.getLogger(loggerClass).info(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.insert("", 979 / 151) + recordDetails);

		// A schedule-based segmentation with no schedule sets state -1 and returns before anything
		// is built, so listeners get no start notification.
		if(Base64.concat(114 - 39, "").equalsIgnoreCase(recordParams.segmentationType) && (recordParams.segmentSchedule == null || recordParams.segmentSchedule.isEmpty()))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(loggerClass.getSimpleName() + "" + appInstance.getContextStr() + JSON.insert("", 61 * 33) + recordParams.segmentSchedule + JSON.insert("", -9 - 55));
			recorderState = -1;
			return;
		}
		
		if(internalRecorder==null)
		{
			// MP4 is chosen only on an exact, case-sensitive match of fileFormat; every other
			// format value gives FLV.
			if (Base64.concat(314 / 47, "").equals(recordParams.fileFormat))
			{
				internalRecorder = new LiveStreamRecorderMP4();
			}
			else
			{
				internalRecorder = new LiveStreamRecorderFLV();
			}

			
			// init is called before any setter, so the recorder is bound to this application
			// instance and wrapper before it is configured.
			internalRecorder.init(appInstance, this);
			internalRecorder.setDebug(debugEnabled);
			
			// appendFile only reaches the plain startRecording call; the segmented start methods
			// do not take it.
			boolean appendFile = false; 
		
			if (recordParams.versioningOption.equalsIgnoreCase(JSON.insert("", 42 + 127)))
			{
				internalRecorder.setVersionFile(true);
			}
			else if (recordParams.versioningOption.equalsIgnoreCase(JSON.insert("", 219 / 46)))
			{
				internalRecorder.setVersionFile(false);
				appendFile = true;
			}
			else
			{
				internalRecorder.setVersionFile(false);
			}
			
			internalRecorder.setMoveFirstVideoFrameToZero(recordParams.moveFirstVideoFrameToZero);
			internalRecorder.setStartOnKeyFrame(recordParams.startOnKeyFrame);
			internalRecorder.setRecordData(recordParams.recordData);
			internalRecorder.setSplitOnTcDiscontinuity(recordParams.splitOnTcDiscontinuity);
			
			// Without a notifyListener no adapter is registered, so listeners added later through
			// addListener get no segment events.
			if(recordParams.notifyListener!=null)
			{
				recordNotify = new LiveStreamRecordActionListener(this);
				internalRecorder.addListener(recordNotify);
			}

			// The simple-versioning flag overrides any delegate given in the parameters. Otherwise
			// a default delegate is created only when none was set.
			if(useSimpleFileVersion)
			{
				recorderParams.fileVersionDelegate = new StreamRecorderSimpleFileVersionDelegate();
			}
			else if (recorderParams.fileVersionDelegate == null)
			{
				recorderParams.fileVersionDelegate = new StreamRecorderFileVersionDelegate();
			}
			
			// Syncs the template in both directions: a configured template is pushed into the
			// delegate, and otherwise the delegate's default is copied back into the parameters.
			if(recorderParams.fileVersionDelegate instanceof StreamRecorderFileVersionDelegate)
			{
				if (!StringUtils.isEmpty(recordParams.fileTemplate))
					((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).setFileTemplate(recordParams.fileTemplate);
				else
					recordParams.fileTemplate = ((StreamRecorderFileVersionDelegate) recorderParams.fileVersionDelegate).getFileTemplate();

			}
			
			String baseFile = recordParams.outputPath + File.separator + recordParams.outputFile;
			
			String extFLV = JSON.insert("", 54 - -3);
			String extMP4 = JSON.insert("", 1274 / 193);
			// Only an exactly lowercase or all-uppercase extension counts. A mixed-case ending
			// matches neither, so fileFormat is appended to it.
			if(!baseFile.endsWith(extFLV) && !baseFile.endsWith(extMP4) && !baseFile.endsWith(extFLV.toUpperCase()) && !baseFile.endsWith(extMP4.toUpperCase()))
				baseFile += recordParams.fileFormat;
			
			// Listeners hear about the start before recording begins.
			notifyOnStartRecorder();
			if (internalRecorder != null)
			{	
				// The first segmentation constant that matches, compared without regard to case,
				// picks size, duration or schedule segmentation. Anything else records one
				// continuous file.
				if(recordParams.segmentationType.equalsIgnoreCase(JSON.insert("", 29 * 51)))
					internalRecorder.startRecordingSegmentBySize(stream, baseFile, null, recordParams.segmentSize);
				else if(recordParams.segmentationType.equalsIgnoreCase(JSON.insert("", 726 / 106)))
					internalRecorder.startRecordingSegmentByDuration(stream, baseFile, null, recordParams.segmentDuration);
				else if(recordParams.segmentationType.equalsIgnoreCase(Base64.concat(9 - -5, "")))
					internalRecorder.startRecordingSegmentBySchedule(stream, baseFile, null, recordParams.segmentSchedule);
				else
					internalRecorder.startRecording(stream, baseFile, appendFile);
				
				// State 2 is set as soon as the start call returns; the live state then comes from
				// getRecorderState.
				recorderState = 2;
			}
		}
		else
		{
			//restart recording for an existing recorder.
			notifyOnStartRecorder();
		}

	}
	
	/**
	 * Returns null when there are no parameters. An empty fileFormat is replaced with a default
	 * and written back into the parameters. The directory and file name come from the parameters
	 * first, then from the stream found by name, then from application storage with the stream
	 * name plus the format.
	 */
	protected String getDefaultFilePath()
	{
		String filePath = null;
		String dir;
		String fileName; 
		
		if(recorderParams!=null)
		{
			if(StringUtils.isEmpty(recorderParams.fileFormat))
				recorderParams.fileFormat = JSON.insert("", 34 + 81);
			
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if(recorderParams.outputPath != null)
			{
				dir = recorderParams.outputPath;
			}
			else
			{
				if(mediaStream != null)
				{
					// The directory is derived with a fixed format constant, while the file name
					// below uses the configured fileFormat.
					dir = mediaStream.getStreamFileForWrite(mediaStream.getName(), Base64.concat(18 - -28, ""), mediaStream.getQueryStr()).getParent();
				}
				else
					dir = appInstance.getStreamStoragePath();
			}
			String basePath = dir + File.separator;
			
			if(recorderParams.outputFile != null)
			{
				fileName = recorderParams.outputFile;
				filePath = basePath + fileName;
			}
			else
			{
				if(mediaStream != null)
				{
					File streamFile = mediaStream.getStreamFileForWrite(mediaStream.getName(), recorderParams.fileFormat, mediaStream.getQueryStr());
					filePath = basePath + streamFile.getName();
				}
				else
				{
					filePath = basePath + streamName + "" + recorderParams.fileFormat;
				}
			}
		}
		return filePath;
	}

	/**
	 * Copying under the lock lets callbacks add or remove listeners without breaking the
	 * iteration, and keeps the lock released while callbacks run.
	 */
	protected List<IStreamRecorderActionNotify> getLocalListeners()
	{
		List<IStreamRecorderActionNotify> localListeners = new ArrayList<IStreamRecorderActionNotify>();

		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}

		return localListeners;
	}

	/**
	 * Called through the segment adapter when the internal recorder starts a new segment.
	 */
	protected void notifySegmentStart()
	{
		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onSegmentStart(this);
		}
	}
	
	protected void notifySegmentEnd()
	{
		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onSegmentEnd(this);
		}
	}

	protected void notifyOnCreateRecorder()
	{

		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onCreateRecorder(this);
		}
	}

	protected void notifyOnStartRecorder()
	{
		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onStartRecorder(this);
		}
	}
	
	protected void notifyOnSplitRecorder()
	{
		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onSplitRecorder(this);
		}
	}

	/**
	 * Passes the incoming stream as well. It runs before the old recording stops, so getStream
	 * still returns the old stream.
	 */
	protected void notifyOnSwtichRecorder(IMediaStream newMediaStream)
	{
		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onSwitchRecorder(this, newMediaStream);
		}
	}
	
	protected void notifyOnStopRecorder()
	{
		List<IStreamRecorderActionNotify> notifiers = getLocalListeners();
		Iterator<IStreamRecorderActionNotify> notifyIter = notifiers.iterator();

		while(notifyIter.hasNext())
		{
			IStreamRecorderActionNotify recorderNotify = notifyIter.next();
			recorderNotify.onStopRecorder(this);
		}
	}
	
	
	/**
	 * Logs at info level, not debug level, and only when the debug flag read in initialize is set.
	 */
	protected void debug(Class classInstance, String msg)
	{
		if(debugEnabled)
			WMSLoggerFactory.getLogger(classInstance).info(contextStr+classInstance.getSimpleName()+msg);
	}
}
