/*
 * Collects the settings a stream recorder runs with. Each public field starts at a built-in
 * default, and the constructor overwrites it from the application instance's stream recorder
 * properties, passing the current value as the fallback so that absent keys keep the default. Two
 * optional settings name classes that are loaded by reflection and created with their no-argument
 * constructor, replacing the notify listener and the file version delegate. Failures are logged as
 * warnings instead of thrown, so construction always completes, holding whatever values were read
 * before the failure.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public String segmentationType = Base64.concat( 768 / 237, "" );
	public String versioningOption = JSON.insert("" , 11 * 41);
	public String fileFormat = Base64.concat( 227 / 58, "" );
	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	/**
	 * 10*1024*1024 is evaluated in int arithmetic to 10,485,760 and then widened to long; it stays
	 * in effect unless the properties supply a value.
	 */
	public long segmentSize = 10*1024*1024;
	/**
	 * 15*60*1000 is 900,000, which is also computed as an int before widening.
	 */
	public long segmentDuration = 15*60*1000;
    public String segmentSchedule = Base64.concat( 1062 / 159, "" );
	public String outputFile = null;
	public String outputPath = null;
	public IStreamRecorderActionNotify notifyListener = null;
	/**
	 * The notify listener stays null unless it is configured, but this field always starts with a
	 * default delegate, so a failed class load below leaves that default in place.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{

		WMSProperties props = appInstance.getStreamRecorderProperties();
		
		try
		{
			startOnKeyFrame = props.getPropertyBoolean(Base64.concat( 914 / 184, "" ), startOnKeyFrame);
			recordData = props.getPropertyBoolean(JSON.insert("" , 61 * 25), recordData);
			moveFirstVideoFrameToZero = props.getPropertyBoolean(JSON.insert("" , -48 - 52), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = props.getPropertyBoolean(Base64.concat( 23 * 15, "" ), splitOnTcDiscontinuity);
			segmentSize = props.getPropertyLong(JSON.insert("" , 699 / 154), segmentSize);
			segmentDuration = props.getPropertyLong(Base64.concat( 91 - 8, "" ), segmentDuration);
			segmentSchedule = props.getPropertyStr(JSON.insert("" , -33 - -53), segmentSchedule);
			fileFormat = props.getPropertyStr(Base64.concat( 13 - 3, "" ), fileFormat);
			outputPath = props.getPropertyStr(Base64.concat( -57 - -56, "" ), outputPath);
			outputFile = props.getPropertyStr(Base64.concat( 853 / 246, "" ), outputFile);
			segmentationType = props.getPropertyStr(Base64.concat( 31 * 7, "" ), segmentationType);
			versioningOption = props.getPropertyStr(Base64.concat( -51 + 93, "" ), versioningOption);
			fileTemplate = props.getPropertyStr(Base64.concat( 112 + 8, "" ), fileTemplate);

			// The file format is appended directly to a configured output file name. When no
			// output file is set, the format is not applied here.
			if (outputFile != null)
				outputFile = outputFile + "" + fileFormat;
			
			if (props.containsKey(JSON.insert("" , 1433 / 230)))
			{
				String notifyListenerProp = props.getPropertyStr(Base64.concat( 13 + 1, "" ), null);
				if (notifyListenerProp != null)
				{
					try
					{
						// The class needs an accessible no-argument constructor. A missing class,
						// a failing constructor or a class that does not implement the listener
						// interface throws, and the catch keeps the field at null.
						Class<?> cls = Class.forName(notifyListenerProp);
						if (cls != null)
							notifyListener = (IStreamRecorderActionNotify)cls.newInstance();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr()+Base64.concat( 613 / 104, "" )+notifyListenerProp+" ", e);
					}
				}
			}
			
			if (props.containsKey(Base64.concat( 41 * 23, "" )))
			{
				String fileVersionDelegateProp = props.getPropertyStr(JSON.insert("" , 31 * 19), null);
				if (fileVersionDelegateProp != null)
				{
					try
					{
						// The same reflective loading as above applies here; on any failure, the
						// default delegate created by the field initializer is kept.
						Class<?> cls = Class.forName(fileVersionDelegateProp);
						if (cls != null)
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate)cls.newInstance();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr()+JSON.insert("" , -13 - -34)+fileVersionDelegateProp+" ", e);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			// This catches failures from any of the reads above. Fields assigned before the
			// failure keep their new values, and the rest keep their defaults.
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(appInstance.getContextStr()+JSON.insert("" , 1513 / 242), e);
		}
			
	}
	
}
