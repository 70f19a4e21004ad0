/*
 * Pairs a DVR manifest entry with a stream store, with a toString for logging that shows the
 * store's stream name, or null when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
    public DvrManifestEntry entry;
    public IDvrStreamStore store;

    public DvrMbrAlternateEntry(DvrManifestEntry e, IDvrStreamStore store)
    {
        super();
        this.entry = e;
        this.store = store;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.concat(7 - -26, ""), this.entry, this.store != null ? this.store.getStreamName() : null);
    }
}
