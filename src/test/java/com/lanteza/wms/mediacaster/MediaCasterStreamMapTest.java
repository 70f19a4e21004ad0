package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamPlay;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * An application instance's media caster stream map: acquiring a stream creates the media caster its
 * definition names, further acquires share it, and the last release shuts it down.
 */
public class MediaCasterStreamMapTest
{
	/**
	 * Records only whether shutdown was called, so the test can see which release shuts the caster
	 * down. The definition names it by class name, so it stays a public static nested class.
	 */
	public static class TestCaster extends MediaCaster
	{
		boolean shutdown = false;

		public void registerPlayer(IMediaStreamPlay player)
		{
		}

		public void unregisterPlayer(IMediaStreamPlay player)
		{
		}

		public void sessionOpened(IoSession session)
		{
		}

		public void sessionClosed(IoSession session)
		{
		}

		public void shutdown(boolean force)
		{
			shutdown = true;
		}
	}

	private static IApplicationInstance appInstance()
	{
		// One lock for the whole proxy, so every getClientsLockObj call hands back the same object
		// and lock and unlock act on one lock.
		final WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
		return (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] {IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getClientsLockObj"))
					return lock;
				// A proxy cannot return null for a primitive return type (unboxing throws
				// NullPointerException), so boolean, int and long get false or zero.
				if (method.getReturnType() == WMSProperties.class)
					return new WMSProperties();
				if (method.getReturnType() == boolean.class)
					return Boolean.FALSE;
				if (method.getReturnType() == int.class)
					return Integer.valueOf(0);
				if (method.getReturnType() == long.class)
					return Long.valueOf(0);
				return null;
			}
		});
	}

	@Test
	public void acquireCreatesCasterAndLastReleaseShutsItDown()
	{
		MediaCasterStreamMap map = new MediaCasterStreamMap(appInstance());
		MediaCasterItem def = new MediaCasterItem("testcaster", "testcaster", TestCaster.class.getName());

		MediaCasterStreamItem item = map.acquire("camera1", def);
		assertNotNull(item);
		TestCaster caster = (TestCaster)item.getMediaCaster();
		assertNotNull(caster);
		assertSame(item, caster.getMediaCasterStreamItem());
		assertEquals(item.getMediaCasterId(), caster.getMediaCasterId());
		assertSame(item, map.getMediaCaster(item.getMediaCasterId()));

		// A second acquire of the same name shares the item and its caster: the lock count goes to
		// 2 and no second caster is created.
		assertSame(item, map.acquire("camera1", def));
		assertEquals(2, item.getLockCount());
		assertEquals(1, map.getMediaCasterCount());

		// The first release leaves a count of 1, so the caster keeps running. The second brings it
		// to 0, shuts the caster down, invalidates the item and drops it from the map.
		map.release(item, true);
		assertFalse(caster.shutdown);
		map.release(item, true);
		assertTrue(caster.shutdown);
		assertFalse(item.isValid());
		assertEquals(0, map.getMediaCasterCount());
	}
}
