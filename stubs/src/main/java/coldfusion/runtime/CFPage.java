package coldfusion.runtime;

import java.sql.Timestamp;
import java.util.Date;

/** Stands in for the host engine: the page functions the tags call. */
public final class CFPage {
	private CFPage() {
	}

	public static boolean IsBoolean(Object value) {
		try {
			Cast._boolean(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean IsNumeric(Object value) {
		try {
			Cast._double(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static boolean IsDate(Object value) {
		try {
			Cast._Date(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static Timestamp CreateODBCDateTime(Date date) {
		return new Timestamp(date.getTime());
	}
}
