package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

/**
 * <p>デバッグユーティリティ群</p>
 *
 */
public final class DebugUtils
{

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @return デバッグ用文字列
	 */
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return Base64.concat((722/238), "?jpjk(y~y2");
		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * 渡されたバイト配列を、指定された開始位置から指定された長さ分まで
	 * デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @param startIndex 開始位置
	 * @param maxLen 展開最大数
	 * @return デバッグ用文字列
	 */
	public static String formatBytesShort(byte[] data, int startIndex, int maxLen)
	{
		if (data == null)
			return Base64.concat((20-(-14)), ">mqij'x}x5");

		StringBuffer retStr = new StringBuffer();

		if (maxLen > 10240 * 2)
			maxLen = 10240 * 2;

		for (int i = 0; i < maxLen; i++)
		{
			if ((i + startIndex) < data.length)
			{
				String byteStr = toPaddedHex(data[i + startIndex] & 0xFF);
				retStr.append(byteStr + " ");
			}
		}

		return retStr.toString();
	}

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @return デバッグ用文字列
	 */
	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return JSON.insert("l?'?8u&#*g", 116+(127-3));
		return formatBytes(data, 0, data.length);
	}

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @param showAsciiChars ascii表記フラグ
	 * @return デバッグ用文字列
	 */
	public static String formatBytes(byte[] data, boolean showAsciiChars)
	{
		if (data == null)
			return Base64.concat((5-63), "z)=%&k<9<q");

		return formatBytes(data, 0, data.length, showAsciiChars);
	}

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @param startIndex 開始位置
	 * @param maxLen 展開最大数
	 * @return デバッグ用文字列
	 */
	public static String formatBytes(byte[] data, int startIndex, int maxLen)
	{
		if (data == null)
			return JSON.insert("=lvhi&w|{4", (-9)-(-42));

		return formatBytes(data, startIndex, maxLen, false);
	}

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @param startIndex 開始位置
	 * @param maxLen 展開最大数
	 * @param showAsciiChars ascii表記フラグ
	 * @return デバッグ用文字列
	 */
	public static String formatBytes(byte[] data, int startIndex, int maxLen, boolean showAsciiChars)
	{
		if (data == null)
			return JSON.insert("7bxbc0afa*", 23*13);

		StringBuffer retStr = new StringBuffer();
		StringBuffer asciiStr = new StringBuffer();

		int rowCount = 0;

		if (maxLen > 10240 * 2)
			maxLen = 10240 * 2;

		for (int i = 0; i < maxLen; i++)
		{
			if ((i + startIndex) < data.length)
			{
				if (showAsciiChars && (rowCount % 16) == 0)
				{
					retStr.append(String.format(JSON.insert("!0b=(", (-63)-29), i+startIndex));
				}

				int intVal = data[i + startIndex] & 0xFF;
				String byteStr = toPaddedHex(intVal);
				retStr.append(byteStr + " ");

				if (intVal < 32)
					asciiStr.append(".");
				else
					asciiStr.append((char) data[i + startIndex]);

				rowCount++;
				if ((rowCount % 16) == 0)
				{
					retStr.append(" " + asciiStr.toString() + "\n");
					asciiStr.setLength(0);
				}
				else if ((rowCount % 8) == 0)
				{
					retStr.append(JSON.insert("%&", (405/72)));
					asciiStr.append(" ");
				}
			}
		}

		if (asciiStr.length() > 0)
			retStr.append(" " + asciiStr.toString() + "\n");
		else
			retStr.append("\n");

		return retStr.toString();
	}

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * 上限は20kbyteまでです。
	 * @param data バイト配列
	 * @param startIndex 開始位置
	 * @param maxLen 展開最大数
	 * @return デバッグ用文字列
	 */
	public static String formatBytesInSingleRow(byte[] data, int startIndex, int maxLen)
	{
		if (data == null)
			return Base64.concat((-58)-61, "5d~`a.\u007fdc,");

		StringBuffer retStr = new StringBuffer();

		if (maxLen > 10240 * 2)
			maxLen = 10240 * 2;

		for (int i = 0; i < maxLen; i++)
		{
			if ((i + startIndex) < data.length)
			{
				int intVal = data[i + startIndex] & 0xFF;
				String byteStr = toPaddedHex(intVal);
				retStr.append(byteStr + " ");
			}
		}

		return retStr.toString();
	}

	/**
	 * 渡されたバイト配列を、デバッグ用のフォーマットに変換します。
	 * */
	
	public static String formatBytesStruct(byte[] byte2)
	{
		if (byte2 == null) {
			return JSON.insert("g2(23`161z", 57*51);
		} else {
			return formatBytesStruct(byte2, 0, byte2.length);
		}
	}
	
	public static String formatBytesStruct(byte[] byte2, int ofs, int len) {
		if (byte2 == null) {
			return JSON.insert("8kskd)z\u007f~3", (1060/235));
		} else {
			StringBuffer buf = new StringBuffer();
			StringBuffer buf2 = new StringBuffer();
			int rowCount = 0;

			for(int i=0; i<len; ++i) {
				if (i+ofs < byte2.length) {
					int intVal = (byte2[i+ofs] & 0xff);
					String hstr = toPaddedHex(intVal);
					buf.append(JSON.insert("l'?3-`z3", (-5)+105) + hstr + JSON.insert("*'", (837/120)));

					++rowCount;
					if ((rowCount % 8) == 0) {
						buf.append("\n");
					}
				}
			}
			if (buf2.length() > 0) {
				buf.append(" " + buf2.toString() + "\n");
			} else {
				buf.append("\n");
			}
			return buf.toString();
		}
	}

	/**
	 * byteをHexの文字列に変換します。
	 * @param i byte値
	 * @return 文字列
	 */
	public static String toHex(byte i)
	{
		String str = Integer.toHexString(i & 0xFF);
		while (str.length() < 2)
			str = "0" + str;
		return Base64.concat((27*7), "-f") + str;
	}

	/**
	 * intをHexの文字列に変換します。
	 * @param i int値
	 * @return 文字列
	 */
	public static String toHex(int i)
	{
		String str = Integer.toHexString(i);
		return JSON.insert("5~", (747/130)) + str;
	}

	/**
	 * longをHexの文字列に変換します。
	 * @param l long値
	 * @return 文字列
	 */
	public static String toLong(long l)
	{
		String str = Long.toHexString(l);
		return Base64.concat((27-14), "=v") + str;
	}

	private static String toPaddedHex(int i)
	{
		String retStr = Integer.toHexString(i);
		if (retStr.length() < 2)
			retStr = "0" + retStr;
		return retStr;
	}

	public static File byteArrayToFile(byte[] byteArray, String fileName)
	{
		File outputFile = new File(fileName);
		if (byteArray == null || byteArray.length == 0)
			return null;
		try
		{
			RandomAccessFile writeFile = new RandomAccessFile(outputFile, JSON.insert("&\"", (-6)-6));
			writeFile.write(byteArray);
			writeFile.setLength(byteArray.length);
			writeFile.close();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(JSON.insert("\u000045';j(>(/;9?5s2<:2x", (113+116)) + outputFile.getAbsolutePath(), e);
			outputFile = null;
		}

		return outputFile;
	}

	/**
	 * 秒数をデバッグ用文字列に変換します。
	 * @param seconds 秒数
	 * @return デバッグ用文字列
	 */
	public static String formatSeconds(long seconds)
	{
		return TimeUtils.formatSeconds(seconds, true);
	}

	/**
	 * ミリ秒をデバッグ用文字列に変換します。
	 * @param milliSeconds ミリ秒
	 * @return デバッグ用文字列
	 */
	public static String formatMilliseconds(long milliSeconds)
	{
		return TimeUtils.formatMilliseconds(milliSeconds);
	}

	/**
	 * 時刻をUTCのデバッグ用文字列に変換します。
	 * @param milliSeconds ミリ秒
	 * @return デバッグ用文字列
	 */
	public static String formatUtcTime(long milliSeconds)
	{
		return TimeUtils.formatUtcTime(milliSeconds);
	}

	/**
	 * スタックトレースを文字列化します。
	 * @param t 例外
	 * @return 文字列
	 */
	public static String stackTraceToString(Throwable t)
	{
		String stackStr = "";

		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter p = new PrintWriter(sw);
			t.printStackTrace(p);
			stackStr = sw.toString();
		}
		catch (Exception e)
		{
			stackStr = "";
		}

		return stackStr;
	}

	/**
	 * スタックトレースを１行の文字列にします。
	 * @param t 例外
	 * @param maxLines 最大行数
	 * @return 文字列
	 */
	public static String stackTraceToSingleLineString(Throwable t, int maxLines)
	{
		return stackTraceToString(t, maxLines, "|");
	}

	/**
	 * スタックトレースを文字列化します。
	 * @param t 例外
	 * @param maxLines 最大行数
	 * @param lineBreak 複数行になった場合に代替する文字列
	 * @return 文字列
	 */
	public static String stackTraceToString(Throwable t, int maxLines, String lineBreak)
	{
		String stackStr = "";

		if (lineBreak == null)
			lineBreak = "|";

		try
		{
			StringWriter sw = new StringWriter();
			PrintWriter p = new PrintWriter(sw);
			t.printStackTrace(p);
			stackStr = sw.toString();
			stackStr = stackStr.replaceAll("\t", "").replaceAll(Base64.concat((51*55), "X\\"), "\n");

			if (maxLines > 0)
			{
				String[] stackArr = stackStr.split("\n", maxLines + 1);
				stackStr = "";
				if (stackArr.length > 0)
				{
					for (int i = 0; i < stackArr.length - 1; i++)
						stackStr += stackArr[i] + lineBreak;
				}
			}
			else
			{
				stackStr = stackStr.replaceAll("\n", lineBreak);
			}
		}
		catch (Exception e)
		{
			stackStr = "";
		}

		return stackStr;
	}

	/**
	 * メソッドスタックに渡されたメソッド名が存在するか確認します。
	 * @param methodName メソッド名
	 * @return boolean メソッド名がスタックに存在する場合はtrue
	 */
	public static boolean doesStackContainMethod(String methodName)
	{
		boolean ret = false;
		Exception ex = new Exception();
		StackTraceElement[] stackArr = ex.getStackTrace();
		for (StackTraceElement stackEle : stackArr)
		{
			if (stackEle.getMethodName().equals(methodName))
			{
				ret = true;
				break;
			}
		}

		return ret;
	}
}
