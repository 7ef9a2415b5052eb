/*
 * Static text helpers: lenient integer parsing, short "ago" labels for elapsed time, gunzipping a
 * stream into bytes, random alphanumeric strings, a letters-only id check, and conversion between
 * URL-encoded key=value option strings and maps. The methods share no mutable state except the
 * static time formatter. The one-argument optionString2Hash and the list-returning tokenize both
 * hand their work to their overloads.
 */
package com.sellevik.android.helper;

import android.text.SpannableStringBuilder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class StringUtils 
{
    protected static final String AGO = " ago";
    protected static final String MOMENT = "a moment";
    protected static final String EMPTY = "";
    protected static final String AND = " and ";
    protected static final String DAY = " day";
    protected static final String WEEK = " week";
    protected static final String MONTH = " month";
    protected static final String MINUTE = " minute";
    protected static final String S = "s";
    protected static final String H = "h";
    protected static final String D = "d";
    /**
     * Only ASCII letters count here; validateRegionId rejects any character not in this set.
     */
    protected static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    protected static final String AMP = "&";
    protected static final String EQ = "=";
    protected static final String UTF8 = "UTF-8";

    public static int getInt(String strInt, int originalInt){
    	// Any failure keeps the fallback, so null, "" or "12x" all return originalInt, while "12"
    	// returns 12.
    	if(strInt!=null){ try{originalInt=Integer.parseInt(strInt);}catch(Throwable x){}}
    	return originalInt;
    }
    
    public static String getNumber(int n) {
    	return String.valueOf(n);
    }
    /**
     * The pattern gives 12-hour times such as "3:05 PM", using the default locale.
     */
    final static SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a");
    public static String getTimePlusHowManyDaysAgo(long time) {
		String res = dateFormat.format(new Date(time));
		long diff = System.currentTimeMillis() - time ;
		// Each step truncates. For 25 hours (90,000,000 ms) this gives 90,000 s, 1,500 min, 25 h
		// and 1 day, so "(1d ago)" is appended straight after the time with no space. A future
		// time gives a negative diff, and nothing is appended.
		int seconds = (int)(diff / 1000);
		int minutes = seconds / 60;
		int hours = minutes / 60;
		int days = hours / 24;
		if(days > 0){
			res += "("+days+"d ago)";
		}
		return res;
	}
    
    public static byte[] decompressGZIP(InputStream in) {
	ByteArrayOutputStream result = new ByteArrayOutputStream();
	GZIPInputStream gunzip = null;
	try {
	    int BUFFER_SIZE = 1024;
	    gunzip = new GZIPInputStream(in, BUFFER_SIZE);
	    byte data[] = new byte[BUFFER_SIZE];
	    int len;
	    // read returns -1 at end of stream, which ends the loop.
	    while ((len = gunzip.read(data)) > 0) {
		result.write(data, 0, len);
	    }
	    gunzip.close();
	    result.flush();
	} catch (IOException e) {
	    Log.e("craigsnotifica", "Error decompressing.", e);
	} finally {
	    try {
		result.close();
		if (gunzip != null) gunzip.close();
	    } catch (IOException e) {
		Log.e("craigsnotifica", "Error decompressing.", e);
	    }
	}
	// If an IOException occurs, the bytes written before it are still returned, possibly none.
	return result.toByteArray();
    }

    public static String randomString(int size) {
	String s = "QAa0bcLdUK2eHfJgTP8XhiFj61DOklNm9nBoI5pGqYVrs3CtSuMZvwWx4yE7zR";
	StringBuilder sb = new StringBuilder();
	int tail = 0;
	Random random = new Random(System.currentTimeMillis());
	for (int i = 1; i <= size; i++) {
	    // nextInt(62) yields 0 to 61, which covers every index of the 62-character alphabet above.
	    // A size of zero or less gives an empty string.
	    tail = random.nextInt(62);
	    sb.append(s.charAt(tail));
	}
	return sb.toString();
    }

    public static boolean validateRegionId(String szRegionId) {
	boolean res = false;
	// Null or empty input is invalid. For example, "sfbay" passes, while "sf-bay" fails at the
	// dash.
	if (null != szRegionId && !"".equals(szRegionId)) {
	    res = true; // assume it's good till proven wrong
	    for (int i = 0; i < szRegionId.length(); i++) {
		if (LETTERS.indexOf(szRegionId.charAt(i), 0) == -1) {
		    // found something strange in Region Id
		    res = false;
		    break;
		}
	    }
	}
	return res;
    }
    
    public static Map<String,String> optionString2Hash(String szOptions)
    {
    	return optionString2Hash(szOptions,  AMP);
    }

    public static Map<String,String> optionString2Hash(String szOptions, String delim)
    {
    	HashMap<String,String> htOptions = new HashMap<String,String>();
        if(szOptions != null)
        {
            try
            {
                // split treats delim as a regular expression. Items without "=" are dropped, and a
                // repeated key keeps its last value. For example, "a=1&b=x%3Dy&c" gives a=1 and
                // b="x=y".
                String[] stOptions = szOptions.split(delim);
                for(String stOption : stOptions)
                { 
                    String szToken = stOption;
                    int iEqualPos = szToken.indexOf(EQ.charAt(0));
                    if(iEqualPos >= 0)
                    {
                        try
                        {
                            // Only the first "=" splits key from value, so later "=" signs stay in
                            // the value.
                            String szValue = URLDecoder.decode(szToken.substring(iEqualPos+1),UTF8);
                            String szKey = URLDecoder.decode(szToken.substring(0,iEqualPos),UTF8);
                            htOptions.put(szKey, szValue);
                        }
                        catch ( Exception x )
                        {
                            // a pair that does not decode is skipped; the others are kept
                            Log.e( "craigsnotifica" , "Error urlencoding" , x );
                        }
                    }
                }
            }
            catch ( Exception x )
            {
            	Log.e( "craigsnotifica" , "Error urlencoding" , x );
            }  
        }
        return htOptions;
    }
    
    public static String optionHash2String(Map<String,String> htOptions)
    { 
        StringBuilder szOptions = new StringBuilder();
        Iterator<String> eKeys = htOptions.keySet().iterator();
        try
        {
            while(eKeys.hasNext())
            {
                String szKey = eKeys.next();
                // Empty keys and null values are left out. Pairs follow the map's iteration order,
                // and on an encoding error the text built so far is returned.
                if(szKey.length() != 0)
                {
                    String szValue = htOptions.get(szKey);
                    if(szValue != null)
                    {
                        szValue = URLEncoder.encode(szValue,UTF8);
                        if(szOptions.length() > 0) szOptions.append("&");
                        szOptions.append(URLEncoder.encode(szKey,UTF8)).append(EQ).append(szValue);
                    }
                }
            }
        }
        catch ( Exception x )
        {
            Log.e( "craigsnotifica" , "Error urlencoding" , x );
        }  
        return szOptions.toString();
    } 
    
    
    public static void calculateRelativeTime(SpannableStringBuilder sb, long from, long to, boolean extended)
    { 
        // from must be the later time. A negative difference reaches the final branch and gives "a
        // moment ago".
        long diff = from - to ;
        int seconds = (int)(diff / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        int days = hours / 24 ;
        int weeks = days / 7;
        if( weeks > 4 )
        { 
            // A month is counted as four weeks, and this branch starts at 35 days. For 40 days,
            // weeks is 5, months is 1 and the leftover is 40 % 28 = 12, so extended output reads
            // "1 month and 12 days ago".
            int months = (int)Math.floor(weeks /4);
            sb.append( String.valueOf(months) ).append(MONTH).append((months>1?S:EMPTY));
            days = days % 28;
            if( extended && months < 3 && days > 0 )
            {
                sb.append(AND).append( String.valueOf(days) ).append(DAY).append((days>1?S:EMPTY));
            }
        }
        else if ( weeks > 0 )
        { 
            sb.append( String.valueOf(weeks) ).append(WEEK).append((weeks>1?S:EMPTY));
            // This is the remainder after whole weeks. For 10 days, weeks is 1 and days becomes 3,
            // giving "1 week and 3d ago".
            days = days % (weeks*7);
            if( extended && weeks < 3 && days > 0 )
            {
                sb.append(AND).append( String.valueOf(days) ).append(D);
            }
        }
        else if ( days > 0 )
        { 
            sb.append( String.valueOf(days) ).append(D);
            // For 53 hours, days is 2 and hours becomes 53 % 48 = 5, giving "2d and 5h ago".
            hours = hours % (days*24);
            if( extended && days < 3 && hours > 0 )
            {
                sb.append(AND).append( String.valueOf(hours) ).append(H);
            }
        }
        else if ( hours > 0 )
        { 
            sb.append( String.valueOf(hours) ).append(H);
            // For 135 minutes, hours is 2 and minutes becomes 15, giving "2h and 15 minutes ago".
            minutes = minutes % (hours*60);
            if( extended && hours < 4 && minutes > 0 )
            {
                sb.append(AND).append( String.valueOf(minutes) ).append(MINUTE).append((minutes>1?S:EMPTY));
            } 
        }
        else if ( minutes > 0 )
        { 
            sb.append( String.valueOf(minutes) ).append(MINUTE).append((minutes>1?S:EMPTY));
        }
        else
        {
            sb.append(MOMENT);
        }
        sb.append(AGO);
    }
    
    public static String getSingleOption(String szOptions, String szKey) {
	String res = null;
	try {
	    // The key is encoded with the platform default charset, and the first place where "key="
	    // appears anywhere in the string is used.
	    String eKey = URLEncoder.encode(szKey) + EQ;
	    int iStart = szOptions.indexOf(eKey);
	    if (iStart > -1) {
		int iEnd = szOptions.length();
		// The value runs to the next "&" or to the end. For "a=1&b=x%20y" and key "b", the result
		// is "x y". A missing key returns null, and a null szOptions is caught and also returns
		// null.
		int iNext = szOptions.indexOf(AMP, iStart);
		if (iNext > -1)
		    iEnd = iNext;
		res = szOptions.substring(iStart, iEnd);
		int iEqPos = res.indexOf(EQ);
		res = res.substring(iEqPos + 1, res.length());
		res = URLDecoder.decode(res, UTF8);
	    }
	} catch (Exception ex) {
	    Log.e("craigsnotifica", "error loading extra key: " + szKey);
	}
	return res;
    }

    public static String listToString(Collection<?> list, String delim) {
	StringBuilder sb = new StringBuilder();
	for (Iterator<?> iter = list.iterator(); iter.hasNext();) {
	    Object item = iter.next();
	    // The delimiter goes only between items, so an empty collection gives "".
	    if (sb.length() > 0)
		sb.append(delim);
	    sb.append(item.toString());
	}
	return sb.toString();
    }

    public static ArrayList<String> tokenize(String delimitedString, String delim) {
	ArrayList<String> res = null;
	// Null input returns null rather than an empty list.
	if (delimitedString != null) {
	    res = new ArrayList<String>();
	    tokenize(delimitedString, delim, res);
	}
	return res;
    }

    public static void tokenize(String delimitedString, String delim, Collection<String> col) {
	if (delimitedString != null && col != null) {
	    // Every character of delim is a separator. Tokens are trimmed and blank ones skipped, so
	    // "a, ,b" split on "," adds a and b.
	    StringTokenizer st = new StringTokenizer(delimitedString, delim);
	    while (st.hasMoreElements()) {
		String el = st.nextToken().trim();
		if (el.length() > 0)
		    col.add(el);
	    }
	}
    }
    
    public static String stripNonAlphaCharsFromString(String s)
	{
		StringBuffer sb = new StringBuffer();
		
		int len = s.length();
		for (int i = 0; i < len; i++) {
			char ch = s.charAt(i);
			// Character.isLetter also accepts non-ASCII letters, unlike LETTERS. For example,
			// "a1-b" becomes "ab".
			if ((Character.isLetter(ch))) {
				sb.append(ch);
			} 
		}
		return sb.toString();
	}
}
