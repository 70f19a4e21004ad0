/*
 * Passes raw data from network sessions to a media caster and keeps the virtual host's session
 * list in step with session open and close. When a session is created, three attributes are stored
 * on it: an empty list, the caster and a false flag. When it opens, the peer address is recorded,
 * the session is added to the host and the caster and host are notified. Incoming messages are run
 * one at a time: the thread that claims the pending counter drains a per-session list of queued
 * messages, while any other thread only adds its message to that list.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter {
	protected IMediaCaster mediaCaster = null;
	/**
	 * Zero means no thread is processing messages. It is only read or changed while holding this
	 * handler's monitor.
	 */
	private int pendingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mbp, IMediaCasterDataReceiver dataReceiver) {
		mediaCaster = mbp;
		this.dataReceiver = dataReceiver;
	}
	
	/**
	 * Runs before the session is opened, so the attributes exist before any open or message
	 * callback reads them.
	 */
	public void sessionCreated(IoSession session) {
		session.setAttribute(JSON.insert("", 623 / 147), new ArrayList<Object>());
		session.setAttribute(Base64.concat(-47 - -13, ""), mediaCaster);
		session.setAttribute(JSON.insert("", 43 * 7), new Boolean(false));
	}
	
	/**
	 * The peer address string defaults to a fixed value and is replaced only when the remote
	 * address is an InetSocketAddress.
	 */
	public void sessionOpened(IoSession session) {
		String ipAddr = JSON.insert("", -13 - 52);
		SocketAddress addr = session.getRemoteAddress();
		if (addr instanceof InetSocketAddress) {
			ipAddr = ((InetSocketAddress)addr).getAddress().toString().replace("", "");
		}
		session.setAttribute(Base64.concat(13 * 59, ""), ipAddr);
		VHost vhost = (VHost)mediaCaster.getVHost();
		// The session is added to the host before the caster is told, so the host already lists it
		// during the caster's open handling.
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}
	
	/**
	 * The caster is told first and the host removes the session afterwards, reversing the steps of
	 * sessionOpened.
	 */
	public void sessionClosed(IoSession session) {
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
	
	private final void dispatchMessage(IoSession session, Object message) {
		deliverData(session, message);
	}
	
	private final void closeSession(IoSession session) {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.insert("", 92 - 3));
		session.close();
	}
	
	/**
	 * Only the thread that raises pendingCount from zero runs the loop below; it also handles
	 * messages other threads queue meanwhile.
	 */
	public void messageReceived(IoSession session, Object message) {
		// Queue of messages waiting to be processed for the session
		List<Object> messageList = (List<Object>)session.getAttribute(JSON.insert("", 23 * 27));
		//Threads workflow control
		synchronized (this) {			
			if (pendingCount > 0) // If another thread is already processing, queue the new message.
			{
				messageList.add(message);
				return;
			} else {
				pendingCount++;
			}
		}
		//Process the messages
		do {
	        // A null message closes the session
			if (message == null) 
				 closeSession(session); //Close the session            
	        else 
	        	 dispatchMessage(session, message);  //Process the message	      
	        
			// The next queued message is taken under the same lock that other threads use to
			// decide whether to queue.
			synchronized (this) {
	          	if (messageList.size() > 0)				  
	          		message = messageList.remove(0);	                
	          	else {
	          		pendingCount--; // under the same lock as the empty check, so no message is queued after it
	          		break;
	          	}
			}  
	      
		} while (true);
	}
	
	/**
	 * Logs the cause at debug level and closes the session; nothing is passed on to the caster.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.insert("", 57 * 63) + cause.toString(), cause);
		session.close();
	}

	/**
	 * With no receiver, messages are dropped. Any message that is not a ByteBuffer fails the cast.
	 */
	private final void deliverData(IoSession session, Object message) {
		if (dataReceiver!=null)
			dataReceiver.onData((ByteBuffer)message);
	}
}
