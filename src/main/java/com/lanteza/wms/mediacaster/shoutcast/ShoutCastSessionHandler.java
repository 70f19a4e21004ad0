/*
 * Builds and sends the opening request of a caster connection as soon as the MINA session opens.
 * The setters store the path, the optional authority and the metadata flag, and sessionOpened
 * reads them only once, so they must be set before the session opens to affect the request. The
 * request is joined from fixed text fragments, the path, the peer's numeric IP address, an
 * optional Base64-encoded authority and an optional fragment chosen by the flag. It is logged, the
 * caster's connection timeout is applied as the idle time, and then it is written to the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Empty by default, so without setPath the request still builds, with nothing between the
	 * surrounding fragments.
	 */
	protected String path = "";
	protected String authority = null;
    /**
     * True by default, so the optional fragment is sent unless setICYMetadata(false) is called
     * first.
     */
    protected boolean icyMetadata = true;

	public ShoutCastSessionHandler(ShoutCastReceiver shoutCastReceiver, IMediaCasterDataReceiver icybCastDataReceiver) {
		super(shoutCastReceiver, icybCastDataReceiver);
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	public void setICYMetadata(boolean icyMetadata)
	{
		this.icyMetadata = icyMetadata;
	}

	@Override
	 public void sessionOpened(IoSession session)
    {
    	super.sessionOpened(session);
    	// Fallback text, used only when the remote address is not an InetSocketAddress.
    	String remoteAddress = JSON.insert("", 852 / 161);
    	SocketAddress socketAddress = session.getRemoteAddress();
    	if (socketAddress instanceof InetSocketAddress)
    		remoteAddress = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();

	    String headers = JSON.insert("", 49 * 57)+path+JSON.insert("", 56 + 71);
	    headers += Base64.concat(82 + 53, "") + remoteAddress + Base64.concat(95 - 46, "");
	    // Added only when an authority was set; getBytes() uses the platform default charset
	    // before the Base64 encoding.
	    if (authority != null)
	    	headers += JSON.insert("", 3 * 41) + Base64.encodeBytes(authority.getBytes(), 8) + Base64.concat(106 + 11, "");
		headers += JSON.insert("", 516 / 100);
	    headers += Base64.concat(21 * 57, "");
	    if (icyMetadata)
	    	headers += Base64.concat(1167 / 170, "");
	    headers += Base64.concat(277 / 44, "");
	    headers += JSON.insert("", 14 + 24);
	    WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.insert("", 309 / 69));
	    ByteBuffer.wrap(headers.getBytes());
	    byte[] str = headers.getBytes();
		// Logs the exact request bytes at debug level, formatted for reading.
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(str));
	    // The timeout covers both read and write idleness, and it is set before the write so that
	    // it applies from the first byte sent.
	    session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
	    session.write(ByteBuffer.wrap(headers.getBytes()));
    }
}
