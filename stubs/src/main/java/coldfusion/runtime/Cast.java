package coldfusion.runtime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/** Stands in for the host engine: its value conversions. Each throws IllegalArgumentException when the value does not convert. */
public final class Cast {
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	/**
	 * This stub parses only these eight numeric patterns, so a string such as "January 5, 2020"
	 * fails here and in IsDate, while ColdFusion's own date conversion also accepts forms with
	 * month names.
	 */
	private static final String[] DATE_FORMATS = {
		"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
		"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy"
	};

	private Cast() {
	}

	public static Date _Date(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			for (String format : DATE_FORMATS) {
				SimpleDateFormat df = new SimpleDateFormat(format);
				df.setLenient(false);
				ParsePosition pos = new ParsePosition(0);
				Date d = df.parse(s, pos);
				if (d != null && pos.getIndex() == s.length()) {
					return d;
				}
			}
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to a date.");
	}

	public static boolean _boolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("true")) {
				return true;
			}
			if (s.equalsIgnoreCase("no") || s.equalsIgnoreCase("false")) {
				return false;
			}
		}
		if (value instanceof Number || value instanceof String) {
			try {
				return _double(value) != 0;
			} catch (IllegalArgumentException e) {
				// reported below
			}
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to a boolean.");
	}

	public static double _double(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof String && NUMBER.matcher(((String) value).trim()).matches()) {
			return Double.parseDouble(((String) value).trim());
		}
		throw new IllegalArgumentException("Cannot convert " + value + " to a number.");
	}

	/** A fraction is cut off. */
	public static int _int(Object value) {
		return value instanceof Number ? ((Number) value).intValue() : (int) _double(value);
	}

	public static float _float(Object value) {
		return (float) _double(value);
	}
}
