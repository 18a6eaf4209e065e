/*
 * Runs the calendar jobs of an "online" Graph connection against the local test HTTP server that
 * the base class starts once for the class. Appointments are created, filtered, read back with
 * their attachments, modified in bulk, deleted and answered as meeting requests. The recurrence
 * tests expand series through the occurrence query, and compare the UTC dates each occurrence
 * starts on. Every test shares one server and connection, so each filters by subject or date to
 * keep other tests' appointments out of its results.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.RecurrenceInfo;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

class GraphCalendarTest extends GraphClassTestBase {

	/**
	 * Makes a one-hour appointment in UTC; duration 60 is minutes, since a 09:00 start reads back
	 * with a 10:00 end. A null recurrence gives a single appointment.
	 */
	static ExchangeAppointment appointment(String subject, String start, RecurrenceInfo r) {
		ExchangeAppointment a = new ExchangeAppointment();
		a.setSubject(subject);
		a.setStartTime(at(start));
		a.setDuration(60L);
		a.setTimeZone("UTC");
		a.setRecurrenceInfo(r);
		return a;
	}

	/** Occurrences in a window (the only criteria they take), of the series with this subject. */
	static List<ExchangeAppointment> find(String subject, String from, String to) throws Throwable {
		AppointmentFilterInfo f = new AppointmentFilterInfo();
		f.setFromStartTime(at(from));
		f.setToEndTime(at(to));
		// The occurrence query takes only the window, so the subject prefix is applied here, after
		// the fetch.
		return con.getAppointmentOccurences(f).stream().filter(a -> a.getSubject().startsWith(subject)).toList();
	}

	static List<String> days(List<ExchangeAppointment> l) {
		// Instant.toString is ISO-8601 in UTC, so its first ten characters give the UTC date;
		// sorting removes any dependence on the order the service returns.
		return l.stream().map(a -> a.getStartTime().toInstant().toString().substring(0, 10)).sorted().toList();
	}

	@Test
	void appointmentJobs() throws Throwable {
		RecurrenceInfo weekly = new RecurrenceInfo();
		// Every week on Monday and Wednesday, ending after three occurrences: 2031-03-03 is a
		// Monday, giving March 3, March 5 and March 10.
		weekly.setWeeklyRecurrence(1, "MO,WE");
		weekly.setEndRecurrenceAfterCount(3);
		ExchangeAppointment a = appointment("Planning", "2031-03-03T09:00:00Z", weekly);
		// The space after the comma is dropped on read-back.
		a.setRequiredAttendees("ann@contoso.test, bob@contoso.test");
		a.setBusyStatus("OOF");
		a.setOptionalAttendees("cy@contoso.test");
		a.setResources("room101@contoso.test");
		a.setLocation("Room 101");
		a.setMessage("Agenda inside");
		// "two!" is four bytes, the size asserted for notes.txt further down.
		con.createAppointment(a, new String[] {"agenda.txt", "notes.txt"}, new Object[] {"one".getBytes(), "two!".getBytes()}, true);
		assertNotNull(a.getId());

		AppointmentFilterInfo f = new AppointmentFilterInfo();
		// Subject and message match by prefix or part of the text, and every criterion holds for
		// this appointment, so it comes back first.
		f.setSubject("Plan");
		f.setMessage("Agenda");
		f.setRecurringSeries(1);
		f.setRequiredAttendees("bob@contoso.test");
		ExchangeAppointment got = con.getAppointments(f).get(0);
		assertEquals(a.getId(), got.getId());
		assertEquals("ann@contoso.test,bob@contoso.test", got.getRequiredAttendees());
		assertEquals("cy@contoso.test", got.getOptionalAttendees());
		assertEquals("room101@contoso.test", got.getResources());
		assertEquals("Room 101", got.getLocation());
		assertEquals("OOF", got.getBusyStatus());
		// The organizer is the signed-in mailbox that the base class opened the server with.
		assertEquals("user@contoso.test", got.getFromId());
		assertEquals(Boolean.TRUE, got.getHasAttachment());
		assertTrue(got.isRecurring());
		assertEquals(at("2031-03-03T10:00:00Z"), got.getEndTime());

		assertEquals(List.of("2031-03-03", "2031-03-05", "2031-03-10"), days(find("Plan", "2031-03-01T00:00:00Z", "2031-04-01T00:00:00Z")));
		// A window after the series began holds only its own occurrences.
		assertEquals(List.of("2031-03-05"), days(find("Plan", "2031-03-04T00:00:00Z", "2031-03-06T00:00:00Z")));

		ArrayList<ExchangeAttachment> files = con.getAppointmentAttachments(a.getId(), true);
		// Sorted by name because the two attachments may come back in any order.
		files.sort((x, y) -> x.getFileName().compareTo(y.getFileName()));
		assertEquals("agenda.txt", files.get(0).getFileName());
		assertEquals("two!", new String(files.get(1).getFileContent()));
		assertEquals(4, files.get(1).getFileSize());
		con.deleteAppointmentAttachments(a.getId(), new String[] {"agenda.txt"});
		assertEquals("notes.txt", con.getAppointmentAttachments(a.getId(), true).get(0).getFileName());
		// Posted straight to the service: the event carries an item attachment, not a file, and
		// the id is cut out of the JSON reply.
		String withItem = raw(server, "POST", "/me/events", "{subject:'With a mail inside',start:{dateTime:'2031-03-09T09:00:00',timeZone:'UTC'},end:{dateTime:'2031-03-09T10:00:00',timeZone:'UTC'},attachments:[{'@odata.type':'#microsoft.graph.itemAttachment',name:'Forwarded'}]}");
		assertEquals("Forwarded", con.getAppointmentAttachments(withItem.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"), true).get(0).getFileName());

		ExchangeAppointment m = appointment("Planning, moved", "2031-03-03T11:00:00Z", null);
		m.setId(a.getId());
		// After the earlier delete, notes.txt remains; adding map.txt makes the two attachments
		// counted below, so existing attachments are kept.
		con.modifyAppointment(null, m, new String[] {"map.txt"}, new Object[] {"x".getBytes()}, false);
		f = new AppointmentFilterInfo();
		f.setUids(a.getId());
		got = con.getAppointments(f).get(0);
		assertEquals("Planning, moved", got.getSubject());
		assertEquals(at("2031-03-03T11:00:00Z"), got.getStartTime());
		assertEquals(2, con.getAppointmentAttachments(a.getId(), false).size());
		ExchangeAppointment other = appointment("Other", "2031-03-04T09:00:00Z", null);
		con.createAppointment(other, false);
		// The one template is applied to both ids, so both subjects become "Both moved".
		con.modifyAppointments(null, new String[] {a.getId(), other.getId()}, appointment("Both moved", "2031-03-04T11:00:00Z", null), null, null, false);
		f.setUids(a.getId() + "," + other.getId());
		assertEquals(List.of("Both moved", "Both moved"), con.getAppointments(f).stream().map(ExchangeAppointment::getSubject).toList());

		// The filter still names the deleted id, and the query then fails with GraphException
		// instead of returning only the other appointment.
		con.deleteAppointments(new String[] {a.getId()}, false, null);
		AppointmentFilterInfo gone = f;
		assertThrows(GraphException.class, () -> con.getAppointments(gone));

		// 01:00 on June 3 in Kolkata is still June 2 in UTC: the all-day event keeps the local date.
		ExchangeAppointment holiday = appointment("Holiday", "2031-06-02T19:30:00Z", null);
		holiday.setTimeZone("Asia/Kolkata");
		holiday.setAllDay(true);
		con.createAppointment(holiday, false);
		f = new AppointmentFilterInfo();
		f.setUids(holiday.getId());
		// The all-day start reads back as midnight of June 3, the local Kolkata date.
		assertEquals(at("2031-06-03T00:00:00Z"), con.getAppointments(f).get(0).getStartTime());
	}

	@Test
	void respondToMeetingRequest() throws Throwable {
		String[] ids = new String[3];
		for (int i = 0; i < 3; i++) {
			// Each invitation is organized by another address and names the signed-in user as a
			// required attendee, on May 1, 2 and 3.
			String ev = raw(server, "POST", "/me/events", "{\"subject\":\"Invite " + i + "\",\"organizer\":{\"emailAddress\":{\"address\":\"ann@contoso.test\"}},"
					+ "\"start\":{\"dateTime\":\"2031-05-0" + (i + 1) + "T09:00:00\",\"timeZone\":\"UTC\"},\"end\":{\"dateTime\":\"2031-05-0" + (i + 1) + "T10:00:00\",\"timeZone\":\"UTC\"},"
					+ "\"attendees\":[{\"type\":\"required\",\"emailAddress\":{\"address\":\"user@contoso.test\"}}]}");
			ids[i] = ev.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		}
		// Response codes as asserted below: 2 is tentative, 4 declines, 1 accepts. Only this first
		// call sends a reply, whose "Maybe" text is found in sent items.
		con.responseToMeetingRequest(ids[0], 2, true, "Maybe");
		con.responseToMeetingRequest(ids[1], 4, false, null);
		con.responseToMeetingRequest(ids[2], 1, false, null);
		assertTrue(raw(server, "GET", "/me/events/" + ids[0], null).contains("\"response\":\"tentativelyAccepted\""));
		assertTrue(raw(server, "GET", "/me/events/" + ids[1], null).contains("\"response\":\"declined\""));
		assertTrue(raw(server, "GET", "/me/events/" + ids[2], null).contains("\"response\":\"accepted\""));
		// The space in "Invite 0" is percent-encoded as %20 in the query string.
		assertTrue(raw(server, "GET", "/me/mailFolders/sentitems/messages?$filter=contains(subject,'Invite%200')", null).contains("Maybe"));
		// The organizer of a meeting cannot answer it.
		ExchangeAppointment own = appointment("Own", "2031-05-04T09:00:00Z", null);
		con.createAppointment(own, false);
		assertThrows(GraphException.class, () -> con.responseToMeetingRequest(own.getId(), 1, false, null));
	}

	static void occurs(String subject, String start, RecurrenceInfo r, String... days) throws Throwable {
		// Each series starts at 08:00 UTC, and the window runs from that day's midnight to 2034,
		// well past every expected occurrence.
		con.createAppointment(appointment(subject, start + "T08:00:00Z", r), false);
		assertEquals(List.of(days), days(find(subject, start + "T00:00:00Z", "2034-01-01T00:00:00Z")), subject);
	}

	@Test
	void recurrencePatterns() throws Throwable {
		RecurrenceInfo r = new RecurrenceInfo();
		// Every second day, three times: March 3, 5 and 7.
		r.setDailyRecurrence(2);
		r.setEndRecurrenceAfterCount(3);
		occurs("Every other day", "2031-03-03", r, "2031-03-03", "2031-03-05", "2031-03-07");
		r = new RecurrenceInfo();
		// 2031-03-06 is a Thursday: four weekdays skip the weekend, giving Thursday 6, Friday 7,
		// Monday 10 and Tuesday 11.
		r.setRecurrenceEveryWeekDay();
		r.setEndRecurrenceAfterCount(4);
		occurs("Weekdays", "2031-03-06", r, "2031-03-06", "2031-03-07", "2031-03-10", "2031-03-11");
		r = new RecurrenceInfo();
		// With no day list the series keeps the start's weekday: Wednesday March 5, then two weeks
		// later March 19.
		r.setWeeklyRecurrence(2, null);
		r.setEndRecurrenceAfterCount(2);
		occurs("Fortnightly", "2031-03-05", r, "2031-03-05", "2031-03-19");
		r = new RecurrenceInfo();
		r.setMonthlyRecurrence(1);
		// The end date of March 20 lets March 15 in and stops April 15.
		r.setEndRecurrenceByDate(at("2031-03-20T00:00:00Z"));
		occurs("Monthly until a date", "2031-01-15", r, "2031-01-15", "2031-02-15", "2031-03-15");
		r = new RecurrenceInfo();
		// Second Tuesday of every month: March 11, then April 8 (April 1 is a Tuesday) and May 13.
		r.setMonthlyRecurrence("second", "TU", 1);
		r.setEndRecurrenceAfterCount(3);
		occurs("Second Tuesday", "2031-03-11", r, "2031-03-11", "2031-04-08", "2031-05-13");
		r = new RecurrenceInfo();
		r.setYearlyRecurrence();
		r.setEndRecurrenceAfterCount(2);
		occurs("Yearly", "2031-02-10", r, "2031-02-10", "2032-02-10");
		r = new RecurrenceInfo();
		// Last Friday of November each year: 2031-11-28 and 2032-11-26.
		r.setYearlyRecurrence("last", "FR", 11);
		r.setEndRecurrenceAfterCount(2);
		occurs("Last Friday of November", "2031-11-28", r, "2031-11-28", "2032-11-26");
	}

	static List<String> subjects(AppointmentFilterInfo f) throws Throwable {
		// The lower bound keeps out the 2031 appointments that other tests leave on the shared
		// server.
		f.setFromStartTime(at("2032-06-01T00:00:00Z"));
		return con.getAppointments(f).stream().map(ExchangeAppointment::getSubject).sorted().toList();
	}

	@Test
	void attendeeAndDateFilters() throws Throwable {
		ExchangeAppointment a = appointment("A", "2032-06-01T09:00:00Z", null);
		a.setRequiredAttendees("ann@contoso.test");
		a.setOptionalAttendees("bob@contoso.test");
		a.setResources("room101@contoso.test");
		con.createAppointment(a, false);
		ExchangeAppointment b = appointment("B", "2032-06-02T09:00:00Z", null);
		b.setRequiredAttendees("bob@contoso.test,cy@contoso.test");
		b.setOptionalAttendees("ann@contoso.test");
		b.setResources("room101@contoso.test,room102@contoso.test");
		con.createAppointment(b, false);
		con.createAppointment(appointment("C", "2032-06-03T09:00:00Z", null), false);

		AppointmentFilterInfo f = new AppointmentFilterInfo();
		// Ann is required only in A; in B she is optional, so B is not matched.
		f.setRequiredAttendees("ann@contoso.test");
		assertEquals(List.of("A"), subjects(f));
		// The addresses are listed in a different order from B's, and B still matches.
		f.setRequiredAttendees("cy@contoso.test,bob@contoso.test");
		assertEquals(List.of("B"), subjects(f));
		f = new AppointmentFilterInfo();
		f.setOptionalAttendees("ann@contoso.test");
		assertEquals(List.of("B"), subjects(f));
		f = new AppointmentFilterInfo();
		// A has room101 but not room102, and it is left out, so every listed resource must be
		// booked.
		f.setResources("room101@contoso.test,room102@contoso.test");
		assertEquals(List.of("B"), subjects(f));

		f = new AppointmentFilterInfo();
		// A ends at 10:00, one second before the end bound, so it is dropped. B starts exactly on
		// the start bound and is kept, so that bound includes its endpoint; C starts too late.
		f.setToStartTime(at("2032-06-02T09:00:00Z"));
		f.setFromEndTime(at("2032-06-01T10:00:01Z"));
		assertEquals(List.of("B"), subjects(f));
		f = new AppointmentFilterInfo();
		// B ends exactly on the bound and is kept; C ends on June 3 and is not.
		f.setToEndTime(at("2032-06-02T10:00:00Z"));
		f.setRecurringSeries(0);
		assertEquals(List.of("A", "B"), subjects(f));
	}
}
