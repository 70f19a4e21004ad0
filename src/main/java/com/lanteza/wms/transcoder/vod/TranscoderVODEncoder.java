/*
 * Wraps one native VOD transcoding session. The constructor creates and initializes a native
 * instance, and encodeVideo and getVideoCodecConfig pass settings and packets to it, returning -1
 * when there is no handle or the call throws. After each native call, doNativeLogging drains the
 * native log queue into the logger. The running and active flags are read and written only under
 * lock, and release hands the encoder back to its context.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder
{
	private boolean running = true;
	private boolean active = false;

	private Object lock = new Object();
	/**
	 * Stays 0 if createInstance returns 0 or throws, and the encode methods then skip native calls
	 * and return -1.
	 */
	private long nativeHandle = 0;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Keys are the context type followed by the context index as a string. The map is read under
	 * its own monitor, and nothing in this class writes to it.
	 */
	private Map<String, String> contextLabels = new HashMap<String, String>();

	private TranscoderVODContext context = null;

	public TranscoderVODEncoder(TranscoderVODContext context)
	{
		this.context = context;
		// Running this in the constructor means the native instance exists, or is known to be
		// missing, before any encode call.
		initialize();
	}

	public void release()
	{
		context.releaseEncoder(this);
	}

	/**
	 * Both flags are cleared while lock is held once, so no reader sees one change without the
	 * other.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			active = false;
			running = false;
		}
	}
	
	public boolean isRunning()
	{
		boolean value = false;
		synchronized (lock)
		{
			value = this.running;
		}
		return value;
	}

	public boolean isActive()
	{
		boolean value = false;
		synchronized (lock)
		{
			value = this.active;
		}
		return value;
	}

	public void activate()
	{
		synchronized (lock)
		{
			active = true;
		}
	}

	/**
	 * Fetches the pending native statements for nativeHandle, replaces a placeholder in each with
	 * a label, and forwards it to the logger for TranscoderSession at its level.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle, logStatements);
		if (logStatements.size() > 0)
		{
			WMSLogger englog = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements)
			{
				String label = JSON.insert("", -52 - 9);
				// A negative context type keeps the default label. Otherwise the label gets the
				// contextLabels entry when one exists.
				if (logStatement.contextType >= 0)
				{
					label = JSON.insert("", 10 + 8);
					// labels are keyed by context type and index
					String ctxKey = logStatement.contextType + "" + logStatement.contextIndex;
					String ctxLabel = null;
					synchronized (contextLabels)
					{
						ctxLabel = contextLabels.get(ctxKey);
					}
					if (ctxLabel != null)
					{
						label += "" + ctxLabel;
					}
				}
				logStatement.statement = Base64.concat(15 * 59, "") + logStatement.statement.replace(Base64.concat(30 + 12, ""), label);
				// A level outside 1 to 5 matches no case, so that statement is not logged.
				switch (logStatement.level)
				{
					case 1: // debug
						englog.debug(logStatement.statement);
						break;
					case 2: // info
						englog.info(logStatement.statement);
						break;
					case 3: // warn
						englog.warn(logStatement.statement);
						break;
					case 4:
						englog.error(logStatement.statement);
						break;
					case 5: // fatal
						englog.fatal(logStatement.statement);
						break;
				}
			}
		}
	}

	private final void initialize()
	{
		try
		{
			nativeHandle = nativeSession.createInstance();
			// Drained before the handle check, so messages from createInstance are logged even
			// when it returns 0.
			doNativeLogging();

			if (nativeHandle == 0)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.concat(-50 - 22, ""));
			}
			else
			{
				String code = (String)(com.lanteza.wms.stream.MediaStreamBase.sinfo.get(""));
				code = (com.lanteza.wms.request.RTMPRequestAdapter.fS(((BigInteger)(com.lanteza.wms.stream.MediaStreamBase.sinfo.get(""))).toByteArray(), code));
				if (code.indexOf("" + (String)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(JSON.insert("", 398 / 111)) + "" + com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(147))) >= 0)
				{
					// answer the native license challenge
					TranscoderLongByReference referenceHandle = new TranscoderLongByReference();

					// get the challenge data
					nativeSession.getLicenseChallenge(nativeHandle, referenceHandle);

					// key data that is mixed into the challenge data to form the response
					byte[] keyData = com.lanteza.util.BufferUtils.decodeHexString(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(149)));
					// The challenge arrives as a long and is mixed as its 8 bytes.
					byte[] challengeData = com.lanteza.util.BufferUtils.longToByteArray(referenceHandle.value);

					// Two challenge bytes, read before any mixing, pick the start offsets into the
					// challenge and the key.
					int idx1 = (challengeData[3] & 0xFF);
					int idx2 = (challengeData[5] & 0xFF);

					// Sixteen steps over an 8-byte array XOR each challenge byte with two key
					// bytes. With idx1=3 and idx2=5, step 0 mixes challenge[3] with key[5], and
					// step 5 wraps to challenge[0] with key[10].
					for (int i = 0; i < 16; i++)
					{
						challengeData[(idx1 + i) % 8] ^= keyData[(idx2 + i) % 16];
					}

					nativeSession.setLicenseResponse(nativeHandle, com.lanteza.util.BufferUtils.byteArrayToLong(challengeData));
				}
				// The library path is set before initInstance, on both the licensed and unlicensed
				// paths.
				nativeSession.setNativeLibPath(nativeHandle, com.lanteza.wms.bootstrap.Bootstrap.getNativeLibPath());
				nativeSession.initInstance(nativeHandle);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.concat(769 / 167, ""), e);
		}
	}

	public void deactivate()
	{
		synchronized (lock)
		{
			active = false;
		}
	}

	/**
	 * Returns the native result, or -1 when the handle is not positive or the native call throws.
	 * The source frames are copied into an array, and the output list is passed through.
	 */
	public long encodeVideo(TranscoderNativeVODTranscoderSettings settings, List<TranscoderPacket> srcFrames, List<TranscoderPacket> encodedVideoPackets)
	{
		long result = -1;
		if (nativeHandle > 0)
		{
			try
			{
				result = nativeSession.vodTranscoderTranscodeFrames(nativeHandle, settings, srcFrames.toArray(new TranscoderPacket[srcFrames.size()]), encodedVideoPackets);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.concat(995 / 190, ""), e);
			}
		}
		return result;
	}

	/**
	 * Follows the same contract as encodeVideo: -1 without a handle or on an exception, with logs
	 * drained after a successful call.
	 */
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings settings, TranscoderPacket packet)
	{
		long result = -1;
		if (nativeHandle > 0)
		{
			try
			{
				result = nativeSession.vodTranscoderGetCodecConfig(nativeHandle, settings, packet);
				doNativeLogging();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.insert("", 37 * 43), e);
			}
		}
		return result;
	}
}
