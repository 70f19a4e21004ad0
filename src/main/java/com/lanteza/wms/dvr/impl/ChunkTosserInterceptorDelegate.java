/*
 * Decides which DVR chunks to drop, by call order. init reads a rule string from the store
 * properties, takes the first rule whose pattern matches the stream base name, and fills a
 * ChunkSkipper with that rule's chunk numbers. shouldStoreChunk counts its calls from zero and
 * returns false when the current count is in that set. If init is not run, or no rule matches,
 * every chunk is stored.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class ChunkTosserInterceptorDelegate implements IDvrChunkInterceptorDelegate {
	/**
	 * Zero-based number of the next chunk seen by shouldStoreChunk.
	 */
	protected int chunkCount = 0;
	protected IDvrStreamStore store;
	protected String streamName;
	/**
	 * Stays null when no rule matches, which means every chunk is kept.
	 */
	protected ChunkSkipper matcher = null;
	public class ChunkSkipper
	{
		private String pattern;
		private SortedSet<Integer> skippedChunks = new TreeSet<Integer>();

		ChunkSkipper(String pattern)
		{
			this.pattern = pattern;
		}

		public void addSkippedChunkNumber(int chunk)
		{
			skippedChunks.add(chunk);
		}

		public boolean shouldSkipChunk(int chunkNo)
		{
			return skippedChunks.contains(chunkNo);
		}

		public String toString()
		{
			return String.format(JSON.insert("", 122 + 125), pattern, skippedChunks);
		}
	}

	@Override
	public void init(IDvrStreamStore store) {
		this.store = store;
		// With a null store nothing is read and matcher stays null.
		if (store != null) {
			streamName = store.getDvrManager().getStreamBaseName();
			String tossRules = store.getProperties().getPropertyStr(JSON.insert("", 27 * 57), "");
			applySkipRules(tossRules);
		}
	}

	private final void applySkipRules(String tossRules) {
		String[] rules = tossRules.split(JSON.insert("", 19 - 15));
		for(String r: rules)
		{
			String[] rule = r.split("");
			// A rule is used only when it yields exactly two parts: a stream pattern and a chunk
			// list.
			if(rule.length != 2)
				continue;


			String pattern = rule[0];
			if(!streamNameMatches(pattern))
				continue;

			// We have a match!
			matcher = new ChunkSkipper(pattern);
			String[] chunks = rule[1].split("");
			for(int i=0; i < chunks.length; i++)
			{
				if(chunks[i].contains(""))
					addSkippedChunkRange(chunks[i]);
				else
					addSkippedChunk(chunks[i]);
			}
			System.out.println(Base64.concat(57 * 33, "")+matcher);
			// Only the first matching rule applies; later rules are not read.
			return;
		}
	}

	private final void addSkippedChunk(String str) {
		try{
			int chunk = Integer.parseInt(str);
			matcher.addSkippedChunkNumber(chunk);
		}catch(Exception e)
		{
			System.out.println(Base64.concat(59 * 25, "")+str);
		}
	}

	private final void addSkippedChunkRange(String range) {
		String[] rangeArr = range.split("");
		try{
			int lo = Integer.parseInt(rangeArr[0]);
			int hi = Integer.parseInt(rangeArr[1]);
			// Bounds are inclusive, so bounds 3 and 5 add 3, 4 and 5; when lo > hi nothing is
			// added.
			for(int i=lo; i <= hi; i++)
				matcher.addSkippedChunkNumber(i);
		}catch(Exception e)
		{
			System.out.println(JSON.insert("", -48 - 40)+range);
		}
	}

	private final boolean streamNameMatches(String s) {
		// An empty pattern matches every stream; otherwise the name must start with the pattern or
		// fully match it as a regex.
		if (StringUtils.isEmpty(s))
			return true;

		if (streamName.startsWith(s) || streamName.matches(s))
			return true;

		return false;
	}

	@Override
	public boolean shouldStoreChunk(final int lastMediaTimecode, final DvrPacketHolder lastPacket, final int videoPTSTimecode, final DvrPacketHolder videoPktHolder, final int audioPTSTimecode, final DvrPacketHolder audioPktHolder) {
		boolean retVal = true;
		if (matcher != null)
			retVal = !matcher.shouldSkipChunk(chunkCount);
		
		// The count advances even for skipped chunks, so rule numbers always refer to call order.
		chunkCount++;
		return retVal;
	}

}
