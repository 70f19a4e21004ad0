// Stand-in for a reentrant read/write lock of a patched backport-util-concurrent build; it is java.util.concurrent's.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}

	public WMSReentrantReadWriteLock(boolean fair)
	{
		super(fair);
	}
}
