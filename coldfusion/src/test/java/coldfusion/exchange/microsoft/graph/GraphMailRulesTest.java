/*
 * Checks how MessageFilterInfo and FolderFilterInfo fields narrow results, how paths with a custom
 * separator or an apostrophe resolve to folders, and that large result sets and bulk moves come
 * back complete. Messages are seeded through GraphMailTestBase.mail with extra JSON fragments.
 * find gives the sorted subjects for a filter, and meeting builds the fragment that turns a seeded
 * message into a meeting message.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The rules the mail and folder jobs rest on: filter building, folder paths, paging and batches. */
class GraphMailRulesTest extends GraphMailTestBase {

	static List<String> find(MessageFilterInfo f) throws Throwable {
		return con.getMessages(f).stream().map(m -> ((ExchangeMessage) m).getSubject()).sorted().toList();
	}

	/**
	 * Marks the message as an eventMessage of the given meeting type with a one-hour UTC slot.
	 * more is appended as it stands, so it must begin with a comma when not empty.
	 */
	static String meeting(String type, String more) {
		return "'@odata.type':'#microsoft.graph.eventMessage',meetingMessageType:'" + type + "',startDateTime:{dateTime:'2030-01-10T10:00:00',"
				+ "timeZone:'UTC'},endDateTime:{dateTime:'2030-01-10T11:00:00',timeZone:'UTC'}" + more;
	}

	@Test
	void buildsFiltersAndSearches() throws Throwable {
		mail("inbox", "Note", "receivedDateTime:'2024-01-10T09:00:00Z',body:{contentType:'text',content:'Bob\\'s quarterly numbers'},"
				+ "attachments:[{'@odata.type':'#microsoft.graph.fileAttachment',name:'n.txt',contentBytes:'eA=='}]");
		mail("inbox", "Invite", meeting("meetingRequest", ",receivedDateTime:'2024-01-12T09:00:00Z'"));
		mail("inbox", "Accepted", meeting("meetingAccepted", ",isRead:true"));
		mail("inbox", "Cancelled", meeting("meetingCancelled", ",isRead:true"));
		mail("inbox", "Hello", "from:{emailAddress:{address:'ann@contoso.test'}},importance:'high',ccRecipients:[{emailAddress:{address:'carl@contoso.test'}}]");
		MessageFilterInfo f = new MessageFilterInfo();
		// Type 1 selects the two plain mails. Type 2 selects the meeting messages of all three
		// kinds.
		f.setMessageType(1);
		assertEquals(List.of("Hello", "Note"), find(f));
		f.setMessageType(2);
		assertEquals(List.of("Accepted", "Cancelled", "Invite"), find(f));
		// Adding unread to the type 2 filter leaves only Invite, since the accepted and cancelled
		// messages were seeded as read.
		f.setRead(false);
		assertEquals(List.of("Invite"), find(f));
		f = new MessageFilterInfo();
		f.setToTimeReceived(new Date(java.time.Instant.parse("2024-01-11T00:00:00Z").toEpochMilli()));
		f.setHasAttachment(true);
		// The search text differs in case from the body and contains an apostrophe, yet it still
		// has to match Note together with the time and attachment criteria.
		f.setMessage("bob's quarterly");
		assertEquals(List.of("Note"), find(f));
		f = new MessageFilterInfo();
		// The sender list is comma separated and any listed address matches. Subject matches in
		// part and importance regardless of case.
		f.setFromId("zed@contoso.test, ann@contoso.test");
		f.setCc("carl@contoso.test");
		f.setSubject("hel");
		f.setImportance("High");
		assertEquals(List.of("Hello"), find(f));
	}

	@Test
	void resolvesFolderPathsSegmentBySegment() throws Throwable {
		mail(create(create("inbox", "Bob's"), "Sub"), "Deep", "");
		assertEquals(List.of("Deep"), subjects("Inbox/Bob's/Sub"));
		// The separator is a regex, so the pipe is escaped. The path is still returned with
		// slashes.
		assertEquals("Inbox/Bob's/Sub", con.getExchangeFolderInfo("Inbox|Bob's|Sub", true, "\\|").getFolderPath());
		FolderFilterInfo named = new FolderFilterInfo();
		named.setDisplayName("Bob's");
		assertEquals(1, con.getSubFolders("inbox", named).size());
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolderId("sentitems");
		f.setFolder("Inbox/Bob's/Sub");
		// With both a folder id and a path set, the result is empty, even though the path alone
		// holds the message Deep.
		assertEquals(List.of(), find(f));
		GraphException e = assertThrows(GraphException.class, () -> con.getExchangeFolderInfo("Inbox/Nope", true, "/"));
		// The lookup fails on the unknown segment, and the exception message carries the whole
		// path.
		assertTrue(e.getMessage().contains("Inbox/Nope"), e.getMessage());
	}

	@Test
	void pagesPastOnePageAndBatchesEveryStep() throws Throwable {
		String box = create("inbox", "Bulk");
		// 21 unread messages: three pages, and more steps than one batch holds.
		for (int i = 0; i < 22; i++) mail(box, "Bulk " + i, i == 0 ? "isRead:true" : "conversationId:'bulk'");
		// Eleven child folders, all of which contain Sub, so the filtered and plain listings must
		// both return eleven.
		for (int i = 0; i < 11; i++) create(box, "Sub " + i);
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolderId(box);
		f.setRead(false);
		assertEquals(21, con.getMessages(f).size());
		FolderFilterInfo ff = new FolderFilterInfo();
		ff.setDisplayName("Sub");
		assertEquals(11, con.getSubFolders(box, ff).size());
		assertEquals(11, con.getSubFolders(box, false).size());
		// Only the 21 messages with conversation id bulk move. Message 0 has no conversation id
		// and stays behind.
		con.moveConversations(box, "archive", "bulk");
		assertEquals(21, messages("Archive").size());
		f.setFolderId("archive");
		// The filter still requires unread and now points at Archive, so all 21 return to
		// Inbox/Bulk and join the read one: 22 in all.
		con.moveMessages(f, "Inbox/Bulk");
		assertEquals(22, messages("Inbox/Bulk").size());
		// Archive is already empty, so this move matches nothing. The assert shows that an empty
		// match simply leaves the folders as they are.
		con.moveMessages(f, "Inbox");
		assertEquals(0, messages("Archive").size());
	}
}
