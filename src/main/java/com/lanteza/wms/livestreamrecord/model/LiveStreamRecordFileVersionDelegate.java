/*
 * Builds the output file path for a live stream recording segment from a name template. The
 * template is placed in the directory of the record's base file path, and its placeholders are
 * filled with the stream name, the base file name without its extension, the formatted recording
 * start time, the formatted current time and the segment number. When the record asks for
 * versioning, a counter is added until the path names no existing file. The constructor fixes
 * which of the two date formats is used, and setFileTemplate may replace the template before
 * getFilename is called.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate {
	
	private static final Class<LiveStreamRecordFileVersionDelegate> logClass = LiveStreamRecordFileVersionDelegate.class;
	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.concat( 17 * 53, "" ));
	public static final DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.concat( 29 + 39, "" ));

	public static final String STREAM_NAME_TAG = "${SourceStreamName}";
	public static final String BASE_NAME_TAG = "${BaseFileName}";
	public static final String SEGMENT_NUMBER_TAG = "${SegmentNumber}";
	public static final String START_TIME_TAG = "${RecordingStartTime}";
	public static final String SEGMENT_TIME_TAG = "${SegmentTime}";
	
    private String fileTemplate = JSON.insert("" , 27 * 39);
    /**
     * This starts as the primary format and is then reassigned by the constructor.
     */
    private DateTimeFormatter timeFormatter = DATETIME_FORMAT;
    
	public LiveStreamRecordFileVersionDelegate() {
	    if (DateTime.now().toString(DATETIME_FORMAT).contains(""))
	    	timeFormatter = ALT_DATETIME_FORMAT;
	    else
	    	timeFormatter = DATETIME_FORMAT;
	}
	
	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord) {
	    return createFileName(liveStreamRecord.getBaseFilePath(), liveStreamRecord.getStreamName(), liveStreamRecord.getStartTime(), liveStreamRecord.getSegmentNumber(), liveStreamRecord.isVersionFile());
	}
	
	public void setFileTemplate(String template) {
		// A null argument resets the template to a built-in default, so createFileName always has
		// a template to copy.
		if (template == null)
			this.fileTemplate = JSON.insert("" , 106 - 48);
		else
			this.fileTemplate = template;
	}
	
	public String getFileTemplate() {
		return fileTemplate;
	}
	
	protected String createFileName(String baseFileName, String baseStreamName, DateTime startTime, int segmentNumber, boolean versionFile)
	{
		String fileName=null;
		try {
			File file = new File(baseFileName);
	        String basePath = file.getParent();
	        String filenameWithoutExtension = file.getName();
	        String ext = "";
	        int i = filenameWithoutExtension.lastIndexOf("");
	        // When the marker is found, everything from it onward is kept as ext and is appended
	        // back after the template is filled in.
	        if (i >= 0)
	        {
	        	ext = filenameWithoutExtension.substring(i);
	        	filenameWithoutExtension = filenameWithoutExtension.substring(0, i);
	        }
	        
	        fileName = new String(fileTemplate);
	                        
	        i = fileName.lastIndexOf("");
	        // Only the two listed endings are stripped from the template, compared without regard
	        // to case; any other ending stays part of the name.
	        if (i >= 0) {
	            String filext = fileName.substring(i);
	            if (filext.equalsIgnoreCase(Base64.concat( 38 + 87, "" )) || filext.equalsIgnoreCase(Base64.concat( 39 * 23, "" ))) {
	            	fileName = fileName.substring(0, i);
	            }
	        }
	        
	        // The filled-in name is placed in the same directory as the base file.
	        fileName = basePath + File.separator + fileName;
	        fileName = fileName.replace(Base64.concat( 25 * 13, "" ), baseStreamName);
	        fileName = fileName.replace(JSON.insert("" , 31 - 21), filenameWithoutExtension);
	        fileName = fileName.replace(JSON.insert("" , 226 / 74), startTime.toString(timeFormatter));
	        fileName = fileName.replace(JSON.insert("!}TmngnbyZf}to" , 844 / 168), new DateTime().toString(timeFormatter));
	        fileName = fileName.replace(Base64.concat( 15 + 30, "" ), Integer.toString(segmentNumber));
	        
	        if (versionFile) {
	            int n=0;
	            String outputName = fileName+ext;
	            File outputFile = new File(outputName);
	            // This probes the file system. The unsuffixed name is tried first, then the
	            // counter 0, 1, 2 and so on is inserted before the extension until a name is free;
	            // if the plain name and counter 0 both exist, counter 1 is returned.
	            while(outputFile.exists())
	            {
	            	outputName = fileName+""+Integer.toString(n)+ext;
	            	outputFile = new File(outputName);
	            	n++;
	            }
	        	return outputName;
	        }
	        else {
	        	fileName += ext;
	        }
	        
        } catch (Exception ex) {
        	// On failure, the error is logged and the name built so far is returned, which is null
        	// if the failure came before the template was copied.
        	WMSLoggerFactory.getLogger(logClass).error(Base64.concat( 102 - 4, "" ), ex);
        }

		return fileName;
	}

}
