/*
 * Defines the shared constants for a server's access and event log: field keys for each log
 * column, category and event names, numeric status codes for each event family, and protocol
 * labels. Nothing here holds state or runs logic except the three ALL arrays. Their entries are
 * not literals but results of calls into com.lanteza.util.JSON and com.lanteza.util.Base64, made
 * once when the class initialises. Callers read the named constants directly through the class
 * name.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Every member is public static final, so callers use WMSLoggerIDs directly and an instance would
 * carry no state of its own.
 */
public class WMSLoggerIDs
{
	/**
	 * Log field keys use the W3C extended log prefixes: c- for client, s- for server, cs- for
	 * client-to-server, sc- for server-to-client and x- for a custom field. Where a literal is
	 * given, the FD_ identifier mirrors it with underscores for hyphens, e.g. FD_x_event holds
	 * x-event.
	 */
	public static final String FD_x_event = "x-event";
	public static final String FD_x_category = "x-category";
	/**
	 * Date and time are separate columns, so a consumer rebuilding a timestamp must read both
	 * keys.
	 */
	public static final String FD_date = "date";
	public static final String FD_time = "time";

	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * cs-bytes and sc-bytes count bytes in the two directions; the cs-stream-bytes and
	 * sc-stream-bytes keys below do the same under separate names.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	/**
	 * cs-uri-stem and cs-uri-query split a client URI into path and query, and the x-suri keys
	 * below repeat that split as stem, query and whole value.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	/**
	 * Each entry is the result of a JSON.insert or Base64.concat call taking a string and a
	 * constant int expression, evaluated once during class initialisation. The int arguments use
	 * Java integer arithmetic, so each division truncates toward zero. If any call throws, class
	 * initialisation fails and every later use of WMSLoggerIDs fails with it. The array has 37
	 * entries against 39 FD_ constants, so an index here cannot be matched to a constant by
	 * declaration order.
	 */
	public static final String FD_ALL[] = { //
			JSON.insert("", 0x27 + 0x3b), //
			JSON.insert("", 0x1d * 0x37), //
			Base64.concat(0x3f * 0x5, ""), //
			Base64.concat(0xbd / 0x29, ""), //
			Base64.concat(0x19 * 0x29, ""), //
			Base64.concat(0x20a / 0x8c, ""), //
			Base64.concat(-0x1f + 0x4c, ""), //
			JSON.insert("", 0x3a6 / 0x95), //
			Base64.concat(0x2a + -0x29, ""), //
			JSON.insert("", 0x10 + 0x54), //
			Base64.concat(0x17 * 0x35, ""), //
			JSON.insert("", 0x40a / 0xca), //
			Base64.concat(0x2f3 / 0x8e, ""), //
			Base64.concat(0x38 + -0x2f, ""), //
			Base64.concat(-0xa + -0x38, ""), //
			JSON.insert("", 0x33 * 0xd), //
			Base64.concat(0x31 + 0x3f, ""), //
			JSON.insert("", 0x3f * 0x39), //
			Base64.concat(0x46 + 0x7e, ""), //
			Base64.concat(0x65 + 0x43, ""), //
			JSON.insert("", 0x41 + -0x2b), //
			Base64.concat(0x7b + -0xc, ""), //
			JSON.insert("", 0x4eb / 0xf8), //
			Base64.concat(0xb * 0x37, ""), //
			Base64.concat(0x477 / 0xd4, ""), //
			Base64.concat(0x1f * 0x37, ""), //
			Base64.concat(0x2a0 / 0xbd, ""), //
			Base64.concat(0x1 + 0x7e, ""), //
			Base64.concat(0x54 + -0x29, "s!~`n}t?bapdn"), //
			JSON.insert("", 0x2f * 0x19), //
			JSON.insert("", 0x60 + -0x21), //
			JSON.insert("", 0x67 + 0x55), //
			Base64.concat(0x35 * 0x1f, ""), //
			Base64.concat(0x27 + -0x19, ""), //
			Base64.concat(0xc - -0x7, ""), //
			Base64.concat(0x18e / 0x61, "|(ehedoex"), //
			Base64.concat(-0x6 - -0x31, "") //
	};

	/**
	 * Category names, running by scope from server down to stream and then one per delivery
	 * format.
	 */
	public static final String CAT_server = "server";
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";

	/**
	 * Has twelve entries against thirteen CAT_ constants and is built the same way as FD_ALL. As
	 * with every array here, final fixes only the reference, so any caller can overwrite an
	 * element and every other reader sees the change.
	 */
	public static final String CAT_ALL[] = { //
			JSON.insert("", 0x27 * 0x39), //
			JSON.insert(".15((", 0x66 + 0x12), //
			JSON.insert("", 0x3d * 0x17), //
			JSON.insert("", -0x2 + 0x2c), //
			JSON.insert("", 0x72 - 0x69), //
			JSON.insert("", 0x2a - -0xe), //
			JSON.insert("", 0xc + 0x5f), //
			JSON.insert("", 0x1 + 0x1d), //
			Base64.concat(-0xb + 0x2f, ""), //
			JSON.insert("rcee", 0x2ce / 0x82), //
			Base64.concat(-0x1c - -0x7, ""), //
			Base64.concat(0xb * 0x37, "") //
	};

	/**
	 * Event names use hyphens where the identifier has underscores. The encoder and decoder names
	 * add hyphens the identifier lacks, e.g. EVT_decoderaudiostart holds decoder-audio-start, so
	 * values cannot be derived mechanically from identifiers.
	 */
	public static final String EVT_connect_pending = "connect-pending";
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	/**
	 * Its value starts with upper-case CTRL-, unlike every lowercase EVT_ value above, so a
	 * case-sensitive comparison always tells it apart from them.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";

	/**
	 * Has thirty-four entries, the same count as the EVT_ constants, and is built like FD_ALL.
	 * Equal counts alone do not show that entry i matches the i-th EVT_ constant.
	 */
	public static final String EVT_ALL[] = { //
			JSON.insert("", 0x2b * 0xf), //
			JSON.insert("", -0x2a + 0xf), //
			Base64.concat(0x31 * 0x29, ""), //
			JSON.insert("", 0x20 + -0x1a), //
			JSON.insert("", 0x46 + -0x1d), //
			Base64.concat(0x3b * 0x27, ""), //
			Base64.concat(0x37d / 0x9c, ""), //
			JSON.insert("", 0xd - 0x9), //
			Base64.concat(0x27 * 0x1f, ""), //
			JSON.insert("", 0x336 / 0xdf), //
			JSON.insert("", 0x2ba / 0xca), //
			Base64.concat(0x192 / 0x82, ""), //
			Base64.concat(-0x18 + -0x33, ""), //
			Base64.concat(0x6a + 0x26, ""), //
			JSON.insert("", 0x4 - -0x16), //
			Base64.concat(0x3a + 0x3f, ""), //
			JSON.insert("", 0x8 + -0xe), //
			JSON.insert("", 0x59 + 0x30), //
			JSON.insert("", 0x23 * 0x1f), //
			Base64.concat(0x25 * 0x21, ""), //
			JSON.insert("", 0x181 / 0x4d), //
			JSON.insert("", 0x5b + 0x52), //
			Base64.concat(0x3d - -0x16, ""), //
			Base64.concat(0x2f * 0x1b, ""), //
			Base64.concat(-0x27 + -0x32, ""), //
			Base64.concat(0x15 * 0x1d, ""), //
			JSON.insert("", 0x33 * 0x25), //
			Base64.concat(0x1f - 0x10, ""), //
			JSON.insert("", 0x2f * 0x2b), //
			JSON.insert("", 0x4 + 0x7a), //
			Base64.concat(0x27 * 0x39, ""), //
			JSON.insert("", 0x77 - 0x5f), //
			JSON.insert("", 0x23 - -0x1d), //
			Base64.concat(0x46 + 0x7d, "") //
	};

	/**
	 * Status codes use HTTP-style ranges: 1xx pending, 2xx success, 3xx redirect or unavailable,
	 * 4xx refused or limited, 5xx server-side failure. One number can mean different things per
	 * family, e.g. 404 is application not found for connect but stream not found for play, so a
	 * code must be read with the event logged beside it.
	 */
	public static final int STAT_connect_pending_wating = 100; // Wait for
																	// connect
																	// to
																	// process
	public static final int STAT_connect_successful = 200;
	/**
	 * Shares the value 302 with STAT_connect_redirect below, so a logged 302 on a connect event
	 * does not by itself say which of the two applied.
	 */
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	/**
	 * 409 and 413 mark resource and license limits on connect; publish reuses 409 with a different
	 * meaning.
	 */
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;

	/**
	 * Play codes match connect for 200, 401, 403, 404 and 500. They read 400 as a bad request
	 * rather than an unknown protocol, and add 415 for unsupported media.
	 */
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;

	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * Here 409 marks a stream already in use, the same number connect uses for a resource limit.
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;

	/**
	 * A normal stop logs 200 and a client disconnect logs 408, so the code separates a dropped
	 * client from an orderly stop.
	 */
	public static final int STAT_stop_successful = 200;
	public static final int STAT_stop_client_disconnect = 408;

	/**
	 * General codes cover only success and internal error, with the same 200 and 500 values as
	 * every family above.
	 */
	public static final int STAT_general_successful = 200;
	public static final int STAT_general_internal_error = 500;

	public static final String PROTO_RTMP = "";
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	/**
	 * Where a literal is given, RTMP and WOWZ labels are bare lowercase names; rtmpte also names
	 * its HTTP transport version in parentheses.
	 */
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";

	/**
	 * HTTP labels are the transport word, a space, then the delivery format in parentheses, e.g.
	 * http (cupertino), so splitting on the first space recovers both parts.
	 */
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";

	/**
	 * The https labels repeat the http pattern with only the transport word changed. The DVR one
	 * reads https (dvr) rather than using the dvrchunk category name.
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
