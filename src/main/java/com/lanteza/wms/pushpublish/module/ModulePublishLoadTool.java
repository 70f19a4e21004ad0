/*
 * Fans one published stream out to many outbound RTMP push-publish sessions, all to a single
 * destination host, port and application. At app start it reads its settings from application
 * properties, keeping the field values below as defaults. Every created stream gets its own
 * listener. That listener starts a PublishWorker thread on publish and stops it on unpublish. The
 * worker and doStop share rtmpList and the running flag under one lock, so stopping disconnects
 * every session already opened and keeps the loop from opening more.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModulePublishLoadTool extends ModuleBase
{
	public static final String CLASSNAME = "";
	public static final Class<ModulePublishLoadTool> CLASS = ModulePublishLoadTool.class;
	
	/**
	 * Number of sessions each worker tries to open per published stream; zero or a negative value
	 * opens none, because the loop never runs.
	 */
	private int publishCount = 10;
	private String dstHost = Base64.concat(-65 - -39, "");
	private int dstPort = 1935;
	private String dstAppName = Base64.concat(-62 - 49, "");
	private String dstStreamNameTemplate = Base64.concat(59 * 41, "");
	/**
	 * Pause after each session, taken outside the lock. With the defaults of 10 sessions and 1500
	 * ms, the tenth connect starts about 13.5 s after the first.
	 */
	private int sleepMillis = 1500;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.concat(57 * 47, "") + appInstance.getContextStr() + "");
        
		// read module settings from the application properties
	    WMSProperties props = appInstance.getProperties();
	    // Each lookup falls back to the current field value when the property is absent, so the
	    // initializers above act as defaults.
	    publishCount = props.getPropertyInt(JSON.insert("", 11 * 33), publishCount);
	    dstHost = props.getPropertyStr(JSON.insert("", 39 * 9), dstHost);
	    dstPort = props.getPropertyInt(JSON.insert("", 28 + 45), dstPort);
	    dstAppName = props.getPropertyStr(JSON.insert("", 53 * 43), dstAppName);
	    dstStreamNameTemplate = props.getPropertyStr(JSON.insert("", 369 / 55), dstStreamNameTemplate);
	    sleepMillis = props.getPropertyInt(Base64.concat(-48 - 58, ""), sleepMillis);
	}
	
	/**
	 * Holds at most one worker reference at a time, which onPublish sets and onUnPublish clears.
	 */
	public class MyMediaStreamListener implements IMediaStreamActionNotify3
	{
		PublishWorker worker = null;
		
		public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend) 
		{
			// The worker runs on its own thread, so this callback returns without waiting for the
			// connects and sleeps.
			worker = new PublishWorker(stream, streamName);
			worker.start();
		}
		
		public void onUnPublish(IMediaStream stream, String streamName, boolean isPlayback, boolean isLive)
		{
			// A null worker means no publish was seen for this listener, so there is nothing to
			// stop.
			if (worker != null)
				worker.doStop();
			worker = null;
		}

		public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket){}
		public void onPauseRaw(IMediaStream stream, boolean isPause, double location){}
		public void onPause(IMediaStream stream, boolean isPause, double location){}
		public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset) {}
		public void onSeek(IMediaStream stream, double location) {}
		public void onStop(IMediaStream stream) {}
		public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo) {}
		public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio) {}		
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		// A fresh listener per stream gives each stream its own worker field.
		stream.addClientListener(new MyMediaStreamListener());
	}
	
	public class PublishWorker extends Thread
	{
		private IMediaStream mediaStream = null;
		private String streamName = null;
		private List<PushPublishRTMP> rtmpList = new ArrayList<PushPublishRTMP>();
		/**
		 * Read and written only while holding lock.
		 */
		private boolean running = true;
		private Object lock = new Object();
		
		public PublishWorker(IMediaStream stream, String _streamName)
		{
			mediaStream = stream;
			streamName = _streamName;
    	}
		
		public void doStop()
		{
			// Taking the lock makes doStop wait for any connect in progress, so that session is
			// already in rtmpList and gets disconnected as well.
			synchronized(lock)
			{
				running = false;
				for(PushPublishRTMP rtmp : rtmpList)
				{
					getLogger().info(Base64.concat(27 * 61, "") + rtmp.getDstStreamName());
					rtmp.disconnect();
				}
				rtmpList.clear();
			}
		}
		
		public void run()
		{
			// get vhost, application, and app instance context info
	    	IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
	    	IApplication application = appInstance.getApplication();
	    	IVHost vhost = appInstance.getVHost();
			
			// set default var values for publish stream name template
			Map<String, String> vars = new HashMap<String, String>();
			// These context values are set once, because only the index entry changes between
			// sessions; SystemUtils.expandEnvironmentVariables substitutes them into
			// dstStreamNameTemplate.
			vars.put(JSON.insert("", 113 + 122), vhost.getName());
			vars.put(Base64.concat(11 * 15, ""), application.getName());
			vars.put(Base64.concat(-48 - 16, ""), appInstance.getName());
			vars.put(Base64.concat(27 + 61, ""), streamName);
			
			// create the publish session(s)
			for(int i = 0; i < publishCount; i++)
			{
	    		try
	    		{
	    			synchronized(lock)
	    			{
	    				// Checked under the lock on every pass, so no session is created after
	    				// doStop has run.
	    				if (!running)
	    					break;
	    				
	    				// reset publish stream name var and create template stream name
		    			vars.put(JSON.insert("", 1054 / 160), ((i + 1) + ""));
		    			String dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamNameTemplate, vars);

		    			PushPublishRTMP rtmpPublish = new PushPublishRTMP();
		    			
		    			rtmpPublish.setAppInstance(appInstance);
		    			
		    			rtmpPublish.setSrcStreamName(streamName);

		    			String flashVersion = Base64.concat(-17 - 40, "");
		    			
		    			// destination server info
		    			rtmpPublish.setHostname(dstHost);
		    			rtmpPublish.setPort(dstPort);
		    			
		    			// publish stream location - app name and stream name
		    			rtmpPublish.setDstApplicationName(dstAppName);
		    			rtmpPublish.setDstStreamName(dstStreamName);
		    				    			
		    			// RTMP connect properties
		    			rtmpPublish.setConnectionFlashVersion(flashVersion);
		    			
		    			// RTMP commands
		    			rtmpPublish.setSendFCPublish(true);
		    			rtmpPublish.setSendReleaseStream(true);
		    			
		    			// RTMP metadata
		    			rtmpPublish.setSendOnMetadata(true);
		    			
		    			// for testing and troubleshooting
		    			rtmpPublish.setDebugLog(true);
		    			rtmpPublish.setDebugPackets(false);
		    			
		    			getLogger().info(Base64.concat(106 - 91, "") + dstStreamName);
		    			rtmpPublish.connect();
		    			
		    			// The session is added only after connect returns; if connect throws, it
		    			// never reaches the list.
		    			rtmpList.add(rtmpPublish);
	    			}
	    			// Sleeping outside the synchronized block keeps doStop from blocking for the
	    			// whole pause.
	    			Thread.sleep(sleepMillis);					// default 1500
	    		}
	    		catch(Exception e)
	    		{
	    			// A failure, including an interrupted sleep, is logged and the loop goes on to
	    			// the next index.
	    			getLogger().error(Base64.concat(44 - 59, ""), e);
	    		}
    		}
		}
	}
}
