/*
 * Tests room lookups and availability queries. Room lists and rooms from the connection are loaded
 * into a RoomQuery and read back by row index and upper-case column name. The availability test
 * creates a busy and a tentative appointment for the user. It then asks for free/busy data, for
 * suggestions, or for both over one working day, and checks which parts of the result are filled
 * for each choice.
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.tagext.net.exchange.RoomQuery;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EWSRoomAvailabilityTest extends EwsStandInFixture {

	@Test
	void listsRoomListsAndTheirRoomsIntoARoomQuery() throws Throwable {
		ExchangeConnection con = open("2013");
		RoomQuery lists = new RoomQuery();
		// Rows follow the order in which the connection returns the lists.
		lists.populate(con.getRoomList());
		assertEquals(2, lists.getRowCount());
		assertEquals("Building 1", lists.getValue(0, "NAME"));
		assertEquals("building1@contoso.test", lists.getValue(0, "EMAILADDRESS"));
		assertEquals("PublicGroup", lists.getValue(0, "MAILBOXTYPE"));

		RoomQuery rooms = new RoomQuery();
		rooms.populate(con.getRooms(new EmailAddress("Building 1", "building1@contoso.test")));
		assertEquals(2, rooms.getRowCount());
		assertEquals("Room 102", rooms.getValue(1, "NAME"));
		assertEquals("room102@contoso.test", rooms.getValue(1, "EMAILADDRESS"));
		assertEquals("SMTP", rooms.getValue(1, "ROUTINGTYPE"));
		// An empty EmailAddress yields three rooms, against the two listed for Building 1.
		assertEquals(3, con.getRooms(new EmailAddress()).size());
	}

	@Test
	void givesFreeBusySuggestionsOrBothAsAsked() throws Throwable {
		ExchangeConnection con = open("2016");
		ExchangeAppointment busy = new ExchangeAppointment();
		busy.setSubject("Board meeting");
		busy.setStartTime(at("2030-06-03T10:00:00Z"));
		busy.setEndTime(at("2030-06-03T11:00:00Z"));
		con.createAppointment(busy, false);
		ExchangeAppointment maybe = new ExchangeAppointment();
		maybe.setSubject("Maybe lunch");
		maybe.setStartTime(at("2030-06-03T13:00:00Z"));
		maybe.setEndTime(at("2030-06-03T14:00:00Z"));
		// The busy status is given in lower case, and free/busy reports it as "Tentative".
		maybe.setBusyStatus("tentative");
		con.createAppointment(maybe, false);
		List<String> who = List.of(USER);
		Date from = at("2030-06-03T08:00:00Z"), to = at("2030-06-03T17:00:00Z");

		// A null data kind gives free/busy only, with no suggestions.
		CFUserAvailability freeBusy = con.getUserAvailability(who, from, to, null);
		assertTrue(freeBusy.getSuggestions().isEmpty());
		AttendeeAvailability me = freeBusy.getAttendeeAvailabilities().get(0);
		assertEquals("DetailedMerged", me.getViewType());
		// free/busy covers whole days, in 60-minute slots
		assertEquals(24, me.getAvailabilityView().size());
		// Indices 9 to 14 are the slots for hours 09:00 to 14:00: the 10:00 meeting shows as Busy
		// at index 10 and the 13:00 lunch as Tentative at index 13.
		assertEquals(List.of("Free", "Busy", "Free", "Free", "Tentative", "Free"), me.getAvailabilityView().subList(9, 15));
		assertEquals("Board meeting", me.getCalendarEvents().get(0).getDetails().getSubject());
		assertEquals("Tentative", me.getCalendarEvents().get(1).getFreeBusyStatus());
		// Working hours are seconds since midnight: 8 * 3600 = 28800 stands for 08:00.
		assertEquals(8 * 3600, me.getWorkingHours().getStartTime());
		assertEquals(17 * 3600, me.getWorkingHours().getEndTime());
		assertEquals(List.of("Monday", "Tuesday", "Wednesday", "Thursday", "Friday"), me.getWorkingHours().getDaysOfTheWeek());

		// Suggestions alone leave the attendee list empty.
		CFUserAvailability suggested = con.getUserAvailability(who, from, to, AvailabilityData.Suggestions);
		assertTrue(suggested.getAttendeeAvailabilities().isEmpty());
		Suggestion day = suggested.getSuggestions().get(0);
		assertEquals("Good", day.getQuality());
		assertFalse(day.getTimeSuggestions().isEmpty());
		// No suggested time may start at either occupied hour, and each one lies inside working
		// hours.
		for (TimeSuggestion t : day.getTimeSuggestions()) {
			assertNotEquals(at("2030-06-03T10:00:00Z"), t.getMeetingTime());
			assertNotEquals(at("2030-06-03T13:00:00Z"), t.getMeetingTime());
			assertTrue(t.isWorkTime());
		}

		CFUserAvailability both = con.getUserAvailability(who, from, to, AvailabilityData.FreeBusyAndSuggestions);
		assertEquals(1, both.getAttendeeAvailabilities().size());
		assertEquals(1, both.getSuggestions().size());
	}
}
