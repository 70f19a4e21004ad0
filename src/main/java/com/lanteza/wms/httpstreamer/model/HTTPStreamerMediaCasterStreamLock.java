/*
 * Tracks and holds, per owning object, the media caster stream items that a media stream depends
 * on, so they stay acquired until released. lockRepeaterStreams resolves which media caster
 * definition to use, then acquires one MediaCasterStreamItem per requested name under the
 * application's media caster map write lock and keeps them in repeaterStreamItems.
 * unlockRepeaterStreams later releases those same items under the same write lock. Both methods
 * synchronize on repeaterStreams, and the repeaterStreamsLocked flag makes locking happen at most
 * once per instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	/**
	 * Serves only as the monitor that serializes lock and unlock calls on this instance; nothing
	 * is added to it here.
	 */
	protected List<String> repeaterStreams = new ArrayList<String>();
	/**
	 * Items returned by acquire; unlockRepeaterStreams releases each non-null entry.
	 */
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set by the first lockRepeaterStreams call and never cleared here, so later lock calls on the
	 * same instance do nothing.
	 */
	protected boolean repeaterStreamsLocked = false;

	public HTTPStreamerMediaCasterStreamLock()
	{
	}
	
	/**
	 * Wraps a single name in a one-element list and delegates to the list version.
	 */
	public void lockRepeaterStreams(String mediaCasterName, IApplicationInstance appInstance, String repeaterAppName, final String stickyId, String repeaterStreamType)
	{
		List<String> mediaCasterStreamList = new ArrayList<String>();
		mediaCasterStreamList.add(mediaCasterName);
		lockRepeaterStreams(mediaCasterStreamList, appInstance, repeaterAppName, stickyId, repeaterStreamType);
	}

	/**
	 * Lock the media caster streams used by the media stream
	 * @param mediaCasterNames a list of the media caster names used
	 * @param appInstance the application the streams are associated with
	 * @param repeaterAppName the application name to use to map for the repeater names
	 * @param stickyId session sticky ID
	 * @param repeaterStreamType the stream type name to use to map the repeater names
	 */
	public void lockRepeaterStreams(List<String> mediaCasterNames, IApplicationInstance appInstance, String repeaterAppName, String stickyId, final String repeaterStreamType)
	{
		synchronized (repeaterStreams)
		{
			if (!repeaterStreamsLocked)
			{
				// The flag is set before the media caster definition is looked up, so even when
				// that lookup fails and nothing is acquired, this instance will not try again.
				repeaterStreamsLocked = true;
				IVHost vhost = appInstance.getVHost();
				StreamItem repeaterStreamTypeDef = vhost.getStreamTypes().getStreamDef(repeaterStreamType);
        		String defaultMediaCasterName = Base64.concat(525,"");
        		// The media caster name is resolved in layers: a built-in default, overridden by a
        		// property on the repeater stream type, which an application stream property can
        		// override in turn.
        		String streamTypeMediaCasterName = repeaterStreamTypeDef.getProperties().getPropertyStr(Base64.concat(169,""), defaultMediaCasterName);

        		String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.insert("", 1071), streamTypeMediaCasterName);
        		
        		MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
    			MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
    			// With no matching definition only a warning is logged, repeaterStreamItems stays
    			// empty, and a later unlock finds nothing to release.
    			if (mediaCasterItem==null)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.concat(23,"") + appInstance.getContextStr() + Base64.concat(5,"") + mediaCasterName);
    			}
    			else
    			{
					WMSReadWriteLock Lock = mediaCasterStreams.getLock();
					Lock.writeLock().lock();
    				try
    				{
	    				for (String repeaterStreamName : mediaCasterNames)
	    				{
	    					// Each name is mapped through the application before acquire; a null
	    					// result is skipped, so the list can hold fewer items than names
	    					// given.
	    					MediaCasterStreamItem mcStreamItem = mediaCasterStreams.acquire(MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,null,repeaterStreamName), repeaterAppName, stickyId, mediaCasterItem);
	    					if (mcStreamItem!=null)
	    					{
	    						repeaterStreamItems.add(mcStreamItem);
	    					}
	    				}   					
    				}		
    				catch (Exception e)
    				{
    					// An exception stops the loop, but items acquired before it stay in the
    					// list and will still be released by unlock; the finally block always
    					// frees the write lock.
    					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",211) + appInstance.getContextStr() + JSON.insert("",-38), e);
    				}
    				finally
    				{
    					Lock.writeLock().unlock();
    				}
    				
					// Logging is done after the write lock is freed, so the lock is not held
					// during logging.
					for (String repeaterStreamName : mediaCasterNames)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.concat(1265,"") + appInstance.getContextStr() + "" + repeaterStreamName +Base64.concat(2021,"") + repeaterAppName + ""+ stickyId+"" + mediaCasterName);
					}
    			}
			}
		}
	}
	
	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized (repeaterStreams)
		{
			// Nothing happens unless a lock succeeded in acquiring at least one item and an
			// application instance is given.
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> mediaCasterNameList = new ArrayList<String>();
				MediaCasterStreamMap streams = appInstance.getMediaCasterStreams();
				WMSReadWriteLock Lock = streams.getLock();
				Lock.writeLock().lock();
				try
				{
					for (MediaCasterStreamItem mcStreamItem : repeaterStreamItems)
					{
						if (mcStreamItem==null) continue;
						mcStreamItem.release();
						mediaCasterNameList.add(mcStreamItem.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					// A failing release stops the loop, so items after it are not released; the
					// finally block still frees the write lock.
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.insert("",3*35) + appInstance.getContextStr() + Base64.concat(176,""), e);
				}
				finally
				{
					Lock.writeLock().unlock();
				}
				
				// Only names whose items were released are logged, and this happens outside the
				// write lock.
				for (String mediaCasterName : mediaCasterNameList)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(JSON.insert("",1271) + appInstance.getContextStr() +""+mediaCasterName+"");
				}
			}
		}
	}


}
