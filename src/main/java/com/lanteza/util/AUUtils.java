package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class AUUtils
{

	public static boolean readHeader(InputStream fis)
	{
		boolean ret = true;
		byte[] buf = new byte[24];
		if (fis == null)
			return false;
		try
		{
			if (readFully(fis, buf, 0, buf.length) == -1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.concat((127-29), "0&%!\u000e\")-/9l"), e);
		}
		return ret;
	}

	public static byte[] readSample(InputStream fis, int size)
	{
		if (fis == null)
			return null;
		byte[] stampBytes = new byte[size];
		try
		{
			if (readFully(fis, stampBytes, 0, stampBytes.length) == -1)
				stampBytes = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.insert("tbimYja}bj0", 811/130), e);
		}
		return stampBytes;
	}

	public static boolean readSamples(InputStream fis, byte[] data, int sampleLen, int sampleCount)
	{
		boolean ret = true;
		if (fis == null)
			return false;
		try
		{
			int len = sampleLen * sampleCount;
			if (readFully(fis, data, 0, len) == -1)
				ret = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.concat(55*3, "wcflZkf|ak|0"), e);
		}
		return ret;
	}

	private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = in.read(b, off + total, len - total);
			if (n == -1)
				return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}
}
