/*
 * Handles the stream-control commands a connected client sends. Each public method takes the
 * client, the incoming request function and its AMF parameter list, whose arguments begin at index
 * 3. Most commands get the client's application instance and its stream map, find the stream named
 * by the request's source index, and change it, many under a lock on that stream object. Replies
 * go out in one of two ways: a direct value through sendResult, or status messages built as
 * ResponseFunction objects and added to the client's response queue. Play, publish, release and
 * the FC commands run stream names through the same extension decoding and query split. The
 * duration and bitrate queries open a media reader on a disconnected stream.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Extends ModuleBase and uses its getAppInstance, getParamString, getParamBoolean, sendResult and
 * getLogger helpers and its PARAM1 and PARAM2 indexes. It declares no fields, so every handler
 * works only on the client, the request and the streams it reaches through them.
 */
public class ModuleCore extends ModuleBase
{
	/**
	 * Allocates a stream slot for the client. It takes the next index from the stream map, fetches
	 * that index with the create flag set, and replies with the numeric id. The id is stored as
	 * the client's last stream id and sent back even if getStream returns null or the client is
	 * gone; only the log line needs both a stream and a connected client.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance app = getAppInstance(client);
		MediaStreamMap streamManager = app.getStreams();
		int streamId = streamManager.getNextStreamIndex(client);
		IMediaStream mediaStream = streamManager.getStream(client, streamId, true);
		
		if (mediaStream != null && client.isConnected())
		{
			// Info log with the new stream, status 200, and a message that joins the client's
			// stream type and the new id.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.insert("", 883 / 129), "", 200, JSON.insert("", 61 + 46) + client.getStreamType() + Base64.concat(55 * 49, "") + streamId);
		}
		((Client) client).setLastStreamId(streamId);
		// Replies with the id; getLastStreamId later returns the same value from the client.
		ModuleCore.sendResult(client, params, streamId);
	}

	/**
	 * Rebuilds the stream at a caller-chosen id and sends no reply. The number at index 3,
	 * truncated with intValue, picks the slot; a short list or a non-number argument leaves the id
	 * at 0, and nothing happens.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance app = getAppInstance(client);
		MediaStreamMap streamManager = app.getStreams();
		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double) data.getValue()).intValue();
		}

		// Only positive ids are handled. For example 2.9 truncates to 2 and is handled, while 0.5
		// truncates to 0 and is ignored, as is -1.
		if (streamId > 0)
		{
			// A stream already at that id is first closed through the client and removed from the
			// map; then getStream with the create flag set is asked for the same slot again.
			IMediaStream oldStream = streamManager.getStream(client, streamId);
			if (oldStream != null)
			{
				((Client) client).closeOpenStream(oldStream);
				streamManager.removeStream(client, streamId);
			}

			IMediaStream newStream = streamManager.getStream(client, streamId, true);
			// The last stream id is recorded only when the new stream exists, whereas createStream
			// records it in every case.
			if (newStream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, newStream, Base64.concat(1002 / 219, ""), "", 200, Base64.concat(61 - -64, "") + client.getStreamType() + JSON.insert("", 29 - 2) + streamId);
				}
				((Client) client).setLastStreamId(streamId);
			}
		}

	}

	/**
	 * Releases a stream by name. If a stream with that name has an owning client, that client
	 * closes it; otherwise the name is cleared from the stream map. It needs at least four
	 * parameters, does nothing with fewer, and never sends a reply.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		JSON.insert("", 101 - 35);
		if (params.size() >= 4)
		{
			String streamName = getParamString(params, PARAM1);
			MediaStreamMap streamManager = getAppInstance(client).getStreams();

			String srcName = "";
			if (streamName != null)
			{
				String defaultStreamName = MediaStream.BASE_STREAM_EXT;
				// Splits the argument into base name and extension, with the base stream extension
				// as fallback; from here streamName holds the bare name used for the lookup.
				String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamName);
				streamName = streamExt[0];
				String streamExtension = streamExt[1];
				boolean qsDelimStartsQuery = true;
				if (streamName.indexOf(Base64.concat(1001 / 220, "")) >= 0)
					qsDelimStartsQuery = false;

				// query string
				int qsStart = streamName.indexOf("");
				// The split only runs when the name does not contain the constant checked above.
				// In that case the text after qsStart becomes srcName and the text before it stays
				// as the name.
				if (qsDelimStartsQuery && qsStart >= 0)
				{
					srcName = streamName.substring(qsStart + 1);
					streamName = streamName.substring(0, qsStart);
				}
			}

			boolean miss = true;
			// The lookup is by name across the whole map rather than by this client's slot, so a
			// stream owned by another client is found and closed through that owner.
			IMediaStream mediaStream = streamManager.getStream(streamName);
			if (mediaStream != null)
			{
				IClient ownerClient = mediaStream.getClient();
				if (ownerClient != null)
				{

					// An exception while closing is logged with the stream name and swallowed.
					// miss is still cleared, so clearStreamName is not also called for a stream
					// that had an owner.
					try
					{
						((Client) ownerClient).closeOpenStream(mediaStream);
					}
					catch (Exception e)
					{
						getLogger().error(Base64.concat(17 * 43, "") + streamName + JSON.insert("", 193 / 33), e);
					}
					miss = false;
				}
			}
			// Reached when no stream has that name or the stream has no owning client.
			if (miss)
			{
				streamManager.clearStreamName(streamName);
			}
		}

	}

	/**
	 * Replies with the id stored by the most recent createStream or initStream on this client; the
	 * value before either has run comes from Client.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		int lastStreamId = ((Client) client).getLastStreamId();
		ModuleCore.sendResult(client, params, lastStreamId);
	}

	/**
	 * Closes and removes the client's stream at the numeric id given at index 3. The value is
	 * truncated toward zero, so 3.7 deletes slot 3; an id of 0 or less, or a missing or non-number
	 * argument, does nothing. No reply is sent.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();

		int streamId = 0;
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = (int) ((Double) data.getValue()).doubleValue();
		}

		if (streamId > 0)
		{
			// The stream is closed through the client first and removed from the map second, the
			// same order initStream uses.
			IMediaStream mediaStream = streamManager.getStream(client, streamId);
			((Client) client).closeOpenStream((mediaStream));
			streamManager.removeStream(client, streamId);
		}
	}



	/**
	 * Starts publishing on the stream at the request's source index, or closes it. A string name
	 * at index 3 is trimmed and then checked against two constant values. A name that matches
	 * neither goes on to the publish-access check. A matching name, a missing argument or a
	 * non-string argument takes the final else branch, which closes the client's stream at that
	 * index.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		// The client id as a double; it is the numeric entry in every status body this method
		// builds.
		double amfClientId = (double) client.getClientId();

		String streamName = null;

		String srcName = "";
		String streamExtension = null;
		String defaultStreamName = MediaStream.BASE_STREAM_EXT;

		// srcIndex is the slot the request was addressed to. It picks the stream in both the
		// publish path and the close path, and tags every status message sent.
		int srcIndex = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) (data.getValue());
				if (streamName != null)
				{
					streamName = streamName.trim();

					// A case-insensitive match with either constant sets the name to null, which
					// sends the call to the close branch at the end.
					if (streamName.equalsIgnoreCase(JSON.insert("", 85 + 15)) || streamName.equalsIgnoreCase(Base64.concat(774 / 141, "")))
					{
						streamName = null;
					}
				}
			}
		}

		if (streamName != null)
		{

			// decode stream extension
			String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamName);
			// The decoded extension is stored on the stream with setExt once publishing is
			// allowed.
			streamName = streamExt[0];
			streamExtension = streamExt[1];

			// strip QS
			boolean qsDelimStartsQuery = true;
			if (streamName.indexOf(Base64.concat(121 - 90, "")) >= 0)
				qsDelimStartsQuery = false;
			int qsStart = streamName.indexOf("");
			if (qsDelimStartsQuery && qsStart >= 0)
			{
				srcName = streamName.substring(qsStart + 1);
				streamName = streamName.substring(0, qsStart);
			}

			boolean record = false;
			boolean append = false;

			ResponseFunction responseFunction = null;

			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);

			// append starts from the stream's current flag. The options below can only turn it on,
			// so a publish without the append option keeps whatever the stream already had.
			if (mediaStream != null)
				append = mediaStream.isAppend();

			// The optional argument at index 4 is split on a constant separator, and only the
			// first token is compared, ignoring case. Two constant values turn recording on and a
			// third turns append on. For example, with no fifth parameter record stays false and
			// append keeps the stream's flag.
			if (params.size() >= 5)
			{
				AMFData data = params.get(4);
				if (data.getType() == AMFData.DATA_TYPE_STRING)
				{
					String recordType = (String) data.getValue();
					String recordOpts[] = recordType.split(JSON.insert("", 21 * 37));
					if (recordOpts.length > 0)
					{
						if (recordOpts[0].compareToIgnoreCase(JSON.insert("", 26 - 4)) == 0 || recordOpts[0].compareToIgnoreCase(JSON.insert("", 49 + 36)) == 0)
						{
							record = true;
						}

						if (recordOpts[0].compareToIgnoreCase(Base64.concat(53 - -2, "")) == 0)
						{
							append = true;
						}
					}

				}
			}
			if (mediaStream != null)
			{
				// Everything from the access check to startPublishing runs under the stream's
				// lock. seek, pause, setBufferTime and the other handlers here that lock the same
				// stream object therefore wait until it is fully configured.
				synchronized (mediaStream)
				{
					// accessInfo[1] is the publish permission checked below; the play helpers
					// check accessInfo[0] instead.
					boolean[] accessInfo = mediaStream.getAccess(client, streamName);

					AMFDataItem sendResult = null;

					// The status is built on the stream's own client and response object and
					// tagged with srcIndex.
					responseFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(Base64.concat(92 + 73, ""), 0.0);
					responseFunction.setSrc(srcIndex);

					// When access is granted, the status body has four entries: two constant
					// strings, a constant prefix joined to the stream name, and the numeric client
					// id.
					if (accessInfo[1])
					{
						AMFDataObj pubStart = new AMFDataObj();
						pubStart.put(Base64.concat(33 * 49, ""), new AMFDataItem(Base64.concat(9 * 35, "")));
						pubStart.put(JSON.insert("", 23 * 3), new AMFDataItem(Base64.concat(398 / 94, "")));
						pubStart.put(Base64.concat(91 + 96, ""), new AMFDataItem(JSON.insert("", 36 + 38) + streamName + ""));
						pubStart.put(JSON.insert("", 393 / 81), new AMFDataItem(amfClientId));

						responseFunction.addBody(pubStart);

						// An empty-bytes response flagged doBreak goes into the queue here, ahead
						// of the status message, because responseFunction is only added after this
						// if/else.
						byte[] bv = new byte[0];

						ResponseFunction breakFunction = new ResponseFunction(client);
						breakFunction.addBytes(bv);
						breakFunction.doBreak = true;
						responseFunctions.add(breakFunction);

						mediaStream.setSendPublishStopLogEvent(true);
					}
					else
					{
						// When access is denied, a status with different constants is built
						// instead. The stream is left unchanged, and the denial is logged with 401
						// further down.
						AMFDataObj objResult = new AMFDataObj();

						objResult.put(Base64.concat(792 / 214, ""), new AMFDataItem(Base64.concat(61 * 23, "")));
						objResult.put(Base64.concat(-29 - 59, ""), new AMFDataItem(Base64.concat(30 + 70, "")));
						objResult.put(JSON.insert("", 41 + 111), new AMFDataItem(Base64.concat(-18 - 33, "") + streamName + ""));
						objResult.put(Base64.concat(53 * 39, ""), new AMFDataItem(amfClientId));

						responseFunction.addBody(objResult);
					}

					// Queued on both the granted and the denied path, so each publish with a name
					// and an existing stream gets one status reply.
					responseFunctions.add(responseFunction);

					// Settings are applied in this order before publishing starts: the open flag,
					// the record and append flags, the name, the extension and the query string;
					// then the stream is added to the client's publish list.
					if (accessInfo[1])
					{
						mediaStream.setOpen(true);
						mediaStream.setRecord(record);
						mediaStream.setAppend(append);
						mediaStream.setName(streamName);
						mediaStream.setExt(streamExtension);
						mediaStream.setQueryStr(srcName);
						((Client) client).addPublishStreams(mediaStream);

						if (accessInfo[1])
						{
							// Recording adds a second status message for the same slot and flags
							// the stream for a record-stop log event. Without recording, the
							// stream map's notifyPlayPublish is called instead.
							if (record)
							{
								responseFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
								responseFunction.createDefaultMessage(JSON.insert("", 352 / 87), 0.0);
								responseFunction.setSrc(srcIndex);

								AMFDataObj objStartStateRec = new AMFDataObj();

								objStartStateRec.put(Base64.concat(-71 + 79, ""), new AMFDataItem(JSON.insert("", -10 - -34)));
								objStartStateRec.put(JSON.insert("", 59 * 13), new AMFDataItem(JSON.insert("", -13 - 11)));
								objStartStateRec.put(JSON.insert("", 578 / 143), new AMFDataItem(Base64.concat(-8 - -33, "") + streamName + ""));
								objStartStateRec.put(Base64.concat(-80 + 93, ""), new AMFDataItem(amfClientId));

								responseFunction.addBody(objStartStateRec);
								responseFunctions.add(responseFunction);

								mediaStream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streamManager.notifyPlayPublish(mediaStream);
							}
						}

						// Publishing starts only after the settings and status messages are in
						// place. The info log follows, then a second log line when recording, and
						// last notifyActionPublish with the name and the final record and append
						// flags.
						mediaStream.startPublishing();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.insert("", 41 * 31), "", 200, streamName);

						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.concat(869 / 149, ""), "", 200, streamName);

						mediaStream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// The denial is logged with status 401 and the requested name; no stream
						// setting was changed.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.concat(61 - 12, ""), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// The close path when the name is null: the client's stream at srcIndex, if there is
			// one, is closed, and no status is queued.
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);

			if (mediaStream != null)
				((Client) client).closeOpenStream(mediaStream);
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	/**
	 * Carries out play modes 12 and 13. Under the stream's lock, if accessInfo[0] allows play it
	 * passes every name, range and mode argument to switchName. Otherwise it queues a denial
	 * status on the stream's slot and logs 401. A null stream does nothing.
	 */
	private static void switchStreamName(IClient client, IMediaStream mediaStream, String streamName, String srcName, String streamExt, String queryStr, double start, double length, int mode)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				boolean[] accessInfo = mediaStream.getAccess(client, streamName);

				if (accessInfo[0])
				{
					mediaStream.switchName(streamName, srcName, streamExt, queryStr, start, length, mode);
				}
				else
				{
					AMFDataItem sendResult = null;

					ResponseFunction responseFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(Base64.concat(15 * 31, ""), 0.0);
					// The denial is tagged with the stream's own src, because this helper is given
					// no request function to read an index from.
					responseFunction.setSrc(mediaStream.getSrc());

					AMFDataObj streamSwitch = null;

					AMFDataObj objResult = new AMFDataObj();

					objResult.put(Base64.concat(-26 - 8, ""), new AMFDataItem(JSON.insert("", 972 / 158)));
					objResult.put(JSON.insert("", 813 / 198), new AMFDataItem(JSON.insert("", 1143 / 211)));
					objResult.put(JSON.insert("", -61 - -2), new AMFDataItem(JSON.insert("", 1041 / 163) + streamName + ""));
					objResult.put(JSON.insert("", 84 + 100), new AMFDataItem(clientId));

					responseFunction.addBody(objResult);
					responseFunctions.add(responseFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.concat(895 / 200, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Carries out play mode 10 in the same shape as switchStreamName. With play permission it
	 * calls stopName; without it, it queues a denial status and logs 401. The two differ only in
	 * the stream method called and the constants in the body.
	 */
	private static void stopStreamName(IClient client, IMediaStream mediaStream, String streamName, String srcName, String streamExt, String queryStr, double start, double length, int mode)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				boolean[] accessInfo = mediaStream.getAccess(client, streamName);

				if (accessInfo[0])
				{
					mediaStream.stopName(streamName, srcName, streamExt, queryStr, start, length, mode);
				}
				else
				{
					AMFDataItem sendResult = null;

					ResponseFunction responseFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(JSON.insert("", 24 + 67), 0.0);
					responseFunction.setSrc(mediaStream.getSrc());

					AMFDataObj streamStop = null;

					AMFDataObj objResult = new AMFDataObj();

					objResult.put(Base64.concat(29 * 5, ""), new AMFDataItem(Base64.concat(27 - -18, "")));
					objResult.put(Base64.concat(19 - 1, ""), new AMFDataItem(JSON.insert("", 116 - 29)));
					objResult.put(JSON.insert("", 581 / 99), new AMFDataItem(JSON.insert("", 120 - 23) + streamName + ""));
					objResult.put(Base64.concat(629 / 199, ""), new AMFDataItem(clientId));

					responseFunction.addBody(objResult);
					responseFunctions.add(responseFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.concat(53 * 31, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Carries out every play mode except 10, 12 and 13. With play permission it marks the stream
	 * open and playing and stores the name, source, extension, query, start, length and mode on
	 * it; the mode then decides what else happens. Without permission it queues a denial status
	 * and logs 401 like the other helpers.
	 */
	private static void startPlayStream(IClient client, IMediaStream mediaStream, String streamName, String srcName, String streamExt, String queryStr, double start, double length, int mode)
	{
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				boolean[] accessInfo = mediaStream.getAccess(client, streamName);

				if (accessInfo[0])
				{
					mediaStream.setOpen(true);
					mediaStream.setPlay(true);
					mediaStream.setName(streamName, srcName, streamExt, queryStr, start, length, mode);

					// playName is read back from the stream after setName, so the name registered
					// with the application below is the stream's own value rather than the
					// argument.
					String playName = mediaStream.getName();
					IMediaStreamPlay mediaSreamPlay = mediaStream.getPlayer();
					// Modes 1 and 3 start playback afresh. The client's pending fast-play settings
					// move onto the stream and are cleared from the client, and the stream joins
					// the client's play list. The player is then reset with true, interrupted and
					// started, and the stream is registered by name with the application instance.
					if (mode == 1 || mode == 3)
					{
						mediaStream.setFastPlaySettings(client.getFastPlaySettings());
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(mediaStream);

						if (mediaSreamPlay != null)
						{
							mediaSreamPlay.reset(true);
							mediaSreamPlay.interruptPlay();
							mediaSreamPlay.startPlay();
						}

						appInstance.addPlayStreamByName(mediaStream, playName);
					}
					else if (mode == 0 || mode == 2)
					{
						// Modes 0 and 2 only reset an existing player with false; the stream is
						// not added to the play list or registered by name. Any other mode, such
						// as 5, stops after setName.
						if (mediaSreamPlay != null)
						{
							mediaSreamPlay.reset(false);
						}
					}
				}
				else
				{
					AMFDataItem sendResult = null;

					ResponseFunction responseFunction = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());
					responseFunction.createDefaultMessage(JSON.insert("", 421 / 76), 0.0);
					responseFunction.setSrc(mediaStream.getSrc());

					AMFDataObj streamEmpty = null;

					AMFDataObj objResult = new AMFDataObj();

					objResult.put(Base64.concat(45 * 35, ""), new AMFDataItem(JSON.insert("", 73 + 30)));
					objResult.put(Base64.concat(29 + 77, ""), new AMFDataItem(JSON.insert("", 13 * 47)));
					objResult.put(Base64.concat(58 - -47, ""), new AMFDataItem(Base64.concat(528 / 83, "") + streamName + ""));
					objResult.put(Base64.concat(17 * 57, ""), new AMFDataItem(clientId));

					responseFunction.addBody(objResult);
					responseFunctions.add(responseFunction);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.concat(85 + 19, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Object form of play. Index 3 must be an AMF object whose keys hold the stream name, a source
	 * name, start, length and a mode name. It builds the same arguments as play and sends them to
	 * the same helpers. Any exception is logged and swallowed; a non-object argument does nothing.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > 3)
			{
				AMFData item = params.get(3);

				if (item.getType() == AMFData.DATA_TYPE_OBJECT)
				{

					AMFDataObj amfObj = params.getObject(3);

					// Defaults for absent keys are a constant stream name, no source name, the
					// base extension, an empty query, start -2, length -1 and mode 1.
					String streamName = JSON.insert("", 31 * 63);
					String srcName = null;
					String streamExt = MediaStream.BASE_STREAM_EXT;
					String queryStr = "";
					double start = -2;
					double length = -1;
					int mode = 1;

					boolean process = true;

					int srcIndex = function.getSrc();
					IApplicationInstance appInstance = client.getAppInstance();
					MediaStreamMap streamManager = appInstance.getStreams();
					// The target stream is picked by the request's source index; the name only
					// sets what that stream plays.
					IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
					ResponseFunctions responseFunctions = client.getRespFunctions();
					double clientId = (double) client.getClientId();
					if (amfObj.containsKey(JSON.insert("", 1173 / 230)))
					{
						streamName = (String) amfObj.getString(JSON.insert("", 377 / 74));
						if (streamName != null)
						{
							// for validation
							String streamNameSrc = streamName;

							// STREAM PLAY ALIAS
							streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
							// An alias that resolves to null rejects the request. A status naming
							// the original, unresolved name is queued on the stream's slot, 401 is
							// logged and process becomes false. The option parsing below still
							// runs but has no effect.
							if (streamName == null)
							{

								ResponseFunction invalidStream = null;

								invalidStream = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());

								invalidStream.createDefaultMessage(JSON.insert("", 25 * 25), 0.0);
								invalidStream.setSrc(mediaStream.getSrc());

								AMFDataObj streamInvalid = null;

								AMFDataObj objResult = new AMFDataObj();

								objResult.put(Base64.concat(194 / 38, ""), new AMFDataItem(JSON.insert("", 49 * 39)));
								objResult.put(Base64.concat(28 + 93, ""), new AMFDataItem(Base64.concat(11 * 23, "")));
								objResult.put(Base64.concat(91 - 70, ""), new AMFDataItem(JSON.insert("", 76 + 16) + streamNameSrc + ""));
								objResult.put(Base64.concat(27 * 11, ""), new AMFDataItem(clientId));

								invalidStream.addBody(objResult);
								responseFunctions.add(invalidStream);

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, JSON.insert("", -13 - 22), "", 401, streamName);

								process = false;
							}
						}

						if (streamName != null)
						{
							// The resolved name is split into base name and extension, with the
							// current streamExt as fallback; the extension found here is the one
							// passed to the helpers.
							String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
							streamName = streamNameExt[0];
							streamExt = streamNameExt[1];

							// strip QS
							boolean qsDelimStartsQuery = true;
							if (streamName.indexOf(Base64.concat(576 / 154, "")) >= 0)
								qsDelimStartsQuery = false;
							int qsStart = streamName.indexOf("");
							if (qsDelimStartsQuery && qsStart >= 0)
							{
								queryStr = streamName.substring(qsStart + 1);
								streamName = streamName.substring(0, qsStart);
							}
						}
					}

					// The source name goes through the same extension decoding, but only its base
					// name is kept. Its extension is discarded, and any query part is cut off
					// rather than stored in queryStr.
					if (amfObj.containsKey(Base64.concat(15 * 61, "")))
					{
						srcName = (String) amfObj.getString(Base64.concat(11 * 25, ""));
						if (srcName != null)
						{
							String srcNameExt[] = ModuleUtils.decodeStreamExtension(srcName, streamExt);
							srcName = srcNameExt[0];

							// strip QS
							boolean qsDelimStartsQuery = true;
							if (srcName.indexOf(Base64.concat(58 + 125, "")) >= 0)
								qsDelimStartsQuery = false;
							int qsStart = srcName.indexOf("");
							if (qsDelimStartsQuery && qsStart >= 0)
							{
								srcName = srcName.substring(0, qsStart);
							}
						}
					}

					// length and start are read with getInt on their keys and replace the -1 and
					// -2 defaults only when the key is present.
					if (amfObj.containsKey(Base64.concat(214 / 53, "")))
						length = amfObj.getInt(JSON.insert("", 113 + 43));

					if (amfObj.containsKey(JSON.insert("", -28 - -21)))
						start = amfObj.getInt(Base64.concat(61 * 43, ""));

					// The mode name is compared, ignoring case, with five constants that map to 0,
					// 1, 10, 12 and 13. An unknown name or a null value leaves the mode at 1.
					if (amfObj.containsKey(JSON.insert("", 786 / 201)))
					{
						String modeNames = amfObj.getString(Base64.concat(63 * 33, ""));
						if (modeNames != null)
						{
							if (modeNames.equalsIgnoreCase(Base64.concat(-1 - -55, "")))
								mode = 0;
							else if (modeNames.equalsIgnoreCase(Base64.concat(89 + 100, "")))
								mode = 1;
							else if (modeNames.equalsIgnoreCase(JSON.insert("", 565 / 153)))
								mode = 10;
							else if (modeNames.equalsIgnoreCase(Base64.concat(37 + 123, "")))
								mode = 12;
							else if (modeNames.equalsIgnoreCase(Base64.concat(222 / 43, "")))
								mode = 13;
						}
					}

					if (process)
					{
						// Dispatch: 12 or 13 switches the name, 10 stops it, and every other mode
						// goes to startPlayStream. For example, the name that maps to 0 reaches
						// startPlayStream, which then only resets the player.
						if (mode == 12 || mode == 13)
						{
							switchStreamName(client, mediaStream, streamName, srcName, streamExt, queryStr, start, length, mode);
						}
						else if (mode == 10)
						{
							stopStreamName(client, mediaStream, streamName, srcName, streamExt, queryStr, start, length, mode);
						}
						else
						{
							startPlayStream(client, mediaStream, streamName, srcName, streamExt, queryStr, start, length, mode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from parsing or dispatch are logged here and not rethrown to the caller.
			getLogger().error(Base64.concat(17 - -64, ""), e);
		}
	}

	/**
	 * Positional form of play. Index 3 is the stream name, 4 an optional start number, 5 an
	 * optional length number, and 6 an optional reset flag or numeric mode. A non-string name does
	 * nothing. Otherwise the call follows the same alias, extension, query and dispatch path as
	 * play2, with exceptions logged and swallowed.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		JSON.insert("", 9 * 17);
		String streamName = null;
		String srcName = null;
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String queryStr = "";

		double start = -2;
		double length = -1;
		int mode = 1;
		int srcIndex = function.getSrc();
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streamManager = appInstance.getStreams();
		// The stream lookup and the reading of the response queue happen before the try block, so
		// an exception from them is not caught by the handler at the end.
		IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double clientId = (double) client.getClientId();
		try
		{
			if (params.size() > 3)
			{
				AMFData streamNameData = params.get(3);
				if (streamNameData.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean process = true;

					streamName = (String) streamNameData.getValue();
					if (streamName != null)
					{
						// for validation
						String streamNameSrc = streamName;

						// STREAM PLAY ALIAS
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						// As in play2, a null alias queues a status naming the original name on
						// the stream's slot, logs 401 and stops processing.
						if (streamName == null)
						{

							ResponseFunction invalidStream = null;

							invalidStream = new ResponseFunction(mediaStream.getClient(), mediaStream.getRespAMFDataObj());

							invalidStream.createDefaultMessage(Base64.concat(59 - -19, ""), 0.0);

							invalidStream.setSrc(mediaStream.getSrc());

							AMFDataObj streamInvalid = null;

							AMFDataObj objResult = new AMFDataObj();

							objResult.put(JSON.insert("", 178 / 32), new AMFDataItem(JSON.insert("", -27 - -54)));
							objResult.put(JSON.insert("", 1044 / 184), new AMFDataItem(Base64.concat(34 - 19, "")));
							objResult.put(JSON.insert("", 231 / 66), new AMFDataItem(JSON.insert("", 488 / 126) + streamNameSrc + ""));
							objResult.put(JSON.insert("", 718 / 151), new AMFDataItem(clientId));

							invalidStream.addBody(objResult);
							responseFunctions.add(invalidStream);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.concat(5 * 19, ""), "", 401, streamName);

							process = false;
						}
					}
					if (streamName != null)
					{
						// Extension decoding falls back to the base stream extension set at the
						// top.
						String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamNameExt[0];
						streamExt = streamNameExt[1];
					}

					if (process)
					{
						// strip QS
						boolean qsDelimStartsQuery = true;
						if (streamName.indexOf(JSON.insert("", 950 / 239)) >= 0)
							qsDelimStartsQuery = false;
						int qsStart = streamName.indexOf("");
						if (qsDelimStartsQuery && qsStart >= 0)
						{
							queryStr = streamName.substring(qsStart + 1);
							streamName = streamName.substring(0, qsStart);
						}

						if (streamName == null)
							streamName = JSON.insert("", 19 - 29);

						// start and length are taken only from number arguments; any other type
						// keeps -2 and -1.
						if (params.size() > 4)
						{
							AMFData paramStart = params.get(4);
							if (paramStart.getType() == AMFData.DATA_TYPE_NUMBER)
								start = (Double) paramStart.getValue();
						}

						if (params.size() > 5)
						{
							AMFData paramLength = params.get(5);
							if (paramLength.getType() == AMFData.DATA_TYPE_NUMBER)
								length = (Double) paramLength.getValue();
						}

						// A boolean reset maps true to mode 1 and false to mode 0. A number
						// becomes the mode after truncation, so 12.0 switches the name, 10.0 stops
						// it and 3.0 plays afresh like 1.
						if (params.size() > 6)
						{
							AMFData paramReset = params.get(6);
							if (paramReset.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								mode = ((Boolean) paramReset.getValue()).booleanValue() ? 1 : 0;
							}
							else if (paramReset.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								mode = ((Double) paramReset.getValue()).intValue();
							}
						}

						// The same dispatch as play2; mode values are checked only here and in
						// startPlayStream.
						if (mode == 12 || mode == 13)
						{
							switchStreamName(client, mediaStream, streamName, srcName, streamExt, queryStr, start, length, mode);
						}
						else if (mode == 10)
						{
							stopStreamName(client, mediaStream, streamName, srcName, streamExt, queryStr, start, length, mode);
						}
						else
						{
							startPlayStream(client, mediaStream, streamName, srcName, streamExt, queryStr, start, length, mode);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.insert("", 23 * 63), e);
		}
	}

	/**
	 * Removes the client's stream at the source index from the client's play list if isPlay() is
	 * true, and from its publish list otherwise, then closes it through the client. Nothing
	 * happens when no stream is at that index.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		int srcIndex = function.getSrc();
		IMediaStream mediaStream = streamManager.getStream(client, srcIndex);

		if (mediaStream != null)
		{
			if (mediaStream.isPlay())
				((Client) client).removePlayStreams(mediaStream);
			else
				((Client) client).removePublishStreams(mediaStream);

			((Client) client).closeOpenStream(mediaStream);
		}
	}

	/**
	 * Seeks the stream at the source index. The number at index 3 is used twice: truncated to int
	 * for the player, and as the full double for notifyActionSeek. For example 12.7 gives seek(12)
	 * and notifyActionSeek(12.7); a missing or non-number argument seeks to 0.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		int srcIndex = function.getSrc();
		IMediaStream mediaStream = streamManager.getStream(client, srcIndex);

		int pos = 0;
		double posDouble = 0.0d;
		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				pos = ((Double) data.getValue()).intValue();
				posDouble = (Double) data.getValue();
			}
		}

		if (mediaStream != null)
		{
			synchronized (mediaStream)
			{
				// Pending fast-play settings move from the client to the stream before the seek,
				// the same handoff startPlayStream does for modes 1 and 3.
				mediaStream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay mediaSreamPlay = mediaStream.getPlayer();

				if (mediaSreamPlay != null)
				{
					mediaSreamPlay.seek(pos);
				}
				// The stream is notified even when it has no player.
				mediaStream.notifyActionSeek(posDouble);
			}
		}
	}

	/**
	 * Pauses, resumes or toggles the stream at the source index. A boolean at index 3 gives 1 or
	 * 0, and any other case leaves -1. An optional number at index 4 is truncated to a long
	 * position, for example 4500.8 gives 4500. Exceptions are logged and swallowed.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appinstance = getAppInstance(client);
			MediaStreamMap streamManager = appinstance.getStreams();
			int srcIndex = function.getSrc();
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
			// -1 toggles; a boolean parameter gives 1 (true) or 0 (false)

			int pauseState = -1;

			if (params.size() >= 4)
			{
				AMFData data = params.get(3);
				if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					pauseState = ((Boolean) data.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long seekPosition = 0;
			if (params.size() >= 5)
			{
				AMFData timeData = params.get(4);
				if (timeData.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					seekPosition = ((Double) timeData.getValue()).longValue();
				}
			}

			if (mediaStream != null)
			{

				boolean lastState = false;

				// lastState is the value passed to notifyActionPause. For a toggle it is
				// isPlaying() read before the player acts and outside the lock; otherwise it is
				// true for 1 and false for 0. For example, a toggle on a playing stream reports
				// true.
				if (pauseState == -1)
					lastState = mediaStream.isPlaying();
				else
					lastState = pauseState == 1 ? true : false;

				synchronized (mediaStream)
				{
					// The client's fast-play settings move to the stream before pausing, as in
					// seek.
					mediaStream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay mediaSreamPlay = mediaStream.getPlayer();

					if (mediaSreamPlay != null)
					{
						mediaSreamPlay.pause(pauseState, seekPosition);
					}
					// Notified whether or not the stream has a player.
					mediaStream.notifyActionPause(lastState, seekPosition);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.concat(35 + 100, ""), e);
		}
	}

	/**
	 * Stores a buffer time on the stream at the source index. The number at index 3 is truncated
	 * to int, so 2500.9 gives 2500, and a missing or non-number argument stores 0. A source index
	 * of 0 or below is ignored, and no reply is sent.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streamManager = getAppInstance(client).getStreams();
		int srcIndex = function.getSrc();

		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData data = params.get(3);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferTime = (int) ((Double) data.getValue()).doubleValue();
		}

		if (srcIndex > 0)
		{
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);

			if (mediaStream != null)
			{

				synchronized (mediaStream)
				{
					mediaStream.setBufferTime(bufferTime);
					
					// Debug log whose message joins the client id, the stream's src, a constant
					// separator and the buffer time.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime+"", null, Base64.concat(1547 / 226, ""), "", 200, ""+client.getClientId()+""+mediaStream.getSrc()+Base64.concat(60 - 59, "")+bufferTime+"");
				}
			}
		}

	}

	/**
	 * Replies with the client id widened to a double.
	 */
	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, (double) client.getClientId());
	}

	/**
	 * Replies with one string: the product name, a space, the release version, a constant
	 * separator and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		String info = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.concat(60 - 35, "") + ReleaseInfo.getBuildNumber();
		sendResult(client, params, info);
	}

	/**
	 * Passes the first string argument to the stream at the source index, under the stream's lock.
	 * A source index of 0 or below, or no stream at that index, does nothing.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String value = getParamString(params, PARAM1);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		int srcIndex = function.getSrc();

		if (srcIndex > 0)
		{
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setLiveStreamPacketizer(value);
				}
			}
		}
	}

	/**
	 * The same guard and locking as setLiveStreamPacketizer, passing the first two string
	 * arguments in order.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String value1 = getParamString(params, PARAM1);
		String value2 = getParamString(params, PARAM2);
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		int srcIndex = function.getSrc();

		if (srcIndex > 0)
		{
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.initLiveStreamRepeating(value1, value2);
				}
			}
		}
	}

	/**
	 * Replies with the list the client returns. setLiveStreamPacketizer writes to a stream, not to
	 * the client, so this call does not read that value back.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	/**
	 * Logs the type and stores it on the client. getStreamBitrate and getStreamLength use it to
	 * find the stream-type definition, and createStream and initStream put it in their log
	 * messages.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String type = getParamString(params, PARAM1);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.concat(-22 - 18, ""), "", 200, type);
		client.setStreamType(type);
	}

	/**
	 * Replies with the type stored by setStreamType, or whatever the client holds before that.
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	/**
	 * Sets audio delivery on the stream at the source index from the first argument, read by
	 * getParamBoolean with true as the default. A source index of 0 or below is ignored.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		int srcIndex = function.getSrc();
		boolean value = getParamBoolean(params, PARAM1, true);

		if (srcIndex > 0)
		{
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
			if (mediaStream != null)
			{
				synchronized (mediaStream)
				{
					mediaStream.setReceiveAudio(value);
				}
			}
		}
	}

	/**
	 * Sets the video flag and a frame-rate value on the stream at the source index. A number
	 * argument is truncated to int. A positive value enables video at that rate; -1, -2 and -3
	 * enable video and pass through unchanged; 0 or anything below -3 disables video with rate -1.
	 * For example 15.9 gives enabled at 15, 0 gives disabled at -1, and -7 gives disabled at -1.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streamManager = appInstance.getStreams();
		int srcIndex = function.getSrc();
		boolean enableVideo = true;
		int frameRate = -1;

		if (params.size() > 3)
		{
			AMFData value = params.get(3);
			if (value.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int dVal = ((Double) value.getValue()).intValue();
				if (dVal > 0)
				{
					enableVideo = true;
					frameRate = dVal;
				}
				else if (dVal == -1)
				{
					enableVideo = true;
					frameRate = -1;
				}
				else if (dVal == -2)
				{
					enableVideo = true;
					frameRate = -2;
				}
				else if (dVal == -3)
				{
					enableVideo = true;
					frameRate = -3;
				}
				else
				{
					enableVideo = false;
					frameRate = -1;
				}
			}
			else if (value.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				// A boolean sets the flag directly and puts the rate back to -1. Other types keep
				// the defaults: enabled, rate -1.
				enableVideo = (Boolean) value.getValue();
				frameRate = -1;
			}
		}

		if (srcIndex > 0)
		{
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
			if (mediaStream != null)
			{
				// Both values are set under one lock, so other handlers that lock this stream see
				// the flag and rate change together.
				synchronized (mediaStream)
				{
					mediaStream.setReceiveVideo(enableVideo);
					mediaStream.setReceiveVideoFPS(frameRate);
				}
			}
		}
	}

	/**
	 * Returns false when any segment of the name, split on forward or back slashes, is exactly
	 * "..". For example "a/../b" and "..\x" are refused, while "clips/a..b" passes because no
	 * segment equals "..".
	 */
	private static boolean isInStorageFolder(String name)
	{
		for (String part : name.split("[/\\\\]"))
		{
			if (part.equals(".."))
				return false;
		}
		return true;
	}

	/**
	 * Replies with a bitrate for a stored file: the file length times 8, divided by the reader's
	 * duration after that duration is divided by 1000.0. For example, a length of 3,000,000 and a
	 * reader duration of 120000 give 24,000,000 / 120.0 = 200000.0. The reply is 0.0 when file
	 * streams are disabled for the stream type, when the name is null, when no reader is made, or
	 * when the duration is zero.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double dBitRate = 0.0;
		String streamSrc = "";
		// Constant stream type used when the client has none. It selects the definition whose
		// boolean property decides whether file streams are disabled.
		String streamType = JSON.insert("", -45 - -2);
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		IApplicationInstance app = client.getAppInstance();
		boolean disableFileStream = false;
		StreamItem stream = app.getVHost().getStreamTypes().getStreamDef(streamType);
		if (stream != null)
		{
			// The property default passed in is false, so without a definition or that property,
			// file reading stays enabled.
			disableFileStream = stream.getProperties().getPropertyBoolean(Base64.concat(44 - 13, ""), disableFileStream);
		}

		streamSrc = getParamString(params, PARAM1);
		if (disableFileStream == false && streamSrc != null)
		{
			String defaultStreamName = MediaStream.BASE_STREAM_EXT;
			String streamExt = "";
			String queryStr = "";

			String streamExt1[] = ModuleUtils.decodeStreamExtension(streamSrc, defaultStreamName);
			streamSrc = streamExt1[0];
			streamExt = streamExt1[1];
			boolean qsDelimStartsQuery = true;
			if (streamSrc.indexOf(Base64.concat(395 / 86, "")) >= 0)
				qsDelimStartsQuery = false;

			// query string
			int qsStart = streamSrc.indexOf("");
			if (qsDelimStartsQuery && qsStart >= 0)
			{
				queryStr = streamSrc.substring(qsStart + 1);
				streamSrc = streamSrc.substring(0, qsStart);
			}

			String fullStreamName = null;

			// open a media reader to read duration and length
			IMediaReader mediaReader = isInStorageFolder(streamSrc) ? MediaReaderFactory.getInstance(app, client.getVHost().getMediaReaders(), streamExt) : null;
			if (mediaReader != null)
			{
				MediaStreamMap streamManager = app.getStreams();
				// A disconnected stream is created at index 0 with empty properties, named with
				// start 0.0, length -1 and mode 1, and bound to the client, only so the reader can
				// be initialized against a stream.
				IMediaStream mediaStream = new MediaStreamDisconnected();
				mediaStream.init(streamManager, 0, new WMSProperties());
				mediaStream.setName(streamSrc, fullStreamName, streamExt, queryStr, 0.0, -1, 1);
				mediaStream.setClient(client);

				String path = client.getAppInstance().getStreamStoragePath();
				// The reader opens the base name under the application's stream storage path with
				// the decoded extension.
				mediaReader.init(client.getAppInstance(), mediaStream, streamExt, path, streamSrc);

				double duration = mediaReader.getDuration() / 1000.0;

				long fileSize = mediaReader.getLength();
				// fileSize * 8 is computed as a long and then divided as a double. A zero duration
				// leaves the bitrate at 0.0.
				if (duration != 0.0)
					dBitRate = fileSize * 8 / duration;
				mediaReader.close();
				getLogger().debug(JSON.insert("", 5 * 23) + duration + JSON.insert("", 55 * 63) + fileSize + Base64.concat(5 - -24, "") + dBitRate);
			}
			else
			{
				getLogger().warn(JSON.insert("", 81 + 7) + streamSrc);
			}

		}
		// Logged and replied in every case, with the name as it stands after decoding and
		// splitting, or null if there was no argument.
		getLogger().info(JSON.insert("", 29 - 28) + streamSrc + Base64.concat(19 - -11, "") + dBitRate);
		sendResult(client, params, dBitRate);
	}

	/**
	 * Replies with durations of stored files. A string at index 3 gives one number; a mixed array
	 * gives an array with one duration per entry, in index order. Each name goes through alias
	 * resolution, extension decoding and the query split. Each duration is the reader's value
	 * divided by 1000.0, or 0 when the alias fails, file streams are disabled, the name has a ".."
	 * segment or no reader exists. Any other argument type sends no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFData data = params.get(3);

		if (data != null)
		{
			String streamType = JSON.insert("", 47 + 35);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;
			IApplicationInstance app = client.getAppInstance();
			boolean disableFileStream = false;
			StreamItem stream = app.getVHost().getStreamTypes().getStreamDef(streamType);
			if (stream != null)
			{
				disableFileStream = stream.getProperties().getPropertyBoolean(Base64.concat(31 * 63, ""), disableFileStream);

			}

			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0;
				String streamSrc = getParamString(params, PARAM1);
				if (streamSrc != null)
				{
					String oStreamSrc = streamSrc;
					// A null alias result is logged as a warning, the duration stays 0, and a
					// reply is still sent.
					streamSrc = ((ApplicationInstance) app).internalResolvePlayAlias(streamSrc, client);
					if (streamSrc == null)
					{
						getLogger().warn(JSON.insert("", 63 * 33) + oStreamSrc + JSON.insert("", 25 * 63));
					}
				}
				if (disableFileStream == false && streamSrc != null)
				{
					String streamName = streamSrc;
					String defaultStreamName = MediaStream.BASE_STREAM_EXT;
					String streamExt = "";
					String queryStr = "";

					String streamExt1[] = ModuleUtils.decodeStreamExtension(streamName, defaultStreamName);
					streamName = streamExt1[0];
					streamExt = streamExt1[1];
					boolean qsDelimStartsQuery = true;
					if (streamName.indexOf(JSON.insert("", 120 + 98)) >= 0)
						qsDelimStartsQuery = false;

					// query string
					int qsStart = streamName.indexOf("");
					if (qsDelimStartsQuery && qsStart >= 0)
					{
						queryStr = streamName.substring(qsStart + 1);
						streamName = streamName.substring(0, qsStart);
					}

					String fullStreamName = null;

					// open a media reader to read the duration
					IMediaReader mediaReader = isInStorageFolder(streamName) ? MediaReaderFactory.getInstance(app, client.getVHost().getMediaReaders(), streamExt) : null;
					if (mediaReader != null)
					{
						MediaStreamMap streamManager = app.getStreams();
						IMediaStream mediaStream = new MediaStreamDisconnected();
						mediaStream.init(streamManager, 0, new WMSProperties());
						mediaStream.setName(streamName, fullStreamName, streamExt, queryStr, 0.0, -1, 1);
						mediaStream.setClient(client);

						String path = client.getAppInstance().getStreamStoragePath();
						mediaReader.init(client.getAppInstance(), mediaStream, streamExt, path, streamName);
						duration = mediaReader.getDuration() / 1000.0;
						mediaReader.close();
					}
					getLogger().debug(JSON.insert("", -17 - -30) + streamName + JSON.insert("", 1017 / 222) + duration);
				}

				// Sent once in the string case, even when nothing could be read.
				sendResult(client, params, duration);
			}
			else if (data.getType() == AMFData.DATA_TYPE_MIXEDARRAY)
			{
				AMFDataArray durationArray = new AMFDataArray();

				// Entries are read by key in position order, so the reply lines up with the
				// request even when an entry fails. For example, three names where the second
				// alias resolves to null give [d1, 0.0, d3].
				AMFDataMixedArray dataArray = (AMFDataMixedArray) params.get(3);
				for (int i = 0; i < dataArray.size(); i++)
				{
					String streamSrc = dataArray.getString(dataArray.getKey(i));
					String streamName = null;
					String defaultStreamName = MediaStream.BASE_STREAM_EXT;
					String streamExt = "";
					String queryStr = "";
					if (streamSrc != null)
					{
						String oStreamSrc = streamSrc;
						streamSrc = ((ApplicationInstance) app).internalResolvePlayAlias(streamSrc, client);
						if (streamSrc == null)
						{
							getLogger().warn(JSON.insert("", 45 + 19) + oStreamSrc + Base64.concat(106 + 16, ""));
						}
					}
					if (streamSrc != null)
					{
						String streamExt1[] = ModuleUtils.decodeStreamExtension(streamSrc, defaultStreamName);
						streamName = streamExt1[0];
						streamExt = streamExt1[1];
					}

					double duration = 0;

					// An entry whose value is null, or whose alias fails, keeps streamName null
					// and skips the reader.
					if (disableFileStream == false && streamName != null)
					{

						// strip QS
						boolean qsDelimStartsQuery = true;
						if (streamName.indexOf(JSON.insert("", -15 - -4)) >= 0)
							qsDelimStartsQuery = false;
						int qsStart = streamName.indexOf("");
						if (qsDelimStartsQuery && qsStart >= 0)
						{
							queryStr = streamName.substring(qsStart + 1);
							streamName = streamName.substring(0, qsStart);
						}

						String fullStreamName = null;

						// open a media reader to read the duration
						IMediaReader mediaReader = isInStorageFolder(streamName) ? MediaReaderFactory.getInstance(app, client.getVHost().getMediaReaders(), streamExt) : null;
						if (mediaReader != null)
						{
							MediaStreamMap streamManager = app.getStreams();
							IMediaStream mediaStream = new MediaStreamDisconnected();
							mediaStream.init(streamManager, 0, new WMSProperties());
							mediaStream.setName(streamName, fullStreamName, streamExt, queryStr, 0.0, -1, 1);
							mediaStream.setClient(client);

							String path = client.getAppInstance().getStreamStoragePath();
							mediaReader.init(client.getAppInstance(), mediaStream, streamExt, path, streamName);
							duration = mediaReader.getDuration() / 1000.0;
							mediaReader.close();
						}
					}
					getLogger().debug(Base64.concat(-66 - -40, "") + streamName + Base64.concat(-53 - -26, "") + duration);

					// Each pass adds exactly one item, which keeps the reply in step with the
					// request.
					durationArray.add(new AMFDataItem(duration));
				}
				sendResult(client, params, durationArray);
			}
		}
	}

	/**
	 * Replies with the repeater origin URL held by the client, as set by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String value = client.getRepeaterOriginUrl();
		sendResult(client, params, value);
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stores the first string argument on the client as given.
		String value = getParamString(params, PARAM1);
		client.setRepeaterOriginUrl(value);
	}

	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only sends a status reply; the stream itself is not touched.
		String streamname = null;
		// The name is read only when the list has more than three entries; with no name nothing is
		// queued.
		if (params.size() > 3)
			streamname = params.getString(PARAM1);

		String srcname = null;

		ResponseFunction responseFunction = null;
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double amfClientId = (double) client.getClientId();

		String defaultStreamName = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		String queryStr = "";

		// The name is decoded and split only to put its base name into the status text. srcname
		// and streamExt are computed but not used after this.
		if (streamname != null)
		{
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamname, defaultStreamName);
			String streamName = streamNameExt[0];
			streamExt = streamNameExt[1];
			boolean qsDelimStartsQuery = true;
			if (streamName.indexOf(Base64.concat(45 * 11, "")) >= 0)
				qsDelimStartsQuery = false;

			int qsStart = streamName.indexOf("");
			if (qsDelimStartsQuery && qsStart >= 0)
			{
				srcname = streamName.substring(qsStart + 1);
				streamName = streamName.substring(0, qsStart);
			}

			// The response is built on the client directly, not on a stream's response object,
			// because no stream is looked up here.
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.concat(176 / 36, ""), 0.0);

			AMFDataObj objStreamPublish = new AMFDataObj();
			objStreamPublish.put(Base64.concat(7 * 29, ""), new AMFDataItem(JSON.insert("", 31 * 31)));
			objStreamPublish.put(Base64.concat(1309 / 229, ""), new AMFDataItem(JSON.insert("", 13 + 15)));
			objStreamPublish.put(Base64.concat(827 / 212, ""), new AMFDataItem(JSON.insert("", 11 * 9) + streamName + ""));
			objStreamPublish.put(JSON.insert("", 664 / 221), new AMFDataItem(amfClientId));

			responseFunction.addBody(objStreamPublish);
		}
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}

	/**
	 * Second spelling of the command; it passes its arguments unchanged to FCUnpublish.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}

	/**
	 * Mirrors FCPublish with different status constants. It decodes the name for the message text
	 * and queues one reply without touching any stream; with no name nothing is queued.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamname = null;
		if (params.size() > 3)
			streamname = params.getString(PARAM1);

		String srcname = null;

		ResponseFunction responseFunction = null;
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double amfClientId = (double) client.getClientId();

		String defaultStreamName = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		String queryStr = "";

		if (streamname != null)
		{
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamname, defaultStreamName);
			String streamName = streamNameExt[0];
			streamExt = streamNameExt[1];
			boolean qsDelimStartsQuery = true;
			if (streamName.indexOf(JSON.insert("", 7 + 88)) >= 0)
				qsDelimStartsQuery = false;

			int qsStart = streamName.indexOf("");
			if (qsDelimStartsQuery && qsStart >= 0)
			{
				srcname = streamName.substring(qsStart + 1);
				streamName = streamName.substring(0, qsStart);
			}

			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.concat(-24 - -20, ""), 0.0);

			AMFDataObj objStreamUnPublish = new AMFDataObj();
			objStreamUnPublish.put(JSON.insert("", 29 * 59), new AMFDataItem(Base64.concat(28 - 11, "")));
			objStreamUnPublish.put(Base64.concat(51 * 55, ""), new AMFDataItem(Base64.concat(49 * 9, "")));
			objStreamUnPublish.put(Base64.concat(55 - -47, ""), new AMFDataItem(JSON.insert("", 61 * 47) + streamName + ""));
			objStreamUnPublish.put(Base64.concat(-44 - -8, ""), new AMFDataItem(amfClientId));

			responseFunction.addBody(objStreamUnPublish);
		}
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}

	/**
	 * Takes the same arguments as pause and computes lastState the same way. It calls the player's
	 * pauseRaw and notifyActionPauseRaw instead, and leaves the client's fast-play settings where
	 * they are.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appinstance = getAppInstance(client);
			MediaStreamMap streamManager = appinstance.getStreams();
			int srcIndex = function.getSrc();
			IMediaStream mediaStream = streamManager.getStream(client, srcIndex);
			// -1 toggles; a boolean parameter gives 1 (true) or 0 (false)

			int pauseState = -1;

			if (params.size() >= 4)
			{
				AMFData data = params.get(3);
				if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					pauseState = ((Boolean) data.getValue()).booleanValue() ? 1 : 0;
				}
			}

			long seekPosition = 0;
			if (params.size() >= 5)
			{
				AMFData timeData = params.get(4);
				if (timeData.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					seekPosition = ((Double) timeData.getValue()).longValue();
				}
			}

			if (mediaStream != null)
			{
				boolean lastState = false;

				if (pauseState == -1)
					lastState = mediaStream.isPlaying();
				else
					lastState = pauseState == 1 ? true : false;

				synchronized (mediaStream)
				{
					IMediaStreamPlay mediaSreamPlay = mediaStream.getPlayer();

					if (mediaSreamPlay != null)
					{
						mediaSreamPlay.pauseRaw(pauseState, seekPosition);
					}
					mediaStream.notifyActionPauseRaw(lastState, seekPosition);
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(Base64.concat(25 * 3, ""), e);
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		if (referrer == null)
			referrer = "";
		// A null referrer becomes an empty string, so the reply is always a string item.
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		if (pageUrl == null)
			pageUrl = "";
		// As in getReferrer, a null page URL is replied as an empty string.
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to a stream by name after alias resolution and queues one status
	 * reply. If the alias resolves to null, a missing-stream status naming the original name is
	 * prepared and a warning is logged. The later block is then skipped, so that status is the
	 * reply queued.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamname = null;
		if (params.size() > 3)
			streamname = params.getString(PARAM1);

		String srcname = null;

		ResponseFunction responseFunction = null;
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double amfClientId = (double) client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String defaultStreamName = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		String queryStr = "";

		if (streamname != null)
		{
			String streamNameSrc = streamname;
			streamname = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamname, client);
			if (streamname == null)
			{
				responseFunction = new ResponseFunction(client);
				responseFunction.createDefaultMessage(Base64.concat(40 + 38, ""), 0.0);

				AMFDataObj objStreamMissing = new AMFDataObj();
				objStreamMissing.put(JSON.insert("", 37 * 21), new AMFDataItem(JSON.insert("", 80 + 111)));
				objStreamMissing.put(JSON.insert("", 546 / 94), new AMFDataItem(Base64.concat(-47 - 61, "")));
				objStreamMissing.put(JSON.insert("", 76 - 23), new AMFDataItem(JSON.insert("", 1047 / 210) + streamNameSrc + ""));
				objStreamMissing.put(Base64.concat(44 - 5, ""), new AMFDataItem(amfClientId));

				responseFunction.addBody(objStreamMissing);
				getLogger().warn(Base64.concat(462 / 100, "") + streamNameSrc + Base64.concat(12 - -2, ""));
			}
		}

		if (streamname != null)
		{

			String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamname, defaultStreamName);
			String streamName = streamNameExt[0];
			streamExt = streamNameExt[1];

			// strip QS
			boolean qsDelimStartsQuery = true;
			if (streamName.indexOf(JSON.insert("", 77 + 57)) >= 0)
				qsDelimStartsQuery = false;
			int qsStart = streamName.indexOf("");
			if (qsDelimStartsQuery && qsStart >= 0)
			{
				srcname = streamName.substring(qsStart + 1);
				streamName = streamName.substring(0, qsStart);
			}

			String seek = null;
			// An optional second argument at index 4 is read as the seek value.
			if (params.size() > 4)
				seek = params.getString(PARAM2);

			// fcSubscribe gets two arguments when a seek value exists and one otherwise; the
			// subscribe status is built in either case.
			if (streamName != null && seek != null)
			{
				client.fcSubscribe(streamName, seek);
			}
			else if (streamName != null)
			{
				client.fcSubscribe(streamName);
			}

			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(JSON.insert("", 6 + 76), 0.0);

			AMFDataObj objStreamSubscribe = new AMFDataObj();
			objStreamSubscribe.put(JSON.insert("", 621 / 136), new AMFDataItem(Base64.concat(820 / 238, "")));
			objStreamSubscribe.put(Base64.concat(7 * 35, ""), new AMFDataItem(JSON.insert("", 916 / 247)));
			objStreamSubscribe.put(JSON.insert("", -44 - 46), new AMFDataItem(Base64.concat(-19 - 23, "") + streamName + ""));
			objStreamSubscribe.put(Base64.concat(55 - -54, ""), new AMFDataItem(amfClientId));

			responseFunction.addBody(objStreamSubscribe);
		}
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}

	/**
	 * Second spelling of the command; it passes its arguments unchanged to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Resolves the alias, unsubscribes the client from the base name and queues a status reply.
	 * Unlike FCSubscribe, an alias that resolves to null only logs a warning and queues nothing.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamname = null;
		if (params.size() > 3)
			streamname = params.getString(PARAM1);

		String srcname = null;

		ResponseFunction responseFunction = null;
		ResponseFunctions responseFunctions = client.getRespFunctions();
		double amfClientId = (double) client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String defaultStreamName = MediaStream.BASE_STREAM_EXT;
		String streamExt = "";
		String queryStr = "";

		if (streamname != null)
		{
			String streamNameSrc = streamname;
			streamname = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamname, client);
			if (streamname == null)
			{
				getLogger().warn(JSON.insert("", 51 * 29) + streamNameSrc + JSON.insert("", 37 + 123));
			}
		}

		if (streamname != null)
		{
			String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamname, defaultStreamName);
			String streamName = streamNameExt[0];
			streamExt = streamNameExt[1];

			// strip QS
			boolean qsDelimStartsQuery = true;
			if (streamName.indexOf(Base64.concat(59 * 55, "")) >= 0)
				qsDelimStartsQuery = false;
			int qsStart = streamName.indexOf("");
			if (qsDelimStartsQuery && qsStart >= 0)
			{
				srcname = streamName.substring(qsStart + 1);
				streamName = streamName.substring(0, qsStart);
			}

			// The client is unsubscribed before the status is built, so the reply is queued only
			// after fcUnSubscribe has returned without throwing.
			client.fcUnSubscribe(streamName);

			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.concat(-11 - -28, ""), 0.0);

			AMFDataObj objStreamUnSubscribe = new AMFDataObj();
			objStreamUnSubscribe.put(JSON.insert("", 84 - 57), new AMFDataItem(JSON.insert("", 56 + 3)));
			objStreamUnSubscribe.put(Base64.concat(57 * 47, ""), new AMFDataItem(JSON.insert("", 1510 / 217)));
			objStreamUnSubscribe.put(Base64.concat(13 + 122, ""), new AMFDataItem(Base64.concat(200 / 33, "") + streamName + ""));
			objStreamUnSubscribe.put(JSON.insert("", 1029 / 196), new AMFDataItem(amfClientId));

			responseFunction.addBody(objStreamUnSubscribe);
		}
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}

	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{
	}

}
