package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The contiguous chunk spans of one store and the gaps between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Gaps are ordered, and duplicates dropped, by DvrSpanGap's own comparison.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	/**
	 * Spans keep the order they were added in; nothing sorts them, so first and last mean first
	 * and last added.
	 */
	protected List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();
	/**
	 * null means no bitrate has been set.
	 */
	protected Long bitrate = null;

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	/**
	 * Throws for an index outside 0 to size() - 1.
	 */
	public DvrChunkSpan get(int i)
	{
		return spans.get(i);
	}

	public int size()
	{
		return spans.size();
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	public Long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(Long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Spans and gaps in start time order of the given time scale (a span before a gap at the same time).
	 */
	public Collection<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		TreeMap<Long, List<Object>> byTime = new TreeMap<Long, List<Object>>();
		for (DvrChunkSpan span : spans)
		{
			// Any scale other than UTC and DVR time uses the packet timecode.
			long t = timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? span.utcTimecode : (timeScale == IDvrConstants.DvrTimeScale.DVR_TIME ? span.dvrTime : span.packetTimecode);
			add(byTime, t, span);
		}
		// Gaps are always placed by startTime, whatever the scale.
		for (DvrSpanGap gap : gaps)
			add(byTime, gap.startTime, gap);
		List<Object> ret = new ArrayList<Object>();
		// Spans sharing a time keep their list order.
		for (List<Object> l : byTime.values())
			ret.addAll(l);
		return ret;
	}

	/**
	 * Groups objects that share a time so a repeated key loses none of them.
	 */
	private static void add(TreeMap<Long, List<Object>> map, long t, Object o)
	{
		List<Object> l = map.get(t);
		if (l == null)
			map.put(t, l = new ArrayList<Object>());
		l.add(o);
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans[" + identifier + " spans:" + spans.size() + " gaps:" + gaps.size() + "]";
	}
}
