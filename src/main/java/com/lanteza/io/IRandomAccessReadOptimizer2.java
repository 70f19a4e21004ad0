package com.lanteza.io;

/*
 * A read optimizer whose flush tells whether every read succeeded.
 */
public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	/**
	 * Returns true only when every collected read succeeded. flushReads reports nothing.
	 */
	public boolean flushReads2();
}
