/*
 * Checks that the conversation calls act on every mail sharing a conversation id, and leave the
 * other mails alone.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The conversation jobs of an "online" connection against the Graph stand-in. */
class GraphConversationTest extends GraphMailTestBase {

	@Test
	void marksCopiesMovesAndDeletesConversations() throws Throwable {
		// Three mails share conversation c1; "Other" has none and must stay untouched.
		for (String s : new String[] {"Trip", "RE: Trip", "RE: RE: Trip"}) mail("inbox", s, "conversationId:'c1'");
		mail("inbox", "Other", "");
		List<String> trip = List.of("RE: RE: Trip", "RE: Trip", "Trip");
		con.setReadStateToConversations("inbox", "c1", true);
		assertEquals(List.of("Other"), messages("Inbox").stream().filter(m -> !m.isRead()).map(ExchangeMessage::getSubject).toList());
		// Copying leaves the inbox as it was, so the move below still finds all three.
		con.copyConversations("inbox", "archive", "c1");
		assertEquals(trip, subjects("Archive"));
		con.moveConversations("inbox", "drafts", "c1");
		assertEquals(trip, subjects("Drafts"));
		assertEquals(List.of("Other"), subjects("Inbox"));
		con.deleteConversations("drafts", "c1", DeleteType.MoveToDeletedItems);
		assertEquals(trip, subjects("Deleted Items"));
		con.copyConversations("deleteditems", "junkemail", "c1");
		// A hard delete removes the mails without adding them to Deleted Items, which still holds
		// only the first three.
		con.deleteConversations("junkemail", "c1", DeleteType.HardDelete);
		assertEquals(List.of(), subjects("Junk Email"));
		assertEquals(trip, subjects("Deleted Items"));
		// A soft delete moves the mails to the Deletions folder, leaving Archive empty.
		con.deleteConversations("archive", "c1", DeleteType.SoftDelete);
		assertEquals(trip, subjects("Deletions"));
		assertEquals(List.of(), subjects("Archive"));
	}
}
