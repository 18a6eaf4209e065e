/*
 * Tests mail items end to end. Messages are either sent into the mailbox through the fixture or
 * created as drafts through the connection. They are found again with getMessages through the get
 * helper, which filters by folder and subject and asks for headers. The tests cover reading
 * received mail, creating and modifying drafts with attachments, moving and deleting by filter and
 * by id, and reading meeting details from a meeting request that createAppointment produces.
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EWSMailTest extends EwsStandInFixture {

	private static List<ExchangeMessage> get(ExchangeConnection con, String folder, String subject) throws Throwable {
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder(folder);
		f.setSubject(subject);
		// Headers are requested, so each message carries its header map.
		f.setGetHeaders(true);
		return con.getMessages(f);
	}

	@Test
	void getsReceivedMailWithHeaders() throws Throwable {
		send("Quarterly report", "The numbers", USER, "alice@contoso.test");
		ExchangeConnection con = open("2016");
		// The lower-case "quarterly" still matches the subject "Quarterly report".
		List<ExchangeMessage> found = get(con, "Inbox", "quarterly");
		assertEquals(1, found.size());
		ExchangeMessage m = found.get(0);
		assertEquals("Quarterly report", m.getSubject());
		assertEquals(USER, m.getFromId());
		// Recipients come back as one comma-joined string in the order they were sent to.
		assertEquals(USER + ",alice@contoso.test", m.getToId());
		assertEquals("The numbers", m.getMessage());
		assertEquals("Inbox", m.getFolder());
		// The read state is a Boolean object, and it is FALSE for newly received mail.
		assertEquals(Boolean.FALSE, m.isRead());
		assertEquals(1, m.getMessageType());
		// Each header name maps to an array of values, and Subject has one.
		assertEquals("Quarterly report", m.getHeaders().getHeaders().get("Subject")[0]);
		con.closeConnection();
		assertFalse(con.isOpen());
	}

	@Test
	void createsAndModifiesMessageWithAttachments() throws Throwable {
		ExchangeConnection con = open("2010_SP1");
		ExchangeMessage msg = new ExchangeMessage();
		msg.setSubject("Draft one");
		msg.setToId("bob@contoso.test");
		msg.setHtmlMessage("<b>hi</b>");
		// No folder is set, yet the later lookup finds the message in Drafts. createMessage fills
		// in its id.
		con.createMessage(msg, new String[] {"a.txt"}, new Object[] {"AAA".getBytes()});
		assertNotNull(msg.getId());

		// The change carries only the id and the fields to alter, so the HTML body set at creation
		// survives.
		ExchangeMessage change = new ExchangeMessage();
		change.setId(msg.getId());
		change.setSubject("Draft two");
		change.setRead(true);
		// modifyMessage adds its attachment after the one from creation, and addMessageAttachments
		// then appends a third.
		con.modifyMessage(change, new String[] {"b.txt"}, new Object[] {"BBB".getBytes()});
		con.addMessageAttachments(msg.getId(), new String[] {"c.txt"}, new Object[] {"CCC".getBytes()});
		ExchangeMessage read = get(con, "Drafts", "draft").get(0);
		assertEquals("Draft two", read.getSubject());
		assertEquals("<b>hi</b>", read.getHtmlMessage());
		assertEquals(Boolean.TRUE, read.getHasAttachment());

		ArrayList<ExchangeAttachment> atts = con.getMessageAttachments(msg.getId(), true);
		assertEquals(3, atts.size());
		// Attachments keep the order they were added in (a.txt, b.txt, c.txt), so index 1 is
		// b.txt.
		assertEquals("b.txt", atts.get(1).getFileName());
		assertEquals("BBB", new String(atts.get(1).getFileContent()));
		// With false only metadata comes back, and the content is null.
		assertNull(((ExchangeAttachment) con.getMessageAttachments(msg.getId(), false).get(0)).getFileContent());
		con.deleteMessageAttachments(msg.getId(), new String[] {"a.txt"});
		assertEquals(2, con.getMessageAttachments(msg.getId(), false).size());
		// The three-argument form with nulls removes every remaining attachment.
		con.deleteMessageAttachments(msg.getId(), null, null);
		assertEquals(0, con.getMessageAttachments(msg.getId(), false).size());
	}

	@Test
	void movesAndDeletesMessages() throws Throwable {
		ExchangeConnection con = open("2016");
		// Both messages have no folder, so they land in Drafts, where the move filter looks.
		for (int i = 0; i < 2; i++) {
			ExchangeMessage msg = new ExchangeMessage();
			msg.setSubject("Move me " + i);
			con.createMessage(msg, null, null);
		}
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder("Drafts");
		f.setSubject("move me");
		// moveMessages selects messages by filter rather than by id.
		con.moveMessages(f, "Junk Email");
		List<ExchangeMessage> moved = get(con, "Junk Email", "move me");
		assertEquals(2, moved.size());
		assertEquals(0, get(con, "Drafts", "move me").size());

		// Deleting from Junk Email moves the messages to Deleted Items rather than erasing them.
		con.deleteMessages(new String[] {moved.get(0).getId(), moved.get(1).getId()}, "Junk Email");
		assertEquals(0, get(con, "Junk Email", "move me").size());
		assertEquals(2, get(con, "Deleted Items", "move me").size());
	}

	@Test
	void readsMeetingInfoOfAMeetingRequest() throws Throwable {
		ExchangeConnection con = open("2010_SP2");
		ExchangeAppointment apt = new ExchangeAppointment();
		apt.setSubject("Planning");
		apt.setLocation("Room 101");
		apt.setStartTime(new Date(System.currentTimeMillis() + 86_400_000L));
		apt.setEndTime(new Date(System.currentTimeMillis() + 90_000_000L));
		apt.setRequiredAttendees(USER);
		// With true the attendees are invited, and since the user is the required attendee, a
		// message of type 3 reaches the mailbox.
		con.createAppointment(apt, true);

		MessageFilterInfo f = new MessageFilterInfo();
		f.setMessageType(3);
		ExchangeMessage request = (ExchangeMessage) con.getMessages(f).get(0);
		assertEquals(3, request.getMessageType());
		// Both the request's own meeting UID and an empty string find the same meeting, so the
		// message id alone is enough.
		for (String meetingUID : new String[] {request.getMeetingUID(), ""}) {
			ExchangeMailMeeting meeting = (ExchangeMailMeeting) con.getMessageMeetingInfo(meetingUID, request.getId()).get(0);
			assertEquals(request.getMeetingUID(), meeting.getMeetingUID());
			assertEquals(request.getId(), meeting.getId());
			assertEquals("Planning", meeting.getSubject());
			assertEquals("Room 101", meeting.getLocation());
			assertEquals(USER, meeting.getRequiredAttendees());
		}
	}
}
