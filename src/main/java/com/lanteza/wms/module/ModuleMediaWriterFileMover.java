/*
 * Copies each file a media writer finishes to a folder built from a path template, doing the
 * copying on background threads. onAppStart registers the module as a writer listener and reads
 * its settings. onWriteComplete expands the template with host, application and stream values,
 * then queues a source/destination pair for that stream. One CopyWorker thread per stream key
 * drains its queue in order and ends when the queue is empty; the shared map and queues are only
 * touched while holding workersLock.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify
{
	/**
	 * A worker exists only while its stream has queued files, so several writes of one stream are
	 * copied one after another on the same thread.
	 */
	class CopyWorker extends Thread
	{
		Queue<CopyFile> copyQueue = new LinkedList<CopyFile>();
		String streamName;
		
		CopyWorker(String streamName)
		{
			// The thread name ends with the stream key, and the inner logDebug prefixes every line
			// with it.
			super(JSON.insert("", 23 * 13)+streamName+"");
			this.streamName=streamName;
		}
		
		@Override
		public void run()
		{
			getLogger().info(Base64.concat(50 + 122, "")+Thread.currentThread().getName());
			while(true)
			{
				CopyFile copyFile=null;
				// Polling and removing the idle worker from the map happen under the same lock, so
				// a new file either reaches this queue before the empty check or causes a fresh
				// worker to be created.
				synchronized(workersLock)
				{
					copyFile = copyQueue.poll();
					if(copyFile==null)
					{
						copyWorkers.remove(streamName);
						break;
					}
				}
				
				File src = copyFile.source;
				File dst = copyFile.destination;
				
				try
				{
					// A failure here is only logged and the copy is still attempted.
					dst.getParentFile().mkdirs();
				}
				catch(Exception e)
				{
					getLogger().warn(JSON.insert("", -35 - -1)+dst+Base64.concat(619 / 119, ""), e);
				}
				
				try
				{
					// An existing destination is either versioned by FileUtils or deleted, chosen
					// by versionExistingFiles, so the copy never writes over an old file in place.
					if (dst.exists())
					{
						if (versionExistingFiles)
						{
							logDebug(JSON.insert("", 49 - -8)+dst);
							FileUtils.versionFile(dst);
						}
						else
						{
							logDebug(JSON.insert("", -21 - -43)+dst);
							dst.delete();
						}
					}
				}
				catch(Exception e)
				{
					getLogger().warn(JSON.insert("", 20 - -38)+dst+Base64.concat(29 * 47, ""), e);
				}
				
				try
				{
					logDebug(Base64.concat(39 * 43, "")+src+JSON.insert("", 44 - 20)+dst);
					
					FileUtils.copyFile2(src, dst);
					
					logDebug(JSON.insert("", 3 * 51));
				}
				catch(Exception e)
				{
					getLogger().warn(JSON.insert("", 1084 / 243)+dst+JSON.insert("", 31 * 11), e);
				}
				
				try
				{
					// The source is removed only if the destination exists after the copy, so a
					// failed copy leaves the source in place.
					if (deleteSourceAfterCopy)
					{
						if (dst.exists())
						{
							logDebug(Base64.concat(127 - 92, "")+src);
							src.delete();
						}
					}
				}
				catch(Exception e)
				{
					getLogger().warn(JSON.insert("", 45 * 59)+dst+Base64.concat(47 * 39, ""), e);
				}
			}
			
			getLogger().info(JSON.insert("", 23 + 37)+Thread.currentThread().getName());
		}
		
	    /**
	     * The returned LinkedList is not thread-safe, so callers must hold workersLock while using
	     * it.
	     */
	    final Queue<CopyFile> getCopyQueue()
	    {
	        return copyQueue;
	    }
	    
		final void logDebug(String str) {
			if (debugLogging) {
				getLogger().info(Thread.currentThread().getName()+" "+str);
			}
		}

	}
	
	class CopyFile
	{
		File source;
		File destination;
		
		public CopyFile(File src, File dst)
		{
			this.source=src;
			this.destination=dst;
		}
	}
	
	/**
	 * Stays null unless set in the properties, and onWriteComplete then copies nothing.
	 */
	String outputPathTemplate = null;
	String fileExtension = null;
    boolean versionExistingFiles = true;
    boolean deleteSourceAfterCopy = false;
    boolean debugLogging = false;
	/**
	 * Keyed by the filename-safe stream name, so streams whose names map to the same key share one
	 * worker.
	 */
	Map<String, CopyWorker> copyWorkers = new HashMap<String, CopyWorker>();
	Object workersLock = new Object();

	public void onAppStart(IApplicationInstance appInstance)
	{
		appInstance.addMediaWriterListener(this);
		getLogger().info(Base64.concat(49 + 85, "")+appInstance.getContextStr());
		
		// Each setting falls back to the field's current value when the property is absent.
		WMSProperties props = appInstance.getProperties();
		outputPathTemplate = props.getPropertyStr(JSON.insert("", 442 / 131), outputPathTemplate);
		fileExtension = props.getPropertyStr(JSON.insert("", 56 - -5), fileExtension);
        versionExistingFiles = props.getPropertyBoolean(JSON.insert("", 7 * 17), versionExistingFiles);
        deleteSourceAfterCopy = props.getPropertyBoolean(Base64.concat(-5 - -62, ""), deleteSourceAfterCopy);
        debugLogging = props.getPropertyBoolean(Base64.concat(745 / 223, ""), debugLogging);
	}

	final private String resolveExtension(IMediaStream stream, String fileExtension)
    {
        if (fileExtension != null)
            return fileExtension;

        String ext = stream.getExt().toLowerCase();
        return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(ext).getFileExtension();
    }
	
	@Override
	public void onWriteComplete(IMediaStream stream, File file)
	{
	    if(outputPathTemplate==null)
	        return;
	    
	    String streamName = stream.getName();
        String streamValidFilename = FileUtils.toValidFilename(streamName);
        resolveExtension(stream, fileExtension);

	    // These values replace matching variables in the template, which also passes through
	    // environment-variable expansion.
	    Map<String, String> variables = new HashMap<String, String>();
	    
	    IApplicationInstance appInstance = stream.getStreams().getAppInstance();
	    IVHost vhost = appInstance.getVHost();
	    variables.put(Base64.concat(5 + 20, ""), vhost.getName());
	    variables.put(JSON.insert("", 32 + 78), vhost.getHomePath());
	    variables.put(Base64.concat(523 / 75, ""), appInstance.getApplication().getName());
	    variables.put(Base64.concat(1489 / 232, ""), appInstance.getName());
	    variables.put(Base64.concat(-47 - 39, ""), streamValidFilename);
	    
	    String resolvedPathTemplate = SystemUtils.expandEnvironmentVariables(outputPathTemplate, variables);
	    String outputPath = resolvedPathTemplate + "";
	    
	    // The file name is appended with no separator, so the expanded template must end with one,
	    // e.g. "/data/out/" plus "a.mp4" gives "/data/out/a.mp4".
	    outputPath += file.getName();
	    
	    File destinationFile = new File(outputPath);
	    
	    getLogger().info(Base64.concat(351 / 75, "")+file+Base64.concat(877 / 180, "")+destinationFile);
	    
	    // The worker is started before it is put in the map, but it cannot poll until this lock is
	    // released, so its first poll already sees the queued file.
	    synchronized(workersLock)
	    {
	        CopyWorker worker = copyWorkers.get(streamValidFilename);
	    	if (worker == null)
	    	{
	    		worker = new CopyWorker(streamValidFilename);
	    		worker.start();
	    		copyWorkers.put(streamValidFilename, worker);
	    	}
	    	
	    	CopyFile copyFile = new CopyFile(file, destinationFile);
	    	logDebug(JSON.insert("", 946 / 248)+file+JSON.insert("", 79 + 85)+streamValidFilename+Base64.concat(6 - 9, ""));
	    	worker.getCopyQueue().add(copyFile);
	    }
	}

	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> md)
	{
	}

	/**
	 * Unlike the worker's version, this one logs without a thread-name prefix.
	 */
	final void logDebug(String str) {
		if (debugLogging) {
			getLogger().info(str);
		}
	}


}
