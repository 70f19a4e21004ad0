/*
 * Demultiplexes an MPEG-2 transport stream received over RTP into separate audio and video packets
 * with millisecond timecodes. handleRTPPacket strips any RTP header and passes the raw 188-byte
 * packets to an MPEG2MPTS parser. That parser calls back patAvailable, pmtAvailable,
 * videoAvailable and audioAvailable, which choose one program and one audio and one video PID and
 * feed PES payloads into the frame assembly methods. handleRTPPacketInner is a second,
 * self-contained parser of the same packets: it decodes the PAT, PMT, SCTE-35 and PES headers
 * itself and calls the same assembly methods. startAudioFrame/appendAudioPayload/writeAudioFrame
 * and startVideoFrame/appendVideoData/writeVideoFrame share frame state in instance fields, so
 * each frame must be started, filled and written in that order. Timestamps are 33-bit 90 kHz
 * values held in RolloverLong fields, and tryMapTimestamps can anchor them to wall-clock time
 * before any media is accepted.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Every piece of demux state lives in instance fields that the callbacks and packet handlers read
 * and change in place, with no locking. startup must run before packets arrive, because it loads
 * the PID, program, language and alignment settings that the selection and framing code consults.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Defaults for the matching instance fields below; applyContextSettings replaces each one only
	 * when a configured value exists, because it passes the current value as the fallback.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;

	/**
	 * Built once on first use and then reused for every log line.
	 */
	private String logPrefix = null;

	/**
	 * Joins the current stream's application name, instance name and stream name with a fixed
	 * suffix. While no track has been seen it returns an empty prefix without caching, so a later
	 * call still builds the real one. Once built it is never rebuilt, even if currentTrack later
	 * points at a different stream.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null)
		{
			if (currentTrack == null)
				return "";
			logPrefix = "" + currentTrack.getStream().getAppName() + "" + currentTrack.getStream().getAppInstanceName() + ""
					+ currentTrack.getStream().getStreamName() + Base64.concat(14 - -2, "");
		}
		return logPrefix;
	}

	/**
	 * Every error and warning raised per packet is guarded by this throttle, so a damaged stream
	 * does not log once for each 188-byte packet.
	 */
	@Override
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}

	@Override
	public void logFatal(String logMsg)
	{
		// Each log method splits the message on a pattern taken from a system property and logs
		// every piece separately with the stream prefix, so multi-line text such as table dumps
		// keeps the prefix on each line.
		for (String logLine : logMsg.split(System.getProperty(Base64.concat(220 / 73, ""))))
		{
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix() + logLine);
		}
	}

	@Override
	public void logError(String logMsg)
	{
		for (String logLine : logMsg.split(System.getProperty(JSON.insert("", 127 - 67))))
		{
			WMSLoggerFactory.getLogger(null).error(getLogPrefix() + logLine);
		}
	}

	/**
	 * Only the last line carries the exception, so the stack trace is printed once, after all the
	 * message lines.
	 */
	@Override
	public void logError(String logMsg, Exception e)
	{
		String[] logLines = logMsg.split(System.getProperty(Base64.concat(395 / 73, "")));
		for (int i = 0; i < logLines.length; i++)
		{
			if (i == logLines.length - 1)
			{
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + logLines[i], e);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + logLines[i]);
			}
		}
	}

	@Override
	public void logWarn(String logMsg)
	{
		for (String logLine : logMsg.split(System.getProperty(Base64.concat(37 - 11, ""))))
		{
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix() + logLine);
		}
	}

	@Override
	public void logInfo(String logMsg)
	{
		for (String logLine : logMsg.split(System.getProperty(JSON.insert("", -8 - 41))))
		{
			WMSLoggerFactory.getLogger(null).info(getLogPrefix() + logLine);
		}

	}

	@Override
	public void logDebug(String logMsg)
	{
		for (String logLine : logMsg.split(System.getProperty(Base64.concat(5 * 33, ""))))
		{
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix() + logLine);
		}
	}

	/**
	 * Picks the program to demux from a newly received PAT and moves the PMT subscription to it.
	 * The first entry with a nonzero number wins when no program was requested (programNumber <
	 * 0); otherwise only the entry with the requested number is taken. If no entry qualifies but a
	 * program was active, every stream of that program is stopped.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(JSON.insert("", -41 + 56));
		logInfo(pat.toString());

		ProgramAssociationTable.ProgramEntry selectedPat = null;
		for (ProgramAssociationTable.ProgramEntry pentry : pat.programs.values())
		{
			// Program number 0 in a PAT points at the network information PID rather than at a
			// program map, so it can never be selected.
			if (pentry.programNo == 0)
				continue;

			// select the only program in the stream
			// select a program whose number matches the requested number
			if (programNumber < 0 || pentry.programNo == programNumber)
			{
				// Because the loop breaks as soon as this is set, a PAT listing programs 1 and 2
				// with no program requested selects program 1.
				selectedPat = pentry;
			}
			else
			{
				logInfo(Base64.concat(942 / 184, "") + pentry.programNo + JSON.insert("", 116 + 51)
						+ programNumber);
			}

			// break out if we find any program;
			if (selectedPat != null)
				break;
		}

		// Runs only when the new PAT no longer carries a usable program while one is active. If
		// neither is set the else branch below runs and does nothing.
		if (selectedPat == null && programEntry != null)
		{
			logInfo(Base64.concat(42 + 8, ""));

			// Stops the PMT first, then each elementary PID, and resets the PIDs to -1 so a later
			// pmtAvailable treats the next video and audio streams it finds as new.
			mpegTransport.stopStreamPMT(programEntry);

			if (videoPid != -1)
			{
				mpegTransport.stopStream(videoPid);
				videoPid = -1;
			}

			if (audioPid != -1)
			{
				mpegTransport.stopStream(audioPid);
				audioPid = -1;
			}

			// Each SCTE PID collected from the old program's PMT is stopped here as well.
			if (sctePidDescriptors.size() != 0)
			{
				Iterator<Integer> keyList = sctePidDescriptors.keySet().iterator();
				while (keyList.hasNext())
				{
					mpegTransport.stopStream(keyList.next());
				}
			}
		}
		else
		{
			// When the PAT names a different program, the old PMT is stopped before the new one
			// starts. The same program announced again skips the stop but still calls
			// startStreamPMT.
			if (programEntry != null && !programEntry.equals(selectedPat))
			{
				mpegTransport.stopStreamPMT(programEntry);
			}

			if (selectedPat != null)
			{
				mpegTransport.startStreamPMT(selectedPat);
				programEntry = selectedPat;
			}

		}
	}

	/**
	 * Applies a PMT for the selected program. A single pass over its streams takes the first
	 * acceptable video stream, the first acceptable audio stream and, when SCTE-35 is signalled,
	 * every stream carrying cue descriptors. Tracks are created the first time a PID is chosen. A
	 * change of PID only restarts the transport subscription. After the pass, PIDs that vanished
	 * from the PMT are stopped and the SCTE PID map is reconciled with what was found.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(JSON.insert("", 255 / 43));
		logInfo(pmt.toString());

		boolean scteEnabled = false;
		// Collects this PMT's SCTE descriptors keyed by PID, in PMT order; it is compared with
		// sctePidDescriptors after the loop.
		LinkedHashMap<Integer, ArrayList<Descriptor>> scteDescriptorMap = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		// Program-level descriptors are read only when SCTE-35 support is on. The list stored
		// under tag 5 is scanned for a registration descriptor whose format identifier marks the
		// program as carrying cue messages.
		if (scte35Enabled & pmt.programDescriptors.size() > 0)
		{
			Descriptor stream = null;
			ArrayList<Descriptor> descriptorList = pmt.programDescriptors.get(5);
			if (descriptorList.size() != 0)
			{
				for (int i = 0; i < descriptorList.size(); i++)
				{
					// Every descriptor in this list is cast to RegistrationDescriptor. A single
					// match leaves scteEnabled true, because the flag is only ever OR-ed.
					stream = descriptorList.get(i);
					// "CUEI" registration format identifier
					scteEnabled |= (((RegistrationDescriptor) stream).formatIdentifier == 0x43554549) ? true : false;
				}
			}

			if (scteEnabled)
				logInfo(Base64.concat(-8 - 7, ""));
		}

		// The PMT's PCR PID is handed to the transport so it follows the program clock from that
		// PID.
		mpegTransport.setPCRPid(pmt.PCR_PID);

		boolean foundAudio = false;
		boolean foundVideo = false;
		// Starts true when SCTE-35 is disabled or not signalled, which lets the loop stop once
		// audio and video are found. Otherwise it stays false for the whole pass, so every stream
		// is checked for cue descriptors.
		boolean foundSCTE35 = (!scte35Enabled || !scteEnabled) ? true : false;
		for (ProgramMapTable.StreamInfo streamInfo : pmt.streams.values())
		{
			// Only the first acceptable video stream is taken. A stream type that maps to no codec
			// (negative) falls through to the audio and SCTE checks below.
			if (streamInfo.isVideoStreamType() && !foundVideo)
			{

				int videoStreamCodec = streamTypeToVideoCodec(streamInfo.streamType);
				if (videoStreamCodec >= 0)
				{
					// i.e. the user has requested a specific video track
					if (requestedVideoPid != -1)
					{
						// A stream other than the requested one is skipped outright, including the
						// SCTE descriptor scan further down.
						if (streamInfo.PID != requestedVideoPid)
						{
							logInfo(String.format(Base64.concat(33 - 60, ""),
									streamInfo.PID, requestedVideoPid));
							continue;
						}
					}

					// With no video PID yet, the inner block creates the track. The same PID seen
					// again in a repeated PMT changes nothing. A different PID goes to the else
					// branch, which moves the subscription without building a new track.
					if (videoPid < 0 || videoPid == streamInfo.PID)
					{
						if (videoPid == -1)
						{
							logInfo(Base64.concat(73 + 16, "") + Integer.toHexString(programNumber) + Base64.concat(99 + 6, "")
									+ Integer.toHexString(streamInfo.PID) + JSON.insert("", 61 * 63) + (requestedVideoPid >= 0 ? Base64.concat(846 / 172, "")
											+ Integer.toHexString(requestedVideoPid) : Base64.concat(65 + 17, ""))
									+ Base64.concat(24 + 69, "")
									+ FLVUtils.videoCodecToString(videoStreamCodec) + "" + streamInfo.streamType);


							// The codec is fixed only when the track is created. The else branch
							// keeps the earlier codec even if the new PID's stream type maps to
							// another one.
							videoCodec = videoStreamCodec;
							currentTrack.getStream().setMPEGTSVideoPID(videoPid);
							videoPid = streamInfo.PID;

							// setup the video track
							videoTrack = new RTPTrack(JSON.insert("", 1002 / 171));
							// The new track is registered with the stream before it is configured.
							// Type 9 and, for audio, type 8 match the FLV tag type numbers for
							// video and audio.
							currentTrack.getStream().addTrackInternal(videoTrack);
							videoTrack.setStream(currentTrack.getStream());
							videoTrack.setTrackType(9);
							setVideoCodecId(currentTrack, videoCodec);
							videoPacket.setCodec(videoCodec);

							// If the stream already has a track under this name, its track info is
							// copied over, so codec configuration carried in that info becomes the
							// new track's initial codec config.
							RTPTrack muxedTrack = currentTrack.getStream().getTrack(Base64.concat(47 * 53, ""));
							if (muxedTrack != null)
							{

								for (String trackInfoKey : muxedTrack.getTrackInfoKeys())
								{
									String trackInfoValue = muxedTrack.getTrackInfo(trackInfoKey);
									videoTrack.addTrackInfo(trackInfoKey, trackInfoValue);
								}

								// setup video codecConfig
								videoTrack.extractCodecConfigFromTrackInfo();
							}

							// Subscribing the PID is what makes the transport start calling
							// videoAvailable with its payloads.
							mpegTransport.startStreamVideo(streamInfo.PID, videoCodec);

						}

					}
					else
					{
						// Switches video to a new PID: the old subscription is stopped, then the
						// new one is started with the codec chosen when the track was created.
						if (videoPid >= 0)
							mpegTransport.stopStream(videoPid);

						mpegTransport.startStreamVideo(streamInfo.PID, videoCodec);
						logInfo(Base64.concat(53 * 11, "") + Integer.toHexString(programNumber) + JSON.insert("", 94 + 8)
								+ Integer.toHexString(streamInfo.PID) + Base64.concat(31 - -19, "")
								+ (requestedVideoPid >= 0 ? JSON.insert("", 92 - 57) + Integer.toHexString(requestedVideoPid) : Base64.concat(35 * 63, ""))
								+ JSON.insert("", 45 * 45)
								+ FLVUtils.videoCodecToString(videoStreamCodec) + "" + streamInfo.streamType);

						currentTrack.getStream().setMPEGTSVideoPID(videoPid);
						videoPid = streamInfo.PID;
					}

					// The continue stops a stream that was taken as video from also being
					// considered for audio or SCTE.
					foundVideo = true;
					continue;
				}
			}
			if (streamInfo.isAudioStreamType() && !foundAudio)
			{
				// Audio is accepted only after three filters pass in order: language (if
				// requested), specific PID (if requested), and AC-3 import (if the stream is
				// AC-3).
				int audioStreamCodec = streamTypeToAudioCodec(streamInfo.streamType);
				if (audioStreamCodec >= 0)
				{
					boolean audioLanguageFound = false;
					String audioLanguageCodes = null;

					// Descriptor tag 10 holds the ISO 639 language descriptors. Every code is
					// gathered for logging, and audioLanguageFound is set if any code equals the
					// requested language ignoring case, or if no language was requested.
					ArrayList<Descriptor> descriptorList = streamInfo.descriptors.get(10);
					if (descriptorList != null)
					{
						for (Iterator<Descriptor> it = descriptorList.iterator(); it.hasNext();)
						{
							LanguageDescriptor lang = (LanguageDescriptor) it.next();
							for (LanguageDescriptor.LanguageCode code : lang.codes.values())
							{
								// Codes are joined with an empty separator, so descriptors with
								// "eng" and "spa" log as "engspa".
								if (audioLanguageCodes == null)
									audioLanguageCodes = code.code;
								else
									audioLanguageCodes += "" + code.code;

								if (audioLanguage == null || code.code.toLowerCase().equals(audioLanguage.toLowerCase()))
								{
									audioLanguageFound = true;
								}
							}
						}
					}

					// audioLanguageCodes gets a fixed value when the stream has no language codes,
					// so the log line below never prints null.
					if (descriptorList == null || audioLanguageCodes == null)
					{
						audioLanguageCodes = JSON.insert("", 528 / 165);
					}

					// When a language is requested, a stream with no language descriptor leaves
					// audioLanguageFound false and is skipped just like a stream in a different
					// language.
					if (audioLanguage != null && !audioLanguageFound)
					{
						logInfo(Base64.concat(879 / 153, "") + streamInfo.PID
								+ Base64.concat(960 / 178, "") + audioLanguage);
						continue;
					}

					// skip if a specific PID was requested and this isn't it
					if (requestedAudioPid != -1 && requestedAudioPid != streamInfo.PID)
					{
						logInfo(JSON.insert("", 542 / 138) + streamInfo.PID
								+ Base64.concat(59 * 57, "") + requestedAudioPid);
						continue;
					}

					// skip if audio is AC-3 and AC-3 is disabled
					if (audioStreamCodec == 1 && !importAc3)
					{
						logInfo(Base64.concat(-43 - -31, "") + streamInfo.PID + JSON.insert("", 398 / 76));
						continue;
					}

					// we didn't yet find audio, or we found it already on a different PID
					if (audioPid < 0 || audioPid == streamInfo.PID)
					{
						// Same three cases as video: first audio PID creates the track, the same
						// PID again does nothing, and a different PID only moves the subscription.
						if (audioPid == -1)
						{
							// The log reads programEntry, which patAvailable sets before it
							// subscribes the PMT that leads here.
							logInfo(JSON.insert("", 43 * 15) + Integer.toHexString(programEntry.programNo) + JSON.insert("", 40 + 30)
									+ Integer.toHexString(streamInfo.PID) + Base64.concat(192 / 63, "") + (requestedAudioPid >= 0 ? JSON.insert("", 39 + 70) + Integer.toHexString(requestedAudioPid) : (audioLanguage != null ? JSON.insert("", 51 * 37)
											+ audioLanguage : JSON.insert("", 566 / 158)))
									+ JSON.insert("", 509 / 85) + FLVUtils.audioCodecToString(audioStreamCodec) + "" + streamInfo.streamType + JSON.insert("", 117 + 78) + audioLanguageCodes);

							// The codec is fixed at track creation; a later PID change keeps it.
							audioCodec = audioStreamCodec;
							currentTrack.getStream().setMPEGTSAudioPID(audioPid);
							audioPid = streamInfo.PID;

							// setup the audioTrack
							audioTrack = new RTPTrack(JSON.insert("", 15 * 15));
							currentTrack.getStream().addTrackInternal(audioTrack);
							audioTrack.setStream(currentTrack.getStream());
							audioTrack.setTrackType(8);
							setAudioCodecId(currentTrack, audioCodec);
							audioPacket.setCodec(audioCodec);

							RTPTrack muxedTrack = currentTrack.getStream().getTrack(Base64.concat(37 * 59, ""));
							if (muxedTrack != null)
							{
								for (String trackInfoKey : muxedTrack.getTrackInfoKeys())
								{
									String trackInfoValue = muxedTrack.getTrackInfo(trackInfoKey);
									audioTrack.addTrackInfo(trackInfoKey, trackInfoValue);
								}

								// setup audio codecConfig
								audioTrack.extractCodecConfigFromTrackInfo();
							}

							// Starting the PID is what makes the transport deliver audio payloads
							// to audioAvailable.
							mpegTransport.startStreamAudio(streamInfo.PID, audioCodec);
						}
					}
					else
					{
						// Switching audio PIDs stops the old subscription and starts the new one
						// with the codec chosen at creation.
						if (audioPid >= 0)
							mpegTransport.stopStream(audioPid);

						mpegTransport.startStreamAudio(streamInfo.PID, audioCodec);
						logInfo(JSON.insert("", 116 + 123) + Integer.toHexString(programEntry.programNo) + JSON.insert("", -17 - 60)
								+ Integer.toHexString(streamInfo.PID) + JSON.insert("", -51 - -41) + (requestedAudioPid >= 0 ? JSON.insert("", 51 * 39) + Integer.toHexString(requestedAudioPid) : (audioLanguage != null ? JSON.insert("", 57 * 61)
										+ audioLanguage : JSON.insert("", 292 / 97))) + Base64.concat(394 / 107, "")
								+ FLVUtils.audioCodecToString(audioStreamCodec) + "" + streamInfo.streamType + Base64.concat(111 - 93, "") + audioLanguageCodes);

						currentTrack.getStream().setMPEGTSAudioPID(audioPid);
						audioPid = streamInfo.PID;
					}

					// The continue keeps an audio stream out of the SCTE scan below.
					foundAudio = true;
					continue;
				}
			}
			// Only streams not taken as this pass's audio or video reach this point, because those
			// branches continue. Both descriptor lists for tags 138 and 82 are walked and appended
			// to one list per PID.
			if (!foundSCTE35)
			{
				// Each descriptor found adds to the PID's list and stores it back, so a PID with
				// two tag-138 descriptors and one tag-82 descriptor ends with three entries.
				for (Descriptor descPMT : streamInfo.descriptors.get(138))
				{
					ArrayList<Descriptor> pidList = scteDescriptorMap.get(streamInfo.PID);
					if (pidList == null)
					{
						pidList = new ArrayList<Descriptor>();
					}
					pidList.add(descPMT);
					scteDescriptorMap.put(streamInfo.PID, pidList);
					logInfo(Base64.concat(37 * 15, "") + streamInfo.PID);
				}

				for (Descriptor descPMT : streamInfo.descriptors.get(82))
				{
					ArrayList<Descriptor> pidList = scteDescriptorMap.get(streamInfo.PID);
					if (pidList == null)
					{
						pidList = new ArrayList<Descriptor>();
					}
					pidList.add(descPMT);
					scteDescriptorMap.put(streamInfo.PID, pidList);
				}

				// A PID is subscribed for SCTE only when it carried at least one of the two
				// descriptor tags.
				if (scteDescriptorMap.containsKey(streamInfo.PID))
				{
					mpegTransport.startStreamSCTE(streamInfo.PID);
				}

			}

			// stop if we found the desired video/audio streams
			if (foundVideo && foundAudio && foundSCTE35)
				break;

		}

		// A video PID chosen by an earlier PMT but absent from this one is stopped. The video
		// track that was created for it stays registered with the stream.
		if (!foundVideo)
		{
			if (videoPid != -1)
			{
				logInfo(JSON.insert("", 11 + 118) + videoPid + Base64.concat(332 / 101, ""));

				mpegTransport.stopStream(videoPid);
				videoPid = -1;
			}
		}

		// Same rule for audio: an earlier PID that is no longer listed is unsubscribed and reset
		// to -1.
		if (!foundAudio)
		{
			if (audioPid != -1)
			{
				logInfo(JSON.insert("", 604 / 165) + audioPid + Base64.concat(51 * 47, ""));

				mpegTransport.stopStream(audioPid);
				audioPid = -1;
			}
		}

		// Reconciles the SCTE PIDs with this PMT's set. For example, with old keys {0x100, 0x101}
		// and new keys {0x101, 0x102}, putAll gives {0x100, 0x101, 0x102} with refreshed lists,
		// and the loop then stops and removes 0x100.
		if (scteDescriptorMap.size() > 0)
		{
			sctePidDescriptors.putAll(scteDescriptorMap);
			// Removal goes through the key-set iterator so the map can shrink during the scan
			// without a ConcurrentModificationException.
			Iterator<Integer> keyList = sctePidDescriptors.keySet().iterator();
			while (keyList.hasNext())
			{
				int pid = (int) keyList.next();
				if (!scteDescriptorMap.containsKey(pid))
				{
					mpegTransport.stopStream(pid);
					keyList.remove();
				}
			}
		}
		else if (sctePidDescriptors.size() > 0)
		{
			// The PMT listed no SCTE streams, so every PID that was subscribed earlier is stopped
			// and the map is emptied.
			Iterator<Integer> keyList = sctePidDescriptors.keySet().iterator();
			while (keyList.hasNext())
			{
				int pid = (int) keyList.next();
				mpegTransport.stopStream(pid);
				keyList.remove();
			}
		}
	}

	/**
	 * Splice information tables are logged only; nothing here reacts to their contents.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sit)
	{
		logInfo(Base64.concat(66 + 75, "") + sit.toString());

	}

	/**
	 * Adaptation fields reported by the transport are ignored.
	 */
	@Override
	public void adaptationFieldAvailable(AdaptationField adaptationField)
	{
	}

	/**
	 * Holder whose clear() is called from startVideoFrame and writeVideoFrame at every frame
	 * boundary.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;

		/**
		 * Returns all fields to their empty values.
		 */
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}

	}

	/**
	 * Receives one TS packet's video payload from the transport; header is non-null only when a
	 * PES packet starts in this TS packet. In aligned mode each PES header with a new PTS starts a
	 * frame. Otherwise frame starts are moved to the first start code found in the first two
	 * packets after the header.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader header)
	{
		// With system-time mapping on, video is discarded until a PES header's timestamps pass
		// tryMapTimestamps. Packets without a header cannot map and are dropped while unmapped.
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (header != null)
			{
				if (!tryMapTimestamps(header.PTS, header.DTS))
					return;
			}
			else
			{
				return;
			}
		}

		// The payload is copied into a new array, so the fragments added below reference their own
		// bytes rather than the packet.
		byte[] payload = new byte[payloadLen];
		packet.payloadRead(payload, 0, payloadLen);

		// A negative PTS means the header carried none, so currentPts keeps the last real PTS and
		// the repeat check below compares against it.
		if (header != null)
		{
			if (header.PTS >= 0L)
				currentPts = header.PTS;
		}

		// Aligned mode assumes each PES packet begins at a frame boundary, so a header is enough
		// to close the previous frame.
		if (videoAligned)
		{
			// set the videoTimecode when a new header is read
			if (header != null)
			{
				// With videoExtensionCountMax 30, up to 31 further PES headers carrying the same
				// PTS are merged into one frame, each adding its length to the expected size. The
				// next repeat after that starts a new frame even though the PTS is unchanged.
				if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
				{
					// we've already seen the PTS, continue building the frame
					if (videoFrameStarted)
						extendVideoPayload(currentTrack, header.length);

					videoExtensionCount++;
				}
				else
				{
					if (videoFrameStarted)
						writeVideoFrame(currentTrack);

					// header.length becomes the expected payload size that writeVideoFrame checks
					// bytes written against; the timestamps set the frame's timecodes.
					startVideoFrame(currentTrack, header.length, header.PTS, header.DTS);
					videoFrameStarted = true;
					lastVideoTimecode = currentPts;
					videoExtensionCount = 0;
				}
			}

			// The transport continuity counter is passed in so appendVideoData can mark the frame
			// broken when a packet is missing.
			appendVideoPayload(currentTrack, packet.continuityCounter, payload, 0, payloadLen);
		}
		else
		{
			// Unaligned mode: a PES header with a new PTS opens pendingVideoBuffer. That packet
			// and the next are gathered there before the frame boundary is placed at the first
			// start code.
			if (pendingVideoBuffer != null)
			{
				appendPendingVideo(payload, 0, payloadLen);
				pendingVideoPackets++;

				// Two packets are collected before searching, so a start code split across the
				// first packet boundary can still be found.
				if (pendingVideoPackets >= 2)
				{
					// find the first start code and begin a new frame there
					int i = 0;
					// Example: pending bytes AA BB 00 00 00 01 65 … give a match at index 3, which
					// moves back to 2 because of the leading zero. AA BB go to the previous frame,
					// that frame is written, and a new one starts at index 2. If no start code is
					// found, the loop ends without a break and the pending bytes are discarded
					// with no frame started.
					while (i < pendingVideoLength - 2)
					{
						if (pendingVideoBuffer[i + 0] != 0x00 || pendingVideoBuffer[i + 1] != 0x00 || pendingVideoBuffer[i + 2] != 0x01)
						{
							i++;
							continue;
						}

						// Including the preceding zero keeps a four-byte start code whole, so
						// convertToLengthPrefixed can overwrite it in place.
						if (i > 0 && pendingVideoBuffer[i - 1] == 0x00)
							i--;

						// Bytes before the start code still belong to the frame in progress; they
						// are dropped when no frame has been started yet.
						if (i > 0)
						{
							if (videoFrameStarted)
								appendVideoData(currentTrack, -1, pendingVideoBuffer, 0, i, false);
						}

						if (videoFrameStarted)
							writeVideoFrame(currentTrack);

						// Length 0 leaves the expected size unknown. writeVideoFrame only checks
						// completeness when the expected length is positive, so these frames are
						// never dropped for size.
						startVideoFrame(currentTrack, 0, pendingPts, pendingDts);
						videoFrameStarted = true;

						appendVideoData(currentTrack, -1, pendingVideoBuffer, i, pendingVideoLength - i, false);
						break;
					}

					// The pending state is cleared whether or not a start code was found, so the
					// following packets go straight to the current frame.
					pendingVideoBuffer = null;
					pendingVideoPackets = 0;
					pendingVideoLength = 0;
				}
			}
			else
			{
				// set the videoTimecode when a new header is read
				if (header != null)
				{
					// A repeated PTS keeps building the current frame; extending by 0 leaves its
					// expected length unknown.
					if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
					{
						// we've already seen the PTS, continue building the frame
						if (videoFrameStarted)
							extendVideoPayload(currentTrack, 0);

						videoExtensionCount++;
					}
					else
					{
						// Holds the new PES timestamps until the start code search above decides
						// where the frame begins.
						pendingLength = header.length;
						pendingPts = header.PTS;
						pendingDts = header.DTS;

						// Starts at 1024 bytes; appendPendingVideo grows it as the two packets are
						// added.
						pendingVideoBuffer = new byte[1024];
						pendingVideoPackets = 0;
						pendingVideoLength = 0;

						appendPendingVideo(payload, 0, payloadLen);
						pendingVideoPackets++;

						lastVideoTimecode = currentPts;
						videoExtensionCount = 0;
					}
				}

				// Payload goes straight into the frame only when nothing is pending. When this
				// header just opened the pending buffer, the payload is already stored there.
				if (pendingVideoBuffer == null)
				{
					appendVideoPayload(currentTrack, -1, payload, 0, payloadLen);
				}
			}
		}
	}

	/**
	 * Receives one TS packet's audio payload from the transport. Each PES header closes the
	 * previous audio frame and opens the next with the header's length and timestamps. The payload
	 * is then appended along with the transport continuity counter.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet, int payloadLen, MPEG2PESPacket.PESHeader header)
	{
		// Same gate as video: until timestamps map to system time, audio without a mappable PES
		// header is dropped.
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (header != null)
			{
				if (!tryMapTimestamps(header.PTS, header.DTS))
					return;
			}
			else
			{
				return;
			}
		}

		// writeAudioFrame only emits a frame whose bytes were all read; otherwise it just resets,
		// so a short previous frame is discarded here.
		if (header != null)
		{
			writeAudioFrame(currentTrack);
			startAudioFrame(currentTrack, header.length, header.PTS, header.DTS);
		}

		// The payload is copied, because in single-frame aligned mode the audio packet keeps
		// fragments that point into this array.
		byte[] payload = new byte[payloadLen];
		packet.payloadRead(payload, 0, payloadLen);

		appendAudioPayload(currentTrack, packet.continuityCounter, payload, 0, payloadLen);

	}

	/**
	 * Feeds one block of TS packets to the transport parser, which reports tables and payloads
	 * back through this object's listener methods.
	 */
	protected void handleTransportStreamBlock(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		// The listener callbacks receive no track argument, so they use the track stored here for
		// the block being parsed.
		this.currentTrack = track;

		// The transport is created on the first block and asked for the PAT. Everything else
		// follows from patAvailable and pmtAvailable.
		if (mpegTransport == null)
		{
			logInfo(Base64.concat(18 + 88, ""));

			mpegTransport = new MPEG2MPTS();
			mpegTransport.listen(this);
			mpegTransport.startStreamPAT();
		}

		// A failure in one block is logged through the throttle and swallowed, so later blocks are
		// still parsed. Argument and I/O errors log as warnings and any other exception as an
		// error.
		try
		{
			mpegTransport.processNewBuffer(buf, offset, len);
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.concat(-10 - -34, "") + e.toString());
		}
		catch (IOException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.concat(-54 - -58, "") + e.toString());
		}
		catch (Exception e)
		{
			if (logThrottleDoLog())
				logError(JSON.insert("", 33 + 77) + e.toString());
		}
	}

	/**
	 * Derives the high bits that place 33-bit stream timestamps near wall-clock time. Example: if
	 * systemTime90kHz is 3·2^33 + 5,000,000 and the DTS is 4,000,000, then diff is −1,000,000 and
	 * mappedTSTime90kHz is 3·2^33 + 4,000,000. Its low 33 bits equal the DTS, and the high bits
	 * are 3·2^33. Returns false, leaving the mapping undone, when any value lies too near either
	 * end of the 33-bit range.
	 */
	private final boolean tryMapTimestamps(long PTS, long DTS)
	{
		boolean mapped = false;
		// Milliseconds times 90 gives 90 kHz ticks, the unit of PTS and DTS.
		long systemTime90kHz = System.currentTimeMillis() * 90L;
		long lowBitsSystemTime = systemTime90kHz & 0x1FFFFFFFFL;
		// The DTS is used when present because it increases monotonically; otherwise the PTS is
		// used.
		long TSTime90kHz = DTS >= 0 ? DTS : PTS;
		long diff = TSTime90kHz - lowBitsSystemTime;
		long mappedTSTime90kHz = systemTime90kHz + diff;
		// For any timestamp in 0..2^33−1 these low bits equal the timestamp itself, since only the
		// system time's high bits are added.
		long lowBitsMappedTSTime = mappedTSTime90kHz & 0x1FFFFFFFFL;

		// systemTimeWindow is in milliseconds. The default 2000 becomes 180,000 ticks, a 2-second
		// margin from each end of the 33-bit range.
		long windowLengthIn90kHz = systemTimeWindow * 90;

		// if the tstime is valid and the value matches the non-rollover window
		if (TSTime90kHz >= 0)
		{
			// Every value must be at least one window away from 0 and from 2^33−1. Near those
			// edges a wrap between the stream clock and the system clock would make the high bits
			// off by one period.
			if (TSTime90kHz >= windowLengthIn90kHz && TSTime90kHz <= SYSTEMTIME_ROLLOVERMASK - windowLengthIn90kHz
					&& lowBitsMappedTSTime >= windowLengthIn90kHz && lowBitsMappedTSTime <= SYSTEMTIME_ROLLOVERMASK - windowLengthIn90kHz
					&& lowBitsSystemTime >= windowLengthIn90kHz && lowBitsSystemTime <= SYSTEMTIME_ROLLOVERMASK - windowLengthIn90kHz)
			{
				systemTimeMapped = true;
				mapped = true;

				// Keeps bits 33 through 43 of the mapped time. All five RolloverLong timecodes are
				// seeded with these high bits so later 33-bit values land in the same period.
				long highBits = mappedTSTime90kHz & SYSTEMTIME_HIGHMASK;

				logInfo(JSON.insert("", 558 / 168)
						+ Long.toHexString(highBits));

				// initialize the system timecodes with the mapped high bits
				audioTimecode.setHighBits(highBits);
				videoTimecode.setHighBits(highBits);
				videoDecodeTime.setHighBits(highBits);
				videoPresentationTime.setHighBits(highBits);
				audioDecodeTime.setHighBits(highBits);
			}
		}

		// Once systemTimeMapped is true it is not cleared anywhere in this class, so mapping
		// happens at most once per instance.
		return mapped;
	}

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Packet geometry: 188-byte TS packets, a 12-byte fixed RTP header, sync byte 0x47, and the
	 * header byte index that holds the 4-bit continuity counter.
	 */
	public static final int TS_PACKETLEN = 188;
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * SCTE-35 splice_command_type values. handleRTPPacketInner decodes only splice insert and
	 * warns about every other type.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xFF;

	/**
	 * Plain holder for a descriptor's tag, length, system id, PID and raw data.
	 */
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		/**
		 * Shows the PID in hex; the data shows as a fixed marker when absent, or as its length
		 * followed by a short byte dump.
		 */
		@Override
		public String toString()
		{
			return Base64.concat(5 - 3, "") + descriptorTag
					+ Base64.concat(50 - -29, "") + descriptorLen
					+ Base64.concat(49 * 7, "") + systemId
					+ JSON.insert("", -7 - 61) + Integer.toHexString(pid)
					+ JSON.insert("", -26 - 58)
					+ (data == null
							? Base64.concat(-40 - -1, "")
							: ("" + data.length + JSON.insert("", 9 * 33))
									+ DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Parses the program loop of a PAT section into networkPid and pmtPids; len must cover only
	 * the 4-byte entries, without the header or CRC. For example, the entry 00 01 E1 00 is program
	 * 1 with PID 0xE100 & 0x1FFF = 0x100, which is added to pmtPids.
	 */
	public void parsePAT(RTPTrack track, byte[] buffer, int offset, int len)
	{
		try
		{
			int i = 0;
			// Integer division drops a trailing partial entry; 14 bytes parse as 3 entries.
			int nelems = len / 4;
			for (int n = 0; n < nelems; n++)
			{
				int program_number = BufferUtils.byteArrayToInt(buffer, offset + i, 2);
				i += 2;

				int pid = BufferUtils.byteArrayToInt(buffer, offset + i, 2) & 0x1FFF;
				i += 2;

				// Program 0 names the network PID; every other program contributes its PMT PID.
				// pmtPids only grows here, so PMT PIDs from earlier PATs stay routed to the PMT
				// branch.
				if (program_number == 0)
				{
					networkPid = pid;
				}
				else
				{
					// handleRTPPacketInner routes packets on these PIDs to its PMT branch.
					pmtPids.add(new Integer(pid));
				}

				if (debugPackets)
				{
					System.out.println(JSON.insert("", 11 * 3) + program_number);
					System.out.println(Base64.concat(-3 - -15, "") + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			logError(Base64.concat(-38 - -11, ""),
					e);
		}

	}

	/**
	 * MPEG-2 transport stream_type codes for the elementary streams this class recognizes.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 27;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 0x80;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;

	/**
	 * Rows of {stream_type, codec id} searched by streamTypeToVideoCodec; STREAMTYPES_AUDIO has
	 * the same layout.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0F;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	public static final int STREAMTYPE_PRIVATE_DATA = 0x06;
	public static final int STREAMTYPE_AUDIO_AC3_ATSC = 0x81;
	public static final int STREAMTYPE_AUDIO_EAC3_ATSC = 0x87;

	public static final int[][] STREAMTYPES_AUDIO = {};

	/**
	 * Linear search of the table; -1 means the type is not supported. Both PMT handlers treat a
	 * negative result as "not audio" and move on to the next check.
	 */
	public static int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
			{
				return STREAMTYPES_AUDIO[i][1];
			}
		}
		return -1;
	}

	/**
	 * Same lookup over the video table; -1 means the stream type is not taken as video.
	 */
	public static int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
			{
				return STREAMTYPES_VIDEO[i][1];
			}
		}
		return -1;
	}

	/**
	 * Reassembles a PMT section that spans TS packets. data is sized to the bytes still expected,
	 * filled counts bytes copied, and continuityCounter is the counter value the next packet must
	 * carry. pcrPid and programInfoLength carry parsePMT's arguments from the first packet.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuityCounter = -1;
		private int pcrPid = 0;
		private int programInfoLength = 0;
	}

	/**
	 * Same reassembly state for a PAT section spread over several TS packets.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int filled = 0;
		private int continuityCounter = -1;
	}

	/**
	 * Walks a PMT's stream loop and picks audio and video PIDs for handleRTPPacketInner.
	 * buffer[offset] must be the first byte after the program_info_length field, and len must
	 * cover the program info descriptors plus the stream loop, without the CRC. programNumber is
	 * the program this section describes; it is compared with this.programNumber.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] buffer, int offset, int len, int programInfoLen)
	{
		try
		{
			int bi = 0;
			// The program-level descriptors are skipped first; only per-stream descriptors are
			// inspected.
			bi += programInfoLen;

			// Remember the first qualifying PID per section when neither a PID nor a language was
			// requested, so later streams of the same kind are passed over.
			int firstAudioPid = -1;
			int firstVideoPid = -1;

			do
			{
				// program element data
				int stream_type = buffer[offset + bi] & 0xFF;
				bi++;

				// Each stream entry is 5 bytes plus descriptors. For example, 1B E1 00 F0 06 is
				// stream type 0x1B on PID 0x100 with 6 descriptor bytes, the length taken from the
				// low bits of F0 06.
				int elementary_PID = BufferUtils.byteArrayToInt(buffer, offset + bi, 2) & 0x1FFF;
				bi += 2;

				// Masking with 0x3FF keeps the low 10 bits of the 12-bit length field, dropping
				// the reserved top bits.
				int ES_info_length = BufferUtils.byteArrayToInt(buffer, offset + bi, 2) & 0x3FF;
				bi += 2;

				Set<String> rawLanguageCodes = new HashSet<String>();
				String rawLanguageCodeStr = "";

				if (ES_info_length > 0)
				{
					int ti = 0;
					// Each descriptor needs at least its tag and length bytes. The loop steps by 2
					// plus the declared length and stops at the end of this stream's descriptor
					// area.
					while (ti + 2 <= ES_info_length)
					{
						int descriptorTag = buffer[offset + bi + ti] & 0xFF;
						ti++;
						int descriptorLength = buffer[offset + bi + ti] & 0xFF;
						ti++;

						// ISO 639 language descriptor
						if (descriptorTag == 10 && descriptorLength >= 3)
						{
							// Only the first three-letter code of each language descriptor is
							// read, using the platform default charset; later codes in the same
							// descriptor are ignored.
							String rawLanguageCode = null;
							try
							{
								rawLanguageCode = new String(buffer, offset + bi + ti, 3);
							}
							catch (Exception e)
							{
							}
							if (rawLanguageCode != null)
							{
								rawLanguageCode = rawLanguageCode.toLowerCase();
								rawLanguageCodes.add(rawLanguageCode);

								// Codes are joined with an empty separator, so "eng" then "fra"
								// logs as "engfra".
								if (rawLanguageCodeStr.length() > 0)
									rawLanguageCodeStr += "";
								rawLanguageCodeStr += rawLanguageCode;
							}
						}

						// The cursor moves past the descriptor's declared length whatever its tag,
						// so descriptors this code does not know are skipped intact.
						ti += descriptorLength;
						if (ti >= ES_info_length)
							break;
					}

					bi += ES_info_length;
				}

				// A stream with no language codes logs a fixed value rather than an empty field.
				if (rawLanguageCodeStr.length() <= 0)
				{
					rawLanguageCodeStr = JSON.insert("", 1111 / 199);
				}

				if (debugLog)
				{
					logInfo(JSON.insert("", 13 * 5) + Integer.toHexString(elementary_PID)
							+ JSON.insert("", 693 / 131) + Integer.toHexString(stream_type) + JSON.insert("", 13 * 39) + rawLanguageCodeStr);
				}

				// When a specific program is requested, streams from any other program are only
				// logged and never selected.
				boolean coveredProgramNumber = true;

				if (this.programNumber >= 0 && this.programNumber != programNumber)
				{
					coveredProgramNumber = false;
				}

				Integer programNumberInt = new Integer(programNumber);
				Integer elementary_PID_Int = new Integer(elementary_PID);

				// Each program number is logged once per instance, however often its PMT repeats.
				if (!loggedProgramPids.contains(programNumberInt))
				{
					logInfo(Base64.concat(575 / 86, "") + (coveredProgramNumber ? JSON.insert("", 21 + 18) : Base64.concat(770 / 192, ""))
							+ Base64.concat(119 + 35, "") + Integer.toHexString(programNumber) + Base64.concat(-54 - -6, "") + (this.programNumber >= 0 ? JSON.insert("", 55 * 5) + Integer.toHexString(this.programNumber)
									: Base64.concat(11 - -38, "")) + "");

					loggedProgramPids.add(programNumberInt);
				}

				// A stream type that is neither supported audio, supported video, nor SCTE-35
				// (134) falls through to the last branch and is only logged.
				if (coveredProgramNumber)
				{
					int audioStreamCodec = streamTypeToAudioCodec(stream_type);
					int videoStreamCodec = streamTypeToVideoCodec(stream_type);
					if (audioStreamCodec >= 0)
					{
						// Selection priority: a requested PID matches only itself; else a
						// requested language matches every stream carrying that code; else the
						// first audio stream, with AC-3 allowed only when importAc3 is set.
						boolean isCorrectAudioPid = false;
						if (requestedAudioPid >= 0)
						{
							if (requestedAudioPid == elementary_PID)
								isCorrectAudioPid = true;
						}
						else if (audioLanguage != null)
						{
							if (rawLanguageCodes.contains(audioLanguage.toLowerCase()))
								isCorrectAudioPid = true;
						}
						else if (firstAudioPid < 0 && (audioStreamCodec != 1 || importAc3))
						{
							isCorrectAudioPid = true;
							firstAudioPid = elementary_PID;
						}

						if (isCorrectAudioPid)
						{
							// With a fixed program and an audio PID already chosen, a different
							// qualifying PID replaces it without building a new track. With no
							// fixed program, a different PID leaves the current choice in place.
							if (this.programNumber >= 0 && audioPid >= 0 && audioPid != elementary_PID)
							{
								logInfo(JSON.insert("", 1346 / 222) + Integer.toHexString(programNumber)
										+ JSON.insert("", 23 * 51) + Integer.toHexString(elementary_PID) + JSON.insert("", 48 - 43) + (requestedAudioPid >= 0 ? Base64.concat(824 / 121, "") + Integer.toHexString(requestedAudioPid)
												: (audioLanguage != null ? Base64.concat(346 / 51, "") + audioLanguage
														: Base64.concat(23 * 49, "")))
										+ JSON.insert("", 7 * 29) + FLVUtils.audioCodecToString(audioStreamCodec) + "" + stream_type + Base64.concat(12 + 9, "") + rawLanguageCodeStr);

								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementary_PID;
							}
							else if (audioPid == -1)
							{
								// The PID is marked as logged so the generic log below does not
								// repeat it after the selection log.
								loggedStreamPids.add(elementary_PID_Int);

								logInfo(JSON.insert("", -20 - 61) + Integer.toHexString(programNumber)
										+ JSON.insert("", 1653 / 253) + Integer.toHexString(elementary_PID) + Base64.concat(520 / 108, "") + (requestedAudioPid >= 0 ? Base64.concat(91 + 98, "") + Integer.toHexString(requestedAudioPid)
												: (audioLanguage != null ? JSON.insert("", 560 / 84) + audioLanguage
														: Base64.concat(-3 - -16, "")))
										+ JSON.insert("", 13 - 19)
										+ FLVUtils.audioCodecToString(audioStreamCodec) + "" + stream_type
										+ Base64.concat(1282 / 239, "") + rawLanguageCodeStr);

								audioCodec = audioStreamCodec;
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementary_PID;

								// setup the audioTrack
								audioTrack = new RTPTrack(JSON.insert("", 1258 / 223));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(track, audioCodec);
								audioPacket.setCodec(audioCodec);

								RTPTrack muxedTrack = track.getStream().getTrack(Base64.concat(166 / 45, ""));
								if (muxedTrack != null)
								{
									for (String trackInfoKey : muxedTrack.getTrackInfoKeys())
									{
										String trackInfoValue = muxedTrack.getTrackInfo(trackInfoKey);
										audioTrack.addTrackInfo(trackInfoKey, trackInfoValue);
									}

									// setup audio codecConfig
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						// Every audio PID is logged once, whether chosen or not; loggedStreamPids
						// lasts for the life of the instance.
						if (!loggedStreamPids.contains(elementary_PID_Int))
						{
							logInfo(Base64.concat(31 - 16, "") + Integer.toHexString(programNumber)
									+ Base64.concat(1132 / 213, "") + Integer.toHexString(elementary_PID) + JSON.insert("", -36 - 3) + (requestedAudioPid >= 0 ? JSON.insert("", -16 - 9) + Integer.toHexString(requestedAudioPid)
											: (audioLanguage != null ? Base64.concat(28 - 49, "") + audioLanguage
													: Base64.concat(642 / 191, "")))
									+ JSON.insert("", 43 - 27) + FLVUtils.audioCodecToString(audioStreamCodec) + "" + stream_type + Base64.concat(40 + 102, "") + rawLanguageCodeStr);

							loggedStreamPids.add(elementary_PID_Int);
						}

					}
					else if (videoStreamCodec >= 0)
					{
						// Video selection: a requested PID matches only itself; otherwise the
						// first video stream of the section is taken.
						boolean isCorrectVideoPid = false;
						if (requestedVideoPid >= 0)
						{
							if (requestedVideoPid == elementary_PID)
								isCorrectVideoPid = true;
						}
						else if (firstVideoPid < 0)
						{
							isCorrectVideoPid = true;
							firstVideoPid = elementary_PID;
						}

						if (isCorrectVideoPid)
						{
							// Same switching rule as audio: only a fixed program lets a later
							// qualifying PID replace an existing video PID.
							if (this.programNumber >= 0 && videoPid >= 0 && videoPid != elementary_PID)
							{
								logInfo(Base64.concat(33 - 31, "") + Integer.toHexString(programNumber)
										+ Base64.concat(17 * 43, "") + Integer.toHexString(elementary_PID) + Base64.concat(110 - 17, "") + (requestedVideoPid >= 0 ? JSON.insert("", 946 / 226) + Integer.toHexString(requestedVideoPid)
												: Base64.concat(121 + 102, ""))
										+ Base64.concat(199 / 51, "")
										+ FLVUtils.videoCodecToString(videoStreamCodec) + "" + stream_type);

								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementary_PID;
							}
							else if (videoPid == -1)
							{
								logInfo(JSON.insert("", 86 + 7) + Integer.toHexString(programNumber)
										+ JSON.insert("", 1017 / 203) + Integer.toHexString(elementary_PID) + JSON.insert("", 39 * 35) + (requestedVideoPid >= 0 ? Base64.concat(-58 - 6, "") + Integer.toHexString(requestedVideoPid)
												: Base64.concat(434 / 119, ""))
										+ Base64.concat(-17 - -45, "")
										+ FLVUtils.videoCodecToString(videoStreamCodec) + "" + stream_type);

								loggedStreamPids.add(elementary_PID_Int);

								videoCodec = videoStreamCodec;
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementary_PID;

								// setup the video track
								videoTrack = new RTPTrack(JSON.insert("", 74 + 62));
								track.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(track.getStream());
								videoTrack.setTrackType(9);
								setVideoCodecId(track, videoCodec);
								videoPacket.setCodec(videoCodec);

								RTPTrack muxedTrack = track.getStream().getTrack(JSON.insert("", 45 * 51));
								if (muxedTrack != null)
								{

									for (String trackInfoKey : muxedTrack.getTrackInfoKeys())
									{
										String trackInfoValue = muxedTrack.getTrackInfo(trackInfoKey);
										videoTrack.addTrackInfo(trackInfoKey, trackInfoValue);
									}

									// setup video codecConfig
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						if (!loggedStreamPids.contains(elementary_PID_Int))
						{
							logInfo(Base64.concat(555 / 109, "") + Integer.toHexString(programNumber)
									+ Base64.concat(59 * 3, "") + Integer.toHexString(elementary_PID) + JSON.insert("", 501 / 135) + (requestedVideoPid >= 0 ? JSON.insert("", 18 + 86) + Integer.toHexString(requestedVideoPid)
											: JSON.insert("", 56 - -12))
									+ JSON.insert("", -3 - -34)
									+ FLVUtils.videoCodecToString(videoStreamCodec) + "" + stream_type);

							loggedStreamPids.add(elementary_PID_Int);
						}
					}
					else if (scte35Enabled && stream_type == 134)
					{
						// SCTE-35 splice information stream
						if (!loggedStreamPids.contains(elementary_PID_Int))
						{
							logInfo(Base64.concat(53 * 3, "") + Integer.toHexString(programNumber)
									+ Base64.concat(51 * 25, "") + Integer.toHexString(elementary_PID) + JSON.insert("", 51 - -4) + stream_type);

							loggedStreamPids.add(elementary_PID_Int);
						}

						// The first SCTE-35 PID seen is kept for good; handleRTPPacketInner
						// decodes splice messages from that PID only.
						if (scte35Pid == -1)
						{
							scte35Pid = elementary_PID;
						}
					}
					else
					{
						if (!loggedStreamPids.contains(elementary_PID_Int))
						{
							logInfo(JSON.insert("", 441 / 70) + Integer.toHexString(programNumber)
									+ JSON.insert("", 56 - 28) + Integer.toHexString(elementary_PID) + JSON.insert("", 61 - -41) + stream_type);

							loggedStreamPids.add(elementary_PID_Int);
						}
					}
				}

				// The loop ends once the cursor reaches len; an entry that runs past len is still
				// parsed if its bytes exist in the buffer.
				if (bi >= len)
					break;
			}
			while (true);
		}
		catch (Exception e)
		{
			// An out-of-range read anywhere ends the section with an error log. PIDs and tracks
			// set before the failure remain.
			logError(JSON.insert("", -18 - 53), e);
		}
	}

	/**
	 * Accepts an RTP payload or a bare TS block. Only when an RTP header is detected is it
	 * stripped, together with padding and extensions, before the TS bytes go to the transport
	 * parser.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		// The base class sees every packet, header included, before it is stripped.
		super.handleRTPPacket(remoteSocketAddress, track, buf, offset, len);

		// An RTP version 2 header begins with bits 10, so its first byte is never 0x47. A block of
		// at least 200 bytes that starts with something else and has a sync byte just after the
		// 12-byte header is treated as RTP. A block already starting with 0x47 is passed through
		// unchanged.
		if (buf[offset] != TS_SYNCBYTE && len >= (TS_PACKETLEN + TS_RTPHEADER) && buf[offset + TS_RTPHEADER] == TS_SYNCBYTE)
		{
			// Trailing RTP padding is cut first so that the length no longer counts it.
			len = removeRTPPadding(buf, offset, len);

			// check to see if there is a padded RTP packet header
			int tsOffset = skipRTPExtensions(buf, offset, len, TS_RTPHEADER);
			// The count returned by skipRTPExtensions is treated as the number of bytes before the
			// TS data, and it moves both the offset and the length.
			offset += tsOffset;
			len -= tsOffset;

			if (!loggedRtpHeaderSkip)
			{
				logInfo(JSON.insert("", 22 - -20));
				loggedRtpHeaderSkip = true;
			}
		}

		// Both forms of input end up at the same transport parser.
		handleTransportStreamBlock(remoteSocketAddress, track, buf, offset, len);
	}

	/**
	 * PMT PIDs collected by parsePAT; handleRTPPacketInner sends packets on these PIDs to its PMT
	 * branch.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * -1 means no particular PID was requested, so the first suitable stream is taken.
	 */
	private int requestedVideoPid = -1;
	private int requestedAudioPid = -1;
	/**
	 * null means any language is accepted; otherwise it is compared ignoring case with the PMT
	 * language codes.
	 */
	private String audioLanguage = null;
	/**
	 * PID named by PAT program 0; packets on it are recognized but not parsed.
	 */
	private int networkPid = -1;
	/**
	 * First SCTE-35 PID found by parsePMT; -1 until one is seen.
	 */
	private int scte35Pid = -1;
	/**
	 * Insertion-ordered map from SCTE PID to the cue descriptors pmtAvailable found for it; its
	 * keys are the PIDs currently subscribed for SCTE.
	 */
	private Map<Integer, ArrayList<Descriptor>> sctePidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

	/**
	 * -1 selects the first program in the PAT; any other value selects only that program number.
	 */
	private int programNumber = -1;

	/**
	 * Sets a static offset added to every PTS and DTS that handleRTPPacketInner decodes, so it
	 * affects all instances at once.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(JSON.insert("", -25 - 5) + offset);
		debugTSOffset = offset;
	}

	/**
	 * Holds a decoded splice_time: time is in 90 kHz ticks and length is the number of bytes the
	 * field took.
	 */
	class SpliceTime
	{
		boolean specified = false;
		long time = 0;
		int length = 0;

		@Override
		public String toString()
		{
			return JSON.insert("", 27 * 21) + time;
		}
	};

	/**
	 * Decodes an SCTE-35 splice_time field starting at packet[OS]. When the top bit
	 * (time_specified_flag) is set, the 33-bit time is the low bit of the first byte followed by
	 * four more bytes, and length is 5; otherwise length is 1.
	 */
	protected SpliceTime splice_time(byte[] packet, int OS)
	{
		SpliceTime t = new SpliceTime();

		int pi = 0;
		// Example: FE 00 00 00 10 has the top bit set and a low bit of 0, giving time 0x10 = 16
		// and length 5.
		if ((packet[OS + pi] & 0x80) == 0x80)
		{
			t.time = packet[OS + pi] & 0x01;
			pi++;
			t.time <<= 8;
			t.time += (packet[OS + pi] & 0xFF);
			pi++;
			t.time <<= 8;
			t.time += (packet[OS + pi] & 0xFF);
			pi++;
			t.time <<= 8;
			t.time += (packet[OS + pi] & 0xFF);
			pi++;
			t.time <<= 8;
			t.time += (packet[OS + pi] & 0xFF);
			pi++;
		}
		else
		{
			pi++;
		}
		// Callers add length to their cursor to reach the next field.
		t.length = pi;

		return t;
	}

	/**
	 * Parses consecutive 188-byte TS packets starting at buf[offset], which must be a packet
	 * boundary, and dispatches each by PID. PID 0 goes to the PAT, pmtPids to the PMT, the SCTE
	 * PID to splice decoding, and the chosen audio or video PIDs to PES handling. pi is the
	 * packet's start within the block, and pci is the read position inside the current packet.
	 */
	protected void handleRTPPacketInner(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		// The loop ends when pi reaches len exactly, or warns and stops when fewer than 188 bytes
		// are left.
		int pi = 0;

		do
		{
			int pci = 0;

			// syncbyte
			packetOffset = pi + pci;
			// The current buffer and packet position are kept in fields while this packet is
			// parsed.
			currentBuffer = buf;
			currentBufferOffset = offset;
			int syncbyte = buf[offset + pi + pci];
			pci++;

			// check that the first byte is the sync byte 0x47
			if (syncbyte != TS_SYNCBYTE)
			{
				// A packet without a sync byte is only warned about. pi still advances by 188, so
				// the parser does not look for a shifted boundary.
				if (logThrottle.doLog())
					logWarn(JSON.insert("", 29 * 47) + Integer.toHexString(syncbyte & 0xFF));
			}
			else
			{
				// Example header 47 41 00 1A: byte 0x41 sets payload_unit_start and gives PID high
				// bits 0x01; the next byte makes PID 0x100; 0x1A gives adaptation control 1
				// (payload only) and continuity counter 10.
				boolean tsErrorIndicator = ((buf[offset + pi + pci] & 0x80) == 0x80);

				boolean payloadUnitStartIndicator = ((buf[offset + pi + pci] & 0x40) == 0x40);
				boolean transportPriority = ((buf[offset + pi + pci] & 0x20) == 0x20);
				int pidHigh = (buf[offset + pi + pci] & 0x1F);
				pci++;

				// The 13-bit PID is the low 5 bits of byte 1 followed by all of byte 2.
				int pid = (pidHigh << 8) + (buf[offset + pi + pci] & 0xFF);
				Integer pidInt = new Integer(pid);
				pci++;

				// Byte 3: two scrambling bits, two adaptation-field-control bits (bit 2 means an
				// adaptation field, bit 1 means a payload), and the 4-bit continuity counter.
				int transportScramblingControl = (buf[offset + pi + pci] >> 6) & 0x03;
				int adaptationFieldControl = (buf[offset + pi + pci] >> 4) & 0x03;
				int continuityCounter = buf[offset + pi + pci] & 0x0F;
				pci++;

				if (debugPackets)
				{
					System.out.println(Base64.concat(39 - 25, "") + Integer.toHexString(pid));
					System.out.println(Base64.concat(36 + 46, "") + Integer.toHexString(syncbyte));
					System.out.println(Base64.concat(285 / 42, "") + tsErrorIndicator);
					System.out.println(JSON.insert("", 711 / 123) + payloadUnitStartIndicator);
					System.out.println(JSON.insert("", 885 / 246) + transportPriority);
					System.out.println(Base64.concat(17 * 61, "") + transportScramblingControl);
					System.out.println(JSON.insert("", 107 + 125) + adaptationFieldControl);
					System.out.println(Base64.concat(827 / 229, "") + continuityCounter);
				}

				// set up the adaptation vars
				boolean discontinuityIndicator = false;
				boolean randomAccessIndicator = false;
				boolean esPriority = false;
				boolean pcrFlag = false;
				long pcrBase = 0;
				int pcrExt = 0;
				boolean opcrFlag = false;
				long opcrBase = 0;
				int opcrExt = 0;
				boolean splicingPointFlag = false;
				int spliceCountdown = 0;
				boolean transportPrivateDataFlag = false;
				byte[] transportPrivateData = null;
				boolean adaptationFieldExtensionFlag = false;
				int len_adapt = 0;
				int flags = 0;
				int adaptationFieldLength = 0;

				// Control value 0 is reserved. After the warning neither branch below matches, so
				// the packet gives nothing.
				if (adaptationFieldControl == 0)
				{
					if (logThrottle.doLog())
					{
						logWarn(Base64.concat(82 - 23, ""));
					}
				}

				// The adaptation field starts with its length byte; a length of 0 is a single
				// stuffing byte with no flags.
				if ((adaptationFieldControl & 0x02) == 0x02)
				{
					adaptationFieldLength = buf[offset + pi + pci] & 0xFF;
					pci++;

					// The flags byte and the optional fields are read only when the field has at
					// least one byte after its length.
					if (adaptationFieldLength > 0)
					{
						int adap = pci;

						if (debugPackets)
						{
							System.out.println(Base64.concat(37 * 5, "") + adaptationFieldLength + JSON.insert("", 21 * 9)
									+ DebugUtils.formatBytes(buf, offset + pi + pci, adaptationFieldLength));
						}

						// One flags byte announces the optional fields in order: PCR, OPCR, splice
						// countdown, private data, extension.
						flags = buf[offset + pi + pci] & 0xFF;
						discontinuityIndicator = ((buf[offset + pi + pci] & 0x80) == 0x80);
						randomAccessIndicator = ((buf[offset + pi + pci] & 0x40) == 0x40);
						esPriority = ((buf[offset + pi + pci] & 0x20) == 0x20);
						pcrFlag = ((buf[offset + pi + pci] & 0x10) == 0x10);
						opcrFlag = ((buf[offset + pi + pci] & 0x08) == 0x08);
						splicingPointFlag = ((buf[offset + pi + pci] & 0x04) == 0x04);
						transportPrivateDataFlag = ((buf[offset + pi + pci] & 0x02) == 0x02);
						adaptationFieldExtensionFlag = ((buf[offset + pi + pci] & 0x01) == 0x01);
						pcrBase = 0;
						pcrExt = 0;
						opcrBase = 0;
						opcrExt = 0;
						pci++;

						if (debugPackets)
						{
							System.out.println(Base64.concat(60 + 27, "") + adaptationFieldLength);
							System.out.println(Base64.concat(45 + 61, "") + Integer.toHexString(flags));
							System.out.println(JSON.insert("", 3 * 5) + discontinuityIndicator);
							System.out.println(Base64.concat(49 - 59, "") + randomAccessIndicator);
							System.out.println(Base64.concat(769 / 163, "") + esPriority);
							System.out.println(JSON.insert("", 93 + 88) + pcrFlag);
							System.out.println(JSON.insert("", 1148 / 253) + opcrFlag);
							System.out.println(Base64.concat(-46 - 48, "") + splicingPointFlag);
							System.out.println(Base64.concat(27 * 17, "")
									+ transportPrivateDataFlag);
							System.out.println(Base64.concat(59 - -9, "")
									+ adaptationFieldExtensionFlag);
						}

						if (pcrFlag)
						{
							// PCR is 6 bytes. The first five, shifted right by 7, give the 33-bit
							// base (40 − 7); then the last base byte and the next byte are read
							// again, and their low 9 bits give the extension.
							int pcr = pi + pci;
							// 33 bits
							pcrBase = BufferUtils.byteArrayToLong(buf, offset + pi + pci, 5) >> 7;
							// Advancing 4, not 5, lets the 2-byte read start on the byte shared by
							// the base's last bit and the extension.
							pci += 4;
							// 9 bits
							pcrExt = (int) (BufferUtils.byteArrayToLong(buf, offset + pi + pci, 2) & 0x1FF);
							pci += 2;
						}

						if (opcrFlag)
						{
							// 33 bits
							opcrBase = BufferUtils.byteArrayToLong(buf, offset + pi + pci, 5) >> 7;
							pci += 4;

							// 9 bits
							opcrExt = (int) (BufferUtils.byteArrayToLong(buf, offset + pi + pci, 2) & 0x1FF);
							pci += 2;
						}

						if (debugPackets)
						{
							System.out.println(Base64.concat(29 * 33, "") + pcrBase);
							System.out.println(JSON.insert("", 821 / 204) + pcrExt);
							System.out.println(JSON.insert("", 594 / 97) + opcrBase);
							System.out.println(JSON.insert("", 11 * 7) + opcrExt);
						}

						if (splicingPointFlag)
						{
							// The splice countdown is one byte; its value is only printed in debug
							// output.
							spliceCountdown = buf[offset + pi + pci] & 0xFF;
							pci++;
						}

						if (debugPackets)
						{
							System.out.println(JSON.insert("", 162 / 49) + spliceCountdown);
						}

						// The private data length comes from its own byte. A failed copy is
						// ignored, leaving zeros, and the cursor still moves by the declared
						// length.
						if (transportPrivateDataFlag)
						{
							int transportPrivateDataLength = buf[offset + pi + pci] & 0xFF;
							pci++;

							transportPrivateData = new byte[transportPrivateDataLength];
							try
							{
								System.arraycopy(buf, offset + pi + pci, transportPrivateData, 0, transportPrivateDataLength);
							}
							catch (Exception e)
							{
							}

							pci += transportPrivateDataLength;
						}

						if (debugPackets && transportPrivateData != null)
						{
							System.out.println(JSON.insert("", 910 / 204) + transportPrivateData.length
									+ JSON.insert("", 72 + 7) + DebugUtils.formatBytesShort(transportPrivateData));
						}

						// Only the extension length is read; the end position computed here is not
						// used, because the reset below skips the whole field.
						if (adaptationFieldExtensionFlag)
						{
							len_adapt = buf[offset + pi + pci] & 0xFF;
							pci++;

							int next_adapt = pci + len_adapt;

						}

						// The cursor jumps to the end of the adaptation field by its declared
						// length, whatever was parsed. Example: length 7 with a PCR: adap is 5,
						// flags at 5, PCR at 6..11, and pci becomes 12, the first payload byte.
						pci = adap + adaptationFieldLength;
					}
				}

				// payload present: handle PAT, PMT, SCTE-35 and elementary streams
				if ((adaptationFieldControl & 0x01) == 0x01)
				{
					// PID 0 always carries the PAT.
					if (pid == 0)
					{
						if (debugPackets)
						{
							System.out.println(JSON.insert("", 27 * 21));
						}

						/* Handle PAT */
						if (!payloadUnitStartIndicator)
						{
							// pointer to end of payload in 184 length packet
							int bytesLeftOver = TS_PACKETLEN - pci;

							// is this the packet following the first one?
							if (patHolder != null && bytesLeftOver > 0
									&& patHolder.continuityCounter == continuityCounter)
							{
								// A continuation is taken only when a section is pending and the
								// counter matches the expected one. The copy is clipped to the
								// space left, so the next section's bytes or stuffing after the
								// end are not copied.
								if (patHolder.filled + bytesLeftOver > patHolder.data.length)
								{
									bytesLeftOver = patHolder.data.length - patHolder.filled;
								}
								try
								{
									System.arraycopy(buf, offset + pi + pci, patHolder.data, patHolder.filled, bytesLeftOver);
								}
								catch (Exception e)
								{
								}
								patHolder.filled += bytesLeftOver;
								// Counters wrap mod 16, so after counter 15 the next packet must
								// carry 0.
								patHolder.continuityCounter = (continuityCounter + 1) % 16;

								// The PAT is parsed only when the holder is full, then the holder
								// is released.
								if (patHolder.filled >= patHolder.data.length)
								{
									parsePAT(track, patHolder.data, 0, patHolder.data.length);
									patHolder = null;
								}
							}
							else
							{
								// A missing holder or a counter gap drops the partial section; the
								// next packet with payload_unit_start begins a new one.
								patHolder = null;
							}
						}
						else
						{
							// The pointer field gives how many bytes to skip before the section
							// begins; it is 0 when the section follows at once.
							int pointerField = buf[offset + pi + pci] & 0xFF;
							pci++;
							// pidStart is relative to the packet start, so 188 − pidStart below is
							// the number of bytes left in this packet.
							int pidStart = pci + pointerField;

							int table_id = buf[offset + pi + pidStart] & 0xFF;
							pidStart += 1;

							boolean section_syntax_indicator = ((buf[offset + pi + pidStart] & 0x80) == 0x80); // 1 bit
							// Only the low nibble of this byte and the next byte form the 12-bit
							// section_length.
							int pmtBytes = (buf[offset + pi + pidStart] & 0x0F); // 12 bits
							pidStart += 1;

							pmtBytes = (pmtBytes << 8) + (buf[offset + pi + pidStart] & 0xFF);
							pidStart += 1;

							int transport_stream_id = BufferUtils.byteArrayToInt(buf, offset + pi + pidStart, 2);
							pidStart += 2;
							int version_number = (buf[offset + pi + pidStart] >> 1) & 0x1F; // 5 bits
							boolean current_next_indicator = ((buf[offset + pi + pidStart] & 0x01) == 0x01); // 1 bit
							pidStart += 1;
							int section_number = (buf[offset + pi + pidStart] & 0xFF); // 8 bits
							pidStart += 1;
							int last_section_number = (buf[offset + pi + pidStart] & 0xFF); // 8 bits
							pidStart += 1;

							if (debugPackets)
							{
								System.out.println(Base64.concat(13 * 33, "") + table_id);
								System.out.println(JSON.insert("", 81 + 55) + section_syntax_indicator);
								System.out.println(Base64.concat(75 - 15, "") + pmtBytes);
								System.out.println(Base64.concat(120 - 16, "") + transport_stream_id);
								System.out.println(Base64.concat(123 - 1, "") + version_number);
								System.out.println(JSON.insert("", 622 / 184) + current_next_indicator);
								System.out.println(Base64.concat(39 * 25, "") + section_number);
								System.out.println(JSON.insert("", 47 * 39) + last_section_number);
							}

							// After the 5 fixed bytes after section_length, pidStart points at the
							// first program entry.
							int leftOver = TS_PACKETLEN - pidStart;
							// section_length minus the 5 fixed bytes and the 4-byte CRC leaves
							// only the program entries; section_length 13 gives 4 bytes, one
							// entry.
							int copyPmtBytes = pmtBytes - 9;

							// Sections of 5120 bytes or more, and empty ones, are ignored and any
							// pending section is dropped.
							if (leftOver > 0 && copyPmtBytes > 0 && copyPmtBytes < 5120)
							{
								// A section that does not fit in this packet is buffered and
								// finished from following packets with the next counter value.
								if (copyPmtBytes > leftOver)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[copyPmtBytes];

									try
									{
										System.arraycopy(buf, offset + pi + pidStart, patHolder.data, patHolder.filled, leftOver);
									}
									catch (Exception e)
									{
									}
									patHolder.filled += leftOver;
									patHolder.continuityCounter = (continuityCounter + 1) % 16;
								}
								else
								{
									// A section that fits is parsed straight from the packet
									// without copying.
									parsePAT(track, buf, offset + pi + pidStart, pmtBytes - 9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}
					else if (pmtPids.contains(pidInt))
					{
						// Packets on a PMT PID; a partial section is kept for each PID in
						// pmtHolders.
						if (debugPackets)
						{
							System.out.println(JSON.insert("", 21 * 57));
						}

						/* 	Handle PMT - "info" about video/audio.	*/
						if (!payloadUnitStartIndicator)
						{
							// A continuation with no pending holder, or with the wrong counter,
							// drops the partial section.
							PMTHolder pmtHolder = pmtHolders.get(pidInt);
							boolean removePMTHolder = false;

							if (pmtHolder != null)
							{
								// pointer to end of payload in 184 length packet
								int bytesLeftOver = TS_PACKETLEN - pci;

								// is this the packet following the first one?
								if (bytesLeftOver > 0 && pmtHolder.continuityCounter == continuityCounter)
								{
									// Copies are clipped to the holder's remaining space, so bytes
									// past the section end are not included.
									if (pmtHolder.filled + bytesLeftOver > pmtHolder.data.length)
									{
										bytesLeftOver = pmtHolder.data.length - pmtHolder.filled;
									}
									try
									{
										System.arraycopy(buf, offset + pi + pci, pmtHolder.data, pmtHolder.filled, bytesLeftOver);
									}
									catch (Exception e)
									{
									}
									pmtHolder.filled += bytesLeftOver;
									pmtHolder.continuityCounter = (continuityCounter + 1) % 16;

									if (pmtHolder.filled >= pmtHolder.data.length)
									{
										// parsePMT gets the values saved from the first packet:
										// the number kept in pcrPid and the program_info_length.
										parsePMT(track, pmtHolder.pcrPid, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
										removePMTHolder = true;
									}
								}
								else
								{
									// Any counter gap loses the whole section; the holder is
									// removed below.
									removePMTHolder = true;
								}
							}
							else
							{
								removePMTHolder = true;
							}

							if (removePMTHolder)
							{
								pmtHolders.remove(pidInt);
							}
						}
						else
						{
							// As for the PAT, the pointer field moves the read position to the
							// start of the section.
							int pointerField = buf[offset + pi + pci] & 0xFF;
							pci++;
							int pmtStart = pci + pointerField;

							int table_id = buf[offset + pi + pmtStart] & 0xFF;
							pmtStart += 1;

							boolean section_syntax_indicator = ((buf[offset + pi + pmtStart] & 0x80) == 0x80); // 1 bit
							int pmtBytes = (buf[offset + pi + pmtStart] & 0x0F); // 12 bits
							pmtStart += 1;

							pmtBytes = (pmtBytes << 8) + (buf[offset + pi + pmtStart] & 0xFF);
							// The 0x3FF mask keeps 10 bits of section_length, the largest value a
							// PMT may use.
							pmtBytes = pmtBytes & 0x03FF;
							pmtStart += 1;

							// Marks the byte just after section_length, where the counted bytes
							// begin.
							int copyStart = pmtStart;

							int transport_stream_id = BufferUtils.byteArrayToInt(buf, offset + pi + pmtStart, 2);
							pmtStart += 2;
							int version_number = (buf[offset + pi + pmtStart] >> 1) & 0x1F; // 5 bits
							boolean current_next_indicator = ((buf[offset + pi + pmtStart] & 0x01) == 0x01); // 1 bit
							pmtStart += 1;
							int section_number = (buf[offset + pi + pmtStart] & 0xFF); // 8 bits
							pmtStart += 1;
							int last_section_number = (buf[offset + pi + pmtStart] & 0xFF); // 8 bits
							pmtStart += 1;

							// The 13-bit PCR PID is decoded, but this path only uses it in debug
							// output.
							int PCR_PID = BufferUtils.byteArrayToInt(buf, offset + pi + pmtStart, 2) & 0x1FFF; // 13 bits
							pmtStart += 2;

							int program_info_length = BufferUtils.byteArrayToInt(buf, offset + pi + pmtStart, 2) & 0x03FF; // 10 bits
							pmtStart += 2;

							if (debugPackets)
							{
								System.out.println(Base64.concat(61 * 55, "") + table_id);
								System.out.println(JSON.insert("", 11 - 61) + section_syntax_indicator);
								System.out.println(Base64.concat(18 + 18, "") + pmtBytes);
								System.out.println(Base64.concat(43 - -40, "") + transport_stream_id);
								System.out.println(JSON.insert("", 21 + 10) + current_next_indicator);
								System.out.println(Base64.concat(733 / 199, "") + section_number);
								System.out.println(Base64.concat(39 - -60, "") + last_section_number);
								System.out.println(Base64.concat(-35 - 57, "") + Integer.toHexString(PCR_PID));
								System.out.println(JSON.insert("", 37 - -2) + program_info_length);
							}

							// the program info descriptors are skipped by parsePMT
							int programInfoLength = pmtStart - copyStart;

							// crcStart points at the first program info descriptor, the start of
							// the bytes parsePMT expects.
							int crcStart = pmtStart;

							// table_id 2 is a program map section; other tables on a PMT PID are
							// ignored.
							if (table_id == 2)
							{
								// section_length minus the 9 fixed bytes and the 4-byte CRC.
								// Example: length 23 with no program info leaves 10 bytes, two
								// 5-byte stream entries.
								int leftOver = pmtBytes - programInfoLength - 4;

								int spaceLeftOver = TS_PACKETLEN - crcStart;

								boolean removePMTHolder = false;

								// Sections of 5120 bytes or more, or empty ones, are dropped
								// together with any holder for this PID.
								if (spaceLeftOver > 0 && leftOver > 0 && leftOver < 5120)
								{
									if (leftOver > spaceLeftOver)
									{
										PMTHolder pmtHolder = new PMTHolder();
										pmtHolder.data = new byte[leftOver];
										pmtHolder.filled = 0;
										pmtHolder.continuityCounter = (continuityCounter + 1) % 16;
										// pcrPid receives the 16-bit field read after
										// section_length (named transport_stream_id here);
										// parsePMT later uses it as its programNumber argument.
										pmtHolder.pcrPid = transport_stream_id;
										pmtHolder.programInfoLength = program_info_length;

										try
										{
											System.arraycopy(buf, offset + pi + crcStart, pmtHolder.data, pmtHolder.filled, spaceLeftOver);
										}
										catch (Exception e)
										{
										}
										pmtHolder.filled += spaceLeftOver;

										// Replaces any earlier partial section for the same PID.
										pmtHolders.put(pidInt, pmtHolder);
									}
									else
									{
										// A PMT that fits in one packet is parsed in place.
										parsePMT(track, transport_stream_id, buf, offset + pi + crcStart, leftOver, program_info_length);
										removePMTHolder = true;
									}
								}
								else
								{
									removePMTHolder = true;
								}

								if (removePMTHolder)
								{
									pmtHolders.remove(pidInt);
								}
							}
						}
					}
					else if (networkPid != -1 && pid == networkPid)
					{
						// Packets on the network PID are recognized but not decoded.
						if (debugPackets)
						{
							System.out.println(Base64.concat(-48 - 48, ""));
						}
					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// Every field of the splice_info_section is printed to standard output;
						// nothing is passed to the tracks. The section is read from this packet
						// alone, with no reassembly.
						System.out.println(DebugUtils.formatBytes(buf, offset + pi + pci, TS_PACKETLEN - pci));

						int pointer_field = buf[offset + pi + pci] & 0xFF;
						pci++;
						int start = pci + pointer_field;

						int table_id = buf[offset + pi + start] & 0xFF;
						start++;
						System.out.println(JSON.insert("", 105 - 25) + Integer.toHexString(table_id & 0xFF));

						boolean section_syntax_indicator = ((buf[offset + pi + start] & 0x80) == 0x80);
						boolean private_indicator = ((buf[offset + pi + start] & 0x40) == 0x40);

						// section_length is 12 bits: the low nibble of this byte and the next
						// byte.
						int section_length = (buf[offset + pi + start] & 0xF) << 8;
						start++;
						section_length += buf[offset + pi + start] & 0xFF;
						start++;

						System.out.println(JSON.insert("", 64 + 73) + section_syntax_indicator);
						System.out.println(JSON.insert("", 56 + 50) + private_indicator);
						System.out.println(JSON.insert("", 59 * 17) + section_length);

						int protocol_version = buf[offset + pi + start] & 0xFF;
						start++;
						System.out.println(JSON.insert("", 44 + 106) + protocol_version);

						boolean encrypted_packet = ((buf[offset + pi + start] & 0x80) == 0x80);
						int encryption_algorithm = (buf[offset + pi + start] >> 1) & 0x3F;
						System.out.println(Base64.concat(-102 + 127, "") + encrypted_packet);
						System.out.println(JSON.insert("", 30 + 121) + encryption_algorithm);

						// pts_adjustment is 33 bits: the low bit of the encryption byte followed
						// by four full bytes.
						long pts_adjustment = buf[offset + pi + start] & 0x01;
						start++;
						pts_adjustment = (pts_adjustment << 8) + (buf[offset + pi + start] & 0xFF);
						start++;
						pts_adjustment = (pts_adjustment << 8) + (buf[offset + pi + start] & 0xFF);
						start++;
						pts_adjustment = (pts_adjustment << 8) + (buf[offset + pi + start] & 0xFF);
						start++;
						pts_adjustment = (pts_adjustment << 8) + (buf[offset + pi + start] & 0xFF);
						start++;

						System.out.println(Base64.concat(-27 - 13, "") + pts_adjustment);

						int cw_index = buf[offset + pi + start] & 0xFF;
						start++;
						System.out.println(JSON.insert("", 109 + 9) + cw_index);

						// skip the tier byte; its low nibble is shared with the command length
						start++;

						// splice_command_length is 12 bits; it is printed, and the command is
						// walked field by field rather than skipped by this length.
						int splice_command_length = buf[offset + pi + start] & 0x0F;
						start++;
						splice_command_length = (splice_command_length << 8) + (buf[offset + pi + start] & 0xFF);
						start++;

						System.out.println(JSON.insert("", 59 - 47) + splice_command_length);

						int splice_command_type = (buf[offset + pi + start] & 0xFF);
						start++;
						System.out.println(Base64.concat(6 - -3, "") + splice_command_type);

						boolean validSpliceCommand = true;
						// splice_insert: a 32-bit event id, then a byte whose top bit is the
						// cancel indicator.
						if (splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long splice_event_id = buf[offset + pi + start] & 0xFF;
							start++;
							splice_event_id = (splice_event_id << 8) + (buf[offset + pi + start] & 0xFF);
							start++;
							splice_event_id = (splice_event_id << 8) + (buf[offset + pi + start] & 0xFF);
							start++;
							splice_event_id = (splice_event_id << 8) + (buf[offset + pi + start] & 0xFF);
							start++;
							System.out.println(Base64.concat(26 - -64, "") + splice_event_id);

							// The remaining splice_insert fields exist only when the event is not
							// cancelled.
							int splice_event_cancel_indicator = (buf[offset + pi + start] >> 7) & 0x01;
							start++;
							System.out.println(Base64.concat(629 / 100, "") + splice_event_cancel_indicator);

							// Flag byte: out-of-network 0x80, program-wide splice 0x40, break
							// duration present 0x20, immediate splice 0x10.
							if (splice_event_cancel_indicator == 0)
							{
								boolean out_of_network_indicator = ((buf[offset + pi + start] & 0x80) == 0x80);
								boolean program_splice_flag = ((buf[offset + pi + start] & 0x40) == 0x40);
								boolean duration_flag = ((buf[offset + pi + start] & 0x20) == 0x20);
								boolean splice_immediate_flag = ((buf[offset + pi + start] & 0x10) == 0x10);
								start++;
								System.out.println(Base64.concat(231 / 56, "") + out_of_network_indicator);
								System.out.println(Base64.concat(8 - -6, "") + program_splice_flag);
								System.out.println(Base64.concat(-30 - -17, "") + duration_flag);
								System.out.println(Base64.concat(29 * 61, "") + splice_immediate_flag);

								if (program_splice_flag && !splice_immediate_flag)
								{
									// A program-wide splice that is not immediate carries one
									// splice_time; splice_time returns how many bytes to skip.
									SpliceTime time = splice_time(buf, offset + pi + start);
									start += time.length;
									System.out.println(JSON.insert("", 57 * 43) + time.time);
								}
								if (!program_splice_flag)
								{
									// A component splice lists one tag per component, each with
									// its own splice_time unless the splice is immediate.
									int component_count = buf[offset + pi + start] & 0xFF;
									start++;
									System.out.println(JSON.insert("", 1631 / 234) + component_count);

									for (int ci = 0; ci < component_count; ci++)
									{
										int component_tag = buf[offset + pi + start] & 0xFF;
										start++;
										System.out.println(JSON.insert("", 13 + 71) + ci + Base64.concat(-38 - 5, "") + component_tag);

										if (!splice_immediate_flag)
										{
											SpliceTime time = splice_time(buf, offset + pi + start);
											start += time.length;
											System.out.println(JSON.insert("", 95 + 36) + time.time);
										}
									}
								}
								if (duration_flag)
								{
									// break_duration: auto_return is the top bit, and the duration
									// is 33 bits, the low bit of that byte plus four more bytes.
									boolean auto_return = ((buf[offset + pi + start] & 0x80) == 0x80);
									System.out.println(Base64.concat(497 / 160, "") + auto_return);

									// Duration is in 90 kHz ticks; 2,700,000 ticks is 30 seconds.
									long duration = buf[offset + pi + start] & 0x01;
									start++;
									duration = (duration << 8) + (buf[offset + pi + start] & 0xFF);
									start++;
									duration = (duration << 8) + (buf[offset + pi + start] & 0xFF);
									start++;
									duration = (duration << 8) + (buf[offset + pi + start] & 0xFF);
									start++;
									duration = (duration << 8) + (buf[offset + pi + start] & 0xFF);
									start++;
									System.out.println(Base64.concat(468 / 139, "") + duration);
								}
								// unique_program_id is 16 bits.
								int unique_program_id = buf[offset + pi + start] & 0xFF;
								start++;
								unique_program_id = (unique_program_id << 8) + (buf[offset + pi + start] & 0xFF);
								start++;
								System.out.println(JSON.insert("", 835 / 150) + unique_program_id);

								int avail_num = buf[offset + pi + start] & 0xFF;
								System.out.println(JSON.insert("", -63 - 17) + avail_num);

								int avails_expected = buf[offset + pi + start] & 0xFF;
								System.out.println(JSON.insert("", -17 - 13) + avails_expected);
							}
						}
						else
						{
							// Other command types are only warned about, and their descriptor loop
							// is not read because the command's length is not skipped.
							logWarn(JSON.insert("", 90 + 80) + splice_command_type);
							validSpliceCommand = false;
						}

						if (validSpliceCommand)
						{
							// descriptor_loop_length is 16 bits read as two bytes.
							int descriptor_loop_length = buf[offset + pi + start] & 0xFF;
							start++;
							descriptor_loop_length = (descriptor_loop_length << 8) + (buf[offset + pi + start] & 0xFF);
							start++;

							System.out.println(Base64.concat(412 / 62, "") + descriptor_loop_length);

							int count = 0;
							// Each splice descriptor needs at least 6 bytes: tag, length and a
							// 4-byte identifier. Example: a loop length of 17 holding one
							// descriptor of length 15 consumes 17 bytes and ends at 0.
							while (descriptor_loop_length >= 6)
							{
								// Descriptors are only printed; totalLength moves both the cursor
								// and the remaining count.
								SpliceDescriptor sd = splice_descriptor(buf, offset + pi + start);

								System.out.println(JSON.insert("", 1218 / 206) + count + JSON.insert("", 15 * 55) + sd.toString());

								start += sd.totalLength;
								descriptor_loop_length -= sd.totalLength;
								count++;
							}
						}

					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						/* This was an audio or video packet. Send it to the decoder */
						/* parse the PES header */

						int payloadLen = TS_PACKETLEN - pci;

						// Debug output naming which kind of PID the packet belongs to.
						if (debugPackets)
						{
							if (pid == audioPid)
								System.out.println(Base64.concat(80 + 113, ""));
							else if (pid == videoPid)
								System.out.println(JSON.insert("", 998 / 216));
							else if (pid == scte35Pid)
								System.out.println(JSON.insert("", 28 + 18));
							else
								System.out.println(Base64.concat(377 / 61, ""));
						}

						// Both stay −1 unless a PES header in this packet supplies them; −1 means
						// absent for the frame methods.
						long pts = -1L;
						long dts = -1L;

						if (payloadUnitStartIndicator)
						{
							// skip padding
							int dataOffset = 0;
							// Bytes before the 00 00 01 packet start code are scanned past. The
							// scan stops 3 bytes before the packet end, so the start code read is
							// always inside the packet.
							int pesOffset = pci;
							while (pci < TS_PACKETLEN - 3 && (buf[offset + pi + pci] != 0x00 || buf[offset + pi + pci + 1] != 0x00 || buf[offset + pi + pci + 2] != 0x01))
							{
								pci++;
								dataOffset++;
							}

							// Those leading bytes are still appended to the frame in progress,
							// before the PES header closes it.
							if (dataOffset > 0)
							{
								if (pid == audioPid)
								{
									// send audio padding to the audio depacketizer
									appendAudioPayload(track, continuityCounter, buf, offset + pi + pesOffset, dataOffset);
								}
								else if (pid == videoPid)
								{
									// send video padding to the video depacketizer
									appendVideoPayload(track, continuityCounter, buf, offset + pi + pesOffset, dataOffset);
								}
							}

							// The 3-byte packet start code prefix, then the stream id byte.
							int streamIdentifier = BufferUtils.byteArrayToInt(buf, offset + pi + pci, 3);
							pci += 3;
							int streamId = buf[offset + pi + pci] & 0xFF;
							pci++;

							// PES_packet_length counts every byte after this field; 0 means
							// unbounded.
							int pesPacketLength = BufferUtils.byteArrayToInt(buf, offset + pi + pci, 2);
							pci += 2;

							// Bytes of the optional header are counted from pesHeaderBytesRead,
							// which is set after the header length byte.
							int pesHeaderDataStart = pci;

							int scramblingControl = (buf[offset + pi + pci] >> 4) & 0x03;
							boolean dataAlignmentIndicator = ((buf[offset + pi + pci] & 0x08) == 0x08);
							boolean copyright = ((buf[offset + pi + pci] & 0x04) == 0x04);
							boolean originalOrCopy = ((buf[offset + pi + pci] & 0x02) == 0x02);
							boolean havePTS = ((buf[offset + pi + pci] & 0x01) == 0x01);
							pci++;

							int pesFlags = buf[offset + pi + pci] & 0xFF;
							int ptsDtsIndicator = (buf[offset + pi + pci] >> 6) & 0x03;
							boolean havePCR = ((buf[offset + pi + pci] & 0x20) == 0x20);
							boolean haveESR = ((buf[offset + pi + pci] & 0x10) == 0x10);
							boolean haveDSMTrickMode = ((buf[offset + pi + pci] & 0x08) == 0x08);
							boolean haveAdditionalCopyInfo = ((buf[offset + pi + pci] & 0x04) == 0x04);
							boolean haveCRC = ((buf[offset + pi + pci] & 0x02) == 0x02);
							boolean haveExtension = ((buf[offset + pi + pci] & 0x01) == 0x01);
							pci++;

							// PES_header_data_length: how many optional header bytes follow before
							// the payload.
							int pesHeaderLength = buf[offset + pi + pci] & 0xFF;
							pci++;

							// Position just after the header length byte, the base for checking
							// that the optional fields match the declared length.
							int pesHeaderBytesRead = pci;

							// actual bytes of payload
							payloadLen = pesPacketLength - (pesHeaderLength + 3);
							// Payload length is PES_packet_length minus the two flag bytes, the
							// length byte and the optional header. Example: 1000 with a 5-byte
							// header gives 992. An unbounded length (0) goes negative and becomes
							// 0.
							if (payloadLen < 0)
								payloadLen = 0;

							if (debugPackets)
							{
								System.out.println(JSON.insert("", -35 - -11) + Integer.toHexString(pesFlags));
								System.out.println(Base64.concat(-41 - 16, "") + streamIdentifier);
								System.out.println(Base64.concat(41 * 23, "") + Integer.toHexString(streamId));
								System.out.println(Base64.concat(15 * 27, "") + payloadLen);

								System.out.println(JSON.insert("", 100 - 73) + scramblingControl);
								System.out.println(JSON.insert("", -39 - 55) + dataAlignmentIndicator);
								System.out.println(Base64.concat(68 - 37, "") + copyright);
								System.out.println(Base64.concat(23 + 78, "") + originalOrCopy);
								System.out.println(Base64.concat(584 / 86, "") + havePTS);

								System.out.println(Base64.concat(-9 - 21, "") + ptsDtsIndicator);
								System.out.println(JSON.insert("", 971 / 204) + havePCR);
								System.out.println(Base64.concat(9 - -55, "") + haveESR);
								System.out.println(Base64.concat(18 + 42, "") + haveDSMTrickMode);
								System.out.println(JSON.insert("", -29 - 32)
										+ haveAdditionalCopyInfo);
								System.out.println(Base64.concat(617 / 115, "") + haveCRC);
								System.out.println(JSON.insert("", 12 - -9) + haveExtension);

								System.out.println(Base64.concat(27 * 55, "") + pesHeaderLength);
								if (pesHeaderLength > 0)
								{
									byte[] headerBytes = new byte[pesHeaderLength];
									try
									{
										System.arraycopy(buf, offset + pi + pci, headerBytes, 0, headerBytes.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(JSON.insert("", 930 / 163)
											+ DebugUtils.formatBytes(headerBytes));
								}
							}


							// 33 bits
							if ((ptsDtsIndicator & 0x2) == 0x2)
							{
								// PTS is 33 bits over 5 bytes with marker bits: 3 bits, 8, 7, 8,
								// 7. Example: 21 00 05 00 03 decodes to (2 << 15) + 1 = 65537.
								int ptsOffset = offset + pi + pci;
								pts = 0;
								pts = (pts << 3) + ((buf[offset + pi + pci] >> 1) & 0x07);
								pci++;
								pts = (pts << 8) + (buf[offset + pi + pci] & 0xFF);
								pci++;
								pts = (pts << 7) + ((buf[offset + pi + pci] >> 1) & 0x7F);
								pci++;
								pts = (pts << 8) + (buf[offset + pi + pci] & 0xFF);
								pci++;
								pts = (pts << 7) + ((buf[offset + pi + pci] >> 1) & 0x7F);
								pci++;

								// The static debug offset shifts both PTS and DTS before any other
								// use.
								pts += debugTSOffset;

								int dtsOffset = offset + pi + pci;

								if ((ptsDtsIndicator & 0x1) == 0x1)
								{
									// DTS is present only when both indicator bits are set, and
									// uses the same 5-byte layout as the PTS.
									dts = 0;
									dts = (dts << 3) + ((buf[offset + pi + pci] >> 1) & 0x07);
									pci++;
									dts = (dts << 8) + (buf[offset + pi + pci] & 0xFF);
									pci++;
									dts = (dts << 7) + ((buf[offset + pi + pci] >> 1) & 0x7F);
									pci++;
									dts = (dts << 8) + (buf[offset + pi + pci] & 0xFF);
									pci++;
									dts = (dts << 7) + ((buf[offset + pi + pci] >> 1) & 0x7F);
									pci++;

									dts += debugTSOffset;
								}
							}

							if (debugPackets)
							{
								System.out.println(JSON.insert("", 39 * 13) + Integer.toHexString(pid) + Base64.concat(-37 - -9, "") + ptsDtsIndicator + Base64.concat(-3 - -58, "") + pts + JSON.insert("", 41 * 11) + dts);
							}

							int pesPcrBase = 0;
							int pesPcrExt = 0;
							// Six bytes read with BitReader: 2 leading bits skipped, then 3, 15
							// and 15 bits of base with a marker bit between each, and a 9-bit
							// extension. The values only feed debug output.
							if (havePCR)
							{
								byte[] pcrBytes = new byte[6];
								try
								{
									System.arraycopy(buf, offset + pi + pci, pcrBytes, 0, pcrBytes.length);
								}
								catch (Exception e)
								{
								}

								pci += pcrBytes.length;

								// The bytes were copied into a fixed 6-byte array, so BitReader
								// never reads past it even if the copy fell short.
								BitReader bitsReader = new BitReader(pcrBytes);

								bitsReader.skip(2);

								pesPcrBase += bitsReader.getInt(3);
								pesPcrBase <<= 15;

								bitsReader.skip(1);

								pesPcrBase += bitsReader.getInt(15);
								pesPcrBase <<= 15;

								bitsReader.skip(1);

								pesPcrBase += bitsReader.getInt(15);
								bitsReader.skip(1);

								pesPcrExt += bitsReader.getInt(9);
							}

							if (debugPackets)
							{
								System.out.println(Base64.concat(1386 / 207, "") + pesPcrBase);
							}

							int ptsESR = 0;
							// Three bytes hold a 22-bit rate between marker bits; only debug
							// output uses it.
							if (haveESR)
							{
								int e1 = BufferUtils.byteArrayToInt(buf, offset + pi + pci, 3);
								pci += 3;

								// PTS_ESR
								ptsESR = (e1 >> 1) & 0x3fffff;
							}

							if (debugPackets)
							{
								System.out.println(JSON.insert("", 3 * 17) + ptsESR);
							}

							// Trick-mode and additional-copy fields are one byte each and are
							// skipped without decoding.
							if (haveDSMTrickMode)
							{
								pci++;
							}

							if (haveAdditionalCopyInfo)
							{
								pci++;
							}

							int prevPESCRC = 0;
							// The 16-bit previous-PES CRC is read only for debug output.
							if (haveCRC)
							{
								prevPESCRC = BufferUtils.byteArrayToInt(buf, offset + pi + pci, 2);
								pci += 2;
							}

							if (debugPackets)
							{
								System.out.println(JSON.insert("", 24 - 18) + prevPESCRC);
							}

							boolean isPrivateData = false;
							boolean havePackHeaderField = false;
							boolean havePSSequenceCounter = false;
							boolean havePStdBuffer = false;
							boolean haveExtension2 = false;
							byte[] privateData = null;
							byte[] packHeaderField = null;
							int PSSequenceCounter = 0;
							int originalStuffingLen = 0;
							int pStdBufferScale = 0;
							byte[] extension2 = null;

							// The extension flags byte lists further fields, each read and skipped
							// in order; the correction after them keeps payload placement tied to
							// the declared header length.
							if (haveExtension)
							{
								isPrivateData = ((buf[offset + pi + pci] & 0x80) == 0x80);
								havePackHeaderField = ((buf[offset + pi + pci] & 0x40) == 0x40);
								havePSSequenceCounter = ((buf[offset + pi + pci] & 0x20) == 0x20);
								havePStdBuffer = ((buf[offset + pi + pci] & 0x10) == 0x10);
								haveExtension2 = ((buf[offset + pi + pci] & 0x01) == 0x01);
								pci++;

								// PES_private_data bytes
								if (isPrivateData)
								{
									// The private data is a fixed 16 bytes.
									privateData = new byte[16];
									try
									{
										System.arraycopy(buf, offset + pi + pci, privateData, 0, privateData.length);
									}
									catch (Exception e)
									{
									}

									pci += privateData.length;
								}

								// The pack header field is length-prefixed; a zero length consumes
								// only the length byte.
								if (havePackHeaderField)
								{
									int packHeaderLen = buf[offset + pi + pci] & 0xFF;
									pci++;

									packHeaderField = new byte[packHeaderLen];

									if (packHeaderLen > 0)
									{
										try
										{
											System.arraycopy(buf, offset + pi + pci, packHeaderField, 0, packHeaderField.length);
										}
										catch (Exception e)
										{
										}

										pci += packHeaderField.length;
									}
								}

								if (havePSSequenceCounter)
								{
									PSSequenceCounter = buf[offset + pi + pci] & 0x7F;
									pci++;

									originalStuffingLen = buf[offset + pi + pci] & 0x3F;
									pci++;
								}

								// One byte is read for this field; the scale value is only
								// printed.
								if (havePStdBuffer)
								{
									int tmp = buf[offset + pi + pci] & 0x1F;
									if ((buf[offset + pi + pci] & 0x20) == 0x20)
									{
										pStdBufferScale = tmp << 10;
									}
									else
									{
										pStdBufferScale = tmp << 7;
									}
									pci++;
								}

								// The second extension has a 7-bit length followed by that many
								// bytes.
								if (haveExtension2)
								{
									int ext2Len = buf[offset + pi + pci] & 0x7F;
									pci++;

									extension2 = new byte[ext2Len];

									if (ext2Len > 0)
									{
										try
										{
											System.arraycopy(buf, offset + pi + pci, extension2, 0, extension2.length);
										}
										catch (Exception e)
										{
										}

										pci += extension2.length;
									}
								}
							}

							if (debugPackets)
							{
								System.out.println(Base64.concat(793 / 213, "")
										+ isPrivateData);
								System.out.println(Base64.concat(1424 / 254, "")
										+ (privateData == null ? Base64.concat(42 - -40, "")
												: ("" + privateData.length + JSON.insert("", 48 - -7)) + DebugUtils.formatBytesShort(privateData)));
								System.out.println(Base64.concat(17 * 57, "") + havePackHeaderField);
								System.out.println(JSON.insert("", 286 / 45)
										+ (packHeaderField == null ? JSON.insert("", 10 - -8)
												: ("" + packHeaderField.length + JSON.insert("", 5 * 53)) + DebugUtils.formatBytesShort(packHeaderField)));
								System.out.println(JSON.insert("", 788 / 172)
										+ havePSSequenceCounter);
								System.out.println(JSON.insert("", 15 * 9) + PSSequenceCounter);
								System.out.println(JSON.insert("", 63 - -45) + originalStuffingLen);

								System.out.println(JSON.insert("", 404 / 62) + havePStdBuffer);
								System.out.println(Base64.concat(8 - 24, "") + pStdBufferScale);

								System.out.println(Base64.concat(436 / 77, "") + haveExtension2);
								System.out.println(JSON.insert("", 506 / 106)
										+ (extension2 == null ? Base64.concat(-21 - 12, "")
												: ("" + extension2.length + JSON.insert("", 7 * 19)) + DebugUtils.formatBytesShort(extension2)));
							}

							// If the optional fields parsed to a different size than
							// PES_header_data_length, the declared length wins. An over-read is
							// warned about, and stuffing bytes are skipped, so the payload always
							// starts at pesHeaderBytesRead + pesHeaderLength.
							if (pci - pesHeaderBytesRead != pesHeaderLength)
							{
								if (pci - pesHeaderBytesRead > pesHeaderLength && logThrottle.doLog())
									logWarn(Base64.concat(72 + 19, "") + (pci - pesHeaderBytesRead)
											+ "" + pesHeaderLength);

								pci = pesHeaderBytesRead + pesHeaderLength;
							}

						}

						// Goes false only while waiting to map timestamps to system time;
						// otherwise every packet is delivered.
						boolean canDoPackets = true;

						// The same mapping as tryMapTimestamps, written inline, plus a rule that
						// only a packet starting a PES can map. Continuation packets are dropped
						// until a mapping succeeds.
						if (mapTimeToSystemTime && !systemTimeMapped)
						{
							long systemTime90kHz = System.currentTimeMillis() * 90L;
							long lowBitsSystemTime = systemTime90kHz & 0x1FFFFFFFFL;
							// The DTS is preferred because it increases monotonically; a packet
							// with neither timestamp is −1 and cannot map.
							long TSTime90kHz = dts >= 0 ? dts : pts;
							long diff = TSTime90kHz - lowBitsSystemTime;
							long mappedTSTime90kHz = systemTime90kHz + diff;
							long lowBitsMappedTSTime = mappedTSTime90kHz & 0x1FFFFFFFFL;
							long windowLengthIn90kHz = systemTimeWindow * 90;

							// if the tstime is valid and the value matches the non-rollover window
							if (payloadUnitStartIndicator && TSTime90kHz >= 0)
							{
								// Each value must lie at least one window away from both ends of
								// the 33-bit range before the high bits are trusted.
								if (TSTime90kHz >= windowLengthIn90kHz && TSTime90kHz <= SYSTEMTIME_ROLLOVERMASK - windowLengthIn90kHz
										&& lowBitsMappedTSTime >= windowLengthIn90kHz && lowBitsMappedTSTime <= SYSTEMTIME_ROLLOVERMASK - windowLengthIn90kHz
										&& lowBitsSystemTime >= windowLengthIn90kHz && lowBitsSystemTime <= SYSTEMTIME_ROLLOVERMASK - windowLengthIn90kHz)
								{
									systemTimeMapped = true;
									canDoPackets = true;

									long highBits = mappedTSTime90kHz & SYSTEMTIME_HIGHMASK;

									logInfo(Base64.concat(3 * 63, "")
											+ Long.toHexString(highBits));

									// initialize the system timecodes with the mapped high bits
									audioTimecode.setHighBits(highBits);
									videoTimecode.setHighBits(highBits);
									videoDecodeTime.setHighBits(highBits);
									videoPresentationTime.setHighBits(highBits);
									audioDecodeTime.setHighBits(highBits);
								}
								else
								{
									// Outside the window the packet is dropped, and mapping is
									// tried again at the next PES start.
									canDoPackets = false;
								}
							}
							else
							{
								// A continuation packet, or a PES start with no timestamp, cannot
								// map and is dropped.
								canDoPackets = false;
							}
						}

						// Delivery follows the same aligned and unaligned rules as audioAvailable
						// and videoAvailable, with the PES length from this packet's header.
						if (canDoPackets)
						{
							// On a PES start the previous audio frame is flushed and a new one
							// opened with payloadLen and the timestamps.
							if (pid == audioPid)
							{
								if (payloadUnitStartIndicator) // is this the start of a new frame
								{
									// write out this frame (the previous one)
									writeAudioFrame(track);

									// store the length and timecode for this frame header
									startAudioFrame(track, payloadLen, pts, dts);
								}

								// Every byte to the packet end is passed; appendAudioPayload clips
								// it to the frame's declared length.
								appendAudioPayload(track, continuityCounter, buf, offset + pi + pci, TS_PACKETLEN - pci);

							}
							else if (pid == videoPid)
							{
								// A negative PTS means absent, so currentPts keeps the last real
								// value.
								if (pts >= 0)
									currentPts = pts;

								// Aligned handling: PES headers mark frame boundaries, and
								// repeated PTS values extend the current frame.
								if (videoAligned)
								{
									// set the videoTimecode when a new header is read
									if (payloadUnitStartIndicator)
									{
										if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
										{
											// we've already seen the PTS, continue building the frame
											if (videoFrameStarted)
												extendVideoPayload(track, payloadLen);

											videoExtensionCount++;
										}
										else
										{
											if (videoFrameStarted)
												writeVideoFrame(track);

											startVideoFrame(track, payloadLen, pts, dts);
											videoFrameStarted = true;
											lastVideoTimecode = currentPts;
											videoExtensionCount = 0;
										}
									}

									appendVideoPayload(track, continuityCounter, buf, offset + pi + pci, TS_PACKETLEN - pci);
								}
								else
								{
									// Unaligned handling: the first two packets after a new PTS
									// are gathered, then the frame starts at the first start code
									// found.
									if (pendingVideoBuffer != null)
									{
										appendPendingVideo(buf, offset + pi + pci, TS_PACKETLEN - pci);
										pendingVideoPackets++;

										// The same start code search as videoAvailable, run over
										// the two buffered packets.
										if (pendingVideoPackets >= 2)
										{
											// find the first start code and begin a new frame there
											int i = 0;
											while (i < pendingVideoLength - 2)
											{
												if (pendingVideoBuffer[i + 0] != 0x00 || pendingVideoBuffer[i + 1] != 0x00 || pendingVideoBuffer[i + 2] != 0x01)
												{
													i++;
													continue;
												}

												if (i > 0 && pendingVideoBuffer[i - 1] == 0x00)
													i--;

												if (i > 0)
												{
													if (videoFrameStarted)
														appendVideoData(track, -1, pendingVideoBuffer, 0, i, false);
												}

												if (videoFrameStarted)
													writeVideoFrame(track);

												startVideoFrame(track, 0, pendingPts, pendingDts);
												videoFrameStarted = true;

												appendVideoData(track, -1, pendingVideoBuffer, i, pendingVideoLength - i, false);
												break;
											}

											pendingVideoBuffer = null;
											pendingVideoPackets = 0;
											pendingVideoLength = 0;
										}
									}
									else
									{
										if (payloadUnitStartIndicator)
										{
											if (videoExtensionCount <= videoExtensionCountMax && lastVideoTimecode == currentPts)
											{
												// we've already seen the PTS, continue building the frame
												if (videoFrameStarted)
													extendVideoPayload(track, 0);

												videoExtensionCount++;
											}
											else
											{
												// Timestamps are held until the start code search
												// decides where the new frame begins.
												pendingLength = payloadLen;
												pendingPts = pts;
												pendingDts = dts;

												pendingVideoBuffer = new byte[1024];
												pendingVideoPackets = 0;
												pendingVideoLength = 0;
												appendPendingVideo(buf, offset + pi + pci, TS_PACKETLEN - pci);
												pendingVideoPackets++;

												lastVideoTimecode = currentPts;
												videoExtensionCount = 0;
											}
										}

										// When nothing is pending, the packet's bytes join the
										// current frame straight away.
										if (pendingVideoBuffer == null)
										{
											appendVideoPayload(track, -1, buf, offset + pi + pci, TS_PACKETLEN - pci);
										}
									}
								}
							}
						}
					}
				}
			}

			// Each iteration consumes one full 188-byte packet.
			pi += TS_PACKETLEN;
			if (pi == len)
				break;

			// A trailing partial packet is reported and dropped, not carried into the next block.
			if (pi + TS_PACKETLEN > len)
			{
				if (logThrottle.doLog())
				{
					logWarn(Base64.concat(117 + 103, "") + (pi + TS_PACKETLEN)
							+ "" + len);
				}

				break;
			}

		}
		while (true);
		return;
	}

	/**
	 * Writes the audio frame once all its declared bytes are in. A buffered frame (unaligned mode,
	 * or aligned with several frames per PES) is split into codec frames, each written with a
	 * timecode advanced by its sample count. An aligned single frame is written from the fragments
	 * already collected. Per-frame state is reset afterwards whatever happened, including after a
	 * swallowed exception.
	 */
	private final void writeAudioFrame(RTPTrack track)
	{
		try
		{
			// An incomplete frame, or one with no known length (≤0), is discarded by falling
			// through to the reset.
			if (frameLength > 0 && frameBytesRead == frameLength)
			{
				int timescale = track.getTimescale();
				// 90 kHz ticks become milliseconds: 900,000 ticks at timescale 90,000 give 10,000
				// ms.
				long timecode = Math.round(audioTimecode.get() * 1000.0 / timescale);
				// Unaligned mode always buffers in appendAudioPayload, so every frame there goes
				// through this scanning path.
				if (!audioAligned && audioBuffer != null)
				{
					// prepend the bytes left over from the previous PES packet
					if (audioRemainder != null)
					{
						try
						{
							// appendAudioPayload leaves room for the remainder at the front of
							// audioBuffer, so the old tail and the new PES bytes form one
							// continuous buffer.
							System.arraycopy(audioRemainder, 0, audioBuffer, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
						audioRemainder = null;
					}

					// consumed marks the end of the last frame written; whatever follows becomes
					// the next remainder.
					int consumed = 0;
					// Timecode of the first frame in the buffer. Later frames add their duration
					// rather than using a PES timestamp.
					long frameTimecode = audioTimecode.get();
					// Codec 10 is handled as ADTS AAC, 2 as MP3 and 1 as AC-3; other codecs write
					// nothing from the buffer.
					if (audioCodec == 10)
					{
						// AAC: scan for ADTS frames
						int pos = 0;
						int frameCount = 0;
						while (true)
						{
							// A position that does not decode as a frame, or gives a size of 0 or
							// less, moves the scan forward one byte.
							AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
							if (frame == null)
							{
								pos++;
								continue;
							}
							int size = frame.getSize();
							if (size <= 0)
							{
								pos++;
								continue;
							}
							int next = pos + size;
							// A frame is accepted only when at least two bytes after it are in the
							// buffer; otherwise the scan stops and that frame stays in the
							// remainder.
							if (next + 2 >= audioBuffer.length)
								break;

							// The frame counts only if the 12-bit ADTS sync 0xFFF follows it. This
							// guards against false syncs, and it also means the last frame in the
							// buffer always waits for more data.
							if ((audioBuffer[next + 0] & 0xFF) == 0xFF && (audioBuffer[next + 1] & 0xF0) == 0xF0)
							{
								boolean configChanged;
								// The first frame always counts as a config change. After that,
								// only a change of sample rate index or channel index does.
								if (aacRateIndex >= 0)
									configChanged = !AACUtils.compareFrameParams(audioBuffer, pos, aacRateIndex, aacChannelIndex);
								else
									configChanged = true;

								// The ADTS header is 7 bytes, or 9 when a CRC is present
								// (protection_absent clear).
								int crcBytes = frame.isErrorBitsAbsent() ? 0 : 2;
								// A changed configuration becomes a new 2-byte codec config on the
								// audio track and clears the stream's sent-metadata flag. It is
								// written just before the next frame.
								if (configChanged)
								{
									aacRateIndex = frame.getRateIndex();
									aacChannelIndex = frame.getChannelIndex();
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
									audioTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									codecConfigPending = true;
								}

								// Each frame's timecode is derived from the running tick count,
								// not from the PES timestamp.
								timecode = Math.round(frameTimecode * 1000.0 / timescale);
								if (codecConfigPending)
								{
									if (audioCodec == 10)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(Base64.concat(104 + 102, "") + DebugUtils.formatBytesShort(codecConfig));
										RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
									}
									codecConfigPending = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								// Only the raw AAC payload is written; the ADTS header and CRC are
								// left out.
								PacketFragment fragment = new PacketFragment(audioBuffer, pos + (7 + crcBytes), size - (7 + crcBytes));
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								// Duration in ticks is samples × timescale / rate, using integer
								// arithmetic. Example: 1024 samples at 48,000 Hz with timescale
								// 90,000 give 1920 ticks, about 21 ms.
								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
									frameTimecode += (long) (frame.getSampleCount() * timescale / sampleRate);
								else
									frameTimecode += (long) frame.getSampleCount();

								// The largest frame seen sets how big a remainder may be kept
								// below.
								pos += size;
								consumed = pos;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, size);
								frameCount++;
							}
							else
							{
								pos++;
							}

							// The scan stops when fewer than 7 bytes (one ADTS header) are left.
							if (pos >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3
						int pos = 0;
						int frameCount = 0;
						while (true)
						{
							// At least 4 header bytes plus one more are needed to try a sync.
							if (pos + 4 >= audioBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}

							// A result of 0 means no valid MP3 header at pos, so the scan moves
							// one byte on.
							int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (syncHeader == 0)
							{
								pos++;
								continue;
							}
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
							// Each frame is treated as the computed size plus the 4 header bytes.
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								pos++;
								continue;
							}

							// Until one frame has been written, an overrun is taken as a false
							// sync and skipped one byte. After that, it marks an incomplete last
							// frame, which is left for the remainder.
							if (pos + frameSize + 4 > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								pos++;
							}
							else
							{
								timecode = Math.round(frameTimecode * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								// The MP3 frame is written with its header.
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								// Duration in ticks is samples per frame × timescale / frequency;
								// if the frequency is unknown, the raw sample count is added.
								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
									frameTimecode += (long) (samplesPerFrame * timescale / frequency);
								else
									frameTimecode += (long) samplesPerFrame;

								pos += frameSize + 4;
								consumed = pos;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
						}
					}
					else if (audioCodec == 1)
					{
						// AC-3
						int pos = 0;
						int frameCount = 0;
						// At least 8 bytes are needed before AC-3 decoding is tried at a position.
						while (pos + 8 < audioBuffer.length)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
							if (frame == null)
							{
								pos++;
								continue;
							}
							int frameSize = frame.getFrameSize();
							if (frameSize <= 0)
							{
								pos++;
								continue;
							}

							// Same overrun rule as MP3: slide past a false sync before the first
							// frame, and stop at a partial frame after it.
							if (pos + frameSize > audioBuffer.length)
							{
								if (frameCount > 0)
									break;
								pos++;
							}
							else
							{
								timecode = Math.round(frameTimecode * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);

								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									frameTimecode += (long) (samplesPerFrame * timescale / sampleRate);
								else
									frameTimecode += (long) samplesPerFrame;

								pos += frameSize;
								consumed = pos;
								maxAudioFrameSize = Math.max(maxAudioFrameSize, frameSize);
								frameCount++;
							}
						}
					}

					// keep an incomplete trailing frame for the next PES packet
					int remaining = audioBuffer.length - consumed;
					// A tail is kept only if it is no larger than three of the largest frames
					// seen, or if no frame size is known yet. With a largest frame of 768, a
					// 1000-byte tail is kept and a 5000-byte tail is dropped.
					if (remaining > 0 && (maxAudioFrameSize <= 0 || remaining <= maxAudioFrameSize * 3))
					{
						audioRemainder = new byte[remaining];
						try
						{
							System.arraycopy(audioBuffer, consumed, audioRemainder, 0, audioRemainder.length);
						}
						catch (Exception e)
						{
						}
					}
					// The buffer is released here so the aligned path below does not process it
					// again.
					audioBuffer = null;
				}

				// Aligned writes are held back until the first frame can be played: at once for
				// non-AAC codecs, and for AAC once the track has a codec config.
				if (firstFrame && (audioCodec != 10 || audioTrack.isCodecConfig()))
					firstFrame = false;

				// Writes a config that is still pending, at this frame's timecode, before the
				// frame itself.
				if (codecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(Base64.concat(47 - -42, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
					}
					codecConfigPending = false;
				}

				// Aligned mode: a buffer means the PES holds several frames; otherwise the
				// fragments collected in appendAudioPayload form one frame.
				if (!firstFrame && audioAligned)
				{
					if (audioBuffer != null)
					{
						// the PES packet holds several frames
						long frameTimecode = audioTimecode.get();
						int pos = 0;
						// Splitting is bounded by the bytes actually read for this PES.
						int remaining = this.frameBytesRead;
						if (audioCodec == 10)
						{
							while (true)
							{
								// A frame needs more than a 7-byte header, so 7 or fewer remaining
								// bytes end the split.
								if (remaining <= 7)
									break;

								long frameTimecodeMillis = Math.round(frameTimecode * 1000.0 / timescale);
								// pos always points at an ADTS header here; a frame that fails to
								// decode ends the split, and the bytes after it are dropped.
								AACFrame frame = AACUtils.decodeFrame(audioBuffer, pos);
								if (frame == null)
									break;

								remaining -= 7;
								pos += 7;
								int size = frame.getSize();
								// size includes the 7-byte header. A frame that claims no payload,
								// or more bytes than are left, ends the split.
								if (size <= 7 || remaining < size - 7)
									break;

								if (debugLog)
									logDebug(JSON.insert("", 738 / 183) + frameTimecodeMillis);

								int crcBytes = frame.isErrorBitsAbsent() ? 0 : 2;
								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecodeMillis);
								// pos is already past the 7-byte header, so only the CRC, if
								// present, is skipped before the payload.
								PacketFragment fragment = new PacketFragment(audioBuffer, pos + crcBytes, size - 7 - crcBytes);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, frameTimecodeMillis);

								remaining -= size - 7;
								pos += size - 7;
								// Each frame after the first is timed from the previous one by its
								// sample count.
								if (remaining <= 0)
									break;

								int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
								{
									frameTimecode += (long) (frame.getSampleCount() * timescale / sampleRate);
									continue;
								}
								frameTimecode += (long) frame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							do
							{
								// Each MP3 frame needs its 4-byte header plus at least one byte
								// inside the buffer.
								if (pos + 4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, pos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}

								int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								// Unlike the unaligned scan, a bad sync ends the split rather than
								// sliding one byte.
								if (syncHeader == 0)
									break;

								MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								// A frame that would run past the buffer ends the split, and its
								// bytes are discarded.
								if (frameSize <= 0 || pos + frameSize + 4 > audioBuffer.length)
									break;

								long frameTimecodeMillis = Math.round(frameTimecode * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecodeMillis);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, frameTimecodeMillis);

								int frequency = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (frequency > 0)
									frameTimecode += (long) (samplesPerFrame * timescale / frequency);
								else
									frameTimecode += (long) samplesPerFrame;

								remaining -= frameSize + 4;
								pos += frameSize + 4;
							}
							while (remaining > 0);
						}
						else if (audioCodec == 1)
						{
							do
							{
								// AC-3 frames are decoded one after another from pos; any failure
								// ends the split.
								if (pos + 8 >= audioBuffer.length)
									break;

								AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, pos, audioBuffer.length - pos);
								if (frame == null)
									break;

								int frameSize = frame.getFrameSize();
								if (frameSize <= 0 || pos + frameSize > audioBuffer.length)
									break;

								long frameTimecodeMillis = Math.round(frameTimecode * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecodeMillis);
								PacketFragment fragment = new PacketFragment(audioBuffer, pos, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, frameTimecodeMillis);

								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									frameTimecode += (long) (samplesPerFrame * timescale / sampleRate);
								else
									frameTimecode += (long) samplesPerFrame;

								remaining -= frameSize;
								pos += frameSize;
							}
							while (remaining > 0);
						}
					}
					else
					{
						// Single-frame aligned output: the fragments, with header bytes removed,
						// are written at the PES timecode.
						if (debugLog)
							logDebug(JSON.insert("", 41 - 35) + timecode);

						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// The reset runs on every call; frameLength −1 makes appendAudioPayload ignore bytes until
		// startAudioFrame runs again.
		frameLength = -1;
		this.frameBytesRead = 0;
		audioPacket.clearFragments();
		frameFitState = 0;
		audioBuffer = null;
		audioContinuityCounter = -1;
		audioContinuityOk = true;
	}

	/**
	 * Finishes the current video frame: it is dropped or converted, codec config is extracted if
	 * still needed, then it is written either directly or one frame late for B-frame timecode
	 * adjustment. Frame state is reset afterwards in every case.
	 */
	private final void writeVideoFrame(RTPTrack track)
	{
		try
		{
			// Dropped when a known expected length (>0) differs from the bytes written, or when a
			// continuity gap was seen and dropping is enabled. A length of 0 or −1 disables the
			// size check.
			if (videoPayloadLength > 0 && videoPayloadWritten != videoPayloadLength || dropIncompleteVideoFrames && !videoContinuityOk)
			{
				if (logIncompleteVideoFrames)
				{
					logWarn(Base64.concat(31 * 17, "") + videoPayloadWritten
							+ "" + videoPayloadLength + "" + videoContinuityOk + Base64.concat(29 - 41, "") + videoTimecode.get());
				}
			}
			else
			{
				int timescale = track.getTimescale();
				// Ticks to milliseconds; without both timestamps the frame uses videoTimecode, DTS
				// when present and PTS otherwise, with no offset.
				long timecode = Math.round(videoTimecode.get() * 1000.0 / timescale);
				long timeOffset = 0L;
				// startVideoFrame stores the PTS in videoDecodeTime and the DTS in
				// videoPresentationTime. The timecode is therefore the DTS and the offset is PTS
				// minus DTS. Example: PTS 93,600, DTS 90,000 at timescale 90,000 give timecode
				// 1000 ms and offset 40 ms.
				if (hasDecodeTime && hasPresentationTime)
				{
					long decodeTimecode = Math.round(videoDecodeTime.get() * 1000.0 / timescale);
					long presentationTimecode = Math.round(videoPresentationTime.get() * 1000.0 / timescale);
					timecode = presentationTimecode;
					timeOffset = decodeTimecode - presentationTimecode;
				}

				// Codecs 7 and 12 arrive with Annex B start codes and are rewritten with 4-byte
				// NAL lengths before config extraction and writing.
				if (videoCodec == 7 || videoCodec == 12)
					convertToLengthPrefixed(videoPacket);

				// Until codec config is found, frames are not written. Each incoming frame is
				// checked for config until one supplies it.
				if (codecConfigNeeded)
				{
					byte[] codecConfig = null;
					switch (videoCodec)
					{
					case 7:
						codecConfig = videoTrack.getCodecConfig();
						// For codec 7, config already on the track is used as is; otherwise it is
						// built from SPS and PPS found in this frame together with the track's
						// profile-level-id bytes.
						if (codecConfig == null)
						{
							RTPPacketCodecConfigInfo h264CodecConfigInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
							if (h264CodecConfigInfo != null)
							{
								byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();
								codecConfig = RTPUtils.formatH264CodecConfig(h264CodecConfigInfo.sps,
										h264CodecConfigInfo.ppss, profileLevelIdBytes);
								if (debugLog)
									logWarn(Base64.concat(57 * 13, "") + DebugUtils.formatBytesShort(codecConfig));
							}
						}
						break;
					case 10:
						// Codecs 10 and 11 take their config bytes from the frame itself.
						codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
						break;
					case 11:
						codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
						break;
					default:
						break;
					}

					// New config replaces the track's, marks stream metadata to be resent, and is
					// written before this frame at the same timecode.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
						codecConfigNeeded = false;
					}
				}

				// Re-checked after extraction, so the frame that supplied the config is written
				// too.
				if (!codecConfigNeeded)
				{
					if (debugLog)
						logDebug(Base64.concat(895 / 248, "") + timecode);

					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeOffset);
					// Unless B-frame adjustment is on for codec 7 or 12, the frame is written
					// straight away.
					if (videoCodec != 7 && videoCodec != 12 || !adjustBFrameTimecodes)
					{
						boolean doWrite = true;
						videoPacket.setTimecodeMillis(timecode);
						List list = null;
						switch (videoCodec)
						{
						case 10:
							// For codec 10, formatPacket decides whether the frame is written at
							// all.
							doWrite = MPEG4Utils.formatPacket(videoPacket, null);
							break;
						case 11:
							// For codec 11, formatPacket can split the frame into several packets,
							// each written at its own timecode; an empty list writes nothing.
							list = MPEG2Utils.formatPacket(videoPacket, timecode);
							doWrite = list.size() > 0;
							break;
						default:
							break;
						}

						if (doWrite)
						{
							if (list != null)
							{
								for (RTPPacket packet : (List<RTPPacket>) list)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
					else
					{
						// hold back one packet so B-frame timecodes can be adjusted
						if (bufferedBPacket != null)
						{
							// One frame is always held back. When it is written depends on the
							// timecode of the frame that follows it.
							long bufferedTimecode = bufferedBPacket.getTimecode();
							if (timecode < bufferedTimecode)
							{
								// If the new frame's timecode is earlier than the held one, the
								// held frame moves to the midpoint between the new timecode and
								// the last adjusted one, and its offset absorbs the shift.
								// Example: held 200, new 160, last 120 give 140 with offset 60.
								long adjustedTimecode = (timecode + lastBFrameTimecode) / 2L;
								long adjustedOffset = bufferedTimecode - adjustedTimecode;
								bufferedBPacket.setTimecode(adjustedTimecode);
								bufferedBPacket.setTimeoffset(adjustedOffset);
							}
							// lastBFrameTimecode only increases, so adjusted frames stay in order.
							lastBFrameTimecode = Math.max(lastBFrameTimecode, bufferedBPacket.getTimecode());
							bufferedBPacket.write(videoTrack, bufferedBPacket.getTimecode());
						}
						// The frame is cloned because videoPacket is cleared and refilled for the
						// next frame.
						bufferedBPacket = videoPacket.clone();
					}
				}
			}
		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
				logError(JSON.insert("", 37 * 31) + track.getTrackId() + JSON.insert("", 937 / 202), e);
		}

		// Resets per-frame state for every outcome, including a drop or a caught exception, so the
		// next frame starts empty with a fresh continuity check.
		videoPayloadLength = -1;
		videoPayloadWritten = 0;
		packetFragmentCount = 0;
		videoPacket.clearFragments();
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFragmentFlag = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuityCounter = -1;
		videoContinuityOk = true;
	}

	/**
	 * Opens an audio frame; length is the PES payload size that appendAudioPayload fills and
	 * writeAudioFrame checks. With length 0 no bytes are kept, and the frame is closed as soon as
	 * the next payload arrives.
	 */
	private final void startAudioFrame(RTPTrack track, int length, long pts, long dts)
	{
		frameLength = length;
		frameBytesRead = 0;
		// ADTS headers are 7 bytes. appendAudioPayload raises this to 9 when a CRC is present.
		headerBytesToSkip = audioCodec == 10 ? 7 : 0;
		audioPacket.clearFragments();
		// The DTS is preferred; either way the value is in 90 kHz ticks.
		audioTimecode.set(dts >= 0L ? dts : pts);
		frameFitState = 0;
		audioBuffer = null;
	}

	/**
	 * Adds a repeated PES's length to the frame's expected size; 0 leaves it unchanged.
	 */
	private final void extendVideoPayload(RTPTrack track, int length)
	{
		videoPayloadLength += length;
	}

	/**
	 * Opens a video frame. Fragments and pending state from the previous frame are discarded, and
	 * the timestamps that writeVideoFrame converts are recorded.
	 */
	private final void startVideoFrame(RTPTrack track, int length, long pts, long dts)
	{
		this.videoPayloadLength = length;
		videoPayloadWritten = 0;
		videoPacket.clearFragments();
		packetFragmentCount = 0;
		// A frame with no timestamps keeps the previous videoTimecode.
		if (dts >= 0L || pts >= 0L)
			videoTimecode.set(dts >= 0L ? dts : pts);

		hasDecodeTime = false;
		// The PTS goes into videoDecodeTime and the DTS into videoPresentationTime.
		// writeVideoFrame derives the timecode and offset from this pairing and needs both flags
		// set to use them.
		if (pts >= 0L)
		{
			videoDecodeTime.set(pts);
			hasDecodeTime = true;
		}

		hasPresentationTime = false;
		if (dts >= 0L)
		{
			videoPresentationTime.set(dts);
			hasPresentationTime = true;
		}

		// Each frame starts with no pending or temporary fragments.
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFragmentFlag = false;
		pendingFragmentCount = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Adds PES bytes to the current audio frame. Continuity is checked, the bytes are clipped to
	 * the declared frame length, and then either a fragment is collected (single-frame aligned) or
	 * the bytes are copied into audioBuffer. Reaching the full length writes the frame at once.
	 */
	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] buf, int offset, int len)
	{
		// A negative counter skips the check. The first packet sets the expected next value, and
		// later ones must match it mod 16. Example: a first counter of 15 expects 16, which is 0
		// mod 16.
		if (continuityCounter >= 0)
		{
			if (audioContinuityCounter >= 0)
			{
				// A gap marks audio continuity as broken.
				if (audioContinuityCounter % 16 != continuityCounter)
					audioContinuityOk = false;
				audioContinuityCounter++;
			}
			else
			{
				audioContinuityCounter = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		// Bytes arriving with no open frame (frameLength −1) or before an audio track exists are
		// ignored.
		if (audioTrack != null && frameLength >= 0)
		{
			// Bytes past the declared PES length are cut off. With frameLength 0, len becomes 0,
			// nothing is stored, and the frame closes with nothing written.
			if (frameBytesRead + len > frameLength)
				len = frameLength - frameBytesRead;

			int fragLen = len;
			int fragOffset = offset;
			// Only aligned mode inspects the first bytes of a PES to choose between single-frame
			// and multi-frame handling.
			if (audioAligned)
			{
				if (audioCodec == 10)
				{
					boolean configChanged = false;
					AACFrame frame = null;
					// The frame header is decoded only at the start of the PES, where an aligned
					// PES begins with a frame.
					if (frameBytesRead == 0 && fragLen >= 7)
					{
						frame = AACUtils.decodeFrame(buf, fragOffset);
						if (aacRateIndex >= 0)
							configChanged = !AACUtils.compareFrameParams(buf, fragOffset, aacRateIndex, aacChannelIndex);
						else
							configChanged = true;

						// The header to strip is 7 bytes, or 9 when the ADTS CRC is present.
						headerBytesToSkip = 7;
						if (frame != null)
							headerBytesToSkip += frame.isErrorBitsAbsent() ? 0 : 2;
					}

					// does the PES packet hold more than one frame
					if (frameFitState == 0 && frame != null)
						frameFitState = frameLength > frame.getSize() ? 1 : -1;

					// A new AAC configuration becomes the track's 2-byte codec config and is
					// written before the next frame.
					if (configChanged && frame != null)
					{
						aacRateIndex = frame.getRateIndex();
						aacChannelIndex = frame.getChannelIndex();
						byte[] codecConfig = new byte[2];
						AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
						audioTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						codecConfigPending = true;
					}
				}
				else if (audioCodec == 2)
				{
					// For MP3 the first 4 bytes decide whether the PES holds more than one frame.
					// frameFitState is 1 when the PES is longer than one frame plus its header,
					// and −1 otherwise.
					if (frameBytesRead == 0 && fragLen >= 4)
					{
						if (mp3Header == null)
						{
							mp3Header = new MP3HeaderData();
							mp3HeaderBytes = new byte[4];
						}
						try
						{
							System.arraycopy(buf, fragOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
						}
						catch (Exception e)
						{
						}

						int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
						if (syncHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3Header);
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							// A header that fails to sync leaves frameFitState at 0, which the
							// check below treats as a single frame.
							frameFitState = frameLength > frameSize + 4 ? 1 : -1;
						}
					}
				}
				else if (audioCodec == 1 && frameBytesRead == 0 && fragLen >= 8)
				{
					AC3Frame frame = AC3Utils.decodeAC3Frame(buf, fragOffset, fragLen);
					if (frame != null)
					{
						int frameSize = frame.getFrameSize();
						// The AC-3 rule is the same: a PES longer than one frame is split later
						// from audioBuffer.
						frameFitState = frameLength > frameSize ? 1 : -1;
					}
				}
			}

			// frameFitState 0 or −1 means one frame per PES; 1 means the PES is buffered and split
			// in writeAudioFrame.
			if (audioAligned && frameFitState <= 0)
			{
				// single frame: strip the frame header and collect fragments
				if (headerBytesToSkip > 0)
				{
					// A header can span packets. Example: a 9-byte header with a 5-byte first
					// payload strips all 5 bytes, and 4 remain to strip from the next payload.
					if (headerBytesToSkip <= fragLen)
					{
						fragLen -= headerBytesToSkip;
						fragOffset += headerBytesToSkip;
						headerBytesToSkip = 0;
					}
					else
					{
						headerBytesToSkip -= fragLen;
						fragOffset += fragLen;
						fragLen = 0;
					}
				}

				if (fragLen > 0)
				{
					PacketFragment fragment = new PacketFragment(buf, fragOffset, fragLen);
					audioPacket.addFragment(fragment);
				}
			}
			else
			{
				// The buffer holds any remainder from the previous PES plus this whole frame. The
				// remainder is copied in later, in writeAudioFrame.
				int remainderLen = audioRemainder != null ? audioRemainder.length : 0;
				// The size is fixed at the first append, so later appends must stay within
				// frameLength, which the clip above ensures.
				if (audioBuffer == null)
					audioBuffer = new byte[frameLength + remainderLen];

				try
				{
					// Buffered copies use the original offset and length, so headers stay in the
					// data; the codec scans in writeAudioFrame rely on them.
					System.arraycopy(buf, offset, audioBuffer, remainderLen + frameBytesRead, len);
				}
				catch (Exception e)
				{
				}
			}

			// Completion is detected here, so the frame is written before the next PES header; the
			// writeAudioFrame call made on that header then only resets.
			frameBytesRead += len;
			if (frameBytesRead == frameLength)
				writeAudioFrame(track);
		}
	}

	/**
	 * Video bytes are always added through appendVideoData.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] buf, int offset, int len)
	{
		appendVideoData(track, continuityCounter, buf, offset, len, false);
	}

	/**
	 * Appends to pendingVideoBuffer, doubling its size as needed. Example: 900 bytes used in a
	 * 1024-byte buffer plus 188 more need 1088, so the buffer becomes 2048.
	 */
	private final void appendPendingVideo(byte[] src, int srcOffset, int len)
	{
		// An empty or out-of-range source is ignored silently rather than throwing.
		if (len <= 0 || srcOffset < 0 || srcOffset > src.length - len)
			return;

		// Growing to at least the needed size also covers appends larger than double the buffer.
		if (pendingVideoLength + len > pendingVideoBuffer.length)
			pendingVideoBuffer = Arrays.copyOf(pendingVideoBuffer, Math.max(pendingVideoBuffer.length * 2, pendingVideoLength + len));

		System.arraycopy(src, srcOffset, pendingVideoBuffer, pendingVideoLength, len);
		pendingVideoLength += len;
	}

	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void convertToLengthPrefixed(RTPPacket packet)
	{
		// Each start code is replaced with a 4-byte length, which is filled in once the next start
		// code, or the end of the packet, shows where the NAL unit ends. totalLen holds the
		// packet-wide offset of the current fragment, so a length can cover NAL data spread over
		// several fragments. Example: 00 00 00 01 67 AA BB 00 00 00 01 68 CC gives lengths 3 and
		// 2.
		int totalLen = 0;
		int lastNalStart = -1;
		int lastNalPos = -1;
		int lastNalOffset = -1;
		byte[] lastNalBuffer = null;
		for (IPacketFragment fragment : packet.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int len = fragment.getLen();
			boolean modified = false;
			// Stepping by 3 still lands on one byte of any 00 00 01 pattern, and only bytes 0 or 1
			// start the closer look.
			for (int pos = 0; pos < len; pos += 3)
			{
				// Backtracks at most two bytes from the hit to find where the 00 00 01 begins.
				if ((buffer[offset + pos] & 0xFF) <= 1)
				{
					boolean found = false;
					boolean hasLeadingZero = false;
					int backtrack = 0;
					int scanStart = pos;
					// Stops at the first byte above 1 behind the hit, after two steps back, or at
					// the fragment start.
					for (; (buffer[offset + pos] & 0xFF) <= 1; pos--)
					{
						if (pos < len - 2 && (buffer[offset + pos + 0] == 0 && buffer[offset + pos + 1] == 0)
								&& buffer[offset + pos + 2] == 1)
						{
							found = true;
							break;
						}
						// A false hit restores the position so the forward scan goes on.
						if (++backtrack > 2 || pos <= 0)
							break;
					}

					// On a false hit the scan resumes where the backtrack began.
					if (!found)
					{
						pos = scanStart;
					}
					else
					{
						// A preceding zero makes it a 4-byte start code, which is overwritten in
						// place by its length.
						if (pos > 0 && buffer[offset + pos - 1] == 0)
						{
							pos--;
							hasLeadingZero = true;
						}

						// Fills in the previous NAL's length now that its end is known: the
						// distance from just after its length field to this start code.
						if (lastNalStart >= 0)
							BufferUtils.intToByteArray(totalLen + pos - (lastNalStart + lastNalPos) - 4, lastNalBuffer, lastNalOffset + lastNalPos, 4);

						// three byte start code: make room for a four byte length
						if (!hasLeadingZero)
						{
							// A 3-byte start code gets one extra zero byte by copying the fragment
							// into a buffer one byte longer, so the 4-byte length fits.
							int newLen = len + 1;
							byte[] expanded = new byte[newLen];
							int writePos = 0;
							if (pos > 0)
							{
								try
								{
									System.arraycopy(buffer, offset, expanded, writePos, pos);
								}
								catch (Exception e)
								{
								}
								writePos += pos;
							}
							expanded[writePos] = 0;
							writePos++;
							try
							{
								System.arraycopy(buffer, offset + pos, expanded, writePos, len - pos);
							}
							catch (Exception e)
							{
							}
							buffer = expanded;
							offset = 0;
							len = newLen;
							modified = true;
						}

						// Remembers where this NAL's length field is, as fragment buffer and
						// offset plus the packet-wide start, for patching later.
						lastNalStart = totalLen;
						lastNalPos = pos;
						lastNalOffset = offset;
						lastNalBuffer = buffer;
						// Skips past the start code so its own bytes do not trigger another match.
						pos += 2;
					}
				}
			}

			// Only a fragment that was expanded is repointed at its new buffer.
			if (modified)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(len);
			}
			// Fragment lengths after expansion build up the packet-wide positions used for later
			// lengths.
			totalLen += len;
		}

		// The last NAL runs to the end of the packet.
		if (lastNalStart >= 0)
			BufferUtils.intToByteArray(totalLen - (lastNalStart + lastNalPos) - 4, lastNalBuffer, lastNalOffset + lastNalPos, 4);

		// The packet size counts the bytes added by expansion.
		packet.setSize(totalLen);
	}

	/**
	 * Adds video bytes to the current frame, checking the continuity counter and merging with the
	 * previous fragment when a start code might straddle the two.
	 */
	private final void appendVideoData(RTPTrack track, int continuityCounter, byte[] buf, int offset, int len, boolean copyPayload)
	{
		// A negative counter (the unaligned and pending paths pass −1) skips the check. Otherwise
		// the expected value works as in appendAudioPayload, and a gap marks the frame for
		// dropping.
		if (continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if (videoContinuityCounter % 16 != continuityCounter)
					videoContinuityOk = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// merge with the last fragment if it may end inside a start code
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		// A last fragment ending in 0x00 or 0x01 could hold the first part of a start code.
		// Joining the two into one array lets convertToLengthPrefixed find it within a single
		// fragment.
		if (lastFragment != null)
		{
			byte[] buffer = lastFragment.getBuffer();
			int lastLen = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();
			// Example: a fragment ending 00 00 followed by a payload starting 01 67 becomes one
			// fragment containing 00 00 01 67.
			if (lastLen > 0 && (buffer[lastOffset + (lastLen - 1)] & 0xFF) <= 1)
			{
				byte[] merged = new byte[lastLen + len];
				int pos = 0;
				try
				{
					System.arraycopy(buffer, lastOffset, merged, pos, lastLen);
				}
				catch (Exception e)
				{
				}
				pos += lastLen;
				try
				{
					System.arraycopy(buf, offset, merged, pos, len);
				}
				catch (Exception e)
				{
				}
				pos += len;
				lastFragment.setBuffer(merged);
				lastFragment.setOffset(0);
				lastFragment.setLen(pos);
				// Bytes written grow by only the new length, because the old fragment's bytes were
				// already counted.
				videoPayloadWritten += len;
				videoPacket.incSize(len);
				return;
			}
		}

		// The fragment references buf directly, so the caller's array must stay unchanged until
		// the frame is written.
		videoPacket.addFragment(new PacketFragment(buf, offset, len));
		videoPayloadWritten += len;
	}

	/**
	 * One throttle is shared by every per-packet warning and error in this class.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * Created on the first TS block; it calls this object back through the listener methods.
	 */
	private MPEG2MPTS mpegTransport = null;
	/**
	 * The PAT entry whose PMT is currently subscribed; null before the first PAT and after the
	 * program disappears.
	 */
	private ProgramAssociationTable.ProgramEntry programEntry = null;

	/**
	 * Created on first MP3 use and reused by every later header sync.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * One partial PMT section per PMT PID, removed when it completes or on a counter gap.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * At most one PAT section is being reassembled at a time.
	 */
	private PATHolder patHolder = null;

	/**
	 * Only the base initialization runs, plus an optional debug log.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.concat(25 + 64, ""));
	}

	/**
	 * Loads settings before any packet arrives. Server properties come first, then the stream's
	 * own MPEG-TS context overrides them, and the context also supplies the requested PIDs,
	 * program and language. If reading the context throws, the stream's own values are used
	 * instead. The shared audio and video packets get their types and default codecs.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		// Properties are applied first, so the stream context below can override them.
		RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
		dePacketizerMPEGTSContext.loadSettings(properties);
		applyContextSettings(dePacketizerMPEGTSContext);

		// SCTE-35 handling stays off unless the property enables it.
		scte35Enabled = properties.getPropertyBoolean(Base64.concat(700 / 230, ""), scte35Enabled);

		RTPStream rtpStream = track.getRTPStream();
		// Each filter's get receives the stream's own value as the default, so a filter that is
		// not set keeps what the stream asked for.
		try
		{
			dePacketizerMPEGTSContext = rtpStream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applyContextSettings(dePacketizerMPEGTSContext);
			requestedAudioPid = dePacketizerMPEGTSContext.audioPIDFilter.get(rtpStream.getMPEGTSAudioPID()).intValue();
			requestedVideoPid = dePacketizerMPEGTSContext.videoPIDFilter.get(rtpStream.getMPEGTSVideoPID()).intValue();
			programNumber = dePacketizerMPEGTSContext.programIDFilter.get(rtpStream.getMPEGTSProgramID()).intValue();
			audioLanguage = dePacketizerMPEGTSContext.audioLanguageFilter.get(rtpStream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			// Falls back to the stream's raw values when the context or a filter cannot be read;
			// if rtpStream is null, the −1 and null defaults remain.
			if (rtpStream != null)
			{
				requestedAudioPid = rtpStream.getMPEGTSAudioPID();
				requestedVideoPid = rtpStream.getMPEGTSVideoPID();
				programNumber = rtpStream.getMPEGTSProgramID();
				audioLanguage = rtpStream.getMPEGTSAudioLanguage();
			}
		}

		if (audioAligned)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 93 + 21) + audioAligned);
		if (videoAligned)
			WMSLoggerFactory.getLogger(null).info(Base64.concat(465 / 134, "") + videoAligned);
		if (adjustBFrameTimecodes)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 635 / 130) + adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 497 / 83));
		if (logIncompleteVideoFrames)
			WMSLoggerFactory.getLogger(null).info(JSON.insert("", 5 * 43));

		// Type 8 for audio and 9 for video, the same numbers given to the tracks. Audio starts
		// with codec 10 and video with codec 7 until a PMT sets the real codecs.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		// This object supplies timecodes to the RTCP timecode handler, which is registered to
		// receive RTCP events.
		timecodeHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	/**
	 * Applies each context setting with the current value as its default, so only the settings
	 * that are present change anything, and the later of two calls wins.
	 */
	private final void applyContextSettings(RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext)
	{
		audioAligned = dePacketizerMPEGTSContext.audioIsAligned.get(audioAligned).booleanValue();
		videoAligned = dePacketizerMPEGTSContext.videoIsAligned.get(videoAligned).booleanValue();
		adjustBFrameTimecodes = dePacketizerMPEGTSContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes).booleanValue();
		dropIncompleteVideoFrames = dePacketizerMPEGTSContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames).booleanValue();
		logIncompleteVideoFrames = dePacketizerMPEGTSContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames).booleanValue();
		videoExtensionCountMax = dePacketizerMPEGTSContext.videoExtensionCountMax.get(videoExtensionCountMax).intValue();
		mapTimeToSystemTime = dePacketizerMPEGTSContext.mapTimeToSystemTime.get(mapTimeToSystemTime).booleanValue();
		systemTimeWindow = dePacketizerMPEGTSContext.mapTimeToSystemTimeWindow.get(systemTimeWindow).longValue();
		importAc3 = dePacketizerMPEGTSContext.importAC3.get(importAc3).booleanValue();
	}

	/**
	 * Releases nothing; the transport and tracks stay as they are.
	 */
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	private RTPSequence packetSequence = new RTPSequence();

	/**
	 * Registered in startup as an RTCP event listener, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
	private long timeSyncId = -1;
	private long pendingTimecode = -1;

	private boolean timecodeEnabled = true;

	/**
	 * Accepts a track whose sample type begins with either of two fixed prefixes, ignoring case; a
	 * track with no sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String sampletype = track.getSampleType();
		if (sampletype == null)
			return false;

		if (sampletype.toLowerCase().startsWith(JSON.insert("", -18 - 40))
				|| sampletype.toLowerCase().startsWith(Base64.concat(47 * 11, "")))
			return true;

		return false;
	}

	/**
	 * Returns an RTCP-synchronized timecode in the track's timescale once time sync is ready, and
	 * −1 otherwise.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (timeSyncId != -1 && rtcpHandler.isTimeSyncReady(track, timeSyncId))
		{
			return rtcpHandler.convertTimeSyncTimecode(timeSyncId, track.getTimescale());
		}
		return -1;
	}

	/**
	 * RTCP packets get only the base class handling.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		super.handleRTCPPacket(remoteSocketAddress, track, buf, offset, len);
	}

	private int packetCount = 0;

	/**
	 * −1 means no PID is selected; both parsers compare incoming PIDs against these values.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * Enables the detailed standard-output dumps in handleRTPPacketInner and parsePAT.
	 */
	private boolean debugPackets = false;

	/**
	 * Static, so setDebugTSOffset changes the timestamps of every instance.
	 */
	public static long debugTSOffset = 0L;

	private boolean pendingFlag = false;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * The track of the block being parsed, used by the listener callbacks, which receive no track.
	 */
	private RTPTrack currentTrack = null;

	/**
	 * PTS of the last frame start, used to spot repeated PES timestamps that should extend a
	 * frame.
	 */
	private long lastVideoTimecode = -1;
	/**
	 * Latest PTS seen in any video PES header; a header without a PTS leaves it unchanged.
	 */
	private long currentPts = -1;

	/**
	 * Codec id chosen from the PMT stream type; writeAudioFrame branches on it.
	 */
	private int audioCodec = -1;
	/**
	 * Declared payload length of the open audio frame; −1 when no frame is open.
	 */
	private int frameLength = -1;
	private int frameBytesRead = 0;
	/**
	 * Stays true until the first frame can be played, which for AAC means until a codec config
	 * exists.
	 */
	private boolean firstFrame = true;

	/**
	 * 33 bits wide, matching the width of PES timestamps.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();

	/**
	 * Frame header bytes still to strip in single-frame aligned mode; it can carry over between
	 * packets.
	 */
	private int headerBytesToSkip = 0;
	/**
	 * −1 until the first ADTS header is seen, so that header always creates a codec config.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	/**
	 * Set when a new AAC config must be written before the next audio frame.
	 */
	private boolean codecConfigPending = false;
	/**
	 * 0 means not yet decided for this PES, 1 means several frames (buffered), and −1 means one
	 * frame (fragments).
	 */
	private int frameFitState = 0;

	private boolean audioAligned = DEFAULT_AUDIOISALIGNED;
	private boolean videoAligned = DEFAULT_VIDEOISALIGNED;

	// Number of PTS to repeat without de-muxing another frame
	private int videoExtensionCount = 0;
	private int videoExtensionCountMax = 30;

	/**
	 * False until the first frame starts, so bytes before it are not appended as a partial frame.
	 */
	private boolean videoFrameStarted = false;

	/**
	 * Non-null only between a new-PTS PES header and the start code search made once two packets
	 * are gathered.
	 */
	private byte[] pendingVideoBuffer = null;
	private int pendingVideoLength = 0;
	private int pendingVideoPackets = 0;

	/**
	 * Timestamps held for the frame whose start is still being located in pendingVideoBuffer.
	 */
	private long pendingPts = 0;
	private long pendingDts = 0;
	private int pendingLength = 0;

	/**
	 * Buffered PES bytes for unaligned or multi-frame audio, with room at the front for
	 * audioRemainder.
	 */
	private byte[] audioBuffer = null;
	/**
	 * An incomplete trailing frame from the previous PES, put in front of the next buffer.
	 */
	private byte[] audioRemainder = null;
	/**
	 * Largest frame written so far; it limits how big a remainder may be kept.
	 */
	private int maxAudioFrameSize = -1;

	private boolean loggedRtpHeaderSkip = false;

	/**
	 * Next expected continuity counter, or −1 before the first packet of a frame; reset for each
	 * frame.
	 */
	private int audioContinuityCounter = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuityCounter = -1;
	private boolean videoContinuityOk = true;

	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;

	private int videoCodec = -1;

	/**
	 * Expected video payload bytes; 0 or −1 turns off the completeness check in writeVideoFrame.
	 */
	private int videoPayloadLength = -1;
	private int videoPayloadWritten = 0;

	/**
	 * True until a codec config has been written; video frames are held back while it is true.
	 */
	private boolean codecConfigNeeded = true;

	/**
	 * 33-bit video timecode, DTS when present and PTS otherwise.
	 */
	private RolloverLong videoTimecode = new RolloverLong(33);

	/**
	 * Holds the PTS despite its name, and videoPresentationTime holds the DTS; writeVideoFrame
	 * depends on this pairing.
	 */
	private RolloverLong videoDecodeTime = new RolloverLong(33);
	private boolean hasDecodeTime = false;

	private RolloverLong videoPresentationTime = new RolloverLong(33);
	private boolean hasPresentationTime = false;

	/**
	 * Reused for every video frame; fragments are cleared when a frame starts or is written.
	 */
	private RTPPacket videoPacket = new RTPPacket();

	private int packetFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingFragmentCount = 0;
	private boolean pendingFragmentFlag = false;

	/**
	 * PIDs and program numbers already logged, so each is described once per instance.
	 */
	private Set<Integer> loggedStreamPids = new HashSet<Integer>();
	private Set<Integer> loggedProgramPids = new HashSet<Integer>();

	/**
	 * Holder for a byte range; tempChunks is cleared at every video frame boundary.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private ITranscode transcoder = null;

	private int spliceDataPid = -1;

	private byte[] currentBuffer = null;
	private int packetOffset = -1;
	private int currentBufferOffset = 0;

	private long ptsTS = -1;
	private long dtsTS = -1;

	/**
	 * When true, frames with codec 7 or 12 are written one frame late so out-of-order timecodes
	 * can be adjusted.
	 */
	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	/**
	 * The frame waiting for its successor's timecode in B-frame adjustment mode.
	 */
	private RTPPacket bufferedBPacket = null;
	/**
	 * Highest timecode written in adjustment mode; midpoints are taken between it and the next
	 * frame's timecode.
	 */
	private long lastBFrameTimecode = -1;

	/**
	 * Read from the properties in startup; it enables SCTE-35 detection in both PMT parsers.
	 */
	private boolean scte35Enabled = false;

	/**
	 * A decoded splice descriptor. totalLength is the number of bytes consumed, including the
	 * 2-byte tag and length.
	 */
	class SpliceDescriptor
	{
		int spliceDescriptorTag = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateData = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return JSON.insert("", 39 * 35) + spliceDescriptorTag
					+ JSON.insert("", 731 / 198) + descriptorLength
					+ JSON.insert("", 52 + 10) + identifier
					+ Base64.concat(9 + 50, "")
					+ (privateData == null ? JSON.insert("", 109 - 75) : DebugUtils.formatBytesShort(privateData));
		}
	}

	/**
	 * Reads the tag, the length, a 4-byte identifier and then length minus 4 bytes of private
	 * data. Example: length 15 gives 11 private bytes and totalLength 17.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] packet, int OS)
	{
		SpliceDescriptor sd = new SpliceDescriptor();

		int pi = 0;

		sd.spliceDescriptorTag = packet[OS + pi] & 0xFF;
		pi++;
		sd.descriptorLength = packet[OS + pi] & 0xFF;
		pi++;
		sd.identifier = packet[OS + pi] & 0xFF;
		pi++;
		sd.identifier <<= 8;
		sd.identifier += (packet[OS + pi] & 0xFF);
		pi++;
		sd.identifier <<= 8;
		sd.identifier += (packet[OS + pi] & 0xFF);
		pi++;
		sd.identifier <<= 8;
		sd.identifier += (packet[OS + pi] & 0xFF);
		pi++;

		// With a length of 4 or less no private data is read, and totalLength is still 6, the tag,
		// length and identifier bytes.
		if (sd.descriptorLength > 4)
		{
			sd.privateData = new byte[sd.descriptorLength - 4];
			try
			{
				System.arraycopy(packet, OS + pi, sd.privateData, 0, sd.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			pi += sd.descriptorLength - 4;
		}

		// The caller subtracts this from the descriptor loop length and adds it to its cursor.
		sd.totalLength = pi;

		return sd;
	}

	/**
	 * Default mapping window in milliseconds (2000 ms, or 180,000 ticks at 90 kHz).
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1FFFFFFFFL;
	/**
	 * Selects bits 33 through 43, the part of the wall-clock time in ticks above a 33-bit
	 * timestamp.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xFFE00000000L;

	private RolloverLong audioDecodeTime = new RolloverLong(33);

	/**
	 * When true, no media is delivered until stream timestamps have been tied to system time.
	 */
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long systemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	/**
	 * Set once the first mapping succeeds; nothing in this class clears it.
	 */
	private boolean systemTimeMapped = false;

	private byte[] unusedBuffer = null;
	private int pendingPid = -1;
	private int unusedCounter = 0;

	/**
	 * AC-3 streams are passed over during PID selection unless this is true.
	 */
	private boolean importAc3 = DEFAULT_IMPORTAC3;

}
