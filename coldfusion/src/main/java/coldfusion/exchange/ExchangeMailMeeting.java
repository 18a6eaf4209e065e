package coldfusion.exchange;

/**
 * A calendar event seen from a meeting mail: the event plus the meeting UID it belongs to. The id
 * inherited from ExchangeAppointment holds the mail's id here.
 */
public class ExchangeMailMeeting extends ExchangeAppointment {

	private String meetingUID;

	public String getMeetingUID() {
		return meetingUID;
	}

	public void setMeetingUID(String meetingUID) {
		this.meetingUID = meetingUID;
	}
}
