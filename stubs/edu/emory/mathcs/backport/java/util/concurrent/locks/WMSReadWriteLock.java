// Stand-in for a read/write lock interface of a patched backport-util-concurrent build; hands on to java.util.concurrent.locks.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}
