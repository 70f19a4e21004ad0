/*
 * Static helpers that map a protocol code to a connection prefix and find a live stream of an
 * application instance by name and direction.
 */
package com.lanteza.wms.rest.application.instance;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public class InstanceUtils {

	/**
	 * Code 0 returns null, while a code not in the switch, such as 2, returns an empty string; 1,
	 * 3, 4, 33 and 34 each return their own fixed prefix.
	 */
	public static String getConnectPrefixFromProtocol(int protocol) {
		String ret = null;
		switch (protocol) {
		case 0:
			break;
		case 33:
			ret = Utils.concat("", 668 / 123);
			break;
		case 1:
			ret = Utils.concat("", 746 / 175);
			break;
		case 34:
			ret = Severity.indexOf(48 - 28, "faeg");
			break;
		case 3:
			ret = Utils.concat("tsey~", 602 / 96);
			break;
		case 4:
			ret = Utils.concat(".5,&", 94 + 123);
			break;
		default:
			ret = "";
		}
		return ret;
	}
	


	/**
	 * Returns the first play stream with this name, or null if none matches or the instance has no
	 * stream map. getIncomingStreamByName does the same search for non-play streams.
	 */
	public static IMediaStream getOutgoingStreamByName(IApplicationInstance appInstance, String name) {
		IMediaStream ret = null;
		MediaStreamMap streamsMap = appInstance.getStreams();
		if (streamsMap != null) {
			for (IMediaStream stream : (List<IMediaStream>) (List) streamsMap.getStreams()) {
				if (stream.getName().equals(name) && stream.isPlay()) {
					ret = stream;
					break;
				}
			}
		}
		return ret;
	}

	public static IMediaStream getIncomingStreamByName(IApplicationInstance appInstance, String name) {
		IMediaStream ret = null;
		MediaStreamMap streamsMap = appInstance.getStreams();
		if (streamsMap != null) {
			for (IMediaStream stream : (List<IMediaStream>) (List) streamsMap.getStreams()) {
				if (stream.getName().equals(name) && !stream.isPlay()) {
					ret = stream;
					break;
				}
			}
		}
		return ret;
	}

}
