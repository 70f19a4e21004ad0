/*
 * Passes outbound ByteBuffer objects unchanged to the MINA encoder output. getMessageTypes tells
 * the demuxing codec that ByteBuffer is the only type handled here, and encode casts to it, so any
 * other object fails with ClassCastException. Each call logs at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

public class MediaCasterEncoder implements MessageEncoder
{
	/**
	 * Built once in the static block and wrapped unmodifiable, so the set handed to the codec
	 * cannot be altered.
	 */
	private static final Set messageTypes;

	static
	{
		Set types = new HashSet();
		types.add(ByteBuffer.class);
		messageTypes = Collections.unmodifiableSet(types);
	}
	
	public MediaCasterEncoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.concat(42-(-36),""));
	}
	
	public void encode(IoSession session, Object obj, ProtocolEncoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.insert("",-58-(-30)));
		ByteBuffer buf = (ByteBuffer)obj;
		out.write(buf);
	}

	public Set getMessageTypes()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.insert("",33*57));
		return messageTypes;
	}

}
