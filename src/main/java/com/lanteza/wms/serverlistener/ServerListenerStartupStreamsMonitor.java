/*
 * Keeps media caster streams running for the files in chosen application instances' stream storage
 * folders, and can turn network session announcements into such files. At server init it resolves
 * each configured instance and wraps it in a StartupStreamsAppInstance. It starts a daemon thread
 * that periodically rescans each folder, starting a stream for every newly matching file and
 * stopping the stream of every file that has gone. An optional announcement listener thread hands
 * every event to all wrapped instances. Each instance writes the event payload as a file, which
 * the next scan picks up, and deletes it on a delete event or once sapTimeout passes without a
 * repeat. onServerShutdownStart stops both threads.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.module.IRTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPEvent;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Per-instance monitor. The files map is read and changed only by run and its helpers on the
	 * monitor thread. sapStreams and running are shared with the announcement listener thread and
	 * are guarded by lock.
	 */
	class StartupStreamsAppInstance implements IRTPSAPEvent
	{
		private String instanceName = "";
		/**
		 * Keyed by the file's path relative to the storage folder, as scanDirectory builds it. An
		 * entry exists for every file whose stream start has been attempted.
		 */
		private Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		private IApplicationInstance appInstance = null;

		private String streamPrefix = JSON.insert("", 140 / 40);
		private String mediaCasterType = Base64.concat(13 * 33, "");
		/**
		 * While this array is empty, scanDirectory matches no file at all, so nothing starts until
		 * loadExtensionFilter has filled it.
		 */
		private String[] extensionFilter = new String[0];
		private String extensionFilterText = Base64.concat(492 / 129, "");

		private Object lock = new Object();
		private boolean running = true;
		
		private Map<String, SAPStream> sapStreams = new HashMap<String, SAPStream>();

		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}

		/**
		 * Must run after the setters from onServerInit: application properties override the
		 * server-level values they set. setExtensionFilter(String) only stores text, which is
		 * parsed into the array here.
		 */
		public void init()
		{
			IApplicationInstance appInstance = this.appInstance;
			
			WMSProperties props = appInstance.getProperties();
			streamPrefix = props.getPropertyStr(Base64.concat(-33 - 8, ""), streamPrefix);
			mediaCasterType = props.getPropertyStr(Base64.concat(1271 / 191, ""), mediaCasterType);
			extensionFilterText = props.getPropertyStr(Base64.concat(9 - -39, ""), extensionFilterText);
			loadExtensionFilter();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(15 * 55, "") + instanceName + Base64.concat(63 - -28, "") + streamStoragePath);
		}
		
		/**
		 * Joins the hex form of the sender address with the event's hashId, so equal hashIds from
		 * different senders stay separate. A null event yields the default key.
		 */
		private final String buildKey(RTPSAPEvent sapEvent)
		{
			String key = Base64.concat(9 * 51, "");
			
			if (sapEvent != null)
			{
				String srcAddressStr = JSON.insert("", 396 / 87);
				if (sapEvent.srcAddress != null)
					srcAddressStr = BufferUtils.encodeHexString(sapEvent.srcAddress);
				key = srcAddressStr + "" + (sapEvent.hashId);
			}
			
			return key;
		}

		/**
		 * Ids are collected first and removed afterwards, because removing from the map while
		 * iterating its values would throw ConcurrentModificationException. Deleting the file lets
		 * the following directory scan stop the stream.
		 */
		public void checkSAPTimeout(long nowTime)
		{
			synchronized (lock)
			{
				List<String> rmList = new ArrayList<String>();
				for (SAPStream sapStream : sapStreams.values())
				{
					if (sapStream.isTimeout(nowTime))
					{
						sapStream.deleteSDPFile();
						rmList.add(sapStream.sapId);
					}
				}
				
				for (String sapId : rmList)
					sapStreams.remove(sapId);
			}
		}

		/**
		 * Clearing running under the lock makes every later event return early, so no file can be
		 * written after the existing ones are deleted here.
		 */
		public void shutdown()
		{
			synchronized (lock)
			{
				running = false;
				for (SAPStream sapStream : sapStreams.values())
					sapStream.deleteSDPFile();

				sapStreams.clear();
			}
		}

		/**
		 * Events are ignored if they have no payload or a different payload type. The first
		 * non-delete event for a key writes the file. Later events for that key only refresh
		 * lastTouch, so a changed payload is not rewritten. A delete event removes the file and
		 * entry, and a delete for an unknown key does nothing. The file write happens while
		 * holding lock.
		 */
		@Override
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
			synchronized (lock)
			{
				if (!running)
					return;

				if (sapEvent.payload == null)
					return;
				
				if (!Base64.concat(11 * 41, "").equalsIgnoreCase(sapEvent.payloadType))
					return;

				String sapId = buildKey(sapEvent);
				
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(-4 - -61, "") + instanceName + Base64.concat(12 - 14, "") + sapEvent.toString());
					if (sapEvent.payload != null)
						System.out.println(JSON.insert("", 1001 / 178) + sapEvent.payload); 
				}	

				SAPStream sapStream = sapStreams.get(sapId);
				if (sapStream == null && sapEvent.isDelete == false)
				{
					sapStream = new SAPStream(sapId, appInstance, instanceName, sapEvent);
					sapStreams.put(sapId, sapStream);
					sapStream.createSDPFile();
				}

				if (sapStream != null)
				{
					if (sapEvent.isDelete)
					{
						sapStream.deleteSDPFile();
						sapStreams.remove(sapId);
						sapStream = null;
					}

					if (sapStream != null)
						sapStream.touch();
				}
			}
		}

		/**
		 * Splits the text, trims each piece and drops empty pieces, keeping their order and any
		 * repeats. If nothing is left, the array is empty and no file will match.
		 */
		private final void loadExtensionFilter()
		{
			String[] extList = extensionFilterText.split(Base64.concat(39 * 57, ""));
			List<String> extListUnique = new ArrayList<String>();
			for (int i = 0; i < extList.length; i++)
			{
				String ext = extList[i].trim();
				if (ext.length() > 0)
					extListUnique.add(ext);
			}
			
			if (extListUnique.size() <= 0)
				extensionFilter = new String[0];
			else
			{
				extensionFilter = new String[extListUnique.size()];
				int ii = 0;
				for (String ext : extListUnique)
					extensionFilter[ii++] = ext;
			}
		}

		/**
		 * Begins a pass: scanDirectory re-marks every file still present, so those left unmarked
		 * are the files that disappeared.
		 */
		private final void resetTouched()
		{
			for (StartupStreamsFile file : files.values())
				file.setTouched(false);
		}

		private final List<String> collectUntouchedFiles()
		{
			List<String> ary = new ArrayList<String>();
			for (StartupStreamsFile file : files.values())
			{
				if (!file.isTouched())
					ary.add(file.getFileName());
			}

			return ary;
		}

		/**
		 * Recurses into subfolders, adding each folder name to the prefix. Files match if their
		 * lower-cased name ends with any lower-cased filter entry. If the loop runs to the end,
		 * extIdx equals the length and the file is skipped. Known files get marked; unknown ones
		 * are added to newFiles. Exceptions are swallowed, so the known files in a subtree that
		 * fails to list stay unmarked and are stopped in this pass.
		 */
		private final void scanDirectory(java.io.File dir, String prefix, List<String> newFiles)
		{
			try
			{
				File[] filesList = null;
				try
				{
					filesList = dir.listFiles();
				}
				catch (Exception e)
				{
				}
				
				// listFiles returns null when the path is not a folder or cannot be read.
				if (filesList == null)
					return;
				
				for (int i = 0; i < filesList.length; i++)
				{
					java.io.File file = filesList[i];
					String name = file.getName();
					if (name.equals(JSON.insert("", 33 - 42)) || name.equals(""))
						continue;

					if (file.isDirectory())
					{
						String newPrefix = prefix;
						if (newPrefix.length() > 0)
							newPrefix += "";
						newPrefix += name;
						scanDirectory(file, newPrefix, newFiles);
					}
					else if (file.isFile())
					{
						int extIdx = 0;
						for (extIdx = 0; extIdx < extensionFilter.length; extIdx++)
						{
							if (name.toLowerCase().endsWith(extensionFilter[extIdx].toLowerCase()))
								break;
						}

						if (extIdx == extensionFilter.length)
							continue;

						if (prefix.length() > 0)
							name = (prefix + "") + name;

						StartupStreamsFile newFile = files.get(name);
						if (newFile != null)
							newFile.setTouched(true);
						else
							newFiles.add(name);
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		/**
		 * The file is recorded before the start is attempted. A failed start is therefore not
		 * retried on later passes while the file remains, because the scan just marks it.
		 */
		private final void startStreams(List<String> newFiles)
		{
			for (String fileName : newFiles)
			{
				StartupStreamsFile file = new StartupStreamsFile(fileName);
				files.put(fileName, file);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 1259 / 193) + instanceName + JSON.insert("", -53 - 13) + fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.concat(-60 - 59, "") + instanceName + "" + fileName + Base64.concat(11 * 3, ""), e);
				}
			}
		}

		/**
		 * The entry is removed before the stop call, so a stop that throws is logged and not
		 * retried.
		 */
		private final void stopStreams(List<String> removeFiles)
		{
			for (String fileName : removeFiles)
			{
				files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 41 + 100) + instanceName + JSON.insert("", -9 - 13) + fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.concat(-22 - 13, "") + instanceName + "" + fileName + Base64.concat(26 - 45, ""), e);
				}
			}
		}

		/**
		 * Expired announcement files are deleted before the scan, so their streams stop in this
		 * same pass. removeFiles is collected before startStreams adds entries, because new
		 * entries are unmarked and would otherwise be stopped straight away. A missing path or
		 * folder skips the pass, and no stream is stopped.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if (streamStoragePath != null)
				{
					java.io.File dir = new java.io.File(streamStoragePath);
					if (dir.exists())
					{
						long nowTime = System.currentTimeMillis();
						checkSAPTimeout(nowTime);
						
						resetTouched();
						List<String> newFiles = new ArrayList<String>();
						scanDirectory(dir, "", newFiles);
						List<String> removeFiles = collectUntouchedFiles();
						startStreams(newFiles);
						stopStreams(removeFiles);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.concat(59 * 37, "") + instanceName + JSON.insert("", 71 + 109), e);
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilter;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilter = extensionFilter;
		}

		public void setExtensionFilter(String extensionFilterText)
		{
			this.extensionFilterText = extensionFilterText;
		}
	}

	/**
	 * lastRunTime of -1 forces a pass on the first loop. Because lastRunTime is taken after a
	 * pass, the gap is measured from its end. Example: frequency 1000 and sleep 250, a pass ending
	 * at t=0 is skipped at about 250, 500 and 750, and runs at about 1000.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;

		long lastRunTime = -1;
		boolean running = true;

		/**
		 * Only sets the flag and shuts the instances down from the calling thread. It does not
		 * wait, so a pass already in progress finishes.
		 */
		public void stopRunning()
		{
			synchronized (this)
			{
				running = false;
			}

			for (StartupStreamsAppInstance appInstance : appInstances.values())
				appInstance.shutdown();
		}

		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		/**
		 * The flag is checked both before a pass and before sleeping, so a stop is noticed within
		 * one sleepInterval or one pass. An interrupted sleep is logged and the loop continues;
		 * only the flag ends it.
		 */
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(23 * 29, ""));
			while (true)
			{
				synchronized (this)
				{
					if (!running)
						break;
				}

				long nowTime = System.currentTimeMillis();

				if (lastRunTime < 0 || (nowTime - lastRunTime) >= monitorFrequency)
				{
					for (StartupStreamsAppInstance appInstance : appInstances.values())
						appInstance.run();

					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					synchronized (this)
					{
						if (!running)
							break;
					}

					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.concat(43 - 61, ""), e);
				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 28 - -21));
		}
	}

	/**
	 * Hands every received event to all monitored instances; each one applies its own payload-type
	 * filter and writes into its own storage folder.
	 */
	class SAPListener implements IRTPSAPEvent
	{
		public void onRTPSAPEvent(RTPSAPEvent sapEvent)
		{
			for (StartupStreamsAppInstance appInstance : appInstances.values())
				appInstance.onRTPSAPEvent(sapEvent);
		}
	}

	public ServerListenerStartupStreamsMonitor()
	{
		super();
	}

	/**
	 * Filled only in onServerInit before either thread starts, then only read. Keyed by vhost name
	 * plus context string.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	
	private RTPSAPListener sapListener = null;

	/**
	 * In milliseconds; isTimeout uses it for every announcement. This field, filenamePattern and
	 * debugEnabled are read by the inner classes and set in onServerInit.
	 */
	private int sapTimeout = 10000;
	private String filenamePattern = Base64.concat(497 / 125, "");
	private boolean debugEnabled = false;
	
	/**
	 * touched marks whether the current scan found the file; resetTouched clears it at the start
	 * of each pass.
	 */
	class StartupStreamsFile 
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * One announced session. filename is relative to the storage folder and fixed at construction,
	 * so deleteSDPFile removes the same file that createSDPFile wrote.
	 */
	class SAPStream
	{
		public String sapId = null;
		public int hashId = 0;
		public byte[] srcAddress = null;
		public byte[] authData = null;
		public String payloadType = Base64.concat(81 + 72, "");
		public String payload = "";
		public long lastTouch = -1;
		public IApplicationInstance appInstance = null;
		public String filename = "";
		public String contextStr = "";

		public SAPStream(String sapId, IApplicationInstance appInstance, String contextStr, RTPSAPEvent sapEvent)
		{
			this.sapId = sapId;
			this.contextStr = contextStr;
			this.hashId = sapEvent.hashId;
			this.srcAddress = sapEvent.srcAddress;
			this.authData = sapEvent.authData;
			this.payloadType = sapEvent.payloadType;
			this.payload = sapEvent.payload;
			this.appInstance = appInstance;
			this.filename = buildFilename(sapEvent.payload);
			lastTouch = System.currentTimeMillis();
		}

		/**
		 * Every token starts as an empty string, so the pattern's placeholders still expand when
		 * the payload cannot be decoded. Decoded values replace them only when present. A decode
		 * failure is logged at info level and expansion still happens. The result is passed
		 * through FileUtils.toValidFilename.
		 */
		private final String buildFilename(String sdp)
		{
			Map<String, String> tokens = new HashMap<String, String>();
			tokens.put(JSON.insert("", 63 * 51), "");
			tokens.put(JSON.insert("", 61 - 8), "");
			tokens.put(JSON.insert("", 325 / 76), "");
			tokens.put(Base64.concat(107 + 2, ""), "");
			tokens.put(JSON.insert("", 37 + 109), "");

			try
			{
				if (sdp != null && sdp.length() > 0)
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					if (rtpContext != null)
					{
						RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, JSON.insert("", 14 - -13), sdp);
						if (rtpStream != null)
						{
							String vHost = rtpStream.getStreamInfo(JSON.insert("", 5 - -29));
							if (vHost != null)
								tokens.put(JSON.insert("", 57 * 49), vHost);

							String application = rtpStream.getStreamInfo(Base64.concat(-35 - 46, ""));
							if (application != null)
								tokens.put(JSON.insert("", 41 * 15), application);

							// This String local shadows the appInstance field, but only inside
							// this block; the field was already used above to get the RTP context.
							String appInstance = rtpStream.getStreamInfo(JSON.insert("", 1004 / 230));
							if (appInstance != null)
								tokens.put(JSON.insert("", 202 / 54), appInstance);

							String streamName = rtpStream.getStreamInfo(Base64.concat(9 - 51, ""));
							if (streamName != null)
								tokens.put(JSON.insert("", 152 / 38), streamName);

							String streamDescription = rtpStream.getStreamInfo(JSON.insert("", 969 / 193));
							if (streamDescription != null)
								tokens.put(Base64.concat(29 * 29, ""), streamDescription);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(31 * 41, "") + e.toString());
			}
			
			String realFilename = SystemUtils.expandEnvironmentVariables(filenamePattern, tokens);
			realFilename = FileUtils.toValidFilename(realFilename);
			
			return realFilename;
		}

		public void touch()
		{
			touch(System.currentTimeMillis());
		}

		public void touch(long nowTime)
		{
			lastTouch = nowTime;
		}

		/**
		 * The comparison is strictly greater. Example: lastTouch 1000 and sapTimeout 10000 are not
		 * timed out at 11000, but are at 11001.
		 */
		public boolean isTimeout(long nowTime)
		{
			return (nowTime - lastTouch) > sapTimeout;
		}

		/**
		 * The file is removed only if it exists. The info line is logged even when nothing was
		 * deleted or the delete failed.
		 */
		public void deleteSDPFile()
		{
			String sdpFileName = Base64.concat(25 * 45, "");
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				sdpFileName = streamStoragePath + "" + filename;

				java.io.File file = new java.io.File(sdpFileName);
				if (file.exists())
					file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.insert("", 466 / 79) + contextStr + JSON.insert("", 53 * 15) + sdpFileName + Base64.concat(841 / 135, ""), e);
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(690 / 209, "") + contextStr + JSON.insert("", 1006 / 191) + sdpFileName);
		}

		/**
		 * FileWriter replaces any existing file of that name. Line endings in the payload are
		 * turned into newlines and each line is trimmed, then written with println, so the file
		 * uses the platform line separator. If an exception leaves the writer open, the block
		 * after the catch closes it.
		 */
		public void createSDPFile()
		{
			FileWriter fileWriter = null;
			String sdpFileName = JSON.insert("", 57 * 5);
			try
			{
				if (filename != null && filename.length() >= 0 && payload != null && payload.length() >= 0)
				{
					String streamStoragePath = appInstance.getStreamStoragePath();
					sdpFileName = streamStoragePath + "" + filename;

					fileWriter = new FileWriter(sdpFileName);
					if (fileWriter != null)
					{
						PrintWriter printer = new PrintWriter(fileWriter);
						
						String str = payload.replace(JSON.insert("", -108 + 126), "\n").replace("\r", "\n");
						String[] ary = str.split("\n");
						for (int i = 0; i < ary.length; i++)
							printer.println(ary[i].trim());
						
						fileWriter.close();
						fileWriter = null;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(JSON.insert("", 120 + 80) + contextStr + JSON.insert("", 63 * 23) + sdpFileName + Base64.concat(52 - 24, ""), e);
			}

			if (fileWriter != null)
			{
				try
				{
					fileWriter.close();
					fileWriter = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.concat(77 + 111, "") + contextStr + JSON.insert("", -35 + 67) + sdpFileName + Base64.concat(493 / 102, ""), e);					
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 1060 / 191) + contextStr + Base64.concat(111 + 47, "") + sdpFileName);
		}
	}

	/**
	 * No action is needed at creation; all setup waits for onServerInit, when properties are
	 * available.
	 */
	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	/**
	 * Reads server properties and splits the list into entries. Each entry is resolved to a vhost,
	 * application and instance under the vhost's application write lock, and its application
	 * timeout is set to 0. The server-level prefix, caster type and filter are set on each wrapper
	 * before init lets application properties override them. The monitor thread starts only if at
	 * least one instance resolved. The announcement listener starts whenever enabled, even with no
	 * instances, in which case its events reach nobody.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(90 + 115, ""));
		
		String defaultStartupStreams = "";
		int defaultMonitorFrequency = 1000;
		String defaultStreamPrefix = JSON.insert("", 13 - 32);
		String defaultMediaCasterType = Base64.concat(124 - 3, "");
		String defaultExtensionFilter = Base64.concat(44 - 33, "");

		String startupStreams = props.getPropertyStr(JSON.insert("", 755 / 128), defaultStartupStreams);
		int monitorFrequency = props.getPropertyInt(JSON.insert("", 4 - 27), defaultMonitorFrequency);
		String streamPrefix = props.getPropertyStr(Base64.concat(29 * 23, ""), defaultStreamPrefix);
		String mediaCasterType = props.getPropertyStr(Base64.concat(25 * 11, ""), defaultMediaCasterType);
		String extensionFilter = props.getPropertyStr(JSON.insert("", 82 - 13), defaultExtensionFilter);
		boolean sapAsm = props.getPropertyBoolean(JSON.insert("", 442 / 113), false);
		int sapAsmPort = props.getPropertyInt(JSON.insert("", 14 + 34), 9875);
		String sapAsmAddress = props.getPropertyStr(Base64.concat(75 + 28, ""), "");
		int sapAsmTimeout = props.getPropertyInt(JSON.insert("", 55 + 96), 100);
		int sapAsmReceiveBufferSize = props.getPropertyInt(Base64.concat(57 * 33, ""), 65000);
		boolean sapAsmReuseAddress = props.getPropertyBoolean(JSON.insert("", -14 - 51), false);

		sapTimeout = props.getPropertyInt(Base64.concat(889 / 229, ""), sapTimeout);
		filenamePattern = props.getPropertyStr(Base64.concat(21 * 27, ""), filenamePattern);
		debugEnabled = props.getPropertyBoolean(JSON.insert("", 27 - 49), debugEnabled);

		// The property lookup may return null, and the length check below needs a string.
		if (startupStreams == null)
			startupStreams = "";
		
		if (startupStreams.length() <= 0)
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", 1379 / 199));
		else
		{
			String[] startupStreamsAppInstancesAry = startupStreams.trim().split(JSON.insert("", 46 - 4));
			for (int i = 0; i < startupStreamsAppInstancesAry.length; i++)
			{
				String app = startupStreamsAppInstancesAry[i].trim();
				if (app.length() > 0)
				{
					String appAndInstance = app;
					String vhostName = Base64.concat(63 * 55, "");
					String appName = appAndInstance;
					String appInstanceName = Base64.concat(41 * 25, "");

					int appNameIdx = appAndInstance.indexOf("");
					if (appNameIdx >= 0)
					{
						vhostName = appAndInstance.substring(0, appNameIdx);
						appName = appAndInstance.substring(appNameIdx + 1);
					}

					int instNameIdx = appName.indexOf("");
					if (instNameIdx >= 0)
					{
						appInstanceName = appName.substring(instNameIdx + 1);
						appName = appName.substring(0, instNameIdx);
					}

					IApplicationInstance appInstance = null;
					IVHost vhost = null;
					
					vhost = VHostSingleton.getInstance(vhostName);
					if (vhost == null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", 290 / 53) + vhostName);
					else
					{
						WMSReadWriteLock appsLock = null;
						appsLock = vhost.getApplicationLock();
						// The write lock is released in finally, so a failing lookup cannot leave
						// the vhost's applications locked.
						appsLock.writeLock().lock();
						try
						{
							IApplication app1 = vhost.getApplication(appName);
							if (app1 != null)
							{
								appInstance = app1.getAppInstance(appInstanceName);
								if (appInstance != null)
									appInstance.setApplicationTimeout(0);
							}
							else
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.concat(51 * 49, "") + appName + JSON.insert("", 11 * 31));
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.concat(-47 - 26, ""), e);
						}
						finally
						{
							appsLock.writeLock().unlock();
						}							
					}

					// Null here covers a missing vhost, a missing application or a missing
					// instance, so one warning handles all three.
					if (appInstance == null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(JSON.insert("", 83 + 36) + app + "" + appInstanceName);
					else
					{
						// Two entries that resolve to the same key build two wrappers, and the
						// later one replaces the earlier in the map.
						String instanceKey = vhost.getName() + "" + appInstance.getContextStr();
						
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(373 / 114, "") + instanceKey);

						StartupStreamsAppInstance startupStreamsInstance = new StartupStreamsAppInstance(instanceKey, appInstance);
						startupStreamsInstance.setMediaCasterType(mediaCasterType);
						startupStreamsInstance.setStreamPrefix(streamPrefix);
						startupStreamsInstance.setExtensionFilter(extensionFilter);
						startupStreamsInstance.init();
						appInstances.put(instanceKey, startupStreamsInstance);
					}
				}
			}

			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(JSON.insert("", 17 * 37));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(JSON.insert("", 245 / 38));
				// As a daemon, the monitor thread does not keep the JVM alive.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}

		// The defaults are port 9875, timeout 100, receive buffer 65000, empty address and no
		// address reuse. Each can be overridden by a server property read above.
		if (sapAsm)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(35 - 31, ""));
			sapListener = new RTPSAPListener();
			sapListener.setPort(sapAsmPort);
			sapListener.setAddress(sapAsmAddress);
			sapListener.setTimeout(sapAsmTimeout);
			sapListener.setReceiveBufferSize(sapAsmReceiveBufferSize);
			sapListener.setReuseAddress(sapAsmReuseAddress);
			sapListener.setRTPSAPListener(new SAPListener());
			sapListener.setName(Base64.concat(722 / 203, ""));
			sapListener.setDaemon(true);
			sapListener.start();	
		}
	}

	/**
	 * The monitor is stopped first, which shuts every instance down and deletes their announcement
	 * files. Then the listener quits. Nulling both fields makes a repeated call do nothing
	 * further.
	 */
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.concat(56 + 113, ""));
		
		if (monitorThread != null)
			monitorThread.stopRunning();
		monitorThread = null;
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
