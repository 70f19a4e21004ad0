/*
 * Holds an inclusive integer range, with -1 bounds marking an empty one, and computes the overlap
 * of two ranges.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;

/**
 * Utility class for index ranges and their intersection
 *
 */
public class IndexRange	
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange() 
	{
		startIndex = -1;
		endIndex = -1;;
	}
	
	public boolean isInRange(int i){
		if(isEmpty()) return false;
		if(i < startIndex || i > endIndex) return false;
		return true;
	}
	/**
	 * An end before start is raised to start, so (5, 2) gives the one-index range 5..5.
	 */
	public IndexRange(int start, int end) 
	{
		startIndex = start;
		if (end < start) 
			end = start;
		
		endIndex = end;
	}
	
	public static IndexRange intersection(IndexRange r1, IndexRange r2)
	{		
		if (r1.isEmpty() || r2.isEmpty())
			return new IndexRange();
		
		int start = Math.max(r1.getStartIndex(), r2.getStartIndex());
		int end = Math.min(r1.getEndIndex(), r2.getEndIndex());
		// E.g. 0..10 and 5..20 give 5..10, while 0..3 and 6..9 yield end 3 < start 6, an empty
		// range.
		return end < start ? new IndexRange() : new IndexRange(start, end);
	}
	
	public boolean isEmpty()
	{
		// Any negative start counts as empty, whatever the end.
		return startIndex < 0 || startIndex > endIndex;
	}
	
	public int getStartIndex()
	{
		return startIndex;
	}
	
	public int getEndIndex()
	{
		return endIndex;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.insert("", 63 * 43),
				JSON.insert("", 41 - 1),
				(startIndex),
				(endIndex));		
	}
}
