/*
 * Tests conversation operations. Mail is sent into the mailbox through the fixture's send, a
 * connection is opened, and conversations are found with a CFConversationFilter. They are then
 * copied, marked read, moved and deleted by id, and the messages in each folder are counted to
 * show the effect. The messages helper counts the items in one folder whose subject contains
 * "budget".
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.tagext.net.exchange.ExchangeException;

import java.util.List;

import org.junit.jupiter.api.Test;

class EWSConversationTest extends EwsStandInFixture {

	private static List<ExchangeMessage> messages(ExchangeConnection con, String folder) throws Throwable {
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder(folder);
		f.setSubject("budget");
		return con.getMessages(f);
	}

	@Test
	void getsConversationsMatchingTheFilter() throws Throwable {
		send("Launch plan", "v1", USER);
		send("RE: Launch plan", "v2", USER, "carol@contoso.test");
		send("Lunch", "noon", USER);
		ExchangeConnection con = open("2016");
		// A null filter returns every conversation in the folder, which includes at least the
		// Launch plan and Lunch threads.
		List<CFConversation> all = con.getConversations("Inbox", null);
		assertTrue(all.size() >= 2);
		CFConversationFilter filter = new CFConversationFilter();
		// The topic matches regardless of case. The minimum message count of 2 and the recipient
		// text "carol" narrow the result to the thread whose reply also went to carol.
		filter.setTopic("LAUNCH");
		filter.setFromMessageCount(2);
		filter.setUniqueRecipients("carol");
		List<CFConversation> found = con.getConversations("Inbox", filter);
		assertEquals(1, found.size());
		CFConversation plan = found.get(0);
		assertEquals("Launch plan", plan.getTopic());
		assertEquals(2, plan.getUnreadCount());
		// The global count is not limited to one folder, so it can exceed the two unread items in
		// Inbox.
		assertEquals(4, plan.getGlobalMessageCount());
		// Item ids come as one comma-separated string, here one per message in the thread.
		assertEquals(2, plan.getItemIds().split(",").length);
		// An upper bound of 1 is below the thread's two messages, so the thread is excluded.
		filter.setToMessageCount(1);
		assertEquals(0, con.getConversations("Inbox", filter).size());
	}

	@Test
	void copiesMovesMarksAndDeletesConversations() throws Throwable {
		send("Budget", "v1", USER);
		send("RE: Budget", "v2", USER);
		ExchangeConnection con = open("2010_SP2");
		CFConversationFilter filter = new CFConversationFilter();
		filter.setTopic("budget");
		String id = ((CFConversation) con.getConversations("Inbox", filter).get(0)).getId();

		// Copying leaves the Inbox items in place, which the final count of two in Inbox confirms.
		con.copyConversations("Inbox", "Archive", id);
		assertEquals(2, messages(con, "Archive").size());
		con.setReadStateToConversations("Archive", id, true);
		assertTrue(messages(con, "Archive").stream().allMatch(ExchangeMessage::isRead));
		con.moveConversations("Archive", "Junk Email", id);
		assertEquals(0, messages(con, "Archive").size());
		assertEquals(2, messages(con, "Junk Email").size());
		// MoveToDeletedItems puts the two messages in Deleted Items instead of erasing them.
		con.deleteConversations("Junk Email", id, DeleteType.MoveToDeletedItems);
		assertEquals(2, messages(con, "Deleted Items").size());
		assertEquals(2, messages(con, "Inbox").size());
		// A blank conversation id is refused with ExchangeException.
		assertThrows(ExchangeException.class, () -> con.deleteConversations("Inbox", " ", DeleteType.HardDelete));
	}
}
