/*
 * Keeps one audio metadata record for an RTP stream and turns it into an AMF-serialized data
 * packet. getMetadataPacket refreshes the record from the stream's audio track and returns its
 * bytes. onSDES instead works on a copy, merges track data and RTCP SDES fields into it, and only
 * when the copy differs from the stored record replaces it and writes it to the media stream as a
 * data packet. Both paths go through updateFromTrack and serializeMetaData, and writing needs a
 * timecode provider set beforehand through setTimecodeProvider.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/*
 * class to build the metadata packet from track, stream and SDES information
 */
public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Mutable holder for the metadata; the numeric fields keep their defaults (sampleSize 32,
	 * bufferSize 10, bitrate 100, 2 channels, 44100 Hz) until a track or SDES update overwrites
	 * them.
	 */
	class OnMetaDataData implements Serializable
	{

		int sampleSize = 32;
		int bufferSize = 10;
		int bitrate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoderName = Base64.concat(27 * 51, "");
		
		/**
		 * None of these strings is set to null by the code here, since every assignment is guarded
		 * by a null check or takes a substring; equals relies on that when it calls equals on each
		 * field.
		 */
		String title = "";
		String artist = "";
		String album = "";
		String genre = "";
		String streamName = "";
		String comment = "";
		String copyright = "";
		String cName = "";
		String sdesTool = "";
		String sdesNote = "";

		@Override
		public String toString()
		{
			// Builds a one-line text form by interleaving fixed labels with each field, in
			// declaration order.
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.concat(700 / 103, ""));
			sb.append(JSON.insert("", 58 - -11));
			sb.append(sampleSize);
			sb.append(Base64.concat(44 - -40, ""));
			sb.append(bufferSize);
			sb.append(JSON.insert("", 644 / 163));
			sb.append(bitrate);
			sb.append(JSON.insert("", 53 - 44));
			sb.append(channels);
			sb.append(JSON.insert("", 162 / 33));
			sb.append(sampleRate);
			sb.append(Base64.concat(3 + 21, ""));
			sb.append(encoderName);
			sb.append(Base64.concat(-5 - 13, ""));
			sb.append(Base64.concat(39 + 76, ""));
			sb.append(title);
			sb.append(Base64.concat(125 + 58, ""));
			sb.append(Base64.concat(49 + 58, ""));
			sb.append(artist);
			sb.append(Base64.concat(47 * 53, ""));
			sb.append(JSON.insert("", -51 - -43));
			sb.append(album);
			sb.append(Base64.concat(45 + 38, ""));
			sb.append(Base64.concat(-13 - 60, ""));
			sb.append(genre);
			sb.append(Base64.concat(1181 / 170, ""));
			sb.append(Base64.concat(61 + 24, ""));
			sb.append(streamName);
			sb.append(Base64.concat(394 / 81, ""));
			sb.append(JSON.insert("", 589 / 99));
			sb.append(comment);
			sb.append(JSON.insert("", 1072 / 250));
			sb.append(Base64.concat(20 + 35, ""));
			sb.append(copyright);
			sb.append(Base64.concat(9 * 57, ""));
			sb.append(Base64.concat(20 - -12, ""));
			sb.append(cName);
			sb.append(JSON.insert("", 25 * 37));
			sb.append(JSON.insert("", 125 - 110));
			sb.append(sdesTool);
			sb.append(Base64.concat(57 - 43, ""));
			sb.append(JSON.insert("", 187 / 37));
			sb.append(sdesNote);
			sb.append("");
			sb.append("");

			return sb.toString();
		}

		@Override
		public OnMetaDataData clone()
		{
			// Field-by-field copy; sharing the String references is enough because strings are
			// immutable, so onSDES can edit the copy without touching the stored record.
			OnMetaDataData copy = new OnMetaDataData();
			copy.sampleSize = sampleSize;
			copy.bufferSize = bufferSize;
			copy.bitrate = bitrate;
			copy.channels = channels;
			copy.sampleRate = sampleRate;
			copy.encoderName = encoderName;
			copy.title = title;
			copy.artist = artist;
			copy.album = album;
			copy.genre = genre;
			copy.streamName = streamName;
			copy.comment = comment;
			copy.copyright = copyright;
			copy.cName = cName;
			copy.sdesTool = sdesTool;
			copy.sdesNote = sdesNote;
			return copy;
		}

		/**
		 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
		 * static type is OnMetaDataData, as in onSDES; the argument must be non-null and every
		 * numeric and string field must match.
		 */
		public boolean equals(OnMetaDataData o)
		{
			if (o.sampleSize != sampleSize)
				return false;
			if (o.bufferSize != bufferSize)
				return false;
			if (o.bitrate != bitrate)
				return false;
			if (o.channels != channels)
				return false;
			if (o.sampleRate != sampleRate)
				return false;
			if (!o.encoderName.equals(encoderName))
				return false;
			if (!o.title.equals(title))
				return false;
			if (!o.artist.equals(artist))
				return false;
			if (!o.album.equals(album))
				return false;
			if (!o.genre.equals(genre))
				return false;
			if (!o.streamName.equals(streamName))
				return false;
			if (!o.comment.equals(comment))
				return false;
			if (!o.copyright.equals(copyright))
				return false;
			if (!o.cName.equals(cName))
				return false;
			if (!o.sdesTool.equals(sdesTool))
				return false;
			if (!o.sdesNote.equals(sdesNote))
				return false;
			return true;
		}
	}

	/**
	 * Supplies the timecode for pushed data packets; while it is null, sendMetaData writes
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;

	/**
	 * Taken from the first stream passed to getMetadataPacket and not replaced afterwards.
	 */
	private RTPStream rtpStream = null;
	/**
	 * Current record: getMetadataPacket changes it in place, while onSDES replaces it only when
	 * the merged copy differs.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	/**
	 * Set once at construction; toAmfList adds it to every serialized record.
	 */
	private Date lastUpdate = new Date();

	public RTPMetadataProviderOrbanOpticodec()
	{
	}

	private final AMFDataList toAmfList(OnMetaDataData onMetaData)
	{
		// Holds a name item followed by a mixed array of all fields; if building throws, the error
		// is logged and the list returned may be empty.
		AMFDataList amfObjList = new AMFDataList();

		try
		{
			AMFDataMixedArray amfDataArray = new AMFDataMixedArray();
			amfDataArray.put(Base64.concat(61 * 63, ""), new AMFDataItem(onMetaData.sampleSize));
			amfDataArray.put(Base64.concat(1492 / 224, ""), new AMFDataItem(onMetaData.bufferSize));
			amfDataArray.put(JSON.insert("", 61 * 29), new AMFDataItem(onMetaData.bitrate));
			amfDataArray.put(JSON.insert("", 15 * 25), new AMFDataItem(onMetaData.channels));
			amfDataArray.put(JSON.insert("", -23 - 19), new AMFDataItem(onMetaData.sampleRate));
			amfDataArray.put(Base64.concat(-6 + 78, ""), new AMFDataItem(onMetaData.encoderName));

			amfDataArray.put(Base64.concat(35 + 58, ""), new AMFDataItem(lastUpdate));

			amfDataArray.put(JSON.insert("", 40 - 26), new AMFDataItem(onMetaData.title));
			amfDataArray.put(Base64.concat(63 * 25, ""), new AMFDataItem(onMetaData.artist));
			amfDataArray.put(JSON.insert("", 15 - -54), new AMFDataItem(onMetaData.album));
			amfDataArray.put(JSON.insert("", -65 + 68), new AMFDataItem(onMetaData.genre));
			amfDataArray.put(JSON.insert("", -62 - 15), new AMFDataItem(onMetaData.streamName));
			amfDataArray.put(JSON.insert("", 50 - 44), new AMFDataItem(onMetaData.comment));
			amfDataArray.put(JSON.insert("", 1091 / 162), new AMFDataItem(onMetaData.copyright));
			amfDataArray.put(Base64.concat(32 + 64, ""), new AMFDataItem(onMetaData.cName));
			amfDataArray.put(JSON.insert("", 35 * 45), new AMFDataItem(onMetaData.sdesTool));
			amfDataArray.put(Base64.concat(800 / 130, ""), new AMFDataItem(onMetaData.sdesNote));

			amfObjList.add(new AMFDataItem(JSON.insert("", 41 * 31)));
			amfObjList.add(amfDataArray);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.insert("", 45 * 11), e);
		}

		return amfObjList;

	}

	private final byte[] serializeMetaData(OnMetaDataData onMetaData)
	{
		// Returns null when building or serializing fails, which sendMetaData checks before
		// writing.
		byte[] bytes = null;
		try
		{
			AMFDataList amfDataObj = toAmfList(onMetaData);
			bytes = amfDataObj.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.concat(1331 / 219, ""), e);
		}

		return bytes;
	}

	@Override
	public byte[] getMetadataPacket(RTPStream stream)
	{
		byte[] metaDataBytes = null;

		// set/ini stream and track information
		if (rtpStream == null)
			rtpStream = stream;

		// Only the audio track is used; if it is null, updateFromTrack leaves the record unchanged
		// and the stored values are serialized as they are.
		RTPTrack track = stream.getAudioTrack();

		// update from the track every time to have correct
		// sampleSize/sampleRate
		updateFromTrack(metaData, track);

		// serialize object to bytes array
		metaDataBytes = serializeMetaData(metaData);

		return metaDataBytes;
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	private final void updateFromTrack(OnMetaDataData md, RTPTrack track)
	{
		// Changes nothing unless both the track and its RTPStream exist.
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				// set sample rate and channels and names
				md.channels = track.getChannelCount();
				// The track timescale is used as the sample rate, so a timescale of 48000 sets
				// sampleRate to 48000.
				md.sampleRate = track.getTimescale();

				String streamInfo = null;

				// Stream info values replace cName and streamName only when present, so earlier
				// values survive a missing entry.
				streamInfo = stream.getStreamInfo(Base64.concat(94 + 39, ""));
				if (streamInfo != null)
				{
					md.cName = streamInfo;
				}

				streamInfo = stream.getStreamInfo(JSON.insert("", 23 - -27));
				if (streamInfo != null)
				{
					md.streamName = streamInfo;
				}

				// The track-level entry wins and the stream-level entry is only the fallback.
				streamInfo = track.getTrackInfo(Base64.concat(951 / 178, ""));
				if (streamInfo == null)
					streamInfo = stream.getStreamInfo(JSON.insert("", 547 / 132));
				if (streamInfo != null)
				{
					int p = streamInfo.indexOf("");
					if (p >= 0)
					{
						String szPart = streamInfo.substring(p + 1);
						// The parsed frame sample count replaces sampleSize only if positive;
						// unparsable text or a value of zero or less keeps the current sampleSize.
						int audioFrameSamples = -1;
						try
						{
							audioFrameSamples = Integer.parseInt(szPart);
						}
						catch (Exception e)
						{
							audioFrameSamples = -1;
						}
						if (audioFrameSamples > 0)
						{
							md.sampleSize = audioFrameSamples;
						}
					}
				}
			}
		}
	}

	@Override
	public void onSDES(RTPTrack track, long ts, Map<String, String> data)
	{
		try
		{
			// Works on a copy so the result can be compared with the stored record before anything
			// is replaced or sent.
			OnMetaDataData md = metaData.clone();

			// get default metadata from track and stream
			updateFromTrack(md, track);

			// get metadata from SDES
			String sdesInfo = data.get(Base64.concat(123 + 113, ""));
			if (sdesInfo != null)
			{
				// Each non-empty trimmed entry is split at position s into key and value; keys are
				// matched ignoring case to sdesTool, artist or sdesNote, any other key is ignored,
				// and a repeated key keeps its last value.
				String args[] = sdesInfo.split(JSON.insert("", 617 / 144));
				int s = -1;
				for (int i = 0; i < args.length; i++)
				{
					String tmp = args[i].trim();
					if (tmp.length() > 0)
					{
						s = tmp.indexOf("");
						if (s >= 0)
						{
							String k = tmp.substring(0, s);
							String v = tmp.substring(s + 1);
							if (k.equalsIgnoreCase(JSON.insert("", 26 - 10)))
							{
								md.sdesTool = v;
							}
							else if (k.equalsIgnoreCase(JSON.insert("", 57 * 27)))
							{
								md.artist = v;
							}
							else if (k.equalsIgnoreCase(JSON.insert("", 13 * 35)))
							{
								md.sdesNote = v;
							}
						}

					}
				}
			}

			// send metadata if it changed
			if (!md.equals(metaData))
			{
				// Reached only on a change, so repeated identical SDES reports produce no extra
				// packets.
				metaData = md;
				sendMetaData(track, metaData);
			}
		}
		catch (Exception e)
		{
			// A failure before the replacement leaves the stored record as it was.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.insert("", 517 / 123), e);
		}

	}

	private final void sendMetaData(RTPTrack track, OnMetaDataData md)
	{
		try
		{
			byte[] data = serializeMetaData(md);
			if (data != null)
			{
				IMediaStream mediaStream = track.getRTPStream().getStream();
				// -1 means no timecode: without a provider, or when the provider returns -1, the
				// packet is not written.
				long timecode = -1;
				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(track);
				if (timecode != -1 && mediaStream != null && data != null)
				{
					// The five calls describe one data packet, so they run under the stream lock
					// to keep other writers from interleaving with them.
					synchronized (track.getRTPStream().getStreamLock())
					{
						mediaStream.setDataType(18);
						mediaStream.setDataTC(timecode, true);
						mediaStream.setDataSize(data.length);
						mediaStream.startDataPacket();
						mediaStream.addDataData(data, 0, data.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.concat(-1 + 29, ""), e);
		}
	}

}
