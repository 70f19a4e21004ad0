/*
 * Keeps the registry of media streams for one application instance: a map from a 64-bit key to the
 * stream, where the key holds the owning client or connection id in the upper 32 bits and the
 * stream index in the lower. It also tracks a name-to-publisher map, named stream groups, live
 * packetizers, DVR recorders and license holders per stream or per packetizer. Lookups return an
 * existing stream or, when asked, build one through MediaStreamFactory, register it with its owner
 * and announce it to module hooks and IMediaStreamNotify listeners, and destroyStream runs the
 * reverse path. The streams map and both license maps share streamLock, while published names and
 * name groups share streamNamesLock. Free indexes are reserved by storing a null value under the
 * write lock, so readers of the streams map must expect null entries.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> selfClass = MediaStreamMap.class;
    /**
     * One past the largest index getNextStreamIndex() can return, since that method masks its
     * counter to the low 16 bits.
     */
    public final static int MAXSTREAMINDEX = 65536;

    /**
     * Keyed by the composite id, or by the bare index for clientless streams. A key may map to
     * null while getNextStreamIndex holds it reserved. Guarded by streamLock.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Maps a published stream name to the stream that currently publishes it. setStreamName
     * overwrites any earlier entry. Guarded by streamNamesLock.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
    /**
     * License holders per stream key, one per license type, created by addLicense and released
     * when destroyStream removes the key. Guarded by streamLock.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * License holders per packetizer object, released in removeLiveStreamPacketizer. Guarded by
     * streamLock, not by the packetizer map's monitor.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
    
    /**
     * Pending delayed removal of one name group: the group and the millisecond time it was queued,
     * which doWatchdog compares against nameGroupRemoveDelayTime.
     */
    class NameGroupHolder
    {
    	long addedTime = -1;
    	MediaStreamMapGroup group = null;
    }
    
    // stream group list by name
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    /**
     * Created lazily by initNameGroups, so read paths treat null as "no groups yet". Kept in step
     * with streamNameToGroup under streamNamesLock.
     */
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id for groups added with a negative id. It starts at 1 and is only advanced under the
     * streamNamesLock write lock.
     */
    protected long nameGroupId = 1;
    /**
     * Delay in milliseconds before a removed group is unregistered. Zero unregisters at once, a
     * positive value queues the group for doWatchdog, and a negative value leaves delayed removals
     * in place without queuing them.
     */
    protected int nameGroupRemoveDelayTime = 0;
    /**
     * Groups waiting for delayed removal, keyed by group name, so a second removal under the same
     * name replaces the first entry.
     */
    protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();
    
    /**
     * Exposed through getStreamListLock, so outside code can hold it around its own work on this
     * map's streams.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Also guards the name-group structures and nameGroupId, not only streamNames.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
    protected IApplicationInstance appInstance = null;
    /**
     * Guarded by its own monitor. Notification copies it first, so callbacks may add or remove
     * listeners.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
    /**
     * Shared counter behind getNextStreamIndex(). Only its low 16 bits are used, so it wraps
     * through the same index range.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
    
    /**
     * Keyed by buildPacketizerKey (extension followed by stream name). The map object itself is
     * the monitor, also handed out by getLiveStreamPacketizerLock.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    /**
     * Keyed by buildDvrRecorderKey (recorder name followed by stream name) and guarded by its own
     * monitor.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
    
    
    public MediaStreamMap(IApplicationInstance appInstance)
    {
        this.appInstance = appInstance;
    }

    public WMSReadWriteLock getStreamListLock()
    {
        return streamLock;
    }

    public WMSReadWriteLock getStreamNameLock()
    {
        return streamNamesLock;
    }

    /**
     * Returns a snapshot of the published names, taken under the read lock. If copying throws, the
     * exception is logged and null is returned instead of a list.
     */
    public List<String> getPublishStreamNames()
    {
        List<String> names = null;
        streamNamesLock.readLock().lock();
        try
        {
            names = new ArrayList<String>(streamNames.keySet());
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 49*9) + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return names;
    }

    /**
     * Copies the stream values under the read lock and then drops nulls outside it.
     * Reserved-but-unfilled slots therefore never reach callers, though getCount still counts
     * them.
     */
    public List<IMediaStream> getStreams()
    {
        List<IMediaStream> streamsTmp = new ArrayList<IMediaStream>();
        streamLock.readLock().lock();
        try
        {
            streamsTmp.addAll(streams.values());
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(-30-49,"") + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }
        // Walks backwards so that removing an element does not shift the positions still to be
        // visited.
        for(int k=streamsTmp.size()-1;k>=0;k--)
			if (streamsTmp.get(k)==null)
				streamsTmp.remove(k);
        return streamsTmp;
    }
    
    public IMediaStream getStream(IClient client, int streamIndex)
    {
    	return getStream(client, streamIndex, false);
    }
    
    /**
     * Looks up a stream by its bare index, with no client part in the key, and creates it with the
     * given type on a miss. The read and the insert are separate lock holds, and the factory call
     * runs outside both.
     */
    public IMediaStream getStreamClientless(int streamIndex, String streamType)
    {
        IMediaStream stream = null;
        
        Long index = new Long(streamIndex);
        
        streamLock.readLock().lock();
        try
        {
            stream = streams.get(index);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(-42-(-64),"") + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        // Also taken when the key holds only a null reservation from getNextStreamIndex(), so the
        // real stream replaces the placeholder.
        if (stream == null)
        {
            stream = MediaStreamFactory.createStream(streamType, this, streamIndex); 

            streamLock.writeLock().lock();
            try
            {
                streams.put(index, stream);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 13+21) + ex.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            // Notification is skipped entirely when the map has no application instance. Module
            // hooks fire first, then registered listeners.
            if (appInstance != null)
            {
            	appInstance.getModFunctions().onStreamCreate(stream);
                notifyMediaStreamCreate(stream);
            }
        }

        return stream;
    }


    /**
     * Resolves a client's stream. When createOrphan is set and nothing is found, builds the
     * stream, stores it under the client's key and links it to the client.
     */
    public IMediaStream getStream(IClient client, int streamIndex, boolean createOrphan)
    {
        IMediaStream stream = null;

        // The client id goes into the upper 32 bits. For example, client 5 with index 1 gives 5 ×
        // 4294967296 + 1 = 21474836481. Without a client the bare index is the key.
        Long index = new Long(streamIndex);
        if (client != null)
            index = new Long(((long)client.getClientId() << 32) + (long)streamIndex);

        streamLock.readLock().lock();
        try
        {
            stream = streams.get(index);
            
            // Without createOrphan the answer comes from the client's own stream cache, replacing
            // the value just read from the streams map. The cache has its own monitor, taken here
            // inside the read lock.
            if (createOrphan == false)
            {
	            Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
	            synchronized(streamCache)
	            {
	            	stream = streamCache.get(index);
	            }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(77-24,"") + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        // Creation path. The stream type falls back to a default unless the client supplies one of
        // its own.
        if (stream == null && createOrphan)
        {
            String streamType = Base64.concat(-16-39,"");
            if (client != null)
            {
                String t = client.getStreamType();
                if (t != null)
                    streamType = t;
            }
            stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

            streamLock.writeLock().lock();
            try
            {
                streams.put(index, stream);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(96-2,"")+ ex.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            // A client-owned stream inherits the client's buffer time and its packetizer and
            // transcoder lists. It is registered with the client and linked back to it.
            if (client != null)
            {
                stream.setBufferTime(client.getBufferTime());
                stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
                stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
                ((Client)client).registerStream(stream);
                stream.setClient(client);
                
                // The new stream is cached under the same composite key, so later non-orphan
                // lookups through the cache find it.
                Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
                synchronized(streamCache)
                {
                	streamCache.put(index, stream);
                }
            }
            
	        if (appInstance != null)
	        {
	        	appInstance.getModFunctions().onStreamCreate(stream);
                notifyMediaStreamCreate(stream);
	        }
        }

        return stream;
    }

    public IMediaStream getStream(INetConnection connection, int streamIndex)
    {
    	return getStream(connection, streamIndex, false);
    }
    
    
    /**
     * Connection-based twin of the client lookup. It reads only the streams map, and it builds a
     * missing stream only when createOrphan is set.
     */
    public IMediaStream getStream(INetConnection connection, int streamIndex, boolean createOrphan)
    {
        IMediaStream stream = null;

        // Same key layout as the client variant, with the connection id in the upper 32 bits. For
        // example, connection 2 with index 1 gives 8589934593.
        long streamId = (long)streamIndex;
        if (connection != null)
            streamId = ((long)connection.getNetConnectionId() << 32) + (long)streamIndex;

        streamLock.readLock().lock();
        try
        {
            stream = streams.get(streamId);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -52-31) + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        if (stream == null && createOrphan)
        {
            if (connection != null)
            {
                String streamType = JSON.insert("", 17*47);
                String t = connection.getStreamType();
                if (t != null)
                    streamType = t;
                stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
            }
            else
            {
            	// With no connection, the stream class is loaded reflectively by name and its src
            	// is set to the index. A failure to load or instantiate is swallowed without
            	// logging.
            	try
            	{
            		Class<?> streamClass = Class.forName(Base64.concat(29*29,""));
            		if (streamClass != null)
            			stream = (IMediaStream)streamClass.newInstance();
            	}
            	catch(Exception e) {}
                stream.setSrc(streamIndex);
            }
            streamLock.writeLock().lock();
            try
            {
                streams.put(streamId, stream);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -11+120) + ex.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            // The connection records its own stream; the other links made in the client path are
            // not set here.
            if (connection != null)
                connection.registerStream(stream);
            
	        // Only the module onStreamCreate hook fires on this path; IMediaStreamNotify listeners
	        // are not called here.
	        if (appInstance != null)
	        {
	        	appInstance.getModFunctions().onStreamCreate(stream);
	        }
        }

        return stream;
    }


    /**
     * Returns the current publisher for a name, or null when none is registered.
     */
    public IMediaStream getStream(String streamName)
    {
        IMediaStream stream = null;
        streamNamesLock.readLock().lock();
        try
        {
            stream = streamNames.get(streamName);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(19+68,"") + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }
        return stream;
    }

    /**
     * Registers the publisher for a name, silently replacing any stream already mapped under it.
     */
    public void setStreamName(IMediaStream stream, String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.put(streamName, stream);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 61*7) + ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the name unconditionally, whichever stream it maps to.
     */
    public void clearStreamName(String streamName)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            streamNames.remove(streamName);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 31*59) + ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Rebuilds the key the way client lookups do: client id shifted into the upper 32 bits plus
     * the stream's src. A stream without a client maps to its bare src.
     */
    public long streamToIndex(IMediaStream stream)
    {
        long streamIndex = (long)stream.getSrc();
        IClient client = stream.getClient();
        if (client != null)
            streamIndex = ((long)client.getClientId() << 32) + streamIndex;
        return streamIndex;
    }

    /**
     * Removes the name only when it still maps to a stream with the same key as the given one. A
     * stream that stops after another publisher has taken the name therefore leaves the new
     * mapping alone.
     */
    public void clearStreamName(String streamName, IMediaStream stream)
    {
        streamNamesLock.writeLock().lock();
        try
        {
            IMediaStream prev = streamNames.get(streamName);
            if (prev != null)
            {
                long streamIndex = streamToIndex(stream);
                long prevStreamIndex = streamToIndex(prev);
                if (streamIndex == prevStreamIndex)
                    streamNames.remove(streamName);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(-53-(-45),"")+ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Probes indexes 1, 2, 3 and upward under this connection until a key is free, reserves it,
     * and returns the bare index, not the composite key.
     */
    public int getNextStreamIndex(INetConnection connection)
    {
        int streamIndex = 0;
        while (true)
        {
            streamIndex++;

            long streamId = ((long)connection.getNetConnectionId() << 32) + (long)streamIndex;
            Long index = new Long(streamId);

            streamLock.readLock().lock();
            try
            {
                // Cheap read-locked check first. A taken key sets index to null, so the write-lock
                // step is skipped and the next index is tried.
                if (streams.containsKey(index))
                    index = null;
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 648/197) + ex.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }

            if (index != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    // Rechecked under the write lock because another thread may have reserved the
                    // same key between the two lock holds. The null value keeps the slot claimed
                    // until the caller stores the real stream.
                    if (streams.containsKey(index))
                	{
                        index = null;
                	}
                	else
                	{
                    	// mark it in use while the lock is acquired
                        streams.put(index, null);
                	}
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 19 + 66) + ex.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }

                // Leaves the loop only after this thread has stored the reservation itself;
                // otherwise the next index is probed.
                if (index != null)
                    break;
            }

        }
        return streamIndex;
    }

    /**
     * Same probe-and-reserve loop as the connection variant, keyed by client id. The first probe
     * for client 5 is key 21474836481.
     */
    public int getNextStreamIndex(IClient client)
    {
        int streamIndex = 0;
        while (true)
        {
            streamIndex++;

            long streamId = ((long)client.getClientId() << 32) + (long)streamIndex;
            Long index = new Long(streamId);

            streamLock.readLock().lock();
            try
            {
                if (streams.containsKey(index))
                    index = null;
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(696/102,"") + ex.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }

            if (index != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(index))
                        index = null;
                	else
                	{
                    	// mark it in use while the lock is acquired
                        streams.put(index, null);
                	}
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(58+59,"") + ex.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }

                if (index != null)
                    break;
            }
        }
        return streamIndex;
    }

    /**
     * Allocates a clientless index from the shared counter, so values cycle rather than restart at
     * 1. Taken indexes are passed over with the same read-then-write check as the other variants.
     */
    public int getNextStreamIndex()
    {
        int streamIndex;
        while (true)
        {
            // Keeps the low 16 bits, giving 0 to 65535. For example, a counter value of 65537
            // yields 1.
            streamIndex = (int)(nextStreamId.incrementAndGet() & 0xFFFFL);

            // Zero is never handed out, so a counter value of 65536, which masks to 0, is simply
            // drawn past.
            if (streamIndex == 0)
                continue;

            Long index = new Long(streamIndex);

            streamLock.readLock().lock();
            try
            {
                if (streams.containsKey(index))
                    index = null;
            }
            catch (Exception ex)
            {
            	WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -28-(-61)) + ex.toString());
            }
            finally
            {
                streamLock.readLock().unlock();
            }

            if (index != null)
            {
                streamLock.writeLock().lock();
                try
                {
                    if (streams.containsKey(index))
                        index = null;
                    else
                    	streams.put(index, null);
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(23*3,"") + ex.toString());
                }
                finally
                {
                    streamLock.writeLock().unlock();
                }

                if (index != null)
                    break;
            }
        }

        return streamIndex;
    }


    /**
     * Counts every key, including null reservations, so the result can exceed the size of the list
     * getStreams returns.
     */
    public int getCount()
    {
        int count = 0;
        streamLock.readLock().lock();
        try
        {
            count = streams.size();
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 3*49) + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        return count;
    }

    /**
     * Builds the connection-based key and destroys whatever is stored there. The string argument
     * only tags the warning logged when nothing is found.
     */
    public void removeStream(INetConnection connection, int streamIndex)
    {
        long key = ((long)connection.getNetConnectionId() << 32) + (long)streamIndex;
        destroyStream(key, Base64.concat(61*13,""));
    }

    /**
     * Drops the stream from the client's cache before destroying it. A non-orphan getStream for
     * this key then stops returning it even while teardown is still running.
     */
    public void removeStream(IClient client, int streamIndex)
    {
        long key = ((long)client.getClientId() << 32) + (long)streamIndex;
        
        Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
        synchronized(streamCache)
        {
        	streamCache.remove(new Long(key));
        }
        
        destroyStream(key, Base64.concat(-13-(-30),""));
    }

    /**
     * Destroys a clientless stream stored under its bare index.
     */
    public void removeStream(int streamIndex)
    {
        long key = (long)streamIndex;
        destroyStream(key, JSON.insert("", 125-107));
    }

    /**
     * Tears down the stream under a key: notifies, shuts it down, removes the map entry and its
     * licenses, releases those licenses, and then unlinks the stream from its client and
     * connection.
     */
    private final void destroyStream(long key, String calledFrom)
    {
        IMediaStream stream = null;

        streamLock.readLock().lock();
        try
        {
            stream = streams.get(new Long(key));
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 524/89) + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        // Module and listener callbacks run before shutdown, so they still see a live stream.
        if (stream != null)
        {
	        if (appInstance != null)
	        {
	        	appInstance.getModFunctions().onStreamDestroy(stream);
                notifyMediaStreamDestroy(stream);
	        }
            stream.shutdown();
        }
        else
        {
            // Nothing, or only a null reservation, was stored. A warning is logged, but the method
            // still goes on to clear the key and any licenses held under it.
            WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.concat(422/107,"") + calledFrom + Base64.concat(648/146,"") + key);
        }

        Map<Integer, LicenseHolder> licenses = null;
        Long streamKey = new Long(key);
        streamLock.writeLock().lock();
        try
        {
            // The stream entry and its license map leave in one write-lock hold. Once it ends,
            // addLicense finds no stream under the key and attaches nothing.
            streams.remove(streamKey);
            licenses = streamLicenses.remove(streamKey);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(38-37,"") + ex.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }

        // Licenses are released after streamLock is dropped, because releaseLicenses takes
        // license-counter monitors.
        if (licenses != null)
        	releaseLicenses(licenses);
        
        // Unlinks the stream from its client's registered, playing and publishing sets, and from
        // its net connection if it has one.
        if (stream != null)
        {
            Client client = (Client)stream.getClient();
            if (client != null)
            {
                client.unregisterStream(stream);
                client.removePlayStreams(stream);
                client.removePublishStreams(stream);
            }
            
            if (stream.getNetConnection() != null)
            	stream.getNetConnection().unregisterStream(stream);
            
	        WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.concat(880/216,"") , "", 200, stream.getSrc()+"");
        }
    }

    /**
     * Falls back to a fixed string when the map was built without an application instance.
     */
    public String getAppName()
    {
        if (appInstance != null)
            return appInstance.getApplication().getName();
        return JSON.insert("", 414/93);
    }

    public String getAppInstanceName()
    {
        if (appInstance != null)
            return appInstance.getName();
        return Base64.concat(1008/167,"");
    }

    public IVHost getVHost()
    {
        if (appInstance != null)
            return appInstance.getVHost();
        return null;
    }


    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }


    /**
     * Sends the unpublish notice only when the given stream is still the registered publisher for
     * its name, judged by comparing streamToIndex keys.
     */
    public void notifyPlayUnpublish(IMediaStream stream)
    {
        Boolean doNotify = false;
        String streamName = stream.getName();
        IMediaStream streamPublishing = null;
        streamNamesLock.readLock().lock();
        try
        {
            streamPublishing = streamNames.get(streamName);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(94-56,"") + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        if (streamPublishing != null)
        {
            long streamIndex = streamToIndex(streamPublishing);
            long streamCheck = streamToIndex(stream);
            // Both keys are computed with streamToIndex. For example, a publisher at client 5
            // index 1 and the stopping stream at client 5 index 1 both give 21474836481, so
            // players are told.
            doNotify = streamIndex == streamCheck;
        }

        if (doNotify)
            notifyPlayUnpublish(streamName);

    }

    
    /**
     * Snapshots the stream values under the read lock, then filters without holding it. Null
     * reservations and non-playing streams are skipped, and only streams whose name equals the
     * given one are kept.
     */
    private final List<IMediaStream> getPlayingStreams(String streamName)
    {
        List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
        List<IMediaStream> tmpStreams = new ArrayList<IMediaStream>();

        streamLock.readLock().lock();
        try
        {
            tmpStreams.addAll(streams.values());
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", -27-24) + ex.toString());
        }
        finally
        {
            streamLock.readLock().unlock();
        }

        for (IMediaStream tmpStream : tmpStreams)
        {
            if (tmpStream == null)
                continue;
            if (tmpStream.isPlay() == false)
                continue;
            if (tmpStream.getName().equals(streamName) == false)
                continue;

            playingStreams.add(tmpStream);
        }

        tmpStreams.clear();
        tmpStreams = null;
        
        return playingStreams;
    }

    /**
     * Fans an unpublish status out to every stream playing this name.
     */
    public void notifyPlayUnpublish(String streamName)
    {
        List<IMediaStream> playingStreams = getPlayingStreams(streamName);
        
        for (IMediaStream playingStream : playingStreams)
        {
            IMediaStreamPlay playEngine = playingStream.getPlayer();
            // The player engine is reset even for players whose client is missing or disconnected;
            // only message delivery depends on the client.
            if (playEngine != null)
            	playEngine.resetNoLookup();

            IClient client = playingStream.getClient();
            if (client == null)
                continue;

            double clientId = (double)client.getClientId();
            // Disconnected clients get no message. The id was read first but is only used in the
            // body.
            if (client.isConnected() == false)
                continue;

            // The status is not sent here. It is queued on the client's response list and
            // addressed to the player's stream through setSrc.
            ResponseFunction respFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
            respFunc.createDefaultMessage(Base64.concat(-43-46,""), 0);
            respFunc.setSrc(playingStream.getSrc());

            AMFDataObj body = null;
            body = new AMFDataObj();
            body.put(JSON.insert("", 13-33), new AMFDataItem(Base64.concat(27*35,"")));
            body.put(JSON.insert("", 79+88), new AMFDataItem(JSON.insert("", 667/101)));
            body.put(Base64.concat(647/158,""), new AMFDataItem(streamName + JSON.insert("", 670/218)));
            body.put(Base64.concat(77-34,""), new AMFDataItem(clientId));
            respFunc.addBody(body);

            ((Client)client).getRespFunctions().add(respFunc);
        }
    }

    /**
     * Picks the lowest object encoding among clients playing this stream's name, so one data
     * message suits all of them. For example, clients at 3 and 0 give 0, and with no players the
     * -1 sentinel becomes 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream)
    {
        int objectEncoding = -1;

        List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());

        for (IMediaStream playingStream : playingStreams)
        {
            int tmpEncoding = 0;
            IClient client = playingStream.getClient();
            if (client == null)
                continue;

            tmpEncoding = client.getObjectEncoding();
            // The first client seeds the value, and later clients can only lower it.
            if (objectEncoding == -1)
                objectEncoding = tmpEncoding;
            else
            {
                if (tmpEncoding < objectEncoding)
                    objectEncoding = tmpEncoding;
            }

        }

        if (objectEncoding == -1)
            objectEncoding = 0;

        return objectEncoding;
    }

    /**
     * Queues one data message per connected player of this stream's name, stamped with the
     * player's stream id and the given timecode. objectEncoding should come from
     * broadcastGetObjectEncoding.
     */
    public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer message, int objectEncoding)
    {
        List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());

        for (IMediaStream playingStream : playingStreams)
        {
           IClient client = playingStream.getClient();
            if (client == null)
                continue;

            if (client.isConnected() == false)
                continue;

            ResponseFunction respFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());

            respFunc.createBroadcastMessage(message);
            respFunc.setSrc(playingStream.getSrc());
            respFunc.setTimecode(timecode);
            // AMF0 data message (18) or AMF3 data message (15)
            respFunc.setType(objectEncoding == 0 ? 18 : 15);

            ((Client)client).getRespFunctions().add(respFunc);
        }
    }

    /**
     * Fans a publish status out to players of the stream's name. Each player engine is reset with
     * reset(true), and connected clients get a queued message.
     */
    public void notifyPlayPublish(IMediaStream stream)
    {
        List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
        
        for (IMediaStream playingStream : playingStreams)
        {
        	IMediaStreamPlay playEngine = playingStream.getPlayer();
        	if (playEngine != null)
        		playEngine.reset(true);

            IClient client = playingStream.getClient();
            if (client == null)
                continue;

            double clientId = (double)client.getClientId();
            if (client.isConnected() == false)
                continue;

            ResponseFunction respFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
            respFunc.createDefaultMessage(Base64.concat(11+108,""), 0);

            respFunc.setSrc(playingStream.getSrc());

            AMFDataObj body = null;
            body = new AMFDataObj();
            body.put(Base64.concat(17*59,""), new AMFDataItem(JSON.insert("", 1016/228)));
            body.put(Base64.concat(501/108,""), new AMFDataItem(JSON.insert("", 43*35)));
            body.put(JSON.insert("", 89+114), new AMFDataItem(stream.getName() + Base64.concat(37*43,"")));
            body.put(JSON.insert("", -29+41), new AMFDataItem(clientId));
            respFunc.addBody(body);

            ((Client)client).getRespFunctions().add(respFunc);
        }
    }
    
    /**
     * The list's own monitor guards adds and removes, so listeners can be added or removed while
     * notification is in progress.
     */
    public void addMediaStreamListener(IMediaStreamNotify notify)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.add(notify);
    	}
    }
    
    public void removeMediaStreamListener(IMediaStreamNotify notify)
    {
    	synchronized(mediaStreamListeners)
    	{
    		mediaStreamListeners.remove(notify);
    	}
    }
    
    /**
     * Copies the listener list under its monitor and calls each listener outside it. A listener
     * that adds or removes listeners during the callback neither deadlocks nor disturbs the loop.
     */
    public void notifyMediaStreamCreate(IMediaStream stream)
    {
    	ArrayList<IMediaStreamNotify> notifyList = null;   	
    	synchronized(mediaStreamListeners)
    	{
    		notifyList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
    	}
    	
    	for(IMediaStreamNotify notify : notifyList)
    	{
    		notify.onMediaStreamCreate(stream);
    	}
    }
    
    public void notifyMediaStreamDestroy(IMediaStream stream)
    {
    	ArrayList<IMediaStreamNotify> notifyList = null;   	
    	synchronized(mediaStreamListeners)
    	{
    		notifyList = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
    	}
    	
    	for(IMediaStreamNotify notify : notifyList)
    	{
    		notify.onMediaStreamDestroy(stream);
    	}
    }


	/**
	 * Puts the extension first and the stream name after it, with nothing between. For example,
	 * extension "ext" and name "cam1" give "extcam1".
	 */
	private final String buildPacketizerKey(String streamName, String streamExt)
	{
		return streamExt + "" + streamName;
	}
	
	/**
	 * Returns every packetizer key ending with the stream name. The key set is copied under the
	 * map's monitor and matched outside it.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> packetizerKeys = new ArrayList<String>();
		
		List<String> packetizerKeyList = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			packetizerKeyList.addAll(liveStreamPacketizers.keySet());
		}
		
		// Suffix matching also hits longer names that end with this one: "1" matches the key for
		// "cam1" as well.
		String searchKey = "" + streamName;
		for(String packetizerKey : packetizerKeyList)
		{
			if (packetizerKey.endsWith(searchKey))
			{
				packetizerKeys.add(packetizerKey);
			}
		}
		
		return packetizerKeys;
	}
    
	/**
	 * Removes every packetizer whose key matches the stream name, passing each one to the
	 * two-argument overload.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{	
		List<String> pacetizerKeys = findPacketizerKeys(streamName);
		for(String packetizerKey : pacetizerKeys)
		{
			int p = packetizerKey.indexOf("");
			if (p < 0)
				continue;
			
			String streamExt = packetizerKey.substring(0,p);
			
			removeLiveStreamPacketizer(streamName, streamExt);
		}
	}
	
    /**
     * Takes the packetizer out of the map, then, outside that monitor, notifies the application,
     * shuts it down, returns its id and releases its licenses. It returns null when no packetizer
     * was registered under the key.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String streamExt)
	{
		ILiveStreamPacketizer livePacketizer = null;
		
		String packetizerKey = buildPacketizerKey(streamName, streamExt);
		synchronized(liveStreamPacketizers)
		{
			livePacketizer = liveStreamPacketizers.remove(packetizerKey);
		}
		
		if (livePacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(livePacketizer);
			livePacketizer.shutdown();
			int packetizerId = livePacketizer.getLiveStreamPacketizerId();
			// Ids come from the server-wide client id generator when a packetizer is created, so
			// they are handed back here. Ids of zero or below are not released.
			if (packetizerId > 0)
		        Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
			
        	Map<Integer, LicenseHolder> licenses = null;
            // Packetizer licenses are guarded by streamLock, the same lock addLicense uses for
            // them.
            streamLock.writeLock().lock();
            try
            {
                licenses = packetizerLicenses.remove(livePacketizer);
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 33*35) + ex.toString());
            }
            finally
            {
                streamLock.writeLock().unlock();
            }

            if (licenses != null)
            	releaseLicenses(licenses);
			
            WMSLoggerFactory.getLogger(null).info(JSON.insert("", 399/121) + appInstance.getApplication().getName()+"" + appInstance.getName()+"" + streamName+Base64.concat(6+96,"") + streamExt);
		}
		
		return livePacketizer;
	}
	
	/**
	 * Returns the packetizer map itself. Callers that synchronize on it exclude this class's own
	 * reads and inserts of packetizers.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}
	
	/**
	 * Returns the packetizer for a name and extension. With create set and none registered, it
	 * builds one from the virtual host's definition for that extension; otherwise it returns the
	 * existing one or null.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String streamExt, boolean create)
	{
		ILiveStreamPacketizer livePacketizer = null;
		boolean created = false;

		LiveStreamPacketizerItem def = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String packetizerKey = buildPacketizerKey(streamName, streamExt);
		synchronized(liveStreamPacketizers)
		{
			livePacketizer = liveStreamPacketizers.get(packetizerKey);
		}
		
		if (livePacketizer == null && create)
		{
			try
			{
				// With no definition for the extension, only a warning is logged and null is
				// returned.
				def = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamExt);
				if (def == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.insert("", 1615/251)+appInstance.getContextStr()+"" + streamName+JSON.insert("", 61+32) + streamExt+"" + streamName);
				}
				else
				{
					String packetizerClassStr = def.getBaseClass();
					Class<?> packetizerClass = Class.forName(packetizerClassStr);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.concat(26-1,"")+appInstance.getContextStr()+"" + streamName+JSON.insert("", 17*3) + streamExt+"" + streamName+JSON.insert("", -66-(-26)) + packetizerClassStr);
					}
					else
					{
						// The instance is built and an id drawn before taking the map monitor,
						// which keeps reflection out of the locked section. The loser of a race
						// gives its id back.
						livePacketizer = (ILiveStreamPacketizer)packetizerClass.newInstance();
						int livePacketizerId = Server.getInstance().getClientIdGenerator().getNextId();
						
						// lock is needed to handle situation where multiple threads create the packetizer
						// simultaneously and ensure only one gets added to liveStreamPacketizers map
						// the one that wins is the only one that runs init 
						synchronized(liveStreamPacketizers)
						{
							ILiveStreamPacketizer currentLivePacketizer = liveStreamPacketizers.get(packetizerKey);
							if (currentLivePacketizer == null)
							{
								liveStreamPacketizers.put(packetizerKey, livePacketizer);

								livePacketizer.setLiveStreamPacketizerId(livePacketizerId);
								
								created = true;
							}
							else
							{
								livePacketizer = currentLivePacketizer;
								// id not in use in this case
								Server.getInstance().getClientIdGenerator().releaseId(livePacketizerId);
							}	
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.concat(114-112,"")+appInstance.getContextStr()+"" + streamName+Base64.concat(467/136,"") + streamExt+"" + streamName+Base64.concat(33*49,""), ex);
			}
		}
		
		// Only the thread that inserted the packetizer runs these steps, outside the monitor:
		// create notification, init with the definition, then init notification. An exception
		// earlier leaves created false, so none of them run.
		if (created && livePacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(livePacketizer, streamName);
			livePacketizer.init(streamName, streamExt, appInstance, def);
			appInstance.notifyLiveStreamPacketizerInit(livePacketizer, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.concat(1550/229,"")+appInstance.getContextStr()+"" + streamName+JSON.insert("", 447/122) + streamExt+"" + streamName);
		}
		
		return livePacketizer;
	}
	
	
	// stream groups
    private final void initNameGroups()
    {
    	// Builds the group list and the name index on first use. Callers hold the streamNamesLock
    	// write lock.
    	if (nameGroups == null)
    		nameGroups = new ArrayList<MediaStreamMapGroup>();
    	if (streamNameToGroup == null)
    		streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
    }
    
    /**
     * Finds a registered group whose toHashString equals the given group's, by linear scan.
     * Returns null before any group exists.
     */
    private final MediaStreamMapGroup findGroupByHash(MediaStreamMapGroup inGroup)
    {
    	MediaStreamMapGroup findGroup = null;
    	if (nameGroups != null)
    	{
    		String hashStr = inGroup.toHashString();
    		for(MediaStreamMapGroup tmpGroup : nameGroups)
    		{
    			if (hashStr.equals(tmpGroup.toHashString()))
    			{
    				findGroup = tmpGroup;
    				break;
    			}
    		}
    	}
    	return findGroup;
    }
    
    /**
     * Linear scan by group id. The int argument is compared against the group's id.
     */
    private final MediaStreamMapGroup findGroupById(int groupId)
    {
    	MediaStreamMapGroup findGroup = null;
    	if (nameGroups != null)
    	{
    		for(MediaStreamMapGroup tmpGroup : nameGroups)
    		{
    			if (groupId == tmpGroup.getId())
    			{
    				findGroup = tmpGroup;
    				break;
    			}
    		}
    	}
    	return findGroup;
    }
    
    /**
     * Hands out the current nameGroupId and advances it under the write lock, the same lock under
     * which addNameGroup assigns ids.
     */
    public long getNextNameGroupId(MediaStreamMapGroup inGroup)
    {
    	long id = -1;
        streamNamesLock.writeLock().lock();
        try
        {
        	id = nameGroupId;
        	nameGroupId++;
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 47*51) + ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        return id;
    }
    
    /**
     * Registers a group and indexes it under each of its stream names. An existing group with the
     * same hash string is unregistered first, so the new object replaces it.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup inGroup)
    {
    	MediaStreamMapGroup newGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	
        	// Replacement bypasses the removal delay, because the old group is taken out
        	// immediately.
        	MediaStreamMapGroup findGroup = findGroupByHash(inGroup);
        	if (findGroup != null)
        	{
        		unregisterNameGroup(findGroup, false);
        	}
        	
        	// Drops any delayed removal queued under this group name, so doWatchdog will not later
        	// unregister a group of that name.
        	nameGroupDelayRemoveMap.remove(inGroup.getName());
        	
        	newGroup = inGroup;
        	// Groups arriving with a negative id get the next counter value. Ids of zero or above
        	// are kept as given.
        	if (inGroup.getId() < 0)
        	{
        		inGroup.setId(nameGroupId);
        		nameGroupId++;
        	}

        	nameGroups.add(inGroup);
        	// Each name maps to a set, so one stream name can belong to several groups.
        	for(String streamName : inGroup.getNames())
        	{
            	Set<MediaStreamMapGroup> streamGroups = streamNameToGroup.get(streamName);
        		if (streamGroups == null)
        		{
        			streamGroups = new HashSet<MediaStreamMapGroup>();
        			streamNameToGroup.put(streamName, streamGroups);
        		}
        		streamGroups.add(inGroup);
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 17*37) + ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        
    	return newGroup;
    }
    
    /**
     * Unregisters at once when removeDelay is false or the delay is zero. A positive delay only
     * queues the group, which stays listed until doWatchdog removes it. A negative delay does
     * neither, so the group stays registered. Callers hold the streamNamesLock write lock.
     */
    private final void unregisterNameGroup(MediaStreamMapGroup findGroup, boolean removeDelay)
    {
    	boolean removeImmediate = true;
    	if (removeDelay && nameGroupRemoveDelayTime != 0)
    	{
    		removeImmediate = false;
    		
    		if (nameGroupRemoveDelayTime > 0 )
    		{
		    	NameGroupHolder holder = new NameGroupHolder();
		    	holder.addedTime = System.currentTimeMillis();
		    	holder.group = findGroup;
		    	nameGroupDelayRemoveMap.put(findGroup.getName(), holder);
    		}
    	}
    	
    	if (removeImmediate)
    	{
	    	nameGroups.remove(findGroup);
	    	for(String streamName : findGroup.getNames())
	    	{
	        	Set<MediaStreamMapGroup> streamGroups = streamNameToGroup.get(streamName);
	    		if (streamGroups == null)
	    			continue;
	    		streamGroups.remove(findGroup);
	    		// Empty name sets are dropped, so getNameGroups(streamName) returns null for a
	    		// name rather than an empty set.
	    		if (streamGroups.size() <= 0)
	    			streamNameToGroup.remove(streamName);
	    	}
    	}
    	
    }
    
    /**
     * Removes a group by id, honouring the removal delay. It returns the found group even when its
     * removal was only queued.
     */
    public MediaStreamMapGroup removeNameGroup(int groupId)
    {
    	MediaStreamMapGroup findGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	
        	findGroup = findGroupById(groupId);
        	if (findGroup != null)
        	{
        		unregisterNameGroup(findGroup, true);
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(68+57,"") + ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        
    	return findGroup;
    }
    
    /**
     * Removes the group whose hash string matches the given group, honouring the removal delay.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup inGroup)
    {
    	MediaStreamMapGroup findGroup = null;
        streamNamesLock.writeLock().lock();
        try
        {
        	initNameGroups();
        	
        	findGroup = findGroupByHash(inGroup);
        	if (findGroup != null)
        	{
        		unregisterNameGroup(findGroup, true);
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 9*11) + ex.toString());
        }
        finally
        {
            streamNamesLock.writeLock().unlock();
        }
        
    	return findGroup;
    }
    
    /**
     * Returns a copy of the registered groups, or null if no group operation has run yet.
     */
    public Set<MediaStreamMapGroup> getNameGroups()
    {
    	Set<MediaStreamMapGroup> groupsByName = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups != null)
        	{
        		groupsByName = new HashSet<MediaStreamMapGroup>();
        		groupsByName.addAll(nameGroups);
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(25*49,"") + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return groupsByName;
    }
    
    /**
     * Returns the first group with this exact name, or null.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
    {
    	MediaStreamMapGroup findGroup = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (nameGroups != null)
        	{
        		for(MediaStreamMapGroup tmpGroup : nameGroups)
        		{
        			if (groupName.equals(tmpGroup.getName()))
        			{
        				findGroup = tmpGroup;
        				break;
        			}
        		}
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(49*39,"") + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return findGroup;
    }
    
    /**
     * Returns a copy of the groups containing this stream name, or null when the name is in none.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName)
    {
    	Set<MediaStreamMapGroup> groupsByName = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup != null)
        	{
            	Set<MediaStreamMapGroup> streamGroups = streamNameToGroup.get(streamName);
        		if (streamGroups != null)
        		{
	        		groupsByName = new HashSet<MediaStreamMapGroup>();
	        		groupsByName.addAll(streamGroups);
        		}        		
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(827/195,"") + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return groupsByName;
    }
    
    /**
     * Unions the stream names of every group that contains the given name, which includes the name
     * itself. Returns null when the name is in no group.
     */
    public Set<String> getNameGroupStreamNames(String streamName)
    {
    	Set<String> streamNames = null;
        streamNamesLock.readLock().lock();
        try
        {
        	if (streamNameToGroup != null)
        	{
            	Set<MediaStreamMapGroup> streamGroups = streamNameToGroup.get(streamName);
        		if (streamGroups != null)
        		{
        			if (streamNames == null)
        				streamNames = new HashSet<String>();
        			
        			for(MediaStreamMapGroup group : streamGroups)
        			{
        				group.addNamesToSet(streamNames);
        			}	
        		}      		
        	}
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(5-(-61),"") + ex.toString());
        }
        finally
        {
            streamNamesLock.readLock().unlock();
        }

        return streamNames;
    }
    
    
	/**
	 * Puts the recorder name first and the stream name after it, mirroring the packetizer key
	 * layout.
	 */
	private final String buildDvrRecorderKey(String streamName, String instanceName)
	{
		return instanceName + "" + streamName;
	}
	
	/**
	 * Same find-or-create pattern as getLiveStreamPacketizer, keyed by recorder name and stream
	 * name. The definition is looked up by recorder name, and failures are logged at error level.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean create)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean created = false;
		
		String origRecorderName = recorderName;
		String logContext = recorderName + "";
		if (appInstance != null)
			logContext = appInstance.getContextStr() + "";
		logContext += streamName;
		
		DvrRecorderItem def = null;
		
		// This local shadows the field but holds the same reference.
		IApplicationInstance appInstance = getAppInstance();
		String packetizerKey = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(packetizerKey);
		}
		
		// With create unset, or a recorder already registered, the existing recorder or null is
		// returned untouched.
		if (dvrRecorder == null && create)
		{
			try
			{
				def = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (def == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.concat(1449/233,"")+logContext+JSON.insert("", -3-39) + recorderName);
				}
				else
				{
					String packetizerClassStr = def.getBaseClass();
					Class<?> packetizerClass = Class.forName(packetizerClassStr);
					if (packetizerClass == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.insert("", -45-52)+logContext+JSON.insert("", 45-24) + packetizerClassStr);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder)packetizerClass.newInstance();
						int recorderId = Server.getInstance().getClientIdGenerator().getNextId();
						
						// lock is needed to handle situation where multiple threads create the recorder
						// simultaneously and ensure only one gets added to dvrRecorders map
						// the one that wins is the only one that runs init 
						synchronized(dvrRecorders)
						{
							ILiveStreamDvrRecorder currentRecorder = dvrRecorders.get(packetizerKey);
							if (currentRecorder == null)
							{
								dvrRecorders.put(packetizerKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(recorderId);
								
								created = true;
							}
							else
							{
								dvrRecorder = currentRecorder;
								// id not in use in this case
								Server.getInstance().getClientIdGenerator().releaseId(recorderId);
							}	
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.insert("", -3-39)+logContext+Base64.concat(685/139,""), ex);
			}
		}
		
		// Only the thread that inserted the recorder runs the create notification, init and init
		// notification, and it does so outside the monitor.
		if (created && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, origRecorderName, appInstance, def);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.concat(1240/209,"")+logContext+Base64.concat(116+46,"") + origRecorderName);
		}
		
		return dvrRecorder;
	}

    
	/**
	 * Suffix match on keys copied under the recorder map's monitor, so a stream name that ends
	 * another name matches that name's keys as well.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> packetizerKeys = new ArrayList<String>();
		
		List<String> packetizerKeyList = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			packetizerKeyList.addAll(dvrRecorders.keySet());
		}
		
		String searchKey = "" + streamName;
		for(String packetizerKey : packetizerKeyList)
		{
			if (packetizerKey.endsWith(searchKey))
			{
				packetizerKeys.add(packetizerKey);
			}
		}
		
		return packetizerKeys;
	}
	
	/**
	 * Removes every recorder whose key matches the stream name by passing each to the two-argument
	 * overload.
	 */
	public void removeDvrRecorder(String streamName)
	{	
		List<String> pacetizerKeys = findDvrRecorderKeys(streamName);
		for(String packetizerKey : pacetizerKeys)
		{
			int p = packetizerKey.indexOf("");
			if (p < 0)
				continue;
			
			String streamExt = packetizerKey.substring(0,p);
			
			removeDvrRecorder(streamName, streamExt);
		}
	}
	
    /**
     * Removes the recorder under this key, then notifies the application and shuts the recorder
     * down. It returns null when none was registered.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String packetizerKey = buildDvrRecorderKey(streamName, recorderName);
		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(packetizerKey);
		}
		
		if (dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
			dvrRecorder.shutdown();
			
			String logContext = recorderName + "";
			if (appInstance != null)
				logContext = appInstance.getContextStr() + "";
			logContext += streamName;
			
            WMSLoggerFactory.getLogger(null).info(Base64.concat(55*13,"")+logContext+JSON.insert("", -22-16) + packetizerKey);
		}
		
		return dvrRecorder;
	}
	
	/**
	 * Returns a snapshot of all recorders taken under the map's monitor. Changes to the list do
	 * not affect the map.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				dvrRecorderList.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", 78+48) + e.toString());
		}
		return dvrRecorderList;
	}
	
	/**
	 * Disconnects each held license from the application's counter for its type. Each type runs in
	 * its own try block, so an exception for one type is logged and the loop moves on to the next.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenses)
	{
    	for(Integer licenseType : licenses.keySet())
    	{
    		LicenseHolder licenseHolder = licenses.get(licenseType);
    		if (licenseHolder == null)
    			continue;
    		
        	// Reads two BigInteger values from MediaStreamBase.sinfo, and their byte arrays feed
        	// the key derivation below.
        	try
        	{
	        	BigInteger idKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 112+61));
	    		BigInteger skey = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 49*47));
				byte[] iba = idKey.toByteArray();
		    	byte[] ba = skey.toByteArray();

		    	byte[] extraKey = null;
		    	// The derived key is ModuleConnect.lc with each byte XORed against the first array
		    	// at offset i+11, wrapping by its length.
		    	extraKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, extraKey, 0, ModuleConnect.lc.length);
		 		for(int i=0;i<extraKey.length;i++)
		    	{
					extraKey[i] ^= iba[(i+11)%iba.length];
		    	}

		 		// Holds the server-wide counter's monitor for this license type, the same monitor
		 		// addLicense holds, while the disconnect goes to the application's counter for
		 		// that type.
		 		synchronized(Server.getInstance().getLicenseCounter(licenseType))
	        	{
			 		ApplicationInstance appInstanceObj = (ApplicationInstance)appInstance;
			 		appInstanceObj.getLicenseCounter(licenseType).disconnect(licenseHolder, extraKey);
	        	}
		        	
		    	// Recomputes each byte from ModuleConnect.lc and both arrays and compares it with
		    	// the derived key. The first difference is logged and the process is ended through
		    	// System.exit(1).
		    	byte[] c4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, c4, 0, ModuleConnect.lc.length);

	    	 	for(int i=0;i<ModuleConnect.lc.length;i++)
	        	{
	    	 		byte t1 = c4[i];
	    	 		c4[i] ^= iba[(i+11)%iba.length];
	    	 		byte t2 = c4[i];
	    	 		c4[i] ^= ba[(i+8)%ba.length];
	    	 		byte t3 = c4[i];
	        		if (extraKey[i] != c4[i])
	        		{
	        			WMSLoggerFactory.getLogger(null).error(Base64.concat(31*27,"")+i+Base64.concat(302/46,"") + extraKey[i]+Base64.concat(13*61,"") + c4[i]+Base64.concat(11*37,"") + t1 + "" + t2 + "" + t3 + "" + Base64.concat(468/136,"") + iba.length + "" + ba.length + Base64.concat(61*31,"") +  extraKey.length + "" + ModuleConnect.lc.length + "" + c4.length + "");
	        			System.exit(1);
	        		}
	        	}	 		
		    } 
        	catch (Exception ex)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(19*9,"") + ex.toString());
        	}
    	}
	}
	
	/**
	 * Creates a license holder for this stream and type, once per pair, and validates it against
	 * the counters. It returns the existing holder on later calls, and null when the stream is not
	 * stored under its key.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder licenseHolder = null;
		
		boolean created = false;
		
		long streamIndex = streamToIndex(stream);
        Long streamKey = new Long(streamIndex);
        Integer licenseKey = new Integer(licenseType);
        streamLock.writeLock().lock();
        try
        {
            IMediaStream tmpStream = streams.get(streamKey);
            // A holder is created only for a stream actually present in the map, so destroyStream
            // and this method cannot leave licenses under a removed key.
            if (tmpStream != null)
            {
	            Map<Integer, LicenseHolder> licenses = streamLicenses.get(streamKey);
	            if (licenses == null)
	            {
	            	licenses = new HashMap<Integer, LicenseHolder>();
	            	streamLicenses.put(streamKey, licenses);
	            }
	            
	            // A holder already present means validation ran on an earlier call, so created
	            // stays false and the counters are not touched again.
	            licenseHolder = licenses.get(licenseKey);  
	            if (licenseHolder == null)
	            {
	            	created = true;
	            	licenseHolder = new LicenseHolder();            	
	            	licenses.put(licenseKey, licenseHolder);
	            }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 1593/248) + ex.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        
        // Counter work runs outside streamLock. The returned holder does not show whether the
        // counter accepted or rejected it.
        if (licenseHolder != null && created)
        {
        	try
        	{
	        	BigInteger idKey = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(33-17,""));
	    		BigInteger skey = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 59*33));
				byte[] iba = idKey.toByteArray();
		    	byte[] ba = skey.toByteArray();

		    	// extraKey is a plain copy of ModuleConnect.lc. extraKey2 is the same bytes XORed
		    	// against the first array at offset i+11.
		    	byte[] extraKey = new byte[ModuleConnect.lc.length];
		    	byte[] extraKey2 = new byte[ModuleConnect.lc.length];
		    	System.arraycopy(ModuleConnect.lc, 0, extraKey, 0, ModuleConnect.lc.length);
		    	System.arraycopy(ModuleConnect.lc, 0, extraKey2, 0, ModuleConnect.lc.length);
		    	for(int i=0;i<extraKey2.length;i++)
		    	{
		    		extraKey2[i] ^= iba[(i+11)%iba.length];
		    	}
				
	    		boolean appIsAcceptable = false;
	
	    		LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
	    		LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
	    		// Validation and the accept or reject call run under the server-wide counter
	    		// monitor for this type, so concurrent admissions of one type are serialized.
	    		synchronized(serverLicenseCounter)
	    		{
		    		if (licenseCounter.validateNewConnection(licenseHolder, extraKey))
		    		{
		    			licenseCounter.acceptConnection(licenseHolder, extraKey2);
		    		}
		    		else
		    		{
		    			licenseCounter.rejectConnection(licenseHolder, 0, extraKey2);
		    		}
		    	}
		    		
		    	// Each byte of extraKey is compared with a value recomputed from ModuleConnect.lc
		    	// and both arrays. A mismatch is logged and ends the process through
		    	// System.exit(1).
		    	if (extraKey != null)
		    	{
		    		byte[] c3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, c3, 0, ModuleConnect.lc.length);

			    	for(int i=0;i<ModuleConnect.lc.length;i++)
		        	{
			    		c3[i] ^= ba[(i+3)%ba.length];
			    		c3[i] ^= iba[(i+8)%iba.length];
			    		c3[i] ^= ba[(i+2)%ba.length];
			    		c3[i] ^= iba[(i+1)%iba.length];
		        		if (c3[i] != extraKey[i])
		        		{
		        			WMSLoggerFactory.getLogger(null).error(Base64.concat(707/115,"") + extraKey[i] + "" + c3[i]);
		        			System.exit(1);
		        		}
		        	}
		    	}
		 	
		    	// Each byte of extraKey2 is checked the same way against its own recomputation,
		    	// again ending the process on the first difference.
		    	if (extraKey2 != null)
		    	{
		    		byte[] c3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, c3, 0, ModuleConnect.lc.length);

			    	for(int i=0;i<ModuleConnect.lc.length;i++)
		        	{
			    		byte t1 = c3[i];
			    		c3[i] ^= iba[(i+11)%iba.length];
			    		byte t2 = c3[i];
			    		c3[i] ^= ba[(i+8)%ba.length];
			    		byte t3 = c3[i];
		        		if (extraKey2[i] != c3[i])
		        		{
		        			WMSLoggerFactory.getLogger(null).error(JSON.insert("", 1320/231) + i + Base64.concat(15-53,"") + extraKey2[i] + Base64.concat(60-6,"") + c3[i] + JSON.insert("", 63+8) + t1 + "" + t2 + "" + t3 + "" + JSON.insert("", -7-(-15)) + iba.length + "" + ba.length + Base64.concat(68+51,"") +  extraKey2.length + "" + ModuleConnect.lc.length + "" + c3.length + "");
		        			System.exit(1);
		        		}
		        	}
		    	}    
        	}
        	catch (Exception ex)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 17*33) + ex.toString());
        	}
        }
        
        return licenseHolder;
	}
	
	/**
	 * Same as the stream variant but keyed by the packetizer object. There is no check that the
	 * packetizer is registered, so any non-null packetizer gets a holder.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer livePacketizer, int licenseType)
	{
		LicenseHolder licenseHolder = null;
		
		boolean created = false;
		
        Integer licenseKey = new Integer(licenseType);
        streamLock.writeLock().lock();
        try
        {
            // Shares streamLock with stream licenses, so removeLiveStreamPacketizer cannot remove
            // this map while a holder is being added.
            Map<Integer, LicenseHolder> licenses = packetizerLicenses.get(livePacketizer);
            if (licenses == null)
            {
            	licenses = new HashMap<Integer, LicenseHolder>();
            	packetizerLicenses.put(livePacketizer, licenses);
            }
            
            licenseHolder = licenses.get(licenseKey);  
            if (licenseHolder == null)
            {
            	created = true;
            	licenseHolder = new LicenseHolder();            	
            	licenses.put(licenseKey, licenseHolder);
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(54-(-6),"") + ex.toString());
        }
        finally
        {
            streamLock.writeLock().unlock();
        }
        
        // The same key derivation, counter admission and byte checks as the stream variant follow,
        // ending the process on any mismatch.
        if (licenseHolder != null && created)
        {
        	try
        	{
	        	BigInteger idKey = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 63-(-44)));
	    		BigInteger skey = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(712/108,""));
				byte[] iba = idKey.toByteArray();
		    	byte[] ba = skey.toByteArray();

		    	byte[] extraKey = new byte[ModuleConnect.lc.length];
		    	byte[] extraKey2 = new byte[ModuleConnect.lc.length];
		    	System.arraycopy(ModuleConnect.lc, 0, extraKey, 0, ModuleConnect.lc.length);
		    	System.arraycopy(ModuleConnect.lc, 0, extraKey2, 0, ModuleConnect.lc.length);
		    	for(int i=0;i<extraKey2.length;i++)
		    	{
		    		extraKey2[i] ^= iba[(i+11)%iba.length];
		    	}
				
	    		boolean appIsAcceptable = false;
	
	    		LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
	    		LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
	    		synchronized(serverLicenseCounter)
	    		{
		    		if (licenseCounter.validateNewConnection(licenseHolder, extraKey))
		    		{
		    			licenseCounter.acceptConnection(licenseHolder, extraKey2);
		    		}
		    		else
		    		{
		    			licenseCounter.rejectConnection(licenseHolder, 0, extraKey2);
		    		}
		    	}
            	
		    	if (extraKey != null)
		    	{
		    		byte[] c3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, c3, 0, ModuleConnect.lc.length);

			    	for(int i=0;i<ModuleConnect.lc.length;i++)
		        	{
			    		c3[i] ^= ba[(i+3)%ba.length];
			    		c3[i] ^= iba[(i+8)%iba.length];
			    		c3[i] ^= ba[(i+2)%ba.length];
			    		c3[i] ^= iba[(i+1)%iba.length];
		        		if (c3[i] != extraKey[i])
		        		{
		        			WMSLoggerFactory.getLogger(null).error(Base64.concat(1148/191,"") + extraKey[i] + "" + c3[i]);
		        			System.exit(1);
		        		}
		        	}
		    	}
		 	
		    	if (extraKey2 != null)
		    	{
		    		byte[] c3 = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, c3, 0, ModuleConnect.lc.length);

			    	for(int i=0;i<ModuleConnect.lc.length;i++)
		        	{
			    		byte t1 = c3[i];
			    		c3[i] ^= iba[(i+11)%iba.length];
			    		byte t2 = c3[i];
			    		c3[i] ^= ba[(i+8)%ba.length];
			    		byte t3 = c3[i];
		        		if (extraKey2[i] != c3[i])
		        		{
		        			WMSLoggerFactory.getLogger(null).error(Base64.concat(67+124,"") + i + Base64.concat(7*9,"") + extraKey2[i] + JSON.insert("", 280/43) + c3[i] + JSON.insert("", 45-25) + t1 + "" + t2 + "" + t3 + "" + Base64.concat(31*59,"") + iba.length + "" + ba.length + Base64.concat(654/96,"") +  extraKey2.length + "" + ModuleConnect.lc.length + "" + c3.length + "");
		        			System.exit(1);
		        		}
		        	}
		    	}    
        	}
        	catch (Exception ex)
        	{
        		WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(37*61,"") + ex.toString());
        	}
        }
        
        return licenseHolder;
	}
	
	/**
	 * Periodic sweep that unregisters groups whose removal delay has run out. It does nothing
	 * unless the delay is positive.
	 */
	public void doWatchdog()
	{
		if (nameGroupRemoveDelayTime > 0)
		{
			long currentTime = System.currentTimeMillis();
	        streamNamesLock.writeLock().lock();
	        try
	        {
	        	if (nameGroupDelayRemoveMap.size() > 0)
	        	{
		    		// The explicit iterator allows removing entries while walking the map.
		    		for (Iterator<Map.Entry<String, NameGroupHolder>> it = nameGroupDelayRemoveMap.entrySet().iterator(); it.hasNext(); ) 
		    		{
		    		      Map.Entry<String, NameGroupHolder> entry = it.next();
		    		      NameGroupHolder found = entry.getValue();
		    		      // Strictly later than the deadline. For example, with a 5000 ms delay
		    		      // and a group queued at 1000, the group goes on the first sweep after
		    		      // 6000.
		    		      if (currentTime > found.addedTime + nameGroupRemoveDelayTime)
		    		      {
		    		    	  WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.concat(38-9,"")+found.group.getName());
		    		    	  // Passes false so the group is removed immediately instead of being
		    		    	  // queued again.
		    		    	  unregisterNameGroup(found.group, false);
		    		    	  it.remove();
		    		      }
		    		}
	        	}
	        }
	        catch (Exception ex)
	        {
	            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.insert("", 1020/148) + ex.toString());
	        }
	        finally
	        {
	            streamNamesLock.writeLock().unlock();
	        }
		}
	}
	
	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}
	
	/**
	 * Takes effect for later removals; entries already queued are judged against the new value on
	 * the next sweep.
	 */
	public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime)
	{
		this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
	}
}
