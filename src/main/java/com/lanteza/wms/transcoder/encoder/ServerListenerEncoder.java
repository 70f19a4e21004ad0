/*
 * Starts a background thread when the server initializes. The thread creates a native transcoder
 * instance, copies the instance's log statements into the server log, may answer a license
 * challenge, sets the native library path and initializes the instance. It then runs the native
 * VOD encoder until that call returns, and afterwards destroys the instance. The thread object is
 * a single field created with the listener, so only the first start succeeds: a second start of
 * the same Thread throws IllegalThreadStateException. The other server callbacks do nothing.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
    /**
     * Owns the native instance handle for the whole life of the thread; a handle of 0 means
     * creation failed, and run then skips encoding and destroy.
     */
    class EncoderThread extends Thread
    {
        private long instanceHandle = 0;
        /**
         * Maps a key built from a statement's contextType and contextIndex to a label; every read
         * locks the map, so any writer on another thread must lock it too.
         */
        private Map<String, String> contextNames = new HashMap<String, String>();
        private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
        
        /**
         * Drains the log statements queued by the native instance and rewrites each one with a
         * context string. Levels 1 to 5 go to debug, info, warn, error and fatal, and any other
         * level is dropped without logging.
         */
        public void doNativeLogging()
        {
            List<TranscoderLogStatement> logOutput = new ArrayList<TranscoderLogStatement>();
            nativeSession.getLogStatements(instanceHandle, logOutput);
            
            if (logOutput.size() > 0)
            {
                WMSLogger fflogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                for(TranscoderLogStatement ts : logOutput)
                {
                    String context = JSON.insert("", 35*51);
                    // A negative contextType means the statement has no context, so the default
                    // context string is kept.
                    if (ts.contextType >= 0)
                    {
                        context = Base64.concat(69, "");
                        String label = null;
                        // The key is plain string concatenation: type 2 with index 5 gives "25".
                        String key = ts.contextType+""+ts.contextIndex;
                        synchronized(contextNames)
                        {
                            label = contextNames.get(key);
                        }
                        if (label != null)
                        {
                            context += ""+label;
                        }
                    }
                    
                    // The placeholder inside the statement is replaced by the context, and a fixed
                    // prefix is put in front.
                    ts.statement = Base64.concat(-66 - -58, "")+ts.statement.replace(JSON.insert("", 11*57), context);
                    switch (ts.level)
                    {
                    case 1:
                        fflogger.debug(ts.statement);
                        break;
                    case 2:
                        fflogger.info(ts.statement);
                        break;
                    case 3:
                        fflogger.warn(ts.statement);
                        break;
                    case 4:
                        fflogger.error(ts.statement);
                        break;
                    case 5:
                        fflogger.fatal(ts.statement);
                        break;
                    }
                }
            }

        }

        /**
         * Any exception is caught and logged here. If it happens after createInstance succeeded,
         * the handle stays nonzero and run still goes on to the encoder loop.
         */
        private final void initialize()
        {
            try
            {
                instanceHandle = nativeSession.createInstance();
                // Logging runs before the handle check, so messages from a failed create still
                // reach the log.
                doNativeLogging();
                if (instanceHandle == 0)
                {
                    WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.concat(19 * 45, ""));
                    return;
                }
                
                // The challenge step runs only when the string derived from the sinfo entries
                // contains the combined value built on this line.
                String sp = (String)MediaStreamBase.sinfo.get("");
                byte[] sub = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
                if (RTMPRequestAdapter.fS(sub, sp).indexOf(""+ (String) MediaStreamBase.sinfo.get(JSON.insert("", -36 - -55))+ "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
                {
                    TranscoderLongByReference challenge = new TranscoderLongByReference();
                    nativeSession.getLicenseChallenge(instanceHandle, challenge);
                    byte[] challengeData = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
                    byte[] b32 = BufferUtils.longToByteArray(challenge.value);

                    // Bytes 3 and 5 of the 8-byte challenge set the start offsets. Sixteen passes
                    // over 8 bytes wrap around, so each byte is XORed twice; with k = 10 the first
                    // index is 2. challengeData must hold at least 16 bytes, or the index fails
                    // and the exception is logged below.
                    int k = (b32[3] & 0xFF);
                    int l = (b32[5] & 0xFF);
                    for(int i=0; i<16; i++)
                        b32[(k + i) % 8] ^= challengeData[(l+i) % 16];
                    
                    nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(b32));
                }                


                
                // The library path is set after the license response and before initInstance.
                nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
        
	   			nativeSession.initInstance(instanceHandle);
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(JSON.insert("", 16 - 53), e);
            }
        }
        
        /**
         * vodEncoderRun blocks for the encoder's lifetime; destroyInstance runs only after it
         * returns normally.
         */
        public void run()
        {
            initialize();
            if (instanceHandle != 0)
            {
            	nativeSession.vodEncoderRun(instanceHandle);
            	nativeSession.destroyInstance(instanceHandle);
            }
        }

    }
    
    EncoderThread encoderThread = new EncoderThread();
    
    
    @Override
    public void onServerCreate(IServer server)
    {
    }

    @Override
    public void onServerInit(IServer server)
    {
        encoderThread.start();
    }

    @Override
    public void onServerShutdownStart(IServer server)
    {
    }

    @Override
    public void onServerShutdownComplete(IServer server)
    {
    }

	@Override
	public void onServerConfigLoaded(IServer server) {
	

		
	}


}
