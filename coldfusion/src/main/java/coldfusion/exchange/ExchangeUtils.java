/*
 * Static helpers that render Dates as GMT strings in the layouts the Exchange code needs, split
 * comma-separated lists and percent-encode hrefs. The date helpers all start from
 * localToExchangeDate and slice or reparse its output instead of formatting again, so they all
 * share its GMT zone and null handling.
 */
package coldfusion.exchange;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

public final class ExchangeUtils {
	
	private ExchangeUtils() {
		//can't create objects
	}

	/**
	 * Formats in GMT whatever the JVM's zone is. A new SimpleDateFormat is made on each call,
	 * since that class is not thread-safe. A null date gives "".
	 */
	public static String localToExchangeDate(Date localDate) {
		if (localDate == null) return "";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(localDate);
	}

	public static String localToLongExchangeDate(Date localDate) {
		return localToLongExchangeDate(localDate, false);
	}

	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into "yyyy-MM-ddTHH:mm:ss.000Z", or the same without ".000" when
	 * forWebService is true. A null date gives "", which has no space, so "" is returned.
	 */
	public static String localToLongExchangeDate(Date localDate, boolean forWebService) {
		try {
			String gmtStrDate = localToExchangeDate(localDate);
			int spaceIndex = gmtStrDate.indexOf(' ');
			if (spaceIndex < 0)	return "";
			String datePart = gmtStrDate.substring(0, spaceIndex);
			String timePart = gmtStrDate.substring(spaceIndex + 1);
			if(forWebService == false)
				return (datePart + "T" + timePart + ".000Z");
			else
				return (datePart + "T" +timePart + "Z");
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reparses the GMT string into its fields and rebuilds it as yyyyMMddTHHmm00Z, always with
	 * zero seconds. A null date leaves every field 0, so the result is "00000T000000Z".
	 */
	public static String localDateToRuleDateString(Date localDate) {
		String gmtDateStr =localToExchangeDate(localDate);
		int year = 0;
		int month = 0;
		int day = 0;
		int hour = 0;
		int minutes = 0;
		if (gmtDateStr != null) {
			try {
				gmtDateStr = gmtDateStr.trim();
				int spaceIndex = gmtDateStr.indexOf(' ');
				if (spaceIndex > 0) {
					String datePart = gmtDateStr.substring(0, spaceIndex).trim();
					String timePart = gmtDateStr.substring(spaceIndex + 1).trim();
					year = Integer.parseInt(datePart.substring(0, 4));
					month = Integer.parseInt(datePart.substring(5, 7));
					day = Integer.parseInt(datePart.substring(8));
					hour = Integer.parseInt(timePart.substring(0, 2));
					minutes = Integer.parseInt(timePart.substring(3, 5));
				}
			}
			catch (Exception e) {
			}
		}
		return (	year +
						padInteger(month, 2, '0') +
						padInteger(day, 2, '0') +
						"T" +
						padInteger(hour, 2, '0') +
						padInteger(minutes, 2, '0') +
						"00Z"
					);
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" gives [a, b]. Input with no tokens, such as ""
	 * or ",", comes back as a one-element array holding the original string.
	 */
	public static String[] splitString(String commaDelimitedString) {
		StringTokenizer tokenizer = new StringTokenizer(commaDelimitedString, ",");
		int tokenCounts = 0;
		if ((tokenCounts = tokenizer.countTokens()) == 0) {
			return new String[] { commaDelimitedString };
		}
		String[] splitStrings = new String[tokenCounts];
		int i = 0;
		while (tokenizer.hasMoreElements()) {
			splitStrings[i++] = tokenizer.nextElement().toString();
		}
		return splitStrings;
	}
	
	 public static String encodeHref(String href)
	    {
	        if(href == null)
	            return "";
	        try
	        {
	            // href is passed as the URI path, so characters not allowed in a path are
	            // percent-encoded and toASCIIString escapes non-ASCII: "a b" becomes "a%20b". A
	            // string that cannot form a URI gives "".
	            return (new URI(null, null, href, null)).toASCIIString();
	        }
	        catch(Exception e)
	        {
	            return "";
	        }
	    }
	/**
	 * Left-pads to at least digits characters: 7 with 2 gives "07", and longer values come back
	 * unchanged.
	 */
	private static String padInteger(int value, int digits, char pad) {
		String val = String.valueOf(value);
		while (val.length() < digits) {
			val = pad + val;
		}
		return val;
	}

}
