package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands out random 32 bit RTP synchronization source ids, none twice.
 */
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	/**
	 * Zero is never handed out, and a value already drawn is drawn again. The set only grows, so
	 * an id is never repeated for the life of the process.
	 */
	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		do
		{
			// The mask reads the int's 32 bits as unsigned, so -1 becomes 4294967295 and not a
			// negative long.
			ssrc = random.nextInt() & 0xffffffffL;
		}
		while (ssrc == 0 || !used.add(Long.valueOf(ssrc)));
		return ssrc;
	}
}
