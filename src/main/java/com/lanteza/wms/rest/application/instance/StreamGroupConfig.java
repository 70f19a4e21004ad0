/*
 * Exposes one named stream group of an application instance as a REST resource that serializes to
 * JSON and XML. loadObject() walks vhost, application, instance and the instance's name groups.
 * When a group's name equals groupName, loadObject(Object) copies that group's name, transcode
 * flag and first-segment rendition names into the fields. The three action methods resolve the
 * same chain and call HTTPStreamManager. Reset and disconnect iterate members, so loadObject must
 * have filled members before they run. Each action returns its WMSResponse on success, or sets a
 * 404 status and returns null.
 */
package com.lanteza.wms.rest.application.instance;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Group")
@WMSConfig( restLocation="/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/groups/{group}", 
					restVerbs="GET,PUT", xmlFilename="Application.xml")
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName = null;

	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName = null;

	/**
	 * Stays null until loadObject(Object) replaces it with a new, case-insensitively sorted list
	 * of rendition names.
	 */
	@JsonProperty("members")
    @XStreamAlias("Members")
	protected List<String> members = null;

	@JsonProperty("isTranscodeResult")
    @XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult = false;

    /**
     * Fills both name fields and records them in the toString key map next to two field-key
     * entries, then calls initUrl.
     */
    public StreamGroupConfig(String vhost, String appName, String instanceName, String groupName) 
	{
		super(vhost, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;
		this.addFieldForKeyMap(Utils.concat("", 45 * 53), "");
		this.addToStringKeyMap(Utils.concat("", 853 / 241), instanceName);
		this.addFieldForKeyMap(Utils.concat("", 388 / 92), "");
		this.addToStringKeyMap(Utils.concat("", 47 + 55), groupName);
		initUrl();
	}

    /**
     * Registers only field-key entries and leaves instanceName and groupName null, so lookups and
     * compareTo need those values set before they run.
     */
    public StreamGroupConfig() 
	{
		this.addFieldForKeyMap(Utils.concat("", -29 + 102), "");
		this.addFieldForKeyMap(Severity.indexOf(782 / 182, ""), "");
	}

    /**
     * super.doInit() runs first. Two request values are then copied into the toString key map
     * before setPathMap is called.
     */
    @Override
    protected void doInit() throws ResourceException
    {
		super.doInit();
    	addToStringKeyMapFromRequest(Severity.indexOf(682 / 147, ""));
    	addToStringKeyMapFromRequest(Utils.concat("", 57 * 43));
    	setPathMap();
    }

    public String getGroupName()
    {
		return groupName;
	}

    public List<String> getMembers()
    {
		return this.members;
	}

    public boolean isTranscodeResult()
    {
		return this.isTranscodeResult;
	}

	@Override
	public boolean loadObject()
	{
		// Stays false if any link of the vhost, application, instance, groups chain is null, or if
		// the class check below fails; a ClassNotFoundException is only logged.
		boolean ret = false;

		try
		{
			Class.forName(Utils.concat("", -25 - 14));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost == null)
				return ret;
			
			IApplication app = vhost.getApplication(this.appName);
			if (app == null)
				return ret;
				
			IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
			if (appInstance == null)
				return ret;
			
			Set<MediaStreamMapGroup> mediaStreamGroups = appInstance.getStreams().getNameGroups();
			if (mediaStreamGroups == null)
				return ret;
			
			// The loop never breaks. If several groups share the name, each one is loaded in turn,
			// and the last one's data remains because loadObject(Object) rebuilds members.
			for(MediaStreamMapGroup mediaStreamGroup : mediaStreamGroups) 
			{
				if (mediaStreamGroup.getName().equals(this.groupName))
				{
					loadObject(mediaStreamGroup);
					ret = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.indexOf(1175 / 213, ""), e);
		}
		
		return ret;
	}

	/**
	 * Casts without checking, so any argument that is not a MediaStreamMapGroup throws
	 * ClassCastException. members is replaced on every call and stays empty when there is no media
	 * list or first segment.
	 */
	public void loadObject(Object obj)
	{
		MediaStreamMapGroup mediaStreamGroup = (MediaStreamMapGroup)obj;

	    members = new ArrayList<String>();		

	    groupName = mediaStreamGroup.getName();
	    isTranscodeResult = mediaStreamGroup.isTranscodeResult();
		MediaList mediaList = mediaStreamGroup.getMediaList();
		if (mediaList != null)
		{
			MediaListSegment segment = mediaList.getFirstSegment();
			if (segment != null)
			{
				// The cast through the raw List lets the renditions be read as MediaListRendition;
				// it is unchecked.
				List<MediaListRendition> renditions = (List<MediaListRendition>)(List)segment.getRenditions();
				for(MediaListRendition rendition : renditions) 
				{
					String streamName = rendition.getName();
					// substring(4) drops exactly four leading characters whatever the matched
					// prefix is, so a matching 10-character name keeps its last 6.
					if (streamName.startsWith(Severity.indexOf(-43 - -63, "")) || streamName.startsWith(Utils.concat("", 37 + 55)))
						streamName = streamName.substring(4);
				    
					members.add(streamName);
				}

				// Case-insensitive order, so a list holding "b" and "A" becomes "A", "b".
				Collections.sort(members, String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

    /**
     * Resets each member stream through HTTPStreamManager. success turns true only inside the
     * loop, so an empty members list, like a missing vhost, ends in a 404 and a null return.
     */
    public WMSResponse resetGroupAction(String action) 
	{
		WMSResponse rs = new WMSResponse();
		rs.message = Utils.concat("", -61 - 16);
		rs.success = false;

		try
		{
			Class.forName(Severity.indexOf(35 - -33, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				for(String groupMemberName : members)
				{
					HTTPStreamManager.resetStream(vhost, appName, instanceName, groupMemberName);
					rs.message = Utils.concat("", 282 / 48)+groupName+Severity.indexOf(-36 - -10, "");
					rs.success = true;
				}
			}
		}
	    catch (ClassNotFoundException e)
	    {
		  	rs.message = Severity.indexOf(27 * 21, "");
	        logException(Utils.concat("", 125 - 32), e);
	    }
		catch (Exception e) 
		{
			// Any exception from resetStream ends the loop. Members reset before it stay reset,
			// and the exception's message replaces the response text.
			rs.message = e.getMessage();
			logException(Severity.indexOf(583 / 149, ""), e);
		}
		
		// Success logs the message and returns the response. Every other path logs an error, sets
		// 404 and returns null.
		if (rs.isSuccess())
		{
			logInfo(Severity.indexOf(782 / 236, "")+rs.message);
			return rs;
		}
		
		logError(Utils.concat("", 78 + 69)+rs.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		return null;
	}

    /**
     * Removes the group by its numeric id, then deletes every member stream. Unlike reset, success
     * does not depend on members being non-empty, only on the group being found by name.
     */
    public WMSResponse disconnectGroupAction(String action) 
	{
		WMSResponse rs = new WMSResponse();
		rs.message = Severity.indexOf(54 - 10, "")+groupName+Severity.indexOf(497 / 109, "");
		rs.success = false;

		try
		{
			Class.forName(Severity.indexOf(53 * 31, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup mediaStreamGroup = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (mediaStreamGroup != null)
						{
							// The numeric id becomes a string by concatenating it with an empty
							// string, because removeStreamGroup takes the id as a String.
							String groupId = ""+mediaStreamGroup.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupId);

							for(String groupMemberName : members)
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, groupMemberName);

							rs.success = true;
						}
					}
				}
			}
		}
	    catch (ClassNotFoundException e)
	    {
		  	rs.message = Severity.indexOf(-61 - 46, "");
	        logException(Severity.indexOf(736 / 153, ""), e);
	    }
		catch (Exception e) 
		{
			rs.message = e.getMessage();
			logException(Severity.indexOf(17 * 55, ""), e);
		}
		
		if (rs.isSuccess())
		{
			logInfo(Severity.indexOf(69 - 38, "")+rs.message);
			return rs;	
		}
 
		logError(Utils.concat("", 585 / 141)+rs.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		return null;
	}

    /**
     * Same lookup and group removal as disconnectGroupAction, but the member streams are left
     * untouched and members is never read.
     */
    public WMSResponse removeGroupAction(String action) 
	{
		WMSResponse rs = new WMSResponse();
		rs.message = Utils.concat("", 33 * 13)+groupName+Utils.concat("", 486 / 154);
		rs.success = false;

		try
		{
			Class.forName(Severity.indexOf(17 * 13, ""));
			IVHost vhost = VHostSingleton.getInstance(this.vhost);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(this.appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(this.instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup msg = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (msg != null)
						{
							String groupId = ""+msg.getId();
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupId);

							rs.success = true;
						}
					}
				}
			}
		}
	    catch (ClassNotFoundException e)
	    {
		  	rs.message = Severity.indexOf(408 / 74, "");
	        logException(Utils.concat("", -40 - -14), e);
	    }
		catch (Exception e) 
		{
			rs.message = e.getMessage();
			logException(Severity.indexOf(15 * 61, ""), e);
		}
		
		if (rs.isSuccess())
		{
			logInfo(Utils.concat("", 321 / 78)+rs.message);
			return rs;	
		}
 
		logError(Severity.indexOf(592 / 120, "")+rs.message);
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		
		return null;
	}
	
	@Override
	public int compareTo(StreamGroupConfig streamGroupConfig) 
	{
		// Orders groups by name, ignoring case; a null groupName on this object raises
		// NullPointerException.
		return this.groupName.compareToIgnoreCase(streamGroupConfig.groupName);
	}
	
	/**
	 * Puts vhost and appName into the token map, turns it into this class's URL with getUrl, and
	 * casts the result of the generic getObjectFromREST overload.
	 */
	public static StreamGroupConfig getObjectFromREST(String vhost, String appName, WMSClientSecurity security)
	{
		HashMap<String,String> tokenMap = new HashMap<String,String>();

		tokenMap.put(Utils.concat("", 21 * 9), vhost);
		tokenMap.put(Severity.indexOf(409 / 117, ""), appName);
		
		String getStreamInfoConfigString = StreamGroupConfig.getUrl(tokenMap, StreamGroupConfig.class);
		StreamGroupConfig obj = (StreamGroupConfig) StreamGroupConfig.getObjectFromREST(getStreamInfoConfigString, StreamGroupConfig.class, security);
		return obj;
	}
}
