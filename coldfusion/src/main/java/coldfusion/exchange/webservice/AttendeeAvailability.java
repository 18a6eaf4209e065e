package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The free/busy answer for one attendee. The availability view holds the statuses of the
 * attendee's events, in the order they were added.
 */
public class AttendeeAvailability {

	private String viewType;
	private WorkingHours workingHours;
	private List<CalendarEvent> calendarEvents = new ArrayList<CalendarEvent>();
	private List<String> availabilityView = new ArrayList<String>();

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public WorkingHours getWorkingHours() {
		return workingHours;
	}

	public void setWorkingHours(WorkingHours workingHours) {
		this.workingHours = workingHours;
	}

	public List<CalendarEvent> getCalendarEvents() {
		return calendarEvents;
	}

	public void addCalendarEvent(CalendarEvent calendarEvent) {
		calendarEvents.add(calendarEvent);
	}

	public List<String> getAvailabilityView() {
		return availabilityView;
	}

	public void addFreeBusyStatus(String status) {
		availabilityView.add(status);
	}
}
