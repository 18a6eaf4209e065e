/*
 * Covers message operations on a Graph-backed ExchangeConnection: fetching by id list, folder id,
 * folder path and filter; partial modification with added files; delete and move; attachment read
 * and delete; and meeting details of a meeting message. Each test seeds mail through
 * GraphMailTestBase.mail, which fixes sender and recipient, then reads the results back through
 * the same connection.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The mail jobs of an "online" connection against the Graph stand-in. */
class GraphMailTest extends GraphMailTestBase {

	/**
	 * Copies the raw list into a typed ArrayList, so callers can sort and stream it without
	 * casting each element.
	 */
	@SuppressWarnings("unchecked")
	static <T> List<T> list(List<?> l) {
		return new ArrayList<>((List<T>) l);
	}

	@Test
	void getsMessagesByIdsFolderAndFilterWithHeaders() throws Throwable {
		String a = mail("inbox", "Budget", "body:{contentType:'text',content:'the budget'},internetMessageHeaders:[{name:'X-Tag',value:'q3'}]");
		String b = mail("inbox", "Lunch", "isRead:true");
		mail("sentitems", "Sent one", "");
		MessageFilterInfo f = new MessageFilterInfo();
		// Ids are comma separated, and spaces around them are tolerated. The results follow this
		// order, Lunch first, not folder order.
		f.setId(b + ", " + a);
		List<ExchangeMessage> got = list(con.getMessages(f));
		assertEquals(List.of("Lunch", "Budget"), got.stream().map(ExchangeMessage::getSubject).toList());
		ExchangeMessage m = got.get(1);
		// The folder comes back as its display name. Sender and recipient are the ones
		// GraphMailTestBase.mail writes.
		assertEquals("Inbox", m.getFolder());
		assertEquals("boss@contoso.test", m.getFromId());
		assertEquals("user@contoso.test", m.getToId());
		assertEquals("the budget", m.getMessage());
		assertNotNull(m.getLastModified());
		assertEquals(1, m.getMessageType());
		// Headers map each name to an array of values.
		assertArrayEquals(new String[] {"q3"}, m.getHeaders().getHeaders().get("X-Tag"));

		assertEquals(List.of("Budget", "Lunch"), subjects("Inbox"));
		f = new MessageFilterInfo();
		f.setFolderId("sentitems");
		assertEquals("Sent one", ((ExchangeMessage) con.getMessages(f).get(0)).getSubject());
		f = new MessageFilterInfo();
		f.setFolder("Inbox");
		f.setRead(false);
		// Lunch is read and Sent one lives in another folder, so unread plus body text leaves only
		// a.
		f.setMessage("budget");
		assertEquals(List.of(a), list(con.getMessages(f)).stream().map(x -> ((ExchangeMessage) x).getId()).toList());
		f = new MessageFilterInfo();
		// Three messages exist in all, and maxRows caps the result at two.
		f.setMaxRows(2);
		assertEquals(2, con.getMessages(f).size());
	}

	@Test
	void modifiesReadStateImportanceSensitivityAndAddsAttachments() throws Throwable {
		String id = mail("inbox", "Modify me", "");
		// Only the id and the fields to change are set. Subject stays null, yet it is unchanged
		// afterwards, so unset fields are left alone.
		ExchangeMessage m = new ExchangeMessage();
		m.setId(id);
		m.setRead(true);
		m.setImportance("High");
		m.setSensitivity("Private");
		// Names and contents are parallel arrays, and each content here is a byte array.
		con.modifyMessage(m, new String[] {"a.txt"}, new Object[] {"hello".getBytes(StandardCharsets.UTF_8)});
		MessageFilterInfo f = new MessageFilterInfo();
		f.setId(id);
		ExchangeMessage got = (ExchangeMessage) con.getMessages(f).get(0);
		assertEquals(true, got.isRead());
		// Importance was set as High but reads back in lower case.
		assertEquals("high", got.getImportance());
		assertEquals("Private", got.getSensitivity());
		assertEquals(true, got.getHasAttachment());
		assertEquals("Modify me", got.getSubject());
	}

	@Test
	void deletesAndMovesMessages() throws Throwable {
		String a = mail("inbox", "Delete me", ""), b = mail("inbox", "Move me", ""), c = mail("inbox", "Move me too", "");
		// A delete with a folder name moves the message to Deleted Items instead of removing it.
		con.deleteMessages(new String[] {a}, "Inbox");
		assertEquals(List.of("Delete me"), subjects("Deleted Items"));
		MessageFilterInfo f = new MessageFilterInfo();
		// Here the ids are joined without a space.
		f.setId(b + "," + c);
		con.moveMessages(f, "Archive");
		assertEquals(List.of("Move me", "Move me too"), subjects("Archive"));
		assertEquals(List.of(), subjects("Inbox"));
	}

	@Test
	void getsAndDeletesAttachments() throws Throwable {
		// A format template for a file attachment; contentBytes holds Base64 text.
		String att = "{'@odata.type':'#microsoft.graph.fileAttachment',name:'%s',contentType:'text/plain',contentBytes:'%s'}";
		String id = mail("inbox", "With files", "attachments:[" + String.format(att, "a.txt", b64("alpha")) + ","
				+ String.format(att, "b.txt", b64("beta")) + "," + String.format(att, "c.txt", b64("gamma")) + "]");
		// true is passed wherever content is read. The later calls with false read names only.
		List<ExchangeAttachment> got = list(con.getMessageAttachments(id, true));
		got.sort((x, y) -> x.getFileName().compareTo(y.getFileName()));
		assertEquals("alpha", new String(got.get(0).getFileContent(), StandardCharsets.UTF_8));
		// alpha is five UTF-8 bytes.
		assertEquals(5, got.get(0).getFileSize());
		assertEquals("text/plain", got.get(2).getMimeType());
		con.deleteMessageAttachments(id, new String[] {"a.txt", "c.txt"}, "Inbox");
		assertEquals(List.of("b.txt"), list(con.getMessageAttachments(id, false)).stream().map(x -> ((ExchangeAttachment) x).getFileName()).toList());
		// A null name list deletes every remaining attachment.
		con.deleteMessageAttachments(id, null);
		assertEquals(0, con.getMessageAttachments(id, false).size());
		// An item attachment has no file bytes but is still listed under its name.
		String item = mail("inbox", "With a mail inside", "attachments:[{'@odata.type':'#microsoft.graph.itemAttachment',name:'Forwarded'}]");
		assertEquals("Forwarded", ((ExchangeAttachment) con.getMessageAttachments(item, true).get(0)).getFileName());
	}

	@Test
	void readsMeetingInfoOfAMeetingMessage() throws Throwable {
		String id = mail("inbox", "Planning", "'@odata.type':'#microsoft.graph.eventMessage',meetingMessageType:'meetingRequest',"
				+ "startDateTime:{dateTime:'2030-01-10T10:00:00',timeZone:'UTC'},endDateTime:{dateTime:'2030-01-10T11:00:00',timeZone:'UTC'}");
		MessageFilterInfo f = new MessageFilterInfo();
		f.setId(id);
		ExchangeMessage m = (ExchangeMessage) con.getMessages(f).get(0);
		// A meeting request reads back as type 3, where plain mail was type 1.
		assertEquals(3, m.getMessageType());
		ExchangeMailMeeting meeting = (ExchangeMailMeeting) con.getMessageMeetingInfo(m.getMeetingUID(), id).get(0);
		assertEquals("Planning", meeting.getSubject());
		assertEquals(java.time.Instant.parse("2030-01-10T10:00:00Z"), meeting.getStartTime().toInstant());
		// With a null UID, the meeting is found from the message id alone, and it carries the same
		// UID.
		assertEquals(m.getMeetingUID(), ((ExchangeMailMeeting) con.getMessageMeetingInfo(null, id).get(0)).getMeetingUID());
		String plain = mail("inbox", "Plain", "");
		// A message that is not a meeting message has no meeting info, so the call throws.
		assertThrows(GraphException.class, () -> con.getMessageMeetingInfo(null, plain));
	}

	/**
	 * Encodes the UTF-8 bytes of s, for use as contentBytes.
	 */
	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}
}
