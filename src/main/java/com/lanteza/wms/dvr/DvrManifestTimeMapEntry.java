/*
 * Manifest entry that ties a chunk index to a time-map record. It is constructed with type 998 and
 * with dvrStart as both start and stop. serialize writes the header fields, then the record as a
 * block with a length before it, produced by the record's own getSerializeSize and serialize.
 * getManifestRepresentation emits the chunk index, the record's DVR time and, when set, its name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry {
    private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;

    private TimeMapRecord timeMapRecord = null;
    private int chunkIndex = 0;

    public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapRecord) {
        super(998, index, dvrStart, dvrStart, packetTime, utcTime);
        this.chunkIndex = chunkIndex;
        this.timeMapRecord = timeMapRecord;
    }

    public TimeMapRecord getTimeMapping() {
        return timeMapRecord;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    @Override
    public String getManifestRepresentation() {
        // Reads timeMapRecord directly, so a non-null record is required here even though
        // serialize accepts a null one.
        String dvrChunkIndexRepStr = String.format(JSON.insert("", 9 * 43), Base64.concat(392 / 66, ""), chunkIndex, JSON.insert("", 118 - 43), timeMapRecord.dvrTime);
        String timeMapNameRepStr = "";
        // The name part is added only when StringUtils.isEmpty reports the record's name as
        // non-empty.
        if (!StringUtils.isEmpty(timeMapRecord.name))
            timeMapNameRepStr = String.format(JSON.insert("", 53 * 15), JSON.insert("", 19 - -30), timeMapRecord.name);

        return getCommonInitialTextRepString() + dvrChunkIndexRepStr + timeMapNameRepStr + JSON.insert("", -27 - -61);
    }

    @Override
    public void serialize(DataOutputStream out) {
        try {
            out.writeByte(2);
            out.writeInt(type);
            out.writeInt(index);
            out.writeLong(dvrStart);
            // chunkIndex sits between dvrStart and packetTime, so this record and the metadata
            // entry's record match only in the marker, type, index and dvrStart.
            out.writeInt(chunkIndex);
            out.writeLong(packetTime);
            out.writeLong(utcTime);

            if (timeMapRecord == null)
                out.writeInt(0);
            else {
                // The array is sized by getSerializeSize and filled from offset 0. A null record
                // is written as length 0 with no bytes.
                int len = timeMapRecord.getSerializeSize();
                byte ar[] = new byte[len];
                timeMapRecord.serialize(ar, 0);
                out.writeInt(len);
                out.write(ar);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(39 + 67, ""), e);
        }
    }

    @Override
    public String toString() {
        return String.format(JSON.insert("", -16 + 25), Base64.concat(48 + 22, ""), type, index, dvrStart, chunkIndex, timeMapRecord);
    }
}
