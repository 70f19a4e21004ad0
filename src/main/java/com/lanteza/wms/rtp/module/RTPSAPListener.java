/*
 * Runs on its own thread, joining a multicast group and turning each received SAP datagram into an
 * RTPSAPEvent for an optional IRTPSAPEvent callback. run opens the socket from the current field
 * values, then loops on receive until quit sets a flag that the loop reads under the object's
 * lock; the short socket timeout lets it see that flag. From each datagram it decodes the flag
 * bits, hash id, source address and auth data and inflates a compressed body; the bytes before the
 * first zero byte become the payload type.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.zip.Inflater;

public class RTPSAPListener extends Thread
{
	/**
	 * Starts true, so isRunning reports true even before start; only run clears it, under the
	 * lock, when it stops.
	 */
	private boolean running = true;
	private boolean quitRequested = false;
	private int port = 9875;
	private String address = JSON.insert("", 46 - -22);
	/**
	 * Receive timeout in milliseconds; it bounds how long the loop waits before checking for quit
	 * again.
	 */
	private int timeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private IRTPSAPEvent rtpsapListener = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	} 
	   
	public synchronized void quit()
	{
		quitRequested = true;
	}

    /**
     * Reads the fields as they are now, so setters must run before start to take effect; any
     * failure is logged and null is returned.
     */
    private final MulticastSocket openSocket()
    {
        MulticastSocket sock = null;

        try
        {
        	sock = new MulticastSocket(port);
        	sock.setSoTimeout(timeout);
        	sock.setReceiveBufferSize(receiveBufferSize);
        	sock.setReuseAddress(reuseAddress);
        	sock.joinGroup(InetAddress.getByName(address));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.concat(848 / 153, ""), e);  
        	sock = null;
        }
        
        return sock;
    }
    
    /**
     * Leaves the group named by address at call time, so address must not change while the thread
     * runs.
     */
    private final void closeSocket(MulticastSocket sock)
    {
        try
        {
            if (sock != null)
            {
            	sock.leaveGroup(InetAddress.getByName(address)); 
            	sock.close();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.concat(58 - 52, ""), e);  
        }        	
    }
	
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.insert("", 40 + 81) + address+""+port);
		
		MulticastSocket sock = openSocket();
		
		byte byteArray[] = new byte[receiveBufferSize];
		DatagramPacket datagramPacket = new DatagramPacket(byteArray, byteArray.length);

        while(true)
        {
        	synchronized(this)
        	{
        		if (quitRequested == true)
        		{
        			running = false;
        			break;
        		}
        	}
   
        	try
        	{
				sock.receive(datagramPacket);
		     	
				if (datagramPacket.getLength() > 0)
				{
			     	byte buf[] = datagramPacket.getData();
			     	int bufLen = datagramPacket.getLength();
			     	
			     	// Eight bytes or fewer are dropped: the fixed header is four bytes plus at
			     	// least a four-byte IPv4 source address.
			     	if (bufLen > 8)
			     	{
				     	int bpos = 0;
				     	
				     	RTPSAPEvent sapEvent = new RTPSAPEvent();
				     	
				     	// header 1 byte version (3 bits), addr type (1 bit), reserved (1 bit),  msg type (1bit), encrypt (1 bit), compress (1 bit)
				     	
				     	sapEvent.version = (buf[bpos]>>5)&0x07;
				     	// Bit 3 is not read. Example: a first byte of 0x24 yields version 1, IPv4,
				     	// a deletion, not encrypted and not compressed.
				     	sapEvent.isIPV6 = ((buf[bpos]>>4)&0x01) == 1;
				     	sapEvent.isDelete = ((buf[bpos]>>2)&0x01) == 1;
				     	sapEvent.isEncrypt = ((buf[bpos]>>1)&0x01) == 1;
				     	sapEvent.isCompress = ((buf[bpos++]>>0)&0x01) == 1;

				     	// Byte 1 is used directly as the number of auth bytes to copy; bytes 2 and
				     	// 3 form the hash id, and the source address starts at offset 4.
				     	int authLen = BufferUtils.byteArrayToInt(buf, bpos++, 1);
				     	sapEvent.hashId = BufferUtils.byteArrayToInt(buf, bpos, 2);
				     	bpos += 2;
				     	
				     	sapEvent.srcAddress = new byte[sapEvent.isIPV6 ? 16 : 4];
				     	System.arraycopy(buf, bpos, sapEvent.srcAddress, 0, sapEvent.srcAddress.length);
				     	bpos += sapEvent.srcAddress.length;
				     	
				     	sapEvent.authData = null;
				     	if (authLen > 0)
				     	{
				     		sapEvent.authData = new byte[authLen];
				     		System.arraycopy(buf, bpos, sapEvent.authData, 0, sapEvent.authData.length);
				     		bpos += sapEvent.authData.length;
				     	}

				     	sapEvent.payloadType = Base64.concat(51 - 4, "");
				     	sapEvent.payload = "";
				     	if (sapEvent.isEncrypt == false && bufLen - bpos > 0)
				     	{
					     	byte[] tmpBuf = buf;
					     	int tmpBufBpos = bpos;
					     	int tmpBufLen = bufLen;
					     	
					     	// Inflated in one call into a buffer five times the compressed size,
					     	// so 200 compressed bytes allow 1000 bytes out; a zero result or an
					     	// exception nulls tmpBuf, which keeps the default type and the empty
					     	// payload.
					     	if (sapEvent.isCompress)
					     	{
								int n = 0;
								byte[] bufInflate = new byte[(bufLen-bpos)*5];
								Inflater inflater = null;
								try
								{
						    		inflater = new Inflater();
						    		inflater.setInput(buf, bpos, (bufLen-bpos));
						    		n = inflater.inflate(bufInflate);
						    		inflater.end();
								}
								catch(Exception e)
								{
									
								}
								
								if (n > 0)
								{
									tmpBuf = bufInflate;
									tmpBufBpos = 0;
									tmpBufLen = n;
								}
								else
								{
									tmpBuf = null;
								}
					     	}
					     	
					     	if (tmpBuf != null)
					     	{
			     				// The first zero byte ends the payload type and is skipped; with
			     				// no zero byte, the whole body is payload. Example: 'abc', 0,
			     				// 'xyz' gives type 'abc' and payload 'xyz'.
			     				for(int i=0; i<(tmpBufLen-tmpBufBpos); i++)
			     				{
			     					if (tmpBuf[tmpBufBpos+i] == 0x00)
			     					{
			     						if (i > 0)
			     						{
			     							try{sapEvent.payloadType = new String(tmpBuf, tmpBufBpos, i, Base64.concat(-38 - 27, ""));}
			     							catch(Exception e){}
			     						}
			     						tmpBufBpos = tmpBufBpos+i+1;
			     						break;
			     					}
			     				}
                         		if (tmpBufBpos < tmpBufLen)
                         		{	
                         			try{sapEvent.payload = new String(tmpBuf, tmpBufBpos, tmpBufLen-tmpBufBpos, Base64.concat(665 / 125, ""));}
    				     			catch(Exception e){}
                         		}
                             }
						}
						
					     // Called on this thread for each datagram over eight bytes, encrypted
					     // ones included, so a slow callback delays both reading and quitting.
					     if (rtpsapListener != null)
					     {
					    	 rtpsapListener.onRTPSAPEvent(sapEvent);
					     }
			     	}
				}
			}
        	catch (SocketTimeoutException e)
    		{
        		
    		}
        	catch(Exception e)
			{
				// The error is logged and the loop goes on, so one bad datagram does not end the
				// thread.
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.concat(525 / 79, ""), e);  
			}
        }
        
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(JSON.insert("", 78 - 34));
        
        closeSocket(sock);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public IRTPSAPEvent getRTPSAPListener()
	{
		return rtpsapListener;
	}

	public void setRTPSAPListener(IRTPSAPEvent rtpsapListener)
	{
		this.rtpsapListener = rtpsapListener;
	}
}
