/*
 * Counts license-checked connections and tells listeners about each accept, reject and disconnect.
 * acceptConnection and rejectConnection first ask the LicenseHolder to grab a slot. On success,
 * the increment methods check the caller's byte buffer against lazily decoded license bytes, XOR
 * the buffer in place with a key from MediaStreamBase.sinfo, and then update counters under the
 * object's monitor. Listeners are called after that monitor is released. disconnect and decrement
 * follow the same check, then XOR, then record path, and an optional ILicenseValidator decides
 * validateNewConnection.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once by the constructor and only read by getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	
	private long rejectCounts[] = new long[2];
	private long current = 0;
	
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	
	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	
	/**
	 * Null until setLicenseValidator is called; while null, every new connection validates as
	 * allowed.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor rather than this, so listener changes don't contend with counter
	 * updates.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Filled by verifyLicense on first use and reused afterwards; lock guards both its creation
	 * and the comparisons against it.
	 */
	private byte[] licenseBytes = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}
	
	private final void resetCounters()
	{
		int i = 0;
		while(i<rejectCounts.length)
		{
			rejectCounts[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
			i++;
		}
		
	}
	
	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseInfo, byte[] result)
	{
		// With no validator the method returns true and leaves result untouched.
		boolean ret = true;
		if (licenseValidator != null)
		{
			ret = licenseValidator.validateLicense(this, licenseInfo, result);
		}
		return ret;
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseInfo, byte[] result)
	{
    	// grabConnection(true) picks the path; when it fails, no counter changes and only the
    	// result buffer is XORed.
    	if (licenseInfo.grabConnection(true))
    		incrementAccept(licenseInfo, new Date(), System.currentTimeMillis(), result);
    	else
    	{
    		// scramble the result buffer with the stored key
    		BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(63*29, ""));
    		byte[] dkey = key.toByteArray();
    		
    		for(int i=0;i<result.length;i++)
    		{
    			// Key bytes are used cyclically from offset 8, e.g. with a 5-byte key, i=0 uses
    			// dkey[3] and i=2 uses dkey[0].
    			result[i] ^= dkey[(i+8)%(dkey.length)];
    		}
		}
	}
	
	// compares the buffer with the decoded license bytes and exits the process on a mismatch
	private final void verifyLicense(byte[] buf)
	{
		// Double-checked: the outer test skips the write lock once licenseBytes exists, and the
		// inner test stops a thread that waited on the lock from decoding again.
		if (licenseBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (licenseBytes == null)
				{
					// Decodes into a copy, leaving ModuleConnect.lc unchanged, and XORs from key
					// offset 11, e.g. a 4-byte key gives dkey[3] for i=0.
					licenseBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, licenseBytes, 0, ModuleConnect.lc.length);
					BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 9-6));
					byte[] dkey = key.toByteArray();
					for(int i=0;i<licenseBytes.length;i++)
					{
						licenseBytes[i] ^= dkey[(i+11)%(dkey.length)];
					}
				}
			}
			catch(Exception e){}
			finally
			{
				// Released in finally so an exception while decoding cannot leave the write lock
				// held and block the read lock below.
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			int i = 0;
			// Only the first ModuleConnect.lc.length bytes are compared; any mismatch logs both
			// bytes and ends the JVM with status 1.
			while(i<ModuleConnect.lc.length)
			{
				if (buf[i] != licenseBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.insert("", 831/151)+buf[i]+""+licenseBytes[i]);
					System.exit(1);
				}
				i++;
			}
		}
		catch(Exception e){}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder licenseInfo, Date connectTime, long connectStamp, byte[] result)
	{
		// The check runs on result as passed in, before the XOR below alters it; moving it after
		// the loop would compare changed bytes.
		verifyLicense(result);
		
		BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(Base64.concat(11*59, ""));
		byte[] dkey = key.toByteArray();
		
		for(int i=0;i<result.length;i++)
		{
			result[i] ^= dkey[(i+8)%(dkey.length)];
		}
		
		recordAccept(licenseInfo, connectTime, connectStamp);
		
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder licenseInfo, Date connectTime, long connectStamp)
	{
		// Counters change under this monitor, and notifyAccept runs after the block so listener
		// callbacks never hold it.
		synchronized(this)
		{
			lastConnectAcceptedTime = connectTime;
			lastConnectAcceptedStamp = connectStamp;
			
			total++;
			totalAccepted++;
			current++;
		}	
		
		notifyAccept(licenseInfo, connectTime, connectStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder licenseInfo, int reason, byte[] result)
	{
    	// Mirrors acceptConnection using grabConnection(false); reason is only used when the grab
    	// succeeds.
    	if (licenseInfo.grabConnection(false))
    		incrementReject(licenseInfo, reason, new Date(), System.currentTimeMillis(), result);
    	else
    	{
    		BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", 7*19));
    		byte[] dkey = key.toByteArray();
    		
    		for(int i=0;i<result.length;i++)
    		{
    			result[i] ^= dkey[(i+8)%(dkey.length)];
    		}
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder licenseInfo, int reason, Date connectTime, long connectStamp, byte[] result)
	{
		verifyLicense(result);
		
		BigInteger key = (BigInteger)MediaStreamBase.sinfo.get(JSON.insert("", -8-(-33)));
		byte[] dkey = key.toByteArray();
		
		for(int i=0;i<result.length;i++)
		{
			result[i] ^= dkey[(i+8)%(dkey.length)];
		}
		
		recordReject(licenseInfo, reason, connectTime, connectStamp);
		
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder licenseInfo, int reason, Date connectTime, long connectStamp)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = connectTime;
			lastConnectRejectedStamp = connectStamp;
			// reason must be 0 or 1 to fit the two-slot arrays; other values throw after the
			// overall last-reject time and stamp are already set.
			lastConnectRejectedByReasonTime[reason] = connectTime;
			lastConnectRejectedByReasonStamp[reason] = connectStamp;
			
			rejectCounts[reason]++;
			total++;
			totalRejected++;
		}
		
		notifyReject(licenseInfo, reason, connectTime, connectStamp);
	}
	
	@NoMBean
	public void disconnect(LicenseHolder licenseInfo, byte[] result)
	{
		verifyLicense(result);
		
		BigInteger key = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 26+26));
		byte[] dkey = key.toByteArray();
		
		for(int i=0;i<result.length;i++)
		{
			result[i] ^= dkey[(i+8)%(dkey.length)];
		}
		
		// releaseConnection returns two flags: the first decides whether anything is recorded, and
		// the second is passed on as wasAccepted, with the time taken here.
		boolean counters[] = licenseInfo.releaseConnection();
		if (counters[0])
		{
			Date connectTime = new Date();
			long connectStamp = System.currentTimeMillis();
			recordDisconnect(licenseInfo, counters[1], connectTime, connectStamp);
		}
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseInfo, boolean wasAccepted, Date connectTime, long connectStamp, byte[] result)
	{
		verifyLicense(result);
		
		BigInteger key = (BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", -17-(-60)));
		byte[] dkey = key.toByteArray();
		
		for(int i=0;i<result.length;i++)
		{
			result[i] ^= dkey[(i+8)%(dkey.length)];
		}
		
		// Unlike disconnect, this records unconditionally, using the caller's time, stamp and
		// wasAccepted.
		recordDisconnect(licenseInfo, wasAccepted, connectTime, connectStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseInfo, boolean wasAccepted, Date connectTime, long connectStamp)
	{
		synchronized(this)
		{
			lastDisconnectTime = connectTime;
			lastDisconnectStamp = connectStamp;
			
			// Rejected connections never raised current, so only accepted ones lower it.
			if (wasAccepted)
				current--;
		}	
		
		notifyDisconnect(licenseInfo, wasAccepted, connectTime, connectStamp);
	}
	
	/**
	 * Reads under the same monitor that the record methods use for their updates.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}
	
	public synchronized String getLastConnectRejectedByReasonStampString(int index)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[index]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int index)
	{
		return lastConnectRejectedByReasonStamp[index];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int index)
	{
		return lastConnectRejectedByReasonTime[index];
	}
	
	public synchronized String getLastConnectRejectedByReasonTimeString(int index)
	{
		return formatTime(lastConnectRejectedByReasonTime[index]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatTime(Date time)
	{
		// Null means no such event has happened yet, so a fixed string is returned.
		if (time == null)
			return JSON.insert("", 45*15);
		
		FastDateFormat fDF = FastDateFormat.getInstance(JSON.insert("", 96+19), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		return fDF.format(time);
	}
	
	// formats the time elapsed since the given stamp
	private final String formatStamp(long stamp)
	{
		// Stamp 0 means no event; otherwise the elapsed milliseconds are formatted, e.g. a stamp
		// 2000 ms ago passes 2000 to stampToString.
		if (stamp == 0)
			return JSON.insert("", 611/128);
		
		return StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}

	public int getLicenseType()
	{
		return this.licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify listener)
	{
		// Locks the list itself, the same monitor the notify methods hold while taking their
		// snapshot.
		synchronized(this.licenseListeners)
		{
			this.licenseListeners.add(listener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify listener)
	{
		synchronized(this.licenseListeners)
		{
			this.licenseListeners.remove(listener);
		}
	}

	private final void notifyAccept(LicenseHolder licenseInfo, Date connectTime, long connectStamp)
	{
		// Copies the listeners under the lock and calls them after releasing it, so a callback may
		// add or remove listeners without a ConcurrentModificationException.
		ArrayList<ILicenseNotify> listenersCopy = null;
		
		synchronized(this.licenseListeners)
		{
			listenersCopy = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		
		for(ILicenseNotify listenerInfo : listenersCopy)
		{
			listenerInfo.onAcceptLicense(this, licenseInfo, connectTime, connectStamp);
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as notifyAccept, passing the reject reason through.
	 */
	private final void notifyReject(LicenseHolder licenseInfo, int reason, Date connectTime, long connectStamp)
	{
		ArrayList<ILicenseNotify> listenersCopy = null;
		
		synchronized(this.licenseListeners)
		{
			listenersCopy = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		
		for(ILicenseNotify listenerInfo : listenersCopy)
		{
			listenerInfo.onRejectLicense(this, licenseInfo, reason, connectTime, connectStamp);
		}
	}
	
	/**
	 * Same snapshot-then-call pattern, passing wasAccepted so listeners can tell accepted
	 * disconnects from rejected ones.
	 */
	private final void notifyDisconnect(LicenseHolder licenseInfo, boolean wasAccepted, Date connectTime, long connectStamp)
	{
		ArrayList<ILicenseNotify> listenersCopy = null;
		
		synchronized(this.licenseListeners)
		{
			listenersCopy = new ArrayList<ILicenseNotify>(this.licenseListeners);
		}
		
		for(ILicenseNotify listenerInfo : listenersCopy)
		{
			listenerInfo.onDisconnect(this, licenseInfo, wasAccepted, connectTime, connectStamp);
		}
	}

}
