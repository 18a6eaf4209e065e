package coldfusion.exchange.webservice;

/**
 * The time zone of an attendee's working hours, known by its name only.
 */
public class CFTimeZone {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
