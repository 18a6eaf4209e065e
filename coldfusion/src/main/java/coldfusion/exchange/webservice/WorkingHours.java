package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.List;

/**
 * An attendee's working hours. Start and end are seconds since midnight, so 08:30 is 30600; the
 * days are kept in the order they were added.
 */
public class WorkingHours {

	private int startTime;
	private int endTime;
	private CFTimeZone timeZone;
	private List<String> daysOfTheWeek = new ArrayList<String>();

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public CFTimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(CFTimeZone timeZone) {
		this.timeZone = timeZone;
	}

	public List<String> getDaysOfTheWeek() {
		return daysOfTheWeek;
	}

	public void addDayOfTheWeek(String day) {
		daysOfTheWeek.add(day);
	}
}
