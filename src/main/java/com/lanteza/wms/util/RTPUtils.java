package com.lanteza.wms.util;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

/*
 * RTP helpers: SDP to RTPStream, H.264 codec config records, codec config packets, RTSP Range, RTP.xml.
 */
public class RTPUtils
{
	/**
	 * Track type codes used by decodeStreamInfo and loadConfigFile. 8 and 9 are the FLV audio and
	 * video tag type numbers.
	 */
	public static final int TRACKTYPE_STREAM = 0;
	public static final int TRACKTYPE_AUDIO = 8;
	public static final int TRACKTYPE_VIDEO = 9;

	/*
	 * Builds an AVCDecoderConfigurationRecord (ISO 14496-15) from an SPS and PPSs; profile, compatibility
	 * and level come from the SPS, or from profileLevelId (3 bytes) when the SPS is too short.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppss, byte[] profileLevelId)
	{
		if (sps == null)
			return null;
		// SPS byte 0 is the NAL header, so bytes 1 to 3 are profile, constraint flags and level. A
		// shorter SPS falls back to profileLevelId, and to three zero bytes if that is missing or
		// short.
		byte[] plid = sps.length >= 4 ? new byte[]{sps[1], sps[2], sps[3]} : profileLevelId;
		if (plid == null || plid.length < 3)
			plid = new byte[3];
		int numPPS = ppss == null ? 0 : ppss.size();
		// Size is 6 header bytes, a 2-byte SPS length, the SPS, 1 PPS count byte, then 2 bytes
		// plus the length for each PPS. Example: a 20-byte SPS and one 4-byte PPS give 6+2+20+1+6
		// = 35.
		int len = 6 + 2 + sps.length + 1;
		for (int i = 0; i < numPPS; i++)
			len += 2 + ppss.get(i).length;
		byte[] ret = new byte[len];
		int pos = 0;
		ret[pos++] = 1;
		ret[pos++] = plid[0];
		ret[pos++] = plid[1];
		ret[pos++] = plid[2];
		// Reserved bits plus lengthSizeMinusOne 3, so NAL units carry 4-byte length prefixes.
		ret[pos++] = (byte)0xff;
		// Reserved bits plus an SPS count of one.
		ret[pos++] = (byte)0xe1;
		// SPS and PPS lengths are 16-bit big-endian, so each must fit in 65535 bytes.
		ret[pos++] = (byte)(sps.length >> 8);
		ret[pos++] = (byte)sps.length;
		System.arraycopy(sps, 0, ret, pos, sps.length);
		pos += sps.length;
		// The PPS count is a single byte, so at most 255 PPSs fit.
		ret[pos++] = (byte)numPPS;
		for (int i = 0; i < numPPS; i++)
		{
			byte[] pps = ppss.get(i);
			ret[pos++] = (byte)(pps.length >> 8);
			ret[pos++] = (byte)pps.length;
			System.arraycopy(pps, 0, ret, pos, pps.length);
			pos += pps.length;
		}
		return ret;
	}

	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecConfig)
	{
		// The codec is the track's own audio or video codec id.
		writeCodecConfig(track, track.isAudio() ? track.getAudioCodecId() : track.getVideoCodecId(), timecode, codecConfig);
	}

	/**
	 * Same as the main overload, with codec passed last.
	 */
	public static void writeCodecConfig(RTPTrack track, long timecode, byte[] codecConfig, int codec)
	{
		writeCodecConfig(track, codec, timecode, codecConfig);
	}

	/*
	 * Sends codecConfig to the track's stream as a codec config packet: video [0x10|codec, 0, 0, 0, 0],
	 * audio [codec<<4|0x0f, 0] (FLV sequence header layout).
	 */
	public static void writeCodecConfig(RTPTrack track, int codec, long timecode, byte[] codecConfig)
	{
		// Does nothing when there is no track, config, RTP stream or media stream.
		if (track == null || codecConfig == null || track.getRTPStream() == null)
			return;
		IMediaStream stream = track.getRTPStream().getStream();
		if (stream == null)
			return;
		if (track.isAudio())
		{
			// The low nibble 0x0f sets the rate, size and channel flags to their maximum. The
			// second byte 0 marks a sequence header.
			byte[] header = {(byte)((codec << 4) | 0x0f), 0};
			stream.setAudioTC(timecode, true);
			// The size covers the header too. Example: a 2-byte config gives 4.
			stream.setAudioSize(header.length + codecConfig.length);
			stream.startAudioPacket();
			stream.addAudioData(header, 0, header.length);
			stream.addAudioData(codecConfig, 0, codecConfig.length);
		}
		else
		{
			// 0x10 marks a key frame. The second byte 0 marks a sequence header, and the last
			// three zero bytes are the composition time.
			byte[] header = {(byte)(0x10 | codec), 0, 0, 0, 0};
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(header.length + codecConfig.length);
			stream.startVideoPacket();
			stream.addVideoData(header, 0, header.length);
			stream.addVideoData(codecConfig, 0, codecConfig.length);
		}
	}

	/*
	 * RTSP Range header "npt=start-[stop]" to {start, stop} in seconds; a missing end is -1.
	 */
	public static double[] decodeRangeHeader(String range)
	{
		double[] ret = {0.0, -1.0};
		if (range == null)
			return ret;
		String value = range.trim();
		// Anything after ';' is dropped.
		int semi = value.indexOf(';');
		if (semi >= 0)
			value = value.substring(0, semi);
		// The unit before '=' is not checked. Text in another unit usually fails to parse and
		// falls back to the defaults.
		int eq = value.indexOf('=');
		if (eq >= 0)
			value = value.substring(eq + 1);
		int dash = value.indexOf('-');
		String start = dash >= 0 ? value.substring(0, dash).trim() : value.trim();
		String stop = dash >= 0 ? value.substring(dash + 1).trim() : "";
		ret[0] = parseNpt(start, 0.0);
		ret[1] = parseNpt(stop, -1.0);
		return ret;
	}

	/**
	 * Accepts plain seconds or h:m:s with fractions. Example: "1:02:03.5" gives 3723.5. Empty
	 * text, "now" or unparsable text gives defaultValue, so a start of "now" is 0.0.
	 */
	private static double parseNpt(String str, double defaultValue)
	{
		if (str.length() == 0 || str.equals("now"))
			return defaultValue;
		try
		{
			double secs = 0;
			for (String part : str.split(":"))
				secs = secs * 60 + Double.parseDouble(part);
			return secs;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * streamContext is applied only when it is non-null. sessionInfo becomes the stream's url id.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPStreamContext streamContext, RTPContext rtpContext, String sessionInfo, String sdp)
	{
		RTPStream stream = decodeStreamInfo(appInstance, rtpContext, sessionInfo, sdp);
		if (streamContext != null)
			stream.setRTPStreamContext(streamContext);
		return stream;
	}

	/*
	 * An RTPStream with one track per SDP media section: track type (audio/video/other), the media section
	 * as announce data, its attributes (and rtpmap/fmtp parameters) as track info, timescale and channels
	 * from rtpmap, payload type, host (c=) and port (m=).
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String urlId, String sdp)
	{
		RTPStream stream = new RTPStream(rtpContext, urlId);
		if (sdp == null)
			return stream;
		String sessionHost = null;
		// The leading "\n" lets an SDP that begins with "m=" split too. sections[0] is always the
		// session part. Removing CR lets CRLF input split by line.
		String[] sections = ("\n" + sdp.replace("\r", "")).split("\nm=");
		for (String line : sections[0].split("\n"))
		{
			if (line.startsWith("c="))
				sessionHost = connectionHost(line);
		}
		if (sessionHost != null)
			stream.setHost(sessionHost);
		// Example: audio then video sections give trackID=1 and trackID=2 unless an a=control:
		// line overrides the id.
		for (int i = 1; i < sections.length; i++)
		{
			String section = "m=" + sections[i];
			String[] lines = section.split("\n");
			// The fields are media type, port[/count], protocol, then payload types. media[3] is
			// the first payload type.
			String[] media = lines[0].substring(2).trim().split("\\s+");
			String trackId = "trackID=" + i;
			for (String line : lines)
			{
				if (line.startsWith("a=control:"))
					trackId = line.substring(10).trim();
			}
			RTPTrack track = new RTPTrack(trackId);
			stream.addTrack(track);
			String mediaType = media[0];
			track.setTrackType(mediaType.equals("audio") ? TRACKTYPE_AUDIO : (mediaType.equals("video") ? TRACKTYPE_VIDEO : TRACKTYPE_STREAM));
			stream.addTrackId(mediaType, trackId);
			track.setAnnounceData(section);
			if (media.length > 1)
			{
				try
				{
					// Port 0 or an unparsable port leaves the track ports unset. RTCP is taken as
					// the next port, e.g. 5004 gives 5005.
					int port = Integer.parseInt(media[1].split("/")[0]);
					if (port > 0)
					{
						track.setRTPInPortNum(port);
						track.setRTCPInPortNum(port + 1);
					}
				}
				catch (NumberFormatException e)
				{
				}
			}
			if (media.length > 3)
			{
				try
				{
					track.setRTPMapType(Integer.parseInt(media[3]));
				}
				catch (NumberFormatException e)
				{
				}
			}
			// A media-level c= line overrides the session host for this track only.
			String host = sessionHost;
			for (String line : lines)
			{
				if (line.startsWith("c="))
					host = connectionHost(line);
				if (!line.startsWith("a="))
					continue;
				String attr = line.substring(2).trim();
				int colon = attr.indexOf(':');
				String name = colon >= 0 ? attr.substring(0, colon) : attr;
				String value = colon >= 0 ? attr.substring(colon + 1).trim() : "";
				// Every attribute is stored, rtpmap and fmtp included, before their parts are
				// decoded.
				track.addTrackInfo(name, value);
				if (name.equals("rtpmap"))
					decodeRtpmap(track, value);
				else if (name.equals("fmtp"))
					decodeFmtp(track, value);
			}
			if (host != null)
				track.setHost(host);
		}
		return stream;
	}

	private static String connectionHost(String line)
	{
		String[] parts = line.substring(2).trim().split("\\s+");
		if (parts.length < 3)
			return null;
		return parts[2].split("/")[0];
	}

	// rtpmap: "<payload> <encoding>/<clock rate>[/<channels>]"
	private static void decodeRtpmap(RTPTrack track, String value)
	{
		// Example: "96 H264/90000" sets sample type H264 and timescale 90000. "97
		// MPEG4-GENERIC/48000/2" also sets 2 channels.
		String[] parts = value.split("\\s+", 2);
		if (parts.length < 2)
			return;
		String[] enc = parts[1].split("/");
		track.setSampleType(enc[0]);
		// A bad number stops decoding there. The sample type is already set.
		try
		{
			if (enc.length > 1)
				track.setTimescale(Integer.parseInt(enc[1].trim()));
			if (enc.length > 2)
				track.setChannelCount(Integer.parseInt(enc[2].trim()));
		}
		catch (NumberFormatException e)
		{
		}
	}

	// fmtp: "<payload> name=value;name=value"
	private static void decodeFmtp(RTPTrack track, String value)
	{
		String[] parts = value.split("\\s+", 2);
		if (parts.length < 2)
			return;
		// Only the first '=' splits, so base64 values ending in '=' stay whole. Pairs with no name
		// are skipped.
		for (String param : parts[1].split(";"))
		{
			int eq = param.indexOf('=');
			if (eq > 0)
				track.addTrackInfo(param.substring(0, eq).trim(), param.substring(eq + 1).trim());
		}
	}

	/*
	 * The SDP with its connection address set to the destination host and its audio/video ports set to the
	 * destination's.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		// Every line is rejoined with CRLF, even for LF input. A c= line before any m= line takes
		// destination.getHost().
		if (sdp == null || destination == null)
			return sdp;
		StringBuilder ret = new StringBuilder();
		String media = null;
		for (String line : sdp.replace("\r", "").split("\n"))
		{
			if (line.startsWith("m="))
			{
				// The split limit of 3 keeps the protocol and payload list together in parts[2].
				// Example: "m=audio 0 RTP/AVP 96" with audio port 5000 becomes "m=audio 5000
				// RTP/AVP 96".
				String[] parts = line.substring(2).split(" ", 3);
				media = parts[0];
				int port = media.equals("audio") ? destination.getAudioPort() : (media.equals("video") ? destination.getVideoPort() : destination.getStreamPort());
				if (port > 0 && parts.length == 3)
					line = "m=" + parts[0] + " " + port + " " + parts[2];
			}
			else if (line.startsWith("c="))
			{
				String host = "audio".equals(media) && destination.getAudioHost() != null ? destination.getAudioHost()
					: ("video".equals(media) && destination.getVideoHost() != null ? destination.getVideoHost() : destination.getHost());
				String[] parts = line.substring(2).split(" ");
				if (host != null && parts.length >= 3)
				{
					// A TTL suffix such as "/16" is added only for multicast with a positive TTL.
					String ttl = destination.isMulticast() && destination.getTTL() > 0 ? "/" + destination.getTTL() : "";
					line = "c=" + parts[0] + " " + parts[1] + " " + host + ttl;
				}
			}
			ret.append(line).append("\r\n");
		}
		return ret.toString();
	}

	/*
	 * Starts sending the live stream streamName as RTP to the destination (ports from the destination).
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination destination)
	{
		// Registers a new session on the vhost's RTP context and describes the stream. Each track
		// is then set up with a Transport built from the destination, and play starts.
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
		RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
		session.setVHost(appInstance.getVHost());
		session.setAppInstance(appInstance);
		rtpContext.getSessions().addSession(session);

		RTPStream stream = new RTPStream(rtpContext, streamName);
		stream.setAppName(appInstance.getApplication().getName());
		stream.setAppInstanceName(appInstance.getName());
		stream.setStreamName(streamName);
		session.addRTSPStream(stream);

		RTPRequestStatus status = new RTPRequestStatus();
		String sdp = stream.describe(session, status);
		for (String trackId : stream.getTrackNames())
		{
			RTPTrack track = stream.getTrack(trackId);
			int port = track.isAudio() ? destination.getAudioPort() : (track.isVideo() ? destination.getVideoPort() : destination.getStreamPort());
			String host = track.isAudio() && destination.getAudioHost() != null ? destination.getAudioHost()
				: (track.isVideo() && destination.getVideoHost() != null ? destination.getVideoHost() : destination.getHost());
			// Example: unicast to port 5000 gives
			// "RTP/AVP;unicast;destination=<host>;client_port=5000-5001".
			String transport = "RTP/AVP;" + (destination.isMulticast() ? "multicast" : "unicast") + ";destination=" + host
				+ ";client_port=" + port + "-" + (port + 1) + (destination.getTTL() > 0 ? ";ttl=" + destination.getTTL() : "");
			track.setup(status, transport);
		}
		stream.play(status);
		return new RTPPushPublishSession(session, sdp);
	}

	/**
	 * Sessions without an application instance are left alone. Shutdown goes through that
	 * instance's vhost context.
	 */
	public static void stopRTPPull(RTPPushPublishSession pushSession)
	{
		RTPSession session = pushSession.getRTPSession();
		if (session == null || session.getAppInstance() == null)
			return;
		session.getAppInstance().getVHost().getRTPContext().shutdownRTPSession(session);
	}

	/*
	 * Loads RTP.xml: DePacketizer (Name, BaseClass, Description) and Packetizer (ContentType audio/video/stream,
	 * Codec, BaseClass) entries into the RTP context. url is a URL or a file path; false when it is not a readable config.
	 */
	public static boolean loadConfigFile(RTPContext rtpContext, String url)
	{
		if (url == null || url.length() == 0)
			return false;
		try
		{
			// A URL needs ":/" after at least two characters. "C:/rtp.xml" has it at index 1 and
			// stays a file path.
			boolean isURL = url.indexOf(":/") > 1;
			// file: URLs are checked as files first. Other URLs are opened without a check.
			java.io.File file = isURL ? (url.startsWith("file:") ? new java.io.File(new URL(url).toURI()) : null) : new java.io.File(url);
			if (file != null && !file.isFile())
				return false;
			InputStream in = isURL ? new URL(url).openStream() : new java.io.FileInputStream(file);
			Document doc;
			try
			{
				doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
			}
			finally
			{
				// The input is closed even when parsing fails.
				in.close();
			}
			Element root = doc.getDocumentElement();
			XMLUtils.getVersion(root);
			NodeList nodes = root.getElementsByTagName("DePacketizer");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element)nodes.item(i);
				String name = XMLUtils.getNodeValueByTagName(e, "Name");
				String baseClass = XMLUtils.getNodeValueByTagName(e, "BaseClass");
				if (name == null || baseClass == null)
					continue;
				RTPDePacketizerItem item = new RTPDePacketizerItem(name.trim(), baseClass.trim());
				String description = XMLUtils.getNodeValueByTagName(e, "Description");
				if (description != null)
					item.setDescription(description.trim());
				// The class is instantiated here. A failure ends the whole load with false, and
				// items already added stay in the context.
				item.setInstance((IRTPDePacketizer)Class.forName(item.getBaseClass()).newInstance());
				rtpContext.getDePacketizerList().putDePacketizerItem(item);
			}
			nodes = root.getElementsByTagName("Packetizer");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element)nodes.item(i);
				String type = XMLUtils.getNodeValueByTagName(e, "ContentType");
				String codec = XMLUtils.getNodeValueByTagName(e, "Codec");
				String baseClass = XMLUtils.getNodeValueByTagName(e, "BaseClass");
				// Entries missing a field are skipped. A non-numeric Codec ends the whole load
				// with false.
				if (type == null || codec == null || baseClass == null)
					continue;
				type = type.trim().toLowerCase();
				int codecId = Integer.parseInt(codec.trim());
				// Any ContentType other than audio or video registers a stream packetizer.
				int contentType = type.equals("audio") ? TRACKTYPE_AUDIO : (type.equals("video") ? TRACKTYPE_VIDEO : TRACKTYPE_STREAM);
				RTPPacketizerItem item = new RTPPacketizerItem(contentType, codecId, baseClass.trim());
				if (contentType == TRACKTYPE_AUDIO)
					rtpContext.putAudioPacketizerItem(codecId, item);
				else if (contentType == TRACKTYPE_VIDEO)
					rtpContext.putVideoPacketizerItem(codecId, item);
				else
					rtpContext.putStreamPacketizerItem(codecId, item);
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error("loadConfigFile: " + url, e);
			return false;
		}
	}
}
