/*
 * Exercises appointment operations of an EWS connection, opened for the Exchange version string
 * passed to open, through the EwsStandInFixture base class. The tests create appointments with
 * attendees, attachments and recurrence, and read them back by id. They filter appointments,
 * expand series into occurrences, and modify through the three modify calls. They delete with and
 * without cancellation and answer meeting requests, checking the mail that lands in Inbox or
 * Drafts. The helpers build one-subject appointments, fetch by id, and collect sorted subjects or
 * matching mail.
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.RecurrenceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EWSCalendarTest extends EwsStandInFixture {

	/**
	 * The end is start plus hours × 3,600,000 ms, computed as a long. One hour ends 3,600,000 ms
	 * later, 0 gives a zero-length slot, and -1 puts the end before the start, as the last check
	 * of the duration test needs.
	 */
	private static ExchangeAppointment apt(String subject, String start, int hours) {
		ExchangeAppointment a = new ExchangeAppointment();
		a.setSubject(subject);
		a.setStartTime(at(start));
		a.setEndTime(new Date(at(start).getTime() + hours * 3600000L));
		return a;
	}

	/**
	 * createAppointment stores the new id in a, so returning a lets the caller chain getId.
	 */
	private static ExchangeAppointment create(ExchangeConnection con, ExchangeAppointment a, boolean send) throws Throwable {
		con.createAppointment(a, send);
		return a;
	}

	/**
	 * The id goes in as the uid filter. If nothing matches, get(0) throws.
	 */
	private static ExchangeAppointment byId(ExchangeConnection con, String id) throws Throwable {
		AppointmentFilterInfo f = new AppointmentFilterInfo();
		f.setUids(id);
		return (ExchangeAppointment) con.getAppointments(f).get(0);
	}

	/**
	 * The consumer fills a fresh filter. Subjects are sorted so the asserts do not depend on
	 * server order.
	 */
	private static List<String> subjects(ExchangeConnection con, Consumer<AppointmentFilterInfo> criteria) throws Throwable {
		AppointmentFilterInfo f = new AppointmentFilterInfo();
		criteria.accept(f);
		List<String> subjects = new ArrayList<>();
		for (Object a : con.getAppointments(f)) {
			subjects.add(((ExchangeAppointment) a).getSubject());
		}
		return subjects.stream().sorted().collect(Collectors.toList());
	}

	/**
	 * Subject matching is partial: Design review also catches Tentative: Design review, which the
	 * answer test relies on.
	 */
	private static List<ExchangeMessage> mail(ExchangeConnection con, String folder, String subject) throws Throwable {
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder(folder);
		f.setSubject(subject);
		return con.getMessages(f);
	}

	@Test
	void createsAnEventWithAttendeesAndAttachmentsAndReadsItBack() throws Throwable {
		ExchangeConnection con = open("2010");
		ExchangeAppointment a = apt("Planning", "2030-03-04T09:00:00Z", 1);
		a.setLocation("Room 101");
		// The attendee list has a space after the comma, but it reads back without one.
		a.setRequiredAttendees("alice@contoso.test, bob@contoso.test");
		a.setOptionalAttendees("carol@contoso.test");
		a.setResources("room101@contoso.test");
		a.setHtmlMessage("<b>Agenda</b>");
		a.setImportance("high");
		a.setSensitivity("company-Confidential");
		a.setReminderPeriod(30);
		a.setCategories("Work,Plans");
		// The final false is the send flag. With true, the request lands in Inbox, as the last
		// test shows.
		con.createAppointment(a, new String[] {"agenda.txt"}, new Object[] {"1. budget".getBytes()}, false);

		ExchangeAppointment got = byId(con, a.getId());
		assertEquals("Planning", got.getSubject());
		assertEquals(at("2030-03-04T09:00:00Z"), got.getStartTime());
		assertEquals(at("2030-03-04T10:00:00Z"), got.getEndTime());
		assertEquals("Room 101", got.getLocation());
		assertEquals("alice@contoso.test,bob@contoso.test", got.getRequiredAttendees());
		assertEquals("carol@contoso.test", got.getOptionalAttendees());
		assertEquals("room101@contoso.test", got.getResources());
		assertEquals("<b>Agenda</b>", got.getHtmlMessage());
		assertEquals("high", got.getImportance());
		assertEquals("company-Confidential", got.getSensitivity());
		assertEquals(30, got.getReminderPeriod());
		assertEquals("Work,Plans", got.getCategories());
		assertEquals(USER, got.getFromId());
		// The connected user is both the sender and the organizer.
		assertEquals(Boolean.TRUE, got.getIsOrganizer());
		assertEquals(Boolean.TRUE, got.getHasAttachment());
		assertEquals("singleInstance", got.getAppointmentType());
		assertFalse(got.isRecurring());

		List<ExchangeAttachment> files = con.getAppointmentAttachments(a.getId(), true);
		assertEquals("agenda.txt", files.get(0).getFileName());
		assertArrayEquals("1. budget".getBytes(), files.get(0).getFileContent());
		// A null name list removes every attachment.
		con.deleteAppointmentAttachments(a.getId(), null);
		assertTrue(con.getAppointmentAttachments(a.getId(), false).isEmpty());
	}

	@Test
	void takesTheEndFromTheDurationAndCutsAllDayEventsAtUtcMidnight() throws Throwable {
		ExchangeConnection con = open("2016");
		ExchangeAppointment a = apt("Long talk", "2030-03-05T10:00:00Z", 0);
		a.setEndTime(null);
		a.setDuration(90L);
		// With no end time, the duration of 90 minutes sets it: 10:00 becomes 11:30.
		assertEquals(at("2030-03-05T11:30:00Z"), byId(con, create(con, a, false).getId()).getEndTime());

		ExchangeAppointment day = apt("Offsite", "2030-03-06T15:00:00Z", 0);
		day.setEndTime(null);
		// An all-day event with a 15:00 start is cut back to UTC midnight and ends at the next
		// midnight, one day later.
		day.setAllDay(true);
		ExchangeAppointment got = byId(con, create(con, day, false).getId());
		assertEquals(at("2030-03-06T00:00:00Z"), got.getStartTime());
		assertEquals(at("2030-03-07T00:00:00Z"), got.getEndTime());
		assertEquals(Boolean.TRUE, got.isAllDay());

		ExchangeAppointment noStart = apt("x", "2030-03-07T10:00:00Z", 1);
		noStart.setStartTime(null);
		ExchangeAppointment noEnd = apt("x", "2030-03-07T10:00:00Z", 1);
		noEnd.setEndTime(null);
		ExchangeAppointment backwards = apt("x", "2030-03-07T10:00:00Z", -1);
		assertTrue(assertThrows(EWSException.class, () -> con.createAppointment(noStart, false)).getMessage().contains("start time"));
		assertTrue(assertThrows(EWSException.class, () -> con.createAppointment(noEnd, false)).getMessage().contains("end time"));
		// A missing start, a missing end with no duration, and an end before the start each raise
		// an EWSException that names the problem.
		assertTrue(assertThrows(EWSException.class, () -> con.createAppointment(backwards, false)).getMessage().contains("after its end"));
	}

	@Test
	void filtersOnTheServerAndByAttendeesAndOrganizerHere() throws Throwable {
		ExchangeConnection con = open("2010_SP2");
		ExchangeAppointment one = apt("Sync one", "2030-04-01T09:00:00Z", 1);
		one.setRequiredAttendees("erin@contoso.test,frank@contoso.test");
		one.setCategories("Team");
		ExchangeAppointment two = apt("Sync two", "2030-04-02T09:00:00Z", 1);
		two.setRequiredAttendees("erin@contoso.test");
		two.setOptionalAttendees("frank@contoso.test");
		two.setImportance("high");
		ExchangeAppointment lunch = apt("Lunch", "2030-04-03T12:00:00Z", 1);
		lunch.setResources("room102@contoso.test");
		create(con, one, false);
		create(con, two, false);
		create(con, lunch, false);

		assertEquals(List.of("Sync one", "Sync two"), subjects(con, f -> f.setSubject("sync")));
		// Only Sync one has both people as required attendees. The case and order of the addresses
		// do not matter, and every listed address must be present.
		assertEquals(List.of("Sync one"), subjects(con, f -> f.setRequiredAttendees("frank@contoso.test, ERIN@contoso.test")));
		assertEquals(List.of("Sync two"), subjects(con, f -> f.setOptionalAttendees("frank@contoso.test")));
		assertEquals(List.of("Lunch"), subjects(con, f -> f.setResources("room102@contoso.test")));
		// The window covers starts from day two until late on day three, which takes in Sync two
		// and Lunch.
		assertEquals(List.of("Lunch", "Sync two"), subjects(con, f -> {
			f.setFromStartTime(at("2030-04-02T00:00:00Z"));
			f.setToStartTime(at("2030-04-03T23:00:00Z"));
		}));
		assertEquals(List.of("Sync two"), subjects(con, f -> {
			f.setSubject("sync");
			// Importance matches regardless of case.
			f.setImportance("HIGH");
		}));
		assertEquals(List.of("Sync one"), subjects(con, f -> f.setCategories("Team")));
		// Organizer name and sender address both match the connected user.
		assertEquals(List.of("Sync one", "Sync two"), subjects(con, f -> {
			f.setSubject("sync");
			f.setOrganizer("stand-in user");
			f.setFromId(USER);
		}));
		assertEquals(List.of(), subjects(con, f -> f.setFromId("someone@contoso.test")));
		// Both Sync appointments require the first attendee, and maxRows cuts the two matches to
		// one.
		assertEquals(1, subjects(con, f -> {
			f.setSubject("sync");
			f.setRequiredAttendees("erin@contoso.test");
			f.setMaxRows(1);
		}).size());
	}

	/** The start dates of the occurrences of a series from start, within [from, to). */
	private static List<String> occurrences(ExchangeConnection con, String start, Consumer<RecurrenceInfo> pattern, String from, String to) throws Throwable {
		// Each series gets a subject built from its start, so the asserts inside the loop can tell
		// it from series created earlier on the same connection.
		ExchangeAppointment a = apt("Series from " + start, start, 1);
		RecurrenceInfo info = new RecurrenceInfo();
		pattern.accept(info);
		a.setRecurrenceInfo(info);
		create(con, a, false);
		AppointmentFilterInfo f = new AppointmentFilterInfo();
		f.setFromStartTime(at(from));
		f.setToEndTime(at(to));
		List<String> starts = new ArrayList<>();
		for (Object o : con.getAppointmentOccurences(f)) {
			ExchangeAppointment occurrence = (ExchangeAppointment) o;
			assertEquals(a.getSubject(), occurrence.getSubject());
			assertTrue(occurrence.isRecurring());
			// The first ten characters of the UTC instant are the date.
			starts.add(occurrence.getStartTime().toInstant().toString().substring(0, 10));
		}
		return starts;
	}

	@Test
	void mapsEveryRecurrencePatternAndRange() throws Throwable {
		ExchangeConnection con = open("2019");
		// Every second day, three times: the start day, then +2 and +4 days.
		assertEquals(List.of("2031-01-05", "2031-01-07", "2031-01-09"), occurrences(con, "2031-01-05T09:00:00Z", r -> {
			r.setDailyRecurrence(2);
			r.setEndRecurrenceAfterCount(3);
		}, "2031-01-01T00:00:00Z", "2031-02-01T00:00:00Z"));
		// Five weekday occurrences from a Thursday skip the weekend: Thursday, Friday, then Monday
		// to Wednesday.
		assertEquals(List.of("2031-02-06", "2031-02-07", "2031-02-10", "2031-02-11", "2031-02-12"), occurrences(con, "2031-02-06T09:00:00Z", r -> {
			r.setRecurrenceEveryWeekDay();
			r.setEndRecurrenceAfterCount(5);
		}, "2031-02-01T00:00:00Z", "2031-03-01T00:00:00Z"));
		// Monday and Wednesday every other week. The end date falls at noon on a Wednesday, so
		// that day's 09:00 occurrence is still included.
		assertEquals(List.of("2032-03-01", "2032-03-03", "2032-03-15", "2032-03-17"), occurrences(con, "2032-03-01T09:00:00Z", r -> {
			r.setWeeklyRecurrence(2, "MO,WE");
			r.setEndRecurrenceByDate(at("2032-03-17T12:00:00Z"));
		}, "2032-03-01T00:00:00Z", "2032-05-01T00:00:00Z"));
		// Day 31 monthly: February has no 31st, so its occurrence falls on the month's last day.
		assertEquals(List.of("2033-01-31", "2033-02-28", "2033-03-31"), occurrences(con, "2033-01-31T09:00:00Z", r -> {
			r.setMonthlyRecurrence(1);
			r.setEndRecurrenceAfterCount(3);
		}, "2033-01-01T00:00:00Z", "2033-07-01T00:00:00Z"));
		// The second Tuesday of each month. The series starts on the 1st, but the first occurrence
		// is that month's second Tuesday.
		assertEquals(List.of("2034-01-10", "2034-02-14"), occurrences(con, "2034-01-01T09:00:00Z", r -> {
			r.setMonthlyRecurrence("second", "TU", 1);
			r.setEndRecurrenceAfterCount(2);
		}, "2034-01-01T00:00:00Z", "2034-07-01T00:00:00Z"));
		assertEquals(List.of("2039-11-25", "2040-11-30"), occurrences(con, "2039-01-01T09:00:00Z", r -> {
			r.setYearlyRecurrence("last", "FR", 11);
			r.setEndRecurrenceAfterCount(2);
		}, "2039-01-01T00:00:00Z", "2042-01-01T00:00:00Z"));
		// With no arguments, the series repeats on the start's own day and month. It has no end,
		// so the window alone limits it to three.
		assertEquals(List.of("2045-06-15", "2046-06-15", "2047-06-15"), occurrences(con, "2045-06-15T09:00:00Z", r -> {
			r.setYearlyRecurrence();
			r.setNoRecurrenceEndDate();
		}, "2045-01-01T00:00:00Z", "2048-01-01T00:00:00Z"));
	}

	@Test
	void modifiesInAllThreeFormsAndDeletesWithOrWithoutCancellation() throws Throwable {
		ExchangeConnection con = open("2010_SP1");
		ExchangeAppointment review = apt("Review", "2030-05-01T10:00:00Z", 1);
		review.setRequiredAttendees(USER);
		review.setLocation("Room 201");
		String id = create(con, review, false).getId();

		ExchangeAppointment change = new ExchangeAppointment();
		change.setId(id);
		change.setSubject("Review v2");
		// Only the fields set on change are written; the rest stay as created.
		con.modifyAppointment(null, change, false);
		// Subject is cleared so that the next call leaves it alone. Fields set in earlier calls
		// persist across later ones.
		change.setSubject(null);
		change.setLocation("Room 102");
		con.modifyAppointment(null, change, new String[] {"notes.txt"}, new Object[] {"n".getBytes()}, false);
		change.setLocation(null);
		change.setOptionalAttendees("dave@contoso.test");
		// With no id list, the change applies to the appointment named by its own id.
		con.modifyAppointments(null, null, change, null, null, false);
		ExchangeAppointment got = byId(con, id);
		assertEquals("Review v2", got.getSubject());
		assertEquals("Room 102", got.getLocation());
		assertEquals(USER, got.getRequiredAttendees());
		assertEquals("dave@contoso.test", got.getOptionalAttendees());
		assertEquals(at("2030-05-01T10:00:00Z"), got.getStartTime());
		assertEquals(Boolean.TRUE, got.getHasAttachment());

		String quiet = create(con, apt("Standup", "2030-05-02T10:00:00Z", 1), false).getId();
		// Given an id list, the same change applies to the listed appointment instead.
		con.modifyAppointments(null, new String[] {quiet}, change, null, null, false);
		assertEquals("dave@contoso.test", byId(con, quiet).getOptionalAttendees());
		// true sends a cancellation to the attendees, and USER is one of them, so a Canceled mail
		// reaches Inbox, read back as type 5.
		con.deleteAppointments(new String[] {id}, true, null);
		con.deleteAppointment(quiet);
		assertTrue(subjects(con, f -> {
			f.setFromStartTime(at("2030-05-01T00:00:00Z"));
			f.setToStartTime(at("2030-05-03T00:00:00Z"));
		}).isEmpty());
		assertEquals(5, mail(con, "Inbox", "Canceled: Review v2").get(0).getMessageType());
		// Standup has no attendees and was deleted without cancellation, so no mail about it
		// arrives.
		assertTrue(mail(con, "Inbox", "Standup").isEmpty());
	}

	@Test
	void answersMeetingRequestsAndEventsSentOrSaved() throws Throwable {
		ExchangeConnection con = open("2013");
		ExchangeAppointment design = apt("Design review", "2030-06-10T10:00:00Z", 1);
		design.setRequiredAttendees(USER);
		// Sent with USER as a required attendee, so the request lands in USER's own Inbox as a
		// meeting request of type 3.
		create(con, design, true);
		ExchangeMessage request = mail(con, "Inbox", "Design review").get(0);
		assertEquals(3, request.getMessageType());

		// Response code 2 sends a Tentative reply, type 4, with the note as its body. The request
		// itself then leaves Inbox.
		con.responseToMeetingRequest(request.getId(), 2, true, "Might be late");
		ExchangeMessage answer = mail(con, "Inbox", "Tentative: Design review").get(0);
		assertEquals(4, answer.getMessageType());
		assertEquals("Might be late", answer.getMessage());
		assertTrue(mail(con, "Inbox", "Design review").stream().noneMatch(m -> m.getMessageType() == 3));

		String budget = create(con, apt("Budget", "2030-06-11T10:00:00Z", 1), false).getId();
		// Code 4 gives Declined. With the send flag false, the reply is kept in Drafts and not
		// delivered.
		con.responseToMeetingRequest(budget, 4, false, null);
		assertEquals(1, mail(con, "Drafts", "Declined: Budget").size());
		assertTrue(mail(con, "Inbox", "Declined: Budget").isEmpty());
		String party = create(con, apt("Party", "2030-06-12T18:00:00Z", 1), false).getId();
		// Code 1 gives Accepted, and it is sent.
		con.responseToMeetingRequest(party, 1, true, null);
		assertEquals(4, mail(con, "Inbox", "Accepted: Party").get(0).getMessageType());
	}
}
