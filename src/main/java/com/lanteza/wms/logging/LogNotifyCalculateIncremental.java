/*
 * Turns cumulative cs byte, sc byte and duration values, published as global log values, into
 * increments since the previous call for the same client or stream, and publishes those increments
 * as global log values. onLog picks one of two branches by application log category and keeps the
 * last totals in two maps across calls, keyed by app name and client ID, plus stream name in the
 * stream branch. A given event in each branch forgets the entry, and any exception ends the call
 * quietly.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	/**
	 * Last cumulative totals seen for one client; each setter stores the new total and returns how
	 * far it grew.
	 */
	class ClientLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		public ClientLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		public long setCSBytes(long value)
		{
			// A total below the stored one returns 0 but still becomes the new baseline: after
			// 1500, a value of 800 gives 0 and a following 900 gives 100.
			long inc = value-this.csBytes;
			this.csBytes = value;
			if (inc < 0L)
				inc = 0;
			return inc;
		}
		public long setSCBytes(long value)
		{
			long inc = value-this.scBytes;
			this.scBytes = value;
			if (inc < 0L)
				inc = 0;
			return inc;
		}
		public double setDuration(double value)
		{
			// Growth is rounded to three decimals: going from 2.0 to 3.4567 returns 1.457.
			double inc = value-this.duration;
			this.duration = value;
			if (inc < 0.0)
				inc = 0.0;
			return Math.round(inc*1000.0)/1000.0;
		}
	};

	/**
	 * Same baseline-and-increment logic as ClientLogInfo, kept separately per stream.
	 */
	class StreamLogInfo
	{
		long csBytes = 0;
		long scBytes = 0;
		double duration = 0.0;
		public StreamLogInfo(long csBytes, long scBytes, double duration)
		{
			this.csBytes = csBytes;
			this.scBytes = scBytes;
			this.duration = duration;
		}
		public long setStreamCSBytes(long value)
		{
			long inc = value-this.csBytes;
			this.csBytes = value;
			if (inc < 0L)
				inc = 0;
			return inc;
		}
		public long setStreamSCBytes(long value)
		{
			long inc = value-this.scBytes;
			this.scBytes = value;
			if (inc < 0L)
				inc = 0;
			return inc;
		}
		public double setDuration(double value)
		{
			double inc = value-this.duration;
			this.duration = value;
			if (inc < 0.0)
				inc = 0.0;
			return Math.round(inc*1000.0)/1000.0;
		}
	};

	/**
	 * Entries persist across onLog calls until the closing event for their key is seen.
	 */
	Map<String, ClientLogInfo> clientInfoMap = new HashMap<String, ClientLogInfo>();
	Map<String, StreamLogInfo> streamInfoMap = new HashMap<String, StreamLogInfo>();
	
	public static final String FD_cs_bytes_inc									= "";
	public static final String FD_sc_bytes_inc									= "";
	public static final String FD_cs_stream_bytes_inc							= "";
	public static final String FD_sc_stream_bytes_inc							= "";
	public static final String FD_x_duration_inc								= "";

	@Override
	public void onLog(Level level, String clientLogCategory, IMediaStream stream, String appLogCategory, String event, int contentLength, String message)
	{
		try
		{
			// Five global log values are cleared before any branch runs, so they stay unset when
			// the category matches neither branch or an exception is thrown.
			WMSLoggerFactory.removeGlobalLogValue(Base64.concat(3 * 5, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 25 - 21));
			WMSLoggerFactory.removeGlobalLogValue(Base64.concat(66 + 8, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.concat(34 - -52, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.insert("", 53 + 90));

			if (appLogCategory.equals(Base64.concat(52 - -37, "")))
			{
				String appName = (String)WMSLoggerFactory.getGlobalLogValue(Base64.concat(5 * 7, ""));
				// The casts unbox directly, so a missing client ID or counter throws, the catch
				// below swallows it, and no increments are published for that call.
				String clientIdStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 39 * 23))).toString();
				String key = appName+""+clientIdStr;
				
				long curr_cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", -40 - -42));
				long curr_sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.concat(1386 / 241, ""));
				double curr_x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.concat(1605 / 244, ""));
				
				long inc_cs_bytes = 0L;
				long inc_sc_bytes = 0L;
				double inc_x_duration = 0.0;

				ClientLogInfo clientInfo = clientInfoMap.get(key);
				// The first call for a key only records the baseline and publishes zero
				// increments.
				if (clientInfo == null)
				{
					clientInfo = new ClientLogInfo(curr_cs_bytes, curr_sc_bytes, curr_x_duration);
					clientInfoMap.put(key, clientInfo);
				}
				else
				{
					inc_cs_bytes = clientInfo.setCSBytes(curr_cs_bytes);
					inc_sc_bytes = clientInfo.setSCBytes(curr_sc_bytes);
					inc_x_duration = clientInfo.setDuration(curr_x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -31 - 61), new Long(inc_cs_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(-47 - 20, ""), new Long(inc_sc_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(83 - 49, ""), new Double(inc_x_duration));
				
				// On one specific event the entry is dropped, so a later call with the same key
				// starts from a fresh baseline.
				if (event.equals(Base64.concat(629 / 101, "")))
					clientInfoMap.remove(key);
			}
			else if (appLogCategory.equals(Base64.concat(7 * 3, "")))
			{
				// Unlike the client branch, a missing app name, client ID or stream falls back to
				// a fixed literal so the key can still be built; the counter values must still be
				// present.
				String appName = (String)WMSLoggerFactory.getGlobalLogValue(Base64.concat(-60 - -14, ""));
				if (appName == null)
					appName = Base64.concat(1048 / 228, "");
				String clientIdStr = Base64.concat(40 - 12, "");
				if (WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 34 - 15)) != null)
					clientIdStr = ((Integer)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 735 / 141))).toString();
				String streamName = JSON.insert("", 13 * 63);
				if(stream != null)
					streamName = stream.getSrc()+"";

				String key = appName+""+clientIdStr+""+streamName;

				long curr_cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 47 + 80));
				long curr_sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", 9 - -34));
				double curr_x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(JSON.insert("", -44 - 24));
				
				long inc_cs_bytes = 0L;
				long inc_sc_bytes = 0L;
				double inc_x_duration = 0.0;

				StreamLogInfo streamInfo = streamInfoMap.get(key);
				if (streamInfo == null)
				{
					streamInfo = new StreamLogInfo(curr_cs_bytes, curr_sc_bytes, curr_x_duration);
					streamInfoMap.put(key, streamInfo);
				}
				else
				{
					inc_cs_bytes = streamInfo.setStreamCSBytes(curr_cs_bytes);
					inc_sc_bytes = streamInfo.setStreamSCBytes(curr_sc_bytes);
					inc_x_duration = streamInfo.setDuration(curr_x_duration);
				}

				WMSLoggerFactory.putGlobalLogValue(JSON.insert("", -58 - 1), new Long(inc_cs_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(5 * 13, ""), new Long(inc_sc_bytes));
				WMSLoggerFactory.putGlobalLogValue(Base64.concat(33 * 35, ""), new Double(inc_x_duration));
				
				// The stream entry is likewise dropped on one specific event.
				if (event.equals(Base64.concat(-16 - -58, "")))
					streamInfoMap.remove(key);
			}
		}
		catch(Exception e)
		{
		}
	}
}
