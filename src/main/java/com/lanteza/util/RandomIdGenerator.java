package com.lanteza.util;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/*
 * Hands out random positive int ids that are unique among the ids not yet released.
 */
public class RandomIdGenerator
{
	private final SecureRandom random = new SecureRandom();
	private final Set<Integer> used = new HashSet<Integer>();

	public synchronized int getNextId()
	{
		while (true)
		{
			// nextInt gives 0 to MAX_VALUE - 2, so ids run from 1 to MAX_VALUE - 1.
			int id = random.nextInt(Integer.MAX_VALUE - 1) + 1;
			// On a clash it draws again, so this only returns a free id.
			if (used.add(id))
				return id;
		}
	}

	/*
	 * Takes id if it is free, else returns -1.
	 */
	public synchronized int tryToGetId(int id)
	{
		// 0 and negative ids are refused, so -1 can never be a real id.
		if (id > 0 && used.add(id))
			return id;
		return -1;
	}

	public synchronized void releaseId(int id)
	{
		used.remove(id);
	}
}
