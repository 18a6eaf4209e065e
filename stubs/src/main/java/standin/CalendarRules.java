package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Calendar rules the Graph and EWS stand-ins share, on plain values each reads from its own protocol. */
final class CalendarRules {

	/** Free/busy statuses, least busy first (Graph's spelling), and their digits in a merged view. */
	static final List<String> STATUS = List.of("free", "workingElsewhere", "tentative", "busy", "oof");
	static final String DIGITS = "04123";

	/** A status's index in STATUS, in either protocol's spelling; absent or unknown counts as busy. */
	static int rank(String status) {
		for (int i = 0; i < STATUS.size(); i++) if (STATUS.get(i).equalsIgnoreCase(status)) return i;
		return 3;
	}

	/**
	 * Whether a recurrence pattern (Graph's type or EWS's element name) falls on day in a series from
	 * first. month 0 is any; index 0 to 3 is the first to fourth of the month's days in days, else the
	 * last; a day of month past the month's end falls on its last day.
	 */
	static boolean recurs(String type, int interval, Set<DayOfWeek> days, int dayOfMonth, int month, int index, DayOfWeek weekStart,
			LocalDate first, LocalDate day) {
		String t = type.toLowerCase(Locale.ROOT).replace("recurrence", "");
		long n = switch (t) {
			case "daily" -> ChronoUnit.DAYS.between(first, day);
			case "weekly" -> ChronoUnit.WEEKS.between(first.with(TemporalAdjusters.previousOrSame(weekStart)), day.with(TemporalAdjusters.previousOrSame(weekStart)));
			case "absolutemonthly", "relativemonthly" -> (day.getYear() - first.getYear()) * 12L + day.getMonthValue() - first.getMonthValue();
			case "absoluteyearly", "relativeyearly" -> day.getYear() - first.getYear();
			default -> throw new IllegalArgumentException("Unknown recurrence pattern type " + type);
		};
		if (n % Math.max(1, interval) != 0 || t.endsWith("yearly") && month > 0 && day.getMonthValue() != month) return false;
		if (t.equals("daily")) return true;
		if (t.startsWith("absolute")) return day.getDayOfMonth() == Math.min(dayOfMonth, day.lengthOfMonth());
		if (!days.contains(day.getDayOfWeek())) return false;
		if (t.equals("weekly")) return true;
		List<LocalDate> in = new ArrayList<>();
		for (LocalDate c = day.withDayOfMonth(1); c.getMonth() == day.getMonth(); c = c.plusDays(1)) if (days.contains(c.getDayOfWeek())) in.add(c);
		return day.equals(in.get(index >= 0 && index < in.size() ? index : in.size() - 1));
	}
}
