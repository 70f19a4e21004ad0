/*
 * A manifest entry for one media chunk, adding the chunk's storage artifact and an optional
 * encryption holder to the base entry's times. serialize writes the fields in the order
 * DvrManifestEntryFactory reads for chunk types. getManifestRepresentation builds the text line
 * from the shared prefix, the stop time, the artifact text and the Base64 form of the encryption
 * holder's bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	/** The log class */
	private static final Class<DvrManifestChunkEntry> logClass = DvrManifestChunkEntry.class;

	/**
	 * May be null; serialize then writes zero lengths and a zero size, and the text form leaves
	 * the artifact part out.
	 */
	protected DvrChunkArtifact artifact;
	/**
	 * Null unless given to the constructor or set later; both serialize and the text form treat
	 * null as no encryption.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact)
	{
		this(type, index, start, stop, packetStartTime, utcStartTime, artifact, null);		
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetStartTime, long utcStartTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, start, stop, packetStartTime, utcStartTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream dout)
	{
		try
		{
			// This order must match the factory's chunk branch: version, type, index, start, stop,
			// packet time, UTC time, container, artifact, size, then the encryption block.
			dout.writeByte(SERIALIZE_CURRENT_VERSION);
			dout.writeInt(type);
			dout.writeInt(index);
			dout.writeLong(dvrStart);
			dout.writeLong(dvrStop);
			dout.writeLong(packetTime);
			dout.writeLong(utcTime);
			if (artifact != null)
			{
				// writeBytes keeps only the low 8 bits of each char, so each char becomes one byte
				// and length() equals the byte count that the reader uses.
				dout.writeInt(artifact.container.length());
				dout.writeBytes(artifact.container);
				dout.writeInt(artifact.artifact.length());
				dout.writeBytes(artifact.artifact);
				dout.writeInt(artifact.size);
			}
			else
			{
				// The three zeros stand for an empty container, an empty artifact and size 0; the
				// factory then builds no artifact.
				dout.writeInt(0);
				dout.writeInt(0);
				dout.writeInt(0);
			}

			if (encryptions != null)
			{
				// The holder's bytes are nested behind their own length, so the reader can cut
				// them out and pass them to DvrEncryptionInfoHolder.deserialize.
				byte[] encryptionsBytes =  encryptions.serialize();
				dout.writeInt(encryptionsBytes.length);
				dout.write(encryptionsBytes);				
			}
			else
				dout.writeInt(0);				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.insert("", 798 / 253), e);
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String endTag = String.format(Base64.concat(296 / 51, ""), JSON.insert("", 121 - 65), dvrStop);

		String artifactsTextRep = getArtifactsTextRepresentation();

		String encryptionTextRep = getEncryptionsTextRepresentation();
		 
		return getCommonInitialTextRepString() + endTag + artifactsTextRep + encryptionTextRep + JSON.insert("", 39 * 23);
	}
	
	protected String getEncryptionsTextRepresentation()
	{
		String encryptionTextRep = "";
		
		// An empty holder adds nothing to the text, exactly as null does.
		if (encryptions != null && !encryptions.isEmpty() )
		{
			encryptionTextRep = String.format(Base64.concat(11 + 52, ""), JSON.insert("", 14 - -22), Base64.encodeBytes(encryptions.serialize()));
		}

		return encryptionTextRep;
	}
	
	protected String getArtifactsTextRepresentation()
	{
		String artifactTextRep = "";
		if (artifact != null)
			artifactTextRep = String.format(Base64.concat(21 * 15, ""), Base64.concat(7 * 25, ""), artifact.size, JSON.insert("", -55 - 56), artifact.artifact);
		return artifactTextRep;
	}
	
	@Override
	public String toString()
	{
		// The duration shown is stop minus start.
		return String.format(JSON.insert("", 1285 / 222), JSON.insert("", 61 - 59), type, index, dvrStart, dvrStop, dvrStop - dvrStart, 
								packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
