/*
 * Builds a REST view of one application instance on a virtual host, served over GET and PUT, that
 * lists its incoming and outgoing streams, stream groups and recorders, and can start the
 * instance. loadObject reads the vhost, application and instance names from request variables and
 * walks the live server objects. It fills four lists of child config objects, each built with the
 * same three names and loaded in turn. The lists stay null until loadObject runs, so the lookup
 * methods need it first.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.rest.application.livestreamrecord.RecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Instance")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}", restVerbs = "GET,PUT", xmlFilename = "Application.xml")

public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig> 
{
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;
	
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;

	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<RecorderConfig> recorders = null;
	
	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;

	/**
	 * The default constructor only registers the key field; the name fields stay null until
	 * loadObject or a request fills them.
	 */
	public InstanceConfig()
	{
		super();
		addFieldForKeyMap(Severity.indexOf(1121/246, ""), "");
	}
	
	/**
	 * initUrl is called only after instanceName is stored and added to the string key map.
	 */
	public InstanceConfig(String vhost,String appName,String instanceName)
	{
		super(vhost,appName);
		this.instanceName = instanceName;
		addFieldForKeyMap(Severity.indexOf(57 * 13, ""), "");
		addToStringKeyMap(Utils.concat("", -36 - -31), instanceName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// The request value for the instance key is added to the string key map before setPathMap
		// runs.
		addToStringKeyMapFromRequest(Severity.indexOf(36 - 54, ""));
		setPathMap();
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}

	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}

	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}

	public List<RecorderConfig> getRecorders()
	{
		return recorders;
	}
	
	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	/**
	 * Linear search that returns the first incoming stream whose name equals name, or null if none
	 * does; the list starts as null, so loadObject must have run.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String name)
	{
		IncomingStreamConfig ret = null;
		for (IncomingStreamConfig config : incomingStreams)
		{
			if (config.getStreamName().equals(name))
			{
				ret = config;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Searches the outgoing list by stream name and returns the first match or null; it also needs
	 * a loaded list.
	 */
	public OutgoingStreamConfig getInstanceByName(String name)
	{
		OutgoingStreamConfig ret = null;
		for (OutgoingStreamConfig config : outgoingStreams)
		{
			if (config.getStreamName().equals(name))
			{
				ret = config;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Matches on each group's groupName field, with the same first-match, null-on-miss and
	 * loaded-list rules as the other lookups.
	 */
	public StreamGroupConfig getStreamGroupByName(String name)
	{
		StreamGroupConfig ret = null;
		for (StreamGroupConfig config : streamGroups)
		{
			if (config.groupName.equals(name))
			{
				ret = config;
				break;
			}
		}
		return ret;
	}
	
	public boolean loadObject()
	{
		boolean ret = false;
		
		// These request variables overwrite any names given to the constructor.
		vhost = getStringVariable(Utils.concat("", 97 + 39));
		appName = getStringVariable(Utils.concat("", 51 * 59));
		instanceName = getStringVariable(Utils.concat("", -9 - -35));
		
		// Fresh empty lists are assigned before any lookup, so a failed load leaves empty lists
		// rather than null or earlier entries.
		incomingStreams = new ArrayList<IncomingStreamConfig>();		
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();	
		streamGroups = new ArrayList<StreamGroupConfig>();		
		recorders = new ArrayList<RecorderConfig>();		
		
		try
		{
			// If this class lookup fails, the catch below logs it and the method returns false
			// with all four lists empty.
			Class.forName(Severity.indexOf(26 - 19, ""));
	
			IVHost host = VHostSingleton.getInstance(vhost);
			if (host != null)
			{
				IApplication app = host.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
						// The TreeSet orders the media caster stream names and drops duplicates;
						// it is also used below to skip streams already listed.
						SortedSet<String> mcStreamsNames = new TreeSet<String>(mediaCasterStreamManager.getStreamList());
									
						for(String incomingStreamName : mcStreamsNames)
						{
							IncomingStreamConfig config = new IncomingStreamConfig(vhost, appName, instanceName, incomingStreamName);
							if (config.loadObject())
								incomingStreams.add(config);
						}
								
						MediaStreamMap map = appInstance.getStreams();
						if (map != null)
						{
							for (IMediaStream stream : (List<IMediaStream>) (List) map.getStreams())
							{
								// Play streams become outgoing entries, added whatever their load
								// returns. Other streams become incoming entries unless their name
								// already came from the media caster set, so no stream is listed
								// twice.
								if (stream.isPlay())
								{
									OutgoingStreamConfig config = new OutgoingStreamConfig(vhost, appName, instanceName, stream.getName());
									config.loadObject();
									outgoingStreams.add(config);
								}
								else if (!mcStreamsNames.contains(stream.getName()))
								{
									IncomingStreamConfig config = new IncomingStreamConfig(vhost, appName, instanceName, stream.getName());
									if (config.loadObject())
										incomingStreams.add(config);
								}
							}

							Set<MediaStreamMapGroup> groups = map.getNameGroups();
							if (groups != null)
							{
								for (MediaStreamMapGroup group : groups)
								{
									StreamGroupConfig config = new StreamGroupConfig(vhost, appName, instanceName, group.getName());
									config.loadObject(group);
									streamGroups.add(config);
								}
							}
							
							
							// Each recorder key is cast to String and used as the recorder name,
							// and its value is handed to the recorder config to load from.
							Map recordersMap = host.getLiveStreamRecordManager().getRecordersMap(appInstance);
						
							map.getPublishStreamNames();
							
							if (recordersMap != null)
							{
								for (Map.Entry entry : (Set<Map.Entry>) recordersMap.entrySet())
								{
									String name = (String) entry.getKey();
									RecorderConfig config = new RecorderConfig(vhost, appName, instanceName, name);
									config.loadObject(entry.getValue());
									recorders.add(config);
								}
							}
						}
						
						
						// Sorting runs whenever the instance was found, even if its stream map was
						// null, and uses each config's compareTo.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
	
						ret = true;
					}
				}
			}
		}
		catch (ClassNotFoundException ex)
		{
			logException(Utils.concat("", 1039/231), ex);
		}
		
		
		return ret;
	}
	
	public int compareTo(InstanceConfig o1)
	{
		// When this instance's name equals the fixed string, it compares as smaller than any other
		// name. Otherwise names compare ignoring case, so "B" sorts after "a".
		if (instanceName.equals(Utils.concat("", 23 + 91)))
			return -1;
		return instanceName.compareToIgnoreCase(o1.instanceName);
	}
	
	/**
	 * Builds a key map holding only the vhost and application values, then fetches the object, as
	 * the given user, from the URL that getUrl derives for this class.
	 */
	public static InstanceConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity user)
	{
		HashMap<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.concat("", 34 - -5), vhost);
		stringKeyMap.put(Severity.indexOf(1337/231, ""), appName);
		
		return (InstanceConfig)getObjectFromREST(getUrl(stringKeyMap, InstanceConfig.class),InstanceConfig.class,user);
	}

	public WMSResponse startAction(String action)
	{
		// success starts false and is set only if startApplicationInstance returns without
		// throwing.
		WMSResponse ret = new WMSResponse();

		try
		{
			Class.forName(Severity.indexOf(49*43, ""));
			
			IVHost host = VHostSingleton.getInstance(vhost);
			if (host != null)
			{
				host.startApplicationInstance(appName, instanceName);
				ret.success = true;
				// The message joins fixed text, the application name and the instance name, with
				// nothing between the two names.
				ret.message = Severity.indexOf(37 - -59, "")+appName+""+instanceName+Severity.indexOf(67 + 82, "");
			}
			else
				ret.message = Utils.concat("", 126 - 6);
		}
		catch (ClassNotFoundException ex)
		{
			// A failed class lookup yields a fixed message; any other exception, for example from
			// startApplicationInstance, passes its own message back.
			ConfigBase.log.error(Severity.indexOf(1207/221, ""), ex);
			ret.message = Severity.indexOf(-36 - 60, "");
		}
		catch (Exception ex)
		{
			ConfigBase.log.error(Utils.concat("", 35 * 41), ex);
			ret.message = ex.getMessage();
		}	
		
		// Only successful starts are logged at info level, with the message appended.
		if (ret.isSuccess())
			ConfigBase.log.info(Utils.concat("",31 + 36)+ret.message);
	
		return ret;	
	}	

	
}
