package com.lanteza.util;

import java.lang.reflect.Method;
import java.util.LinkedList;

/*
 * A pool of at most maxSize objects made by a factory (any object with a create() method);
 * acquire waits while all are in use.
 */
public class GenericPool<T>
{
	private final Object factory;
	private final Method createMethod;
	private final int maxSize;
	private final LinkedList<T> idle = new LinkedList<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(Object factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
		Method create = null;
		// Only a public create() with no parameters qualifies. getMethods includes inherited ones.
		for (Method m : factory.getClass().getMethods())
		{
			if (m.getName().equals("create") && m.getParameterCount() == 0)
				create = m;
		}
		if (create == null)
			throw new IllegalArgumentException("factory has no create(): " + factory.getClass().getName());
		this.createMethod = create;
	}

	@SuppressWarnings("unchecked")
	public T acquire() throws Exception
	{
		synchronized (this)
		{
			// Counts every thread inside acquire, including those about to get a slot at once.
			waitingCount++;
			try
			{
				// This is a loop because notifyAll wakes every waiter and another may take the
				// slot first.
				while (idle.isEmpty() && activeCount >= maxSize)
					wait();
			}
			finally
			{
				waitingCount--;
			}
			// The slot is reserved under the lock before create runs, so concurrent acquires never
			// exceed maxSize.
			activeCount++;
			if (!idle.isEmpty())
				return idle.removeFirst();
		}
		try
		{
			// create runs outside the lock, so a slow factory does not block release. Failures
			// arrive wrapped by Method.invoke.
			return (T)createMethod.invoke(factory);
		}
		catch (Exception e)
		{
			synchronized (this)
			{
				// Gives the reserved slot back and wakes waiters, so a failing factory does not
				// shrink the pool.
				activeCount--;
				notifyAll();
			}
			throw e;
		}
	}

	/**
	 * Each call frees one slot and must match exactly one acquire.
	 */
	public synchronized void release(T obj)
	{
		activeCount--;
		// Releasing null frees the slot without keeping an object, and the next acquire creates a
		// new one.
		if (obj != null)
			idle.addLast(obj);
		notifyAll();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
