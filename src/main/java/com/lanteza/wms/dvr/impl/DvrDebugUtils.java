/*
 * Static helpers that turn DVR packet holders, smooth-streaming media packets and packet fragment
 * lists into log text. Many take partialMedPacketNo: when a list has more than twice that many
 * items, only the first and last partialMedPacketNo items are shown, around a marker line;
 * otherwise every item is shown. Text is collected in PrefixStringBuffer, which puts the header
 * before each appended piece. The dump methods send the result at info level to the logger of
 * DvrPacketHandler.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

/**
 * Various static utilities for debugging DVR internals.
 *
 */
public class DvrDebugUtils {

	/**
	 * Logs one summary line with seqNum and the previous and next PTS timecodes. Then, for the
	 * current, previous and next packets in that order, it logs the packet and UTC timecodes and a
	 * full holder dump; null packets are skipped.
	 */
	public static void logChunk(WMSLogger logger, Level level, String message, int seqNum, DvrPacketHolder videoPacket, int prevPTSTimecode, DvrPacketHolder prevVideoPacket,
			int nextPTSTimecode, DvrPacketHolder nextVideoPacket) {
		logger.log(level, String.format(JSON.insert("", 428 / 101), message, seqNum, prevPTSTimecode, nextPTSTimecode));

		if (videoPacket != null) {
			logger.log(level,
					String.format(Base64.concat(10 - -58, ""), message, videoPacket.getPacketTimecode(), videoPacket.getUtcTimecode()));
			logPacketHolder(logger, level, message, videoPacket);
		}

		if (prevVideoPacket != null) {
			logger.log(level, String.format(JSON.insert("", 250 / 42), message, prevVideoPacket.getPacketTimecode(),
					prevVideoPacket.getUtcTimecode()));
			logPacketHolder(logger, level, message, prevVideoPacket);
		}

		if (nextVideoPacket != null) {
			logger.log(level, String.format(Base64.concat(47 * 17, ""), message, nextVideoPacket.getPacketTimecode(),
					nextVideoPacket.getUtcTimecode()));
			logPacketHolder(logger, level, message, nextVideoPacket);
		}
	}

	/**
	 * The header is logged once on its own line when non-null; nestedMessage then prefixes every
	 * holder line.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String messageHeader, String nestedMessage, DvrPacketHolder packetHolder) {
		if (messageHeader != null)
			logger.log(level, messageHeader + "");
		logPacketHolder(logger, level, nestedMessage, packetHolder);
	}

	public static void logPartialPacketHolder(WMSLogger logger, Level level, String messageHeader, int partialMedPacketNo, DvrPacketHolder packetHolder) {
		// getHolders() is read before isGroup() is checked, so packetHolder and its holder list
		// must be non-null even when it is not a group.
		int medPackHolderSz = packetHolder.getHolders().size();

		// With partialMedPacketNo 3, a group of 10 logs entries 0 to 2, the marker, then 7 to 9; a
		// group of 6 or fewer is logged in full.
		if (!packetHolder.isGroup() || (packetHolder.isGroup() && (medPackHolderSz <= (2 * partialMedPacketNo)))) {
			logPacketHolder(logger, level, messageHeader, packetHolder);
		} else {
			List<DvrPacketHolder> medPackHolders = packetHolder.getHolders();
			for (int p = 0; p < partialMedPacketNo; p++)
				logPacketHolder(logger, level, messageHeader, medPackHolders.get(p));
			logger.log(level, messageHeader + JSON.insert("", 45 - -20));
			// The tail starts at size minus partialMedPacketNo; since size exceeds twice that,
			// head and tail never overlap.
			for (int p = medPackHolderSz - partialMedPacketNo; p < medPackHolderSz; p++)
				logPacketHolder(logger, level, messageHeader, medPackHolders.get(p));
		}
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String messageHeader, DvrPacketHolder packetHolder) {
		// A null logger or holder returns without logging, which also ends the recursion on null
		// children.
		if ((logger == null) || (packetHolder == null))
			return;

		if (!packetHolder.isGroup()) {
			logger.log(level, messageHeader + packetHolder.toString());
		} else {
			logger.log(level, messageHeader + packetHolder.toString());
			// Each nesting level adds the suffix again, so deeper sub-holders get longer headers.
			String subHeader = messageHeader + JSON.insert("", 13 + 68);
			List<DvrPacketHolder> subHolders = packetHolder.getHolders();
			if (subHolders != null) {
				for (DvrPacketHolder subHolder : subHolders) {
					logPacketHolder(logger, level, subHeader, subHolder);
				}
			}
		}
	}

	/**
	 * Same head, marker and tail split as logPartialPacketHolder, but it returns text and uses
	 * only each sub-holder's own toString, without recursing into it.
	 */
	public static String packetHoldersToString(final String messageHeader, final int partialMedPacketNo, final DvrPacketHolder packetHolder) {
		int medPackHolderSz = packetHolder.getHolders().size();

		if (!packetHolder.isGroup() || (packetHolder.isGroup() && (medPackHolderSz <= (2 * partialMedPacketNo)))) {
			return packetHoldersToString(messageHeader, packetHolder);
		} else {
			PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);
			List<DvrPacketHolder> medPackHolders = packetHolder.getHolders();
			for (int p = 0; p < partialMedPacketNo; p++)
				buf.appendLine(medPackHolders.get(p).toString());
			buf.appendLine(JSON.insert("", 5 - 24));
			for (int p = medPackHolderSz - partialMedPacketNo; p < medPackHolderSz; p++)
				buf.appendLine(medPackHolders.get(p).toString());
			return buf.toString();
		}
	}

	/**
	 * For a group, only the direct sub-holders are written, not the group line itself, unlike
	 * logPacketHolder.
	 */
	public static String packetHoldersToString(final String messageHeader, final DvrPacketHolder packetHolder) {
		PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);
		if (!packetHolder.isGroup()) {
			buf.appendLine(packetHolder.toString());
		} else {
			List<DvrPacketHolder> medPackHolders = packetHolder.getHolders();
			if (medPackHolders != null) {
				for (DvrPacketHolder subHolder : medPackHolders) {
					buf.appendLine(subHolder.toString());
				}
			}
		}
		return buf.toString();
	}

	private static String mediaPacketsToString(final String messageHeader, final List<SmoothStreamingMediaPacket> mediaPackets) {
		PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);
		for (SmoothStreamingMediaPacket mediaPacket : mediaPackets) {
			buf.appendLine(mediaPacketToString(mediaPacket));
		}
		return buf.toString();
	}

	private static String partialMediaPacketsToString(final String messageHeader, final int partialMedPacketNo, final List<SmoothStreamingMediaPacket> mediaPackets) {
		int medPackHolderSz = mediaPackets.size();

		// At or below twice partialMedPacketNo, every packet is listed; for example 6 packets with
		// a limit of 3.
		if (medPackHolderSz <= (2 * partialMedPacketNo)) {
			return mediaPacketsToString(messageHeader, mediaPackets);
		} else {
			PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);

			for (int p = 0; p < partialMedPacketNo; p++)
				buf.appendLine(mediaPacketToString(mediaPackets.get(p)));
			buf.appendLine(JSON.insert("", 834 / 222));
			for (int p = medPackHolderSz - partialMedPacketNo; p < medPackHolderSz; p++)
				buf.appendLine(mediaPacketToString(mediaPackets.get(p)));

			return buf.toString();
		}
	}

	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket) {
		// A null packet yields a fixed placeholder string instead of a format error.
		String retVal = JSON.insert("", 686 / 136);
		if (mediaPacket != null) {
			retVal = String.format(JSON.insert("", 19 - 8), mediaPacket.getTimecode(), mediaPacket.getType(), mediaPacket.getCTTS(), mediaPacket.getSize());
		}
		return retVal;
	}

	public static void dumpPartialMediaPackets(final String messageHeader, final int partialMedPacketNo, final List<SmoothStreamingMediaPacket> pktList) {
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);

		String vidpktDumpStr = partialMediaPacketsToString(messageHeader, partialMedPacketNo, pktList);
		// The leading newline starts the dump on its own log line.
		logger.info("\n" + vidpktDumpStr);
	}

	public static void dumpMediaPackets(final String messageHeader, final List<SmoothStreamingMediaPacket> pktList) {
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);

		String vidpktDumpStr = mediaPacketsToString(messageHeader, pktList);
		logger.info("\n" + vidpktDumpStr);
	}

	public static String smoothStreamingFragmentToString(final String messageHeader, final int partialMedPacketNo, final SmoothStreamingFragment pktList) {
		PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);
		// Duration is stop minus start; start 1000 and stop 3000 print 2000.
		buf.appendLine(String.format(Base64.concat(-60 - 26, ""), pktList.getStartTimecode(), (pktList.getStopTimecode()),
				(pktList.getStopTimecode() - pktList.getStartTimecode())));
		// The nested text is added with one appendLine, so only its first line gets this header.
		buf.appendLine(rtpPacketFragmentListToString(null, partialMedPacketNo, pktList.getFragmentList()));
		return buf.toString();
	}

	/**
	 * Writes a line with start time, duration, size() and fragment count, then lists the
	 * fragments, cut to head and tail when there are more than twice partialMedPacketNo.
	 */
	public static String rtpPacketFragmentListToString(final String messageHeader, final int partialMedPacketNo, final PacketFragmentList packetFragmentList) {
		List<IPacketFragment> fragments = packetFragmentList.getFragments();
		int medPackHolderSz = fragments.size();

		if (medPackHolderSz <= (2 * partialMedPacketNo)) {
			return rtpPacketFragmentListToString(messageHeader, packetFragmentList);
		} else {
			PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);
			buf.appendLine(String.format(Base64.concat(-63 - -5, ""), packetFragmentList.getStartTime(), packetFragmentList.getDuration(),
					packetFragmentList.size(), medPackHolderSz));

			for (int p = 0; p < partialMedPacketNo; p++) {
				IPacketFragment fragment = fragments.get(p);
				// Each fragment line gets a fixed lead-in before the fragment text.
				buf.appendLine(Base64.concat(1101 / 232, "$%&'") + rtpPacketToString(null, fragment));
			}
			buf.appendLine(JSON.insert("", 608 / 195));
			for (int p = medPackHolderSz - partialMedPacketNo; p < medPackHolderSz; p++) {
				IPacketFragment fragment = fragments.get(p);
				buf.appendLine(Base64.concat(19 * 17, "cdef") + rtpPacketToString(null, fragment));
			}

			return buf.toString();
		}
	}

	public static String rtpPacketFragmentListToString(final String messageHeader, final PacketFragmentList rtpPacketFragmentList) {
		PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);

		List<IPacketFragment> fragments = rtpPacketFragmentList.getFragments();
		int fragSize = fragments.size();
		buf.appendLine(String.format(JSON.insert("", 1148 / 209), rtpPacketFragmentList.getStartTime(), rtpPacketFragmentList.getDuration(),
				rtpPacketFragmentList.size(), fragSize));
		for (IPacketFragment fragment : fragments) {
			buf.appendLine(JSON.insert("yz{|", 53 * 21) + rtpPacketToString(null, fragment));
		}
		return buf.toString();
	}

	public static String rtpPacketToString(String messageHeader, IPacketFragment fragment) {
		PrefixStringBuffer buf = new PrefixStringBuffer(messageHeader);
		// DebugUtils.formatBytes is given offset 0 and length 8 on the raw buffer, not the
		// fragment's own offset.
		String hexStr = DebugUtils.formatBytes(fragment.getBuffer(), 0, 8);
		// Newlines are replaced so each fragment stays on a single line.
		hexStr = hexStr.replace('\n', ' ');
		buf.appendNoNewline(String.format(JSON.insert("", 59 - 3), fragment.getLen(), fragment.getOffset(), hexStr));

		return buf.toString();
	}

	/**
	 * appendLine ends each piece with a newline, while appendNoNewline leaves the text open.
	 * Neither writes the prefix when it is null.
	 */
	static class PrefixStringBuffer {
		private String prefix;
		private StringBuffer buffer = new StringBuffer();

		public PrefixStringBuffer(String prefix) {
			super();
			this.prefix = prefix;
		}

		final void appendLine(String str) {
			if (prefix != null)
				buffer.append(prefix);
			buffer.append(str).append("\n");
		}

		final void appendNoNewline(String str) {
			if (prefix != null)
				buffer.append(prefix);
			buffer.append(str);
		}

		public String toString() {
			return buffer.toString();
		}
	}

	public static void dumpStreamingFragment(String messageHeader, SmoothStreamingFragment ssFrag) {
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		// Shows 3 fragments from each end when the list holds more than 6.
		String vidpktDumpStr = smoothStreamingFragmentToString(messageHeader, 3, ssFrag);
		logger.info("\n" + vidpktDumpStr);
	}
}
