package com.lanteza.wms.media.mp4.fragment;

// state of one fragment write: the stack of open box start positions
public class MP4FragmentWriterContext
{
	private int[] startLocs = new int[32];
	private int depth = 0;

	public void pushStartLoc(int loc)
	{
		// Doubles the array when full, so nesting depth has no fixed limit.
		if (depth == startLocs.length)
			startLocs = java.util.Arrays.copyOf(startLocs, depth * 2);
		startLocs[depth++] = loc;
	}

	public int popStartLoc()
	{
		// An empty stack returns 0 rather than throwing.
		return depth > 0 ? startLocs[--depth] : 0;
	}
}
