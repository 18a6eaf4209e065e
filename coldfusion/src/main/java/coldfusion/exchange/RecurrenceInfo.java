package coldfusion.exchange;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds one event's recurrence: a pattern type (DAILY, WEEKLY, MONTHLY, YEARLY) with its fields,
 * and a range type (RECURR_*) with its end value. Each setter switches the type and leaves the
 * fields of other patterns as they were.
 */
public class RecurrenceInfo {
	
	// constant for event recurrence patterns
	public static final int DAILY = 1;

	public static final int WEEKLY = 2;

	public static final int MONTHLY = 3;

	public static final int YEARLY = 4;

	// constants for event recurrence range
	public static final int RECURR_NO_END_DATE = 1;

	public static final int RECURR_END_AFTER_COUNT = 2;

	public static final int RECURR_END_BY_DATE = 3;

	// Defines the end range for event recurrence.
	private int recurrenceRangeType = RECURR_NO_END_DATE;

	// Defines the pattern for event recurrence.
	private int recurrencePatternType = DAILY;

	// These fields define the recurrence range for the event
	private boolean noRecurrenceEndDate;

	private int endRecurrenceAfterCount;

	private Date endRecurrenceByDate = null;

	// These fields are for daily based recurrence
	private int everyNumDays = 1;

	private boolean everyWeekday = false;
	
	// These fields are for weekly recurrence
	private int everyNumWeeks = 1;

	private String weekDays = null;
	
	// These fields are for monthly recurrence
	private int everyNumMonths = 1;

	private String recurrenceWeek = null;

	private String weeklyRecurranceDay = null;
	
	// This field is for yearly recurrence
	private int recurranceMonth = 1;

	public int getRecurranceMonth() {
		return this.recurranceMonth;
	}

	public String getRecurrenceWeek() {
		return this.recurrenceWeek;
	}

	public String getWeeklyRecurranceDay() {
		return this.weeklyRecurranceDay;
	}

	public void setRecurranceMonth(int recurranceMonth) {
		this.recurranceMonth = recurranceMonth;
	}

	public void setRecurrenceWeek(String recurrenceWeek) {
		this.recurrenceWeek = recurrenceWeek;
	}

	public void setWeeklyRecurranceDay(String weeklyRecurranceDay) {
		this.weeklyRecurranceDay = weeklyRecurranceDay;
	}

	public int getRecurrenceRangeType() {
		return this.recurrenceRangeType;
	}

	public int getRecurrencePatternType() {
		return this.recurrencePatternType;
	}

	public int getEndRecurrenceAfterCount() {
		return this.endRecurrenceAfterCount;
	}

	public Date getEndRecurrenceByDate() {
		return this.endRecurrenceByDate;
	}

	public boolean isNoRecurrenceEndDate() {
		return this.noRecurrenceEndDate;
	}

	// public API to set recurrence Range References for creating the
	// reccurring info
	public void setEndRecurrenceAfterCount(int endRecurrenceAfterCount) {
		// Choosing a range clears the other two range fields, so only the one matching
		// recurrenceRangeType carries a value; -1 marks an unused count.
		this.recurrenceRangeType = RECURR_END_AFTER_COUNT;
		// make sure other options are cleared out
		this.endRecurrenceByDate = null;
		this.noRecurrenceEndDate = false;
		this.endRecurrenceAfterCount = endRecurrenceAfterCount;
	}

	public void setEndRecurrenceByDate(Date endRecurrenceByDate) {
		this.recurrenceRangeType = RECURR_END_BY_DATE;
		// make sure other options are cleared out
		this.endRecurrenceByDate = endRecurrenceByDate;
		this.noRecurrenceEndDate = false;
		this.endRecurrenceAfterCount = -1;

	}

	public void setNoRecurrenceEndDate() {
		this.recurrenceRangeType = RECURR_NO_END_DATE;
		this.noRecurrenceEndDate = true;
		this.endRecurrenceAfterCount = -1;
		this.endRecurrenceByDate = null;

	}

	// public API to set pattern Range References for creating the reccurring
	// info
	public void setDailyRecurrence(int everyNumDays) {

		this.recurrencePatternType = DAILY;
		this.everyNumDays = everyNumDays;
		// Setting an interval turns every-weekday mode off. setRecurrenceEveryWeekDay does not
		// reset everyNumDays.
		this.everyWeekday = false;
	}

	public void setRecurrenceEveryWeekDay() {
		this.recurrencePatternType = DAILY;
		this.everyWeekday = true;

	}

	public void setWeeklyRecurrence(int everyNumWeeks, String weekDays) {
		this.recurrencePatternType = WEEKLY;
		this.everyNumWeeks = everyNumWeeks;
		this.weekDays = weekDays;
	}

	public void setMonthlyRecurrence(int everyNumMonths) {
		this.recurrencePatternType = MONTHLY;
		this.everyNumMonths = everyNumMonths;
	}

	public void setMonthlyRecurrence(String weekNum, String weekDay,
			int monthFreq) {

		this.recurrencePatternType = MONTHLY;
		this.recurrenceWeek = weekNum;
		// The weekday is kept in the same field as the weekly day list, so a later weekly, monthly
		// or yearly setter replaces it.
		this.weekDays = weekDay;
		this.everyNumMonths = monthFreq;

	}

	public void setYearlyRecurrence(String weekNum, String weekDay,
			int recurrMonth) {

		this.recurrencePatternType = YEARLY;
		this.recurrenceWeek = weekNum;
		this.weekDays = weekDay;
		this.recurranceMonth = recurrMonth;

	}

	public void setYearlyRecurrence() {
		this.recurrencePatternType = YEARLY;
	}

	public int getEveryNumDays() {
		return this.everyNumDays;

	}

	public int getEveryNumMonths() {
		return this.everyNumMonths;
	}

	public int getEveryNumWeeks() {
		return this.everyNumWeeks;
	}

	public boolean isEveryWeekday() {
		return this.everyWeekday;
	}

	public String getRecurrenceWeekDays() {
		return this.weekDays;
	}

	/**
	 * Returns the first date on or after startDate that falls on the given weekday and week of the
	 * given month. month is 1-based (1 = January). A null week or weekDay throws
	 * NullPointerException, and an unknown code throws IllegalArgumentException.
	 */
	public static Date validateRecurrenceStartDate(Date startDate, String week,
			String weekDay, int month) {

		// get the month of the startDate
		Calendar aDateCal = new GregorianCalendar();
		aDateCal.setTime(startDate);
		int aDateMonth = aDateCal.get(Calendar.MONTH);

		// initialize a calendar object with the first day of the required month
		Calendar cal = new GregorianCalendar();
		// Day 1 is set first so that moving to a shorter month cannot overflow, as day 31 in
		// February would. Time of day comes from the current clock, not from startDate.
		cal.set(Calendar.DATE, 1);
		int requiredMonth = month - 1;
		cal.set(Calendar.MONTH, requiredMonth);
		cal.set(Calendar.YEAR, aDateCal.get(Calendar.YEAR));
		// if required month is lesser than the month of the start date
		// increment the year accordingly
		if (requiredMonth < aDateMonth) {
			cal.roll(Calendar.YEAR, true);

		}

		// add the day of the week to the calendar
		if (weekDay.equalsIgnoreCase("MO")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		} else if (weekDay.equalsIgnoreCase("TU")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		} else if (weekDay.equalsIgnoreCase("WE")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		} else if (weekDay.equalsIgnoreCase("TH")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		} else if (weekDay.equalsIgnoreCase("FR")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		} else if (weekDay.equalsIgnoreCase("SA")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		} else if (weekDay.equalsIgnoreCase("SU")) {
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		} else {
			throw new IllegalArgumentException();
		}

		// add the week number to the calendar
		int requiredWeek = 1;
		if (week.equalsIgnoreCase("first")) {
			requiredWeek = 1;
		} else if (week.equalsIgnoreCase("second")) {
			requiredWeek = 2;
		} else if (week.equalsIgnoreCase("third")) {
			requiredWeek = 3;
		} else if (week.equalsIgnoreCase("fourth")
				|| week.equalsIgnoreCase("last")) {
			// "last" is mapped to 4 and then moved forward below when the month has room for one
			// more occurrence.
			requiredWeek = 4;
		} else {
			throw new IllegalArgumentException();
		}
		cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, requiredWeek);

		// if required week is the last week
		if (requiredWeek == 4) {

			// Example: the 4th Friday falls on the 24th of a 31-day month, and 24 + 7 = 31 <= 31,
			// so the date moves to the 31st. The check keeps roll from wrapping into the same
			// month's start.
			if ((cal.get(Calendar.DATE) + 7) <= cal
					.getActualMaximum(Calendar.DATE)) {
				cal.roll(Calendar.DATE, 7);

			}
		}

		// Too early, so the search restarts from day 1 of the same month one year later. The new
		// date is passed as startDate, so its month equals the required month and no second year
		// roll happens.
		if (startDate.after(cal.getTime())) {
			// recursively check the year and month combination so that its
			// after the start date
			cal.set(Calendar.DATE, 1);
			cal.roll(Calendar.YEAR, true);
			return validateRecurrenceStartDate(cal.getTime(), week, weekDay,
					month);

		}

		return cal.getTime();
	}

	/**
	 * Monthly form: searches from startDate's own month forward, keeping startDate's time of day.
	 */
	public static Date validateRecurrenceStartDate(Date startDate, String week,
			String weekDay) {

		Calendar cal = new GregorianCalendar();

		cal.setTime(startDate);

		// add the day of the week to the calendar
		if (weekDay.equalsIgnoreCase("MO"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		else if (weekDay.equalsIgnoreCase("TU"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
		else if (weekDay.equalsIgnoreCase("WE"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		else if (weekDay.equalsIgnoreCase("TH"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
		else if (weekDay.equalsIgnoreCase("FR"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
		else if (weekDay.equalsIgnoreCase("SA"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
		else if (weekDay.equalsIgnoreCase("SU"))
			cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		else
			throw new IllegalArgumentException();

		// add the week number to the calendar
		int requiredWeek = 1;
		if (week.equalsIgnoreCase("first"))
			requiredWeek = 1;
		else if (week.equalsIgnoreCase("second"))
			requiredWeek = 2;
		else if (week.equalsIgnoreCase("third"))
			requiredWeek = 3;
		else if (week.equalsIgnoreCase("fourth")
				|| week.equalsIgnoreCase("last"))
			requiredWeek = 4;
		else
			throw new IllegalArgumentException();

		cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, requiredWeek);

		// if required week is the last week
		if (requiredWeek == 4) {

			if (cal.get(Calendar.DATE) + 7 <= cal
					.getActualMaximum(Calendar.DATE))
				cal.roll(Calendar.DATE, 7);
		}

		if (startDate.after(cal.getTime())) {
			cal.set(Calendar.DATE, 1);
			// check if required month is December if it is then roll the year
			if (cal.get(Calendar.MONTH) == Calendar.DECEMBER)
				cal.roll(Calendar.YEAR, true);

			cal.roll(Calendar.MONTH, true);

			return validateRecurrenceStartDate(cal.getTime(), week, weekDay);

		}

		return cal.getTime();
	}

}
