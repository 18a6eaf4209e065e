package coldfusion.exchange.webservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a user-availability request: the attendees' free/busy data, the suggested meeting
 * times, or both. A part that was not asked for stays an empty list.
 */
public class CFUserAvailability {

	private List<AttendeeAvailability> attendeeAvailabilities = new ArrayList<AttendeeAvailability>();
	private List<Suggestion> suggestions = new ArrayList<Suggestion>();

	public List<AttendeeAvailability> getAttendeeAvailabilities() {
		return attendeeAvailabilities;
	}

	public void addAttendeeAvailability(AttendeeAvailability attendeeAvailability) {
		attendeeAvailabilities.add(attendeeAvailability);
	}

	public List<Suggestion> getSuggestions() {
		return suggestions;
	}

	public void addSuggestion(Suggestion suggestion) {
		suggestions.add(suggestion);
	}
}
