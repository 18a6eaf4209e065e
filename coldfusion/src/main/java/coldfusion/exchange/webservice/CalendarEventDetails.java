package coldfusion.exchange.webservice;

/**
 * The details of a calendar event that a free/busy answer may carry.
 */
public class CalendarEventDetails {

	private String subject;
	private String location;
	private Boolean isPrivate;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(Boolean isPrivate) {
		this.isPrivate = isPrivate;
	}
}
