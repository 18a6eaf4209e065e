/*
 * Checks room lookups and availability queries on the Graph connection that GraphClassTestBase
 * provides. Room results are loaded into a RoomQuery so that cells can be read by row and column.
 * Availability is asked in free/busy, suggestions and combined modes over a four-hour window that
 * holds two appointments, and the results are checked per attendee and per suggested time.
 */
package coldfusion.exchange.microsoft.graph;

import static coldfusion.exchange.microsoft.graph.GraphCalendarTest.appointment;
import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.webservice.AttendeeAvailability;
import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.CalendarEvent;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.exchange.webservice.Suggestion;
import coldfusion.exchange.webservice.TimeSuggestion;
import coldfusion.tagext.net.exchange.RoomQuery;

import org.junit.jupiter.api.Test;

import java.util.List;

class GraphRoomAndAvailabilityTest extends GraphClassTestBase {

	/**
	 * populate turns each list item into a row. As the asserts read them, column 0 holds the name,
	 * column 1 the address, column 3 the kind and column 4 a further value that is never null for
	 * rooms.
	 */
	static RoomQuery query(java.util.ArrayList<?> list) {
		RoomQuery q = new RoomQuery();
		q.populate(list);
		return q;
	}

	@Test
	void roomListsAndRooms() {
		RoomQuery lists = query(con.getRoomList());
		assertEquals(2, lists.getRowCount());
		assertEquals("Building 1", lists.getValue(0, 0));
		assertEquals("building1@contoso.test", lists.getValue(0, 1));
		assertEquals("roomList", lists.getValue(0, 3));
		RoomQuery rooms = query(con.getRooms(new EmailAddress(null, "building1@contoso.test")));
		assertEquals(2, rooms.getRowCount());
		assertEquals("room102@contoso.test", rooms.getValue(1, 1));
		assertEquals("room", rooms.getValue(1, 3));
		assertNotNull(rooms.getValue(1, 4));
		// An empty address asks for rooms across all lists: the two of the first list plus one
		// more.
		assertEquals(3, query(con.getRooms(new EmailAddress())).getRowCount());
	}

	@Test
	void freeBusyAndSuggestions() throws Throwable {
		ExchangeAppointment a = appointment("Review", "2033-03-07T09:00:00Z", null);
		// Only the first appointment invites the second person, and it is tentative. The second
		// one is in the user's calendar alone.
		a.setRequiredAttendees("ann@contoso.test");
		a.setBusyStatus("Tentative");
		con.createAppointment(a, false);
		ExchangeAppointment b = appointment("Site visit", "2033-03-07T10:00:00Z", null);
		b.setBusyStatus("WorkingElsewhere");
		con.createAppointment(b, false);
		List<String> people = List.of("user@contoso.test", "ann@contoso.test");

		CFUserAvailability fb = con.getUserAvailability(people, at("2033-03-07T08:00:00Z"), at("2033-03-07T12:00:00Z"), AvailabilityData.FreeBusy);
		// Free/busy mode gives no suggestions.
		assertTrue(fb.getSuggestions().isEmpty());
		AttendeeAvailability user = fb.getAttendeeAvailabilities().get(0);
		// One view entry per appointment, in time order, with the status each was created with.
		assertEquals(List.of("Tentative", "WorkingElsewhere"), user.getAvailabilityView());
		CalendarEvent review = user.getCalendarEvents().get(0);
		assertEquals(at("2033-03-07T09:00:00Z"), review.getStartTime());
		assertEquals("Review", review.getDetails().getSubject());
		// The start of working hours is in seconds after midnight: 8 × 3600 = 28800, which is
		// 08:00, on five days of the week.
		assertEquals(8 * 3600, user.getWorkingHours().getStartTime());
		assertEquals(5, user.getWorkingHours().getDaysOfTheWeek().size());
		// The invited person sees only the tentative Review.
		assertEquals(List.of("Tentative"), fb.getAttendeeAvailabilities().get(1).getAvailabilityView());

		CFUserAvailability sg = con.getUserAvailability(List.of("ann@contoso.test"), at("2033-03-07T08:00:00Z"), at("2033-03-07T12:00:00Z"), AvailabilityData.Suggestions);
		// Suggestions mode returns no per-attendee data, and one suggestion for the single day.
		assertTrue(sg.getAttendeeAvailabilities().isEmpty());
		Suggestion day = sg.getSuggestions().get(0);
		assertEquals(1, sg.getSuggestions().size());
		// The times are sorted because their order is not fixed. The hour starting at 09:00 is
		// missing, since the invited person's Review starts then.
		assertEquals(List.of(at("2033-03-07T08:00:00Z"), at("2033-03-07T10:00:00Z"), at("2033-03-07T11:00:00Z")),
				day.getTimeSuggestions().stream().map(TimeSuggestion::getMeetingTime).sorted().toList());
		assertEquals("Free", day.getTimeSuggestions().get(0).getConflicts().get(0).getFreeBusyStatus());

		CFUserAvailability both = con.getUserAvailability(people, at("2033-03-07T08:00:00Z"), at("2033-03-07T12:00:00Z"), AvailabilityData.FreeBusyAndSuggestions);
		// The combined mode returns both parts: two attendees and the same three times.
		assertEquals(2, both.getAttendeeAvailabilities().size());
		assertEquals(3, both.getSuggestions().get(0).getTimeSuggestions().size());
	}
}
