/*
 * Manifest entry that carries a data payload plus an optional chunk artifact. The constructor
 * passes type 0 and uses dvrStart as both start and stop. serialize writes a binary record of the
 * shared header fields, then the artifact container name, artifact name and size, then the
 * payload, each preceded by its length. getManifestRepresentation builds the text form from the
 * common prefix, the stop time, the artifact details and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact;
	protected byte[] data;
	
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}
	
	@Override
	public void serialize(DataOutputStream out)
	{
		try
		{
			// The header is a marker byte, the type and index ints, then dvrStart, packetTime and
			// utcTime as longs; dvrStop is not written.
			out.writeByte(2);
			out.writeInt(type);
			out.writeInt(index);
			out.writeLong(dvrStart);
			out.writeLong(packetTime);
			out.writeLong(utcTime);

			// With no artifact, three zero ints take the place of the two name lengths and the
			// size, so the record keeps the same field layout.
			if (artifact != null)
			{
				// writeBytes keeps only the low byte of each char, so the char count written here
				// equals the number of bytes that follow.
				out.writeInt(artifact.container.length());
				out.writeBytes(artifact.container);
				out.writeInt(artifact.artifact.length());
				out.writeBytes(artifact.artifact);
				out.writeInt(artifact.size);
			}
			else
			{
				out.writeInt(0);
				out.writeInt(0);
				out.writeInt(0);
			}
			
			// A null payload and an empty payload both serialize as length 0.
			if (data != null && data.length>0)
			{
				out.writeInt(data.length);
				out.write(data);
			}
			else
			{
				out.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.concat(9 * 47, ""), e);
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		String dvrStopRepStr = String.format(Base64.concat(19 * 27, ""), JSON.insert("", 18 - -25), dvrStop);
		String entryRepStr = dvrStopRepStr + getArtifactsTextRepresentation();
		String dataRepStr = String.format(JSON.insert("", 14 + 25), JSON.insert("", 45 * 13), encodeBytes(data));

		return ((getCommonInitialTextRepString() + entryRepStr) + dataRepStr + JSON.insert("", 253 / 47));
	}
	
	
	protected String getArtifactsTextRepresentation()
	{
		String txt = "";
		// Empty when there is no artifact, so the manifest text then goes straight from the stop
		// time to the payload.
		if (artifact != null)
			txt = String.format(Base64.concat(119 - 13, ""), Base64.concat(29 * 49, ""), artifact.size, Base64.concat(26 - 27, ""), artifact.artifact);
		
		return txt;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 29 * 9), Base64.concat(-15 - -17, ""), type, index, dvrStart, artifact, data.length);
	}
}
