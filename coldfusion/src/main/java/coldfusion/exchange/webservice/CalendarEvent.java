/*
 * Filled by EWSConnection.toAvailability, one per event the server returns for an attendee: the
 * bounds and the name of the library's free/busy status are copied, and details only when sent.
 * Without a merged view, each event's status also becomes the next entry of the attendee's
 * availability view.
 */
package coldfusion.exchange.webservice;

import java.util.Date;

/**
 * One busy period of an attendee: its bounds, its free/busy status and, when known, its details.
 */
public class CalendarEvent {

	private Date startTime;
	private Date endTime;
	private String freeBusyStatus;
	private CalendarEventDetails details;

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getFreeBusyStatus() {
		return freeBusyStatus;
	}

	public void setFreeBusyStatus(String freeBusyStatus) {
		this.freeBusyStatus = freeBusyStatus;
	}

	public CalendarEventDetails getDetails() {
		return details;
	}

	public void setDetails(CalendarEventDetails details) {
		this.details = details;
	}
}
