/*
 * Counts accepted, rejected and disconnected connections, keeping totals, a current count,
 * last-event dates and millisecond stamps, and per-reason reject records, all guarded by the
 * instance lock and exposed through getters that can format them. Each counting path takes a
 * caller-supplied key array. verifyKey compares it with a value derived from ModuleConnect.lc and
 * MediaStreamBase.sinfo and ends the process on a mismatch. The array is then XORed in place with
 * bytes from sinfo. Listeners are notified after the counters change, outside the lock, and an
 * optional validator decides whether a new connection is allowed, allowing all when unset.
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
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reason, so only reasons 0 and 1 fit; any other reason throws
	 * ArrayIndexOutOfBoundsException in recordReject and in the per-reason getters.
	 */
	private long[] rejectedByReasonCounts = new long[2];

	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;

	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] rejectedByReasonTimes = new Date[2];
	private long[] rejectedByReasonStamps = new long[2];
	/**
	 * Guarded by its own monitor rather than the instance lock, so changes to listeners never wait
	 * on counter updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Key derived lazily by verifyKey on first use, then only read.
	 */
	private byte[] keyBytes = null;
	/**
	 * Write lock for building keyBytes once, read lock for comparisons.
	 */
	private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();

	public ConnectionCounter()
	{
		super();
		resetRejectedByReasonArrays();
	}

	private final void resetRejectedByReasonArrays()
	{
		for (int i = 0; i < rejectedByReasonCounts.length; i++)
		{
			rejectedByReasonCounts[i] = 0;
			rejectedByReasonTimes[i] = null;
			rejectedByReasonStamps[i] = 0;
		}
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.add(listener);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify listener)
	{
		synchronized (connectionListeners)
		{
			connectionListeners.remove(listener);
		}
	}

	private final void notifyAccept(ConnectionHolder holder, Date ts, long stamp)
	{
		ArrayList listeners = null;
		// Iterate over a copy taken under the lock
		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		Iterator it = listeners.iterator();
		while (it.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			// Callbacks run while neither lock is held, so a listener may add or remove listeners
			// or call the synchronized getters.
			listener.onAcceptConnection(this, holder, ts, stamp);
		}
	}

	private final void notifyReject(ConnectionHolder holder, int reason, Date ts, long stamp)
	{
		ArrayList listeners = null;
		// Iterate over a copy taken under the lock
		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		Iterator it = listeners.iterator();
		while (it.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onRejectConnection(this, holder, reason, ts, stamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean isAccepted, Date ts, long stamp)
	{
		ArrayList listeners = null;
		// Iterate over a copy taken under the lock
		synchronized (connectionListeners)
		{
			listeners = new ArrayList(connectionListeners);
		}
		Iterator it = listeners.iterator();
		while (it.hasNext())
		{
			IConnectionNotify listener = (IConnectionNotify) it.next();
			listener.onDisconnect(this, holder, isAccepted, ts, stamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator validator)
	{
		connectionValidator = validator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte[] xorKey)
	{
		if (connectionValidator == null)
			return true;
		boolean res = connectionValidator.validateConnection(this, holder, xorKey);
		return res;
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte[] xorKey)
	{
		// Counts only when grabConnection(true) returns true; otherwise no counter changes, but
		// the caller's key array is still XORed in place.
		if (holder.grabConnection(true))
		{
			incrementAccept(holder, new Date(), System.currentTimeMillis(), xorKey);
		}
		else
		{
			byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.concat(61 * 51, ""))).toByteArray();
			for (int i = 0; i < xorKey.length; i++)
			{
				// The index wraps around key2, e.g. with a 5-byte key2, i = 0, 1, 2 use bytes 3,
				// 4, 0.
				xorKey[i] ^= key2[(8 + i) % key2.length];
			}
		}
	}

	private final void verifyKey(byte[] xorKey)
	{
		if (keyBytes == null)
		{
			keyLock.writeLock().lock();
			try
			{
				// Checked again under the write lock so only one thread builds keyBytes, even if
				// several saw null above.
				if (keyBytes == null)
				{
					// Works on a copy so the XOR below leaves ModuleConnect.lc unchanged.
					keyBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);

					byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 123 + 107))).toByteArray();
					for (int i = 0; i < keyBytes.length; i++)
					{
						keyBytes[i] ^= key2[(11 + i) % key2.length];
					}
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}

		keyLock.readLock().lock();

		try
		{
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (xorKey[i] != keyBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.concat(764 / 178, "") + xorKey[i] + "" + keyBytes[i]);
					// A mismatch at any compared byte logs both values and ends the JVM with
					// status 1.
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			keyLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date ts, long stamp, byte[] xorKey)
	{
		// The check sees the array as passed; the XOR that follows then changes the caller's
		// array.
		verifyKey(xorKey);

		byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 73 - 51))).toByteArray();
		for (int i = 0; i < xorKey.length; i++)
		{
			xorKey[i] ^= key2[(8 + i) % key2.length];
		}
		recordAccept(holder, ts, stamp);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date ts, long stamp)
	{
		// Counters change together under the instance lock before listeners run, so a listener
		// calling getCurrent sees the new count.
		synchronized (this)
		{
			lastConnectAcceptedTime = ts;
			lastConnectAcceptedStamp = stamp;
			total++;
			totalAccepted++;
			current++;
		}
		notifyAccept(holder, ts, stamp);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte[] xorKey)
	{
		if (holder.grabConnection(false))
		{
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), xorKey);
		}
		else
		{
			byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.concat(39 * 37, ""))).toByteArray();
			for (int i = 0; i < xorKey.length; i++)
			{
				xorKey[i] ^= key2[(8 + i) % key2.length];
			}
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date ts, long stamp, byte[] xorKey)
	{
		verifyKey(xorKey);

		byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(JSON.insert("", 29 * 25))).toByteArray();
		for (int i = 0; i < xorKey.length; i++)
		{
			xorKey[i] ^= key2[(8 + i) % key2.length];
		}
		recordReject(holder, reason, ts, stamp);
	}

	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date ts, long stamp)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = ts;
			lastConnectRejectedStamp = stamp;

			rejectedByReasonTimes[reason] = ts;
			rejectedByReasonStamps[reason] = stamp;
			rejectedByReasonCounts[reason]++;
			// Only recordAccept and recordReject increase total, so total always equals
			// totalAccepted plus totalRejected.
			total++;
			totalRejected++;
		}
		notifyReject(holder, reason, ts, stamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte[] xorKey)
	{
		verifyKey(xorKey);

		byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.concat(706 / 191, ""))).toByteArray();
		for (int i = 0; i < xorKey.length; i++)
		{
			xorKey[i] ^= key2[(8 + i) % key2.length];
		}

		// The first flag decides whether a disconnect is recorded at all; the second is passed on
		// as isAccepted.
		boolean[] isAccepted = holder.releaseConnection();
		if (isAccepted[0])
		{
			Date ts = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(holder, isAccepted[1], ts, stamp);
		}
	}

	/**
	 * Unlike disconnect, records the disconnect without consulting the holder, using the caller's
	 * time and stamp.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean isAccepted, Date ts, long stamp, byte[] xorKey)
	{
		verifyKey(xorKey);

		byte[] key2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.concat(69 + 93, ""))).toByteArray();
		for (int i = 0; i < xorKey.length; i++)
		{
			xorKey[i] ^= key2[(8 + i) % key2.length];
		}
		recordDisconnect(holder, isAccepted, ts, stamp);
	}

	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean isAccepted, Date ts, long stamp)
	{
		synchronized (this)
		{
			lastDisconnectTime = ts;
			lastDisconnectStamp = stamp;

			// Only accepted connections decrease current, so it tracks accepts minus disconnects
			// of accepted connections.
			if (isAccepted)
				current--;
		}
		notifyDisconnect(holder, isAccepted, ts, stamp);
	}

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
		return formatDate(lastConnectAcceptedTime);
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
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(rejectedByReasonStamps[reason]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return rejectedByReasonStamps[reason];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return rejectedByReasonTimes[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(rejectedByReasonTimes[reason]);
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
		return formatDate(lastDisconnectTime);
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

	private final String formatDate(Date stamp)
	{
		// A null date yields a fixed placeholder string; otherwise it is formatted with the system
		// default time zone and locale.
		return stamp == null ? Base64.concat(15 * 61, "") : FastDateFormat.getInstance(Base64.concat(20 + 10, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(stamp);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp means the event never happened and yields a placeholder; otherwise it shows
		// elapsed time, e.g. a stamp 1500 ms old passes 1500 to stampToString.
		return stamp == 0 ? Base64.concat(534 / 119, "") : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}
}
