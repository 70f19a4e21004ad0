/*
 * Keeps one process-wide map from a session id to the network sessions registered under it. The
 * static add and remove methods both act on the shared instance, synchronize on its map and log
 * the list size that results.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	/**
	 * Both static methods work only on this instance's map and also use it as their lock.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();

	/**
	 * Each entry maps an id to its sessions in the order they were added. Entries are never
	 * removed from the map, even when their list becomes empty.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();

	public RTPSessionDescriptionDataProviderBasicRTSPSingleton()
	{
	}

	public static void addSession(String sessionId, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(sessionId);
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessions.put(sessionId, sessions);
			}
			// There is no duplicate check, so the same session added twice is listed twice and
			// needs two removals.
			sessions.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.insert("", 45 * 13) + sessionId + Base64.concat(94 + 75, "") + sessions.size());
		}
	}

	public static void removeSession(String sessionId, IoSession session)
	{
		synchronized (instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(sessionId);
			if (sessions == null)
			{
				// Removing under an unknown id creates and stores an empty list, so the id still
				// appears in the map afterwards.
				sessions = new ArrayList<IoSession>();
				instance.sessions.put(sessionId, sessions);
			}

			// Removes only the first matching occurrence. The logged flag is false when the
			// session was not registered under that id.
			boolean removed = sessions.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class)
					.info(Base64.concat(35 * 57, "") + sessionId + Base64.concat(57 - -40, "") + sessions.size() + "" + removed);
		}
	}
}
