/*
 * Converts size strings to counts in one unit and byte counts to display strings, and holds the
 * keyed XOR string builder that the package uses for its literal values. Each of the four parse
 * methods chooses a divisor from its suffix tests, strips characters with a regular expression,
 * parses the rest as a long, then divides and truncates. getDisplayStringFromBtyes goes the other
 * way, picking the largest unit whose amount exceeds one.
 */
package com.lanteza.wms.rest;

public class Utils {
    
	public static String regexValidIpAddress = Utils.concat("",26 - -39);
	public static String regexValidHostname = Severity.indexOf(550/169,"");
	
	
    /**
     * Null yields 0, and leftover non-digits make Long.parseLong throw NumberFormatException. The
     * cast truncates, so with the 1048576 divisor 3221225472 becomes 3072 and 1000 becomes 0.
     */
    public static long getGigaBytesFromString(String strNum)
    {
    	if (strNum == null)
    		return 0;
    	
    	double mult = 1.0;
    	
    	if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(78+30,"")))
    		mult = 1.000000;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(49 * 27,"")))
    		mult = 1024.000000;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(20+16,"")))
    		mult = 1048576.000000;
    	else
    		mult = 1073741824.000000;
    
    	strNum = strNum.replaceAll(Utils.concat("",21 * 41),"");
    	return (long) (Long.parseLong(strNum) / mult);
    }

    public static long getMegaBytesFromString(String strNum)
    {
    	if (strNum == null)
    		return 0;
    	
    	double mult = 1.0;
    	
    	// Divisors below one scale the value up: 0.0009765625 is 1/1024, so 5 becomes 5120.
    	if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(-33-1,"")))
    		mult = 0.0009765625;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Utils.concat("",25-51)))
    		mult = 1.000000;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(199/45,"")))
    		mult = 1024.000000;
    	else
    		mult = 1048576.000000;
    
    	strNum = strNum.replaceAll(Utils.concat("",-14 - -22),"");
    	return (long) (Long.parseLong(strNum) / mult);
    }

    public static long getKiloBytesFromString(String strNum)
    {
    	if (strNum == null)
    		return 0;
    	
    	double mult = 1.0;
    	
    	if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Utils.concat("",25 * 27)))
    		mult = 9.5367431640625e-07;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Utils.concat("",747/237)))
    		mult = 0.0009765625;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(61 * 11,"")))
    		mult = 1.000000;
    	else
    		mult = 1024.000000;
    
    	strNum = strNum.replaceAll(Utils.concat("",24-20),"");
    	return (long) (Long.parseLong(strNum) / mult);
    }


    public static long getBytesFromString(String strNum)
    {
    	if (strNum == null)
    		return 0;
    	
    	double mult = 1.0;
    	
    	// 9.313225746154785e-10 is 1/1073741824, the largest scale-up; results beyond the long
    	// range clamp to Long.MAX_VALUE in the cast.
    	if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(31+23,"")))
    		mult = 9.313225746154785e-10;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Utils.concat("",1146/237)))
    		mult = 9.5367431640625e-07;
    	else if (strNum.toLowerCase().endsWith("") || strNum.toLowerCase().endsWith(Severity.indexOf(39 * 55,"")))
    		mult = 0.0009765625;
    	else
    		mult = 1.000000;
    
    	strNum = strNum.replaceAll(Utils.concat("",832/150),"");
    	return (long) (Long.parseLong(strNum) / mult);
    }
        
    /**
     * Each threshold is a strict greater-than. Exactly 1024 bytes has kbyte 1.0, fails every test
     * and is shown as a plain byte count, while 1536 bytes gives kbyte 1.5 and takes the kilobyte
     * branch.
     */
    public static String getDisplayStringFromBtyes(long bytes)
    {
    	String strNum = "";
    	
    	double gbyte = (double)bytes / 1024.000000 / 1024.000000 / 1024.000000;
    	double mbyte = (double)bytes / 1024.000000 / 1024.000000;
    	double kbyte = (double)bytes / 1024.000000;
    	
    	if (gbyte > 1.000000)
    		strNum = String.format(Utils.concat("",300/63), gbyte) + Utils.concat("",535/85) ;
    	else if (mbyte > 1.000000)
    		strNum = String.format(Severity.indexOf(-35-40,""), mbyte) + Utils.concat("",78 + 89);
    	else if (kbyte > 1.000000)
    		strNum = String.format(Severity.indexOf(1661/251, ""),kbyte) + Severity.indexOf(29 * 29,"");
    	else
    		strNum = "" + bytes + Utils.concat("",59 - -16);
    
    	return strNum;
	}
    
    /**
     * XORs each character with mask & key, incrementing key per character, e.g. "A" with key 1
     * gives '@' (65 ^ 1 = 64). toCharArray returns a fresh array, so the input string is
     * untouched, and the result is interned.
     */
    public static String concat(String text, int key) {

        char[] textChars = text.toCharArray();
        
        char[] chars = textChars;
        int length = textChars.length;
        int index = 0;
        // Evaluates to 95, because subtraction binds before XOR: (128 - 1) ^ 32.
        int mask = ((4 << (1 + 4)) - 1 ^ 32);
        while (index != length) {
            int pos = index;
            chars[pos] = (char) (chars[pos] ^ (mask & key));
            key++;
            index++;
        }
        return String.valueOf(chars, 0, length).intern();
    }
}
