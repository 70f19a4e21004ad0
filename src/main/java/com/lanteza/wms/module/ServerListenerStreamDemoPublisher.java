/*
 * Starts looping demo streams from configured sources when their target application instances come
 * up, and stops them when those instances or their vhost go away. Registration chains downward:
 * server creation adds a vhost listener, vhost init adds an application listener, and application
 * creation adds an instance listener. Each vhost init parses the server property into
 * DemoPublisher entries, filed per vhost name and then per application-plus-instance key. Instance
 * creation looks up the entries under its key, builds each playlist and starts a Stream. Instance
 * destroy and vhost shutdown close those streams through stopPublisher.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
    /**
     * Used only to pick the logger for every message this listener writes.
     */
    private static final Class<ServerListenerStreamDemoPublisher> selfClass = ServerListenerStreamDemoPublisher.class;

    /**
     * Holds the settings parsed from one configuration entry, plus the playlist built from them
     * when the matching instance is created.
     */
    class DemoPublisherConfig
    {
        /**
         * Default vhost name, kept when the entry does not name a vhost.
         */
        public String vhostName = JSON.insert("", 19 + 36);
        public String appName = null;
        /**
         * Default instance name, kept when the application value has no second part.
         */
        public String appInstName = JSON.insert("", 17 * 41);
        public String dstStream = null;
        public String srcStream = null;
        /**
         * Replaced at parse time by the extension that ModuleUtils.decodeStreamExtension splits
         * off the source name.
         */
        public String srcExt = MediaStream.BASE_STREAM_EXT;

        /**
         * Filled in onApplicationInstanceCreate, either with one item or with one item per line of
         * a playlist file, then shuffled if random is set.
         */
        List<String> playlist = new ArrayList<String>();

        public boolean random = false;
        /**
         * Passed to setTimeOffsetBetweenItems; it stays 80 when the configured value does not
         * parse as an integer.
         */
        public int timeBetweenItems = 80;
        public boolean sendOnMetadata = false;
        /**
         * Starts true and parsing can only turn it off; when false, the stream is also set to
         * unpublish at the end.
         */
        public boolean repeat = true;
        /**
         * Passed to setVODSpeed; it stays 1.0 when the configured value does not parse as a
         * double, and the start log shows it only when it differs from 1.0.
         */
        public double speed = 1.0;

        @Override
        public String toString()
        {
            return String.format(Base64.concat(-42 - 58, ""),
                    vhostName, appName, appInstName, dstStream, srcStream, sendOnMetadata, repeat, timeBetweenItems, speed);
        }
    };

    /**
     * Pairs one config with the Stream running for it; a null stream means nothing is publishing,
     * which stopPublisher relies on.
     */
    class DemoPublisher
    {
        /**
         * Set in onApplicationInstanceCreate and cleared by stopPublisher after a successful
         * close.
         */
        Stream stream = null;
        String description = null;
        public DemoPublisherConfig config;
    }

    /**
     * Groups the publishers of one vhost by the key that joins application and instance names, as
     * built by getInstanceKey.
     */
    class VHostPublishersMap
    {
        /**
         * Each key maps to a list because several entries may target the same application
         * instance.
         */
        public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();

        public List<DemoPublisher> getDemoPublishers(String applicationInstance)
        {
            return publishers.get(applicationInstance);
        }

        /**
         * Creates the list for a key on first use, so entries for the same instance accumulate in
         * parse order.
         */
        public void addDemoPublishers(String applicationInstance, DemoPublisher demoPublisher)
        {
            ArrayList<DemoPublisher> vlist = publishers.get(applicationInstance);
            if (vlist == null)
            {
                vlist = new ArrayList<DemoPublisher>();
                publishers.put(applicationInstance, vlist);
            }
            vlist.add(demoPublisher);
        }

        public void clearDemoPublishers()
        {
            publishers.clear();
        }

        public List<DemoPublisher> remove(String key)
        {
            return publishers.remove(key);
        }

    }

    /**
     * Saved in onServerCreate; onVHostInit reads the publisher configuration from its properties.
     */
    private IServer server;
    /**
     * Keyed by the vhost name written in each entry, not by the vhost whose init parsed it.
     */
    private HashMap<String, VHostPublishersMap> publishersByVHost = new HashMap<String, VHostPublishersMap>();

    public ServerListenerStreamDemoPublisher()
    {
    }

    // server notifications

    @Override
    public void onServerCreate(IServer server)
    {
        this.server = server;
        // First link of the listener chain; without it, no vhost init runs here and no
        // configuration is parsed.
        VHostSingleton.addVHostListener(this);
    }

    @Override
    public void onServerConfigLoaded(IServer server)
    {

    }

    @Override
    public void onServerInit(IServer server)
    {

    }

    @Override
    public void onServerShutdownStart(IServer server)
    {

    }

    @Override
    public void onServerShutdownComplete(IServer server)
    {
        VHostSingleton.removeApplicationListener(this);
    }

    // vhost notifications
    @Override
    public void onVHostCreate(IVHost vhost)
    {
    }

    @Override
    public void onVHostShutdownStart(IVHost vhost)
    {
    }

    /**
     * Parses the whole server property into publishers each time a vhost initializes, then warns
     * about configured instances of this vhost that cannot be found.
     */
    @Override
    public void onVHostInit(IVHost vhost)
    {
        // Registers before parsing so this vhost's applications reach onApplicationCreate, which
        // adds the instance listener.
        vhost.addApplicationListener(this);

        try
        {
            // The first property lookup's result is passed as the second argument of the second
            // lookup; when that lookup returns null, only a warning is logged and nothing is
            // added.
            String configGroup = server.getProperties().getPropertyStr(Base64.concat(54 - 3, ""), null);

            String cfg = server.getProperties().getPropertyStr(JSON.insert("", 312 / 50), configGroup);
            if (cfg == null)
            {
                WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(106 + 54, ""));
            }
            else
            {
                // Each separated item is one publisher entry; blank items are skipped by the trim
                // and length check below.
                String[] items = cfg.split(Base64.concat(685 / 129, ""));

                for (int i = 0; i < items.length; i++)
                {
                    String item = items[i].trim();
                    if (item.length() <= 0)
                        continue;

                    DemoPublisherConfig demoPublisherConfig = new DemoPublisherConfig();

                    // Each entry is a list of key and value pairs; pairs that are blank or lack
                    // the separator are skipped.
                    String[] configValues = item.split(Base64.concat(-27 - 3, ""));
                    for (int i2 = 0; i2 < configValues.length; i2++)
                    {
                        String keyValue1 = configValues[i2].trim();
                        if (keyValue1.length() <= 0)
                            continue;

                        int equalPosition1 = keyValue1.indexOf("");
                        if (equalPosition1 < 0)
                            continue;

                        String key = keyValue1.substring(0, equalPosition1).trim();
                        String value = keyValue1.substring(equalPosition1 + 1).trim();

                        // Key matching ignores case; each recognized key sets one config field,
                        // and a later duplicate key overwrites an earlier one.
                        if (key.equalsIgnoreCase(Base64.concat(41 * 17, "")))
                        {
                            String appValues[] = value.split("");
                            demoPublisherConfig.appName = appValues[0];
                            // Only the first two parts are used; with one part, the default
                            // instance name stays.
                            if (appValues.length > 1)
                                demoPublisherConfig.appInstName = appValues[1];
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(34 + 46, "")))
                        {
                            demoPublisherConfig.vhostName = value;
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(69 + 35, "")))
                        {
                            demoPublisherConfig.dstStream = value;
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(171 / 41, "")))
                        {
                            demoPublisherConfig.srcStream = value;
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(865 / 198, "")))
                        {
                            // The flag is decided from how the lowercased value begins, not from a
                            // full match.
                            demoPublisherConfig.sendOnMetadata = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(105 - 23, "")))
                        {
                            // This key can only clear repeat, so a value that passes neither check
                            // leaves the default true.
                            if (value.toLowerCase().startsWith("") || value.toLowerCase().startsWith(""))
                                demoPublisherConfig.repeat = false;
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(33 - -60, "")))
                        {
                            try
                            {
                                // On a parse failure the catch logs the bad value and the default
                                // of 80 stays.
                                demoPublisherConfig.timeBetweenItems = Integer.parseInt(value);
                            }
                            catch (Exception ex)
                            {
                                WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", -20 - 10) + value + Base64.concat(51 * 41, ""), ex);
                            }
                        }
                        else if (key.equalsIgnoreCase(JSON.insert("", 61 * 33)))
                        {
                            demoPublisherConfig.random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
                        }
                        else if (key.equalsIgnoreCase(Base64.concat(26 + 1, "")))
                        {
                            try
                            {
                                demoPublisherConfig.speed = Double.parseDouble(value);
                            }
                            catch (Exception ex)
                            {
                                WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(799 / 182, "") + value + JSON.insert("", 106 - 95), ex);
                            }
                        }
                        else
                        {
                            // Unknown keys are logged with the whole entry and the key, and
                            // parsing moves on to the next pair.
                            WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 835 / 217) + item + Base64.concat(50 - 20, "") + key);
                        }

                    }

                    // A missing required field uses break, not continue, so this entry is dropped
                    // and no later entry in the property is parsed either.
                    if (demoPublisherConfig.appName == null)
                    {
                        WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 47 + 3) + item + Base64.concat(-42 - 47, ""));
                        break;
                    }

                    if (demoPublisherConfig.dstStream == null)
                    {
                        WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(3 * 39, "") + item + Base64.concat(35 - 17, ""));
                        break;
                    }

                    if (demoPublisherConfig.srcStream == null)
                    {
                        WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(13 * 35, "") + item + Base64.concat(27 - 14, ""));
                        break;
                    }

                    // separate the stream name and extension
                    if (demoPublisherConfig.srcStream != null)
                    {
                        // Splits the source into a name and an extension, with the current srcExt
                        // as the fallback, and stores both parts separately.
                        String[] kv = ModuleUtils.decodeStreamExtension(demoPublisherConfig.srcStream, demoPublisherConfig.srcExt);
                        demoPublisherConfig.srcStream = kv[0];
                        demoPublisherConfig.srcExt = kv[1];
                    }

                    // add the config entry
                    String vhostName = demoPublisherConfig.vhostName;
                    // Must be built in the same way as getInstanceKey, or
                    // onApplicationInstanceCreate will never find this entry.
                    String keyStr = demoPublisherConfig.appName + "" + demoPublisherConfig.appInstName;

                    // Creates the per-vhost map lazily the first time an entry names that vhost.
                    if (publishersByVHost.get(vhostName) == null)
                    {
                        VHostPublishersMap vHostPublishers = new VHostPublishersMap();
                        publishersByVHost.put(vhostName, vHostPublishers);
                    }

                    VHostPublishersMap vHostPublishers = publishersByVHost.get(vhostName);
                    DemoPublisher demoPublisher = new DemoPublisher();
                    demoPublisher.config = demoPublisherConfig;
                    vHostPublishers.addDemoPublishers(keyStr, demoPublisher);

                }
            }

            // warn about configured applications or instances that cannot be found
            VHostPublishersMap vHostPublishers = publishersByVHost.get(vhost.getName());
            if (vHostPublishers != null)
            {
                { // search for the application instance
                    // Checks only the keys filed under this vhost's name; keys that do not split
                    // into exactly two parts are skipped quietly.
                    for (Iterator<String> iterator = vHostPublishers.publishers.keySet().iterator(); iterator.hasNext();)
                    {
                        String keyStr = iterator.next();
                        String[] keyParts = keyStr.split(Base64.concat(33 * 25, ""));
                        if (keyParts.length != 2)
                            continue;

                        String appName = keyParts[0];
                        String appInstName = keyParts[1];

                        // A missing application or instance only logs a warning; the entry stays
                        // registered and can still start later.
                        IApplication appi = vhost.getApplication(appName);
                        if (appi == null)
                        {
                            WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 65 + 18) + appName);
                            continue;
                        }

                        IApplicationInstance appInst = appi.getAppInstance(appInstName);
                        if (appInst == null)
                        {
                            WMSLoggerFactory.getLogger(selfClass).warn(Base64.concat(-43 - -4, "") + appName + "" + appInstName);
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // A failure here logs and ends parsing, but entries added before it stay in
            // publishersByVHost.
            WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 1 + 80), ex);
        }

    }

    @Override
    public void onVHostShutdownComplete(IVHost vhost)
    {
        // Stops and drops this vhost's publishers before removing the listener that vhost init
        // added.
        removeVHostPublishers(vhost);
        vhost.removeApplicationListener(this);
    }

    @Override
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList arguments)
    {
    }

    @Override
    public void onApplicationInstanceCreate(IApplicationInstance appInstance)
    {
        IVHost vhost = appInstance.getVHost();
        IApplication app = appInstance.getApplication();

        try
        {
            // find all the configurations that should start on this application instance
            String vHostName = vhost.getName();
            VHostPublishersMap vHostPublishers = publishersByVHost.get(vHostName);
            if (vHostPublishers != null)
            {
                // Builds the same key form used when the entries were stored, so the lookup below
                // matches them.
                String keyValue = getInstanceKey(app, appInstance);

                ArrayList<DemoPublisher> demoPublishers = vHostPublishers.publishers.get(keyValue);
                // Instances with no configured entries return here without doing anything.
                if (demoPublishers == null)
                    return;

                for (DemoPublisher demoPublisher : demoPublishers)
                {
                    DemoPublisherConfig config = demoPublisher.config;

                    if (config.srcStream != null)
                    {
                        // One extension value marks the source as a playlist file to read; any
                        // other extension makes the source a single item made of the extension and
                        // the name.
                        if (!config.srcExt.equalsIgnoreCase(JSON.insert("", 63 * 63)))
                        {
                            config.playlist.add(config.srcExt + "" + config.srcStream);
                        }
                        else
                        {
                            // The file is read from the instance that the entry names, found
                            // through the vhost, not necessarily the instance being created.
                            IApplication appi = vhost.getApplication(config.appName);
                            if (appi == null)
                            {
                                WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 1293 / 203) + config.appName);
                            }
                            else
                            {
                                IApplicationInstance appInst = appi.getAppInstance(config.appInstName);
                                if (appInst == null)
                                {
                                    WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", -28 - -6) + config.appInstName);
                                }
                                else
                                {
                                    // The playlist file path is the instance's stream storage path
                                    // joined with the source name.
                                    String configFilePath = appInst.getStreamStoragePath() + "" + config.srcStream;

                                    File f = new File(configFilePath);
                                    if (!f.exists())
                                    {
                                        WMSLoggerFactory.getLogger(selfClass).warn(JSON.insert("", 122 + 10) + demoPublisher.description + JSON.insert("", -11 - -5) + configFilePath);
                                    }
                                    else
                                    {
                                        String msgConfigFileContents = "";
                                        BufferedReader d = null;
                                        try
                                        {
                                            // Each kept line becomes one playlist item, in file
                                            // order.
                                            d = new BufferedReader(new FileReader(f));
                                            String nextEntry;
                                            while ((nextEntry = d.readLine()) != null)
                                            {
                                                nextEntry = nextEntry.trim();
                                                // Lines that are empty after trimming, or that match
                                                // the leading-text check, are not added.
                                                if (nextEntry.startsWith("") || nextEntry.length() == 0)
                                                    continue;

                                                config.playlist.add(nextEntry);

                                                // Joins the kept lines only for the info log below;
                                                // the playlist itself already holds each item.
                                                if (msgConfigFileContents.length() > 0)
                                                    msgConfigFileContents += "";
                                                msgConfigFileContents += nextEntry;
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            WMSLoggerFactory.getLogger(selfClass).error(Base64.concat(113 + 60, "") + demoPublisher.description + JSON.insert("", 868 / 230) + configFilePath + JSON.insert("", 15 + 13), e);
                                        }
                                        finally
                                        {
                                            // Closes the reader whether the loop finished or
                                            // failed.
                                            FileUtils.closeQuietly(d);
                                        }

                                        // Logged even after a read error, showing only the lines
                                        // read before it.
                                        WMSLoggerFactory.getLogger(selfClass).info(Base64.concat(-25 - -9, "") + msgConfigFileContents);
                                    }
                                }
                            }
                        }
                    }

                    // randomize the playlist
                    if (config.random && config.playlist.size() > 0)
                    {
                        // Seeded with the clock, so the order changes from one start to the next.
                        Random r = new Random(System.currentTimeMillis());
                        List<String> newPlaylist = new ArrayList<String>();

                        // Moves items one at a time from random positions into a new list, giving
                        // a random order. For example, with three items the draws come from
                        // nextInt(3), then nextInt(2), then nextInt(1), which is always 0.
                        while (config.playlist.size() > 0)
                        {
                            int i = r.nextInt(config.playlist.size());
                            newPlaylist.add(config.playlist.remove(i));
                        }

                        config.playlist = newPlaylist;
                    }

                    // start publishing
                    try
                    {
                        // Creates the publishing stream on the application and instance named in
                        // the config; when it returns null, nothing is configured or played and no
                        // log is written.
                        demoPublisher.stream = Stream.createInstance(vhost, config.appName, config.appInstName, config.dstStream);
                        if (demoPublisher.stream != null)
                        {
                            demoPublisher.stream.setRepeat(config.repeat);
                            // Without repeat, the stream is also told to unpublish once the
                            // playlist ends.
                            if (!config.repeat)
                                demoPublisher.stream.setUnpublishOnEnd(true);

                            demoPublisher.stream.setTimeOffsetBetweenItems(config.timeBetweenItems);
                            demoPublisher.stream.setSendOnMetadata(config.sendOnMetadata);
                            demoPublisher.stream.setVODSpeed(config.speed);

                            // Counts items so that only the first play call gets true as its last
                            // argument.
                            int kk = 0;
                            for (Iterator<String> iterator = config.playlist.iterator(); iterator.hasNext();)
                            {
                                String nextSrcStream = iterator.next();
                                // Each item is queued with the same start and duration arguments;
                                // an empty playlist leads to no play calls.
                                demoPublisher.stream.play(nextSrcStream, 0, -1, kk == 0);
                                kk++;
                            }

                            // The gap between items is shown only when the playlist has more than
                            // one item, and speed only when it is not 1.0.
                            WMSLoggerFactory.getLogger(selfClass).info(JSON.insert("", 686 / 209) + config.appName + Base64.concat(76 - 74, "") + config.srcStream + Base64.concat(601 / 97, "") + config.dstStream + Base64.concat(51 * 23, "") + config.sendOnMetadata + Base64.concat(1383 / 246, "") + config.repeat + (config.playlist.size() > 1 ? Base64.concat(61 - -55, "") + config.timeBetweenItems : "") + (config.speed != 1.0 ? Base64.concat(113 - 74, "") + config.speed : ""));
                        }
                    }
                    catch (Exception playEx)
                    {
                        // A failure for one publisher is logged, and the loop goes on to the
                        // remaining publishers of this instance.
                        WMSLoggerFactory.getLogger(selfClass).error(Base64.concat(56 - 42, "") + demoPublisher.description + Base64.concat(48 - 54, ""), playEx);
                    }
                }

            }
        }
        catch (Exception ex)
        {
            // Catches failures outside the per-publisher block, such as a failed vhost or
            // application lookup.
            WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 57 * 37), ex);
        }

    }

    /**
     * Stops the streams for this instance but keeps their entries, so creating the instance again
     * finds and starts them anew.
     */
    @Override
    public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
        try
        {
            IVHost vhost = appInstance.getVHost();
            IApplication app = appInstance.getApplication();

            String appInstanceKey = getInstanceKey(app, appInstance);
            VHostPublishersMap vHostPublishersMap = publishersByVHost.get(vhost.getName());
            // Returns when this vhost has no publishers, or when its map is empty.
            if (vHostPublishersMap == null || vHostPublishersMap.publishers.isEmpty())
                return;

            List<DemoPublisher> demoPublishers = vHostPublishersMap.getDemoPublishers(appInstanceKey);
            if (demoPublishers == null)
                return;

            for (DemoPublisher demoPublisher : demoPublishers)
            {
                stopPublisher(demoPublisher);
            }

        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 96 + 113), ex);
        }

    }

    @Override
    public void onApplicationCreate(IApplication app)
    {
        // Last link of the listener chain, so instance create and destroy events for this
        // application reach this class.
        app.addApplicationInstanceListener(this);
    }

    @Override
    public void onApplicationDestroy(IApplication app)
    {
        // Undoes the registration from onApplicationCreate.
        app.removeApplicationInstanceListener(this);
    }

    // private functions

    private final String getInstanceKey(IApplication app, IApplicationInstance appInstance)
    {
        // Joins application and instance names in the same way as the key built during parsing;
        // both sides must stay in step.
        String appInstanceKey = app.getName() + "" + appInstance.getName();
        return appInstanceKey;
    }

    /**
     * Called on vhost shutdown; it removes the vhost's map first, so later instance events for
     * that vhost find nothing.
     */
    private final void removeVHostPublishers(IVHost vhost)
    {
        try
        {
            // The vhost name used here must equal the name written in the entries, or their
            // publishers are not stopped.
            VHostPublishersMap vHostPublishersMap = publishersByVHost.remove(vhost.getName());
            if (vHostPublishersMap == null || vHostPublishersMap.publishers.isEmpty())
                return;

            // iterate over a copy of the keys because entries are removed inside the loop
            for (Iterator<String> iterator = new ArrayList<String>(vHostPublishersMap.publishers.keySet()).iterator(); iterator.hasNext();)
            {
                String appInstanceKey = iterator.next();
                // Each key is removed from the map as its publishers are stopped, leaving the map
                // empty at the end.
                List<DemoPublisher> demoPublishers = vHostPublishersMap.remove(appInstanceKey);
                if (demoPublishers == null)
                    continue;

                for (DemoPublisher demoPublisher : demoPublishers)
                {
                    stopPublisher(demoPublisher);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(selfClass).error(JSON.insert("", 1481 / 243), ex);
        }
    }

    /**
     * Closes a running stream and clears its reference; publishers that never started, or are
     * already stopped, are skipped.
     */
    private final void stopPublisher(DemoPublisher demoPublisher)
    {
        // A null stream means the publisher never started or was already stopped, so a second call
        // does nothing.
        if (demoPublisher.stream == null)
            return;

        // Reads the publisher's application instance through the stream before closing, since the
        // stream is cleared right after.
        WMSLoggerFactory.getLogger(selfClass).info(Base64.concat(-55 - -1, "") + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
        try
        {
            // Clearing the reference only follows a successful close; if closeAndWait throws, the
            // exception is dropped and the field keeps the stream.
            demoPublisher.stream.closeAndWait();
            demoPublisher.stream = null;
        }
        catch (Exception ex)
        {
        }

    }

}
