/*
 * Checks that MailManager, CalendarManager and ContactManager instances keep the
 * GraphServiceClient they were created with. Two local servers hold separate mailboxes, and one
 * item of each kind is put only into the first. After getInstance is called again with the second
 * client, the managers obtained earlier must still see exactly that one item. client points a
 * client with a fixed token at a server's loopback port.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.MessageFilterInfo;

import com.microsoft.graph.core.requests.BaseGraphRequestAdapter;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

/** Two users' clients, each on its own mailbox: a manager handed out for one keeps acting for it. */
class GraphManagerClientTest {

	static GraphServiceClient client(HttpServer server) {
		return new GraphServiceClient(new BaseGraphRequestAdapter(new TokenAuthenticationProvider("token", null),
				"http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0"));
	}

	@Test
	void managersKeepTheClientTheyWereGiven() throws Throwable {
		// Port 0 lets the system pick a free port. Both servers share the same credentials, so
		// only the client tells them apart.
		HttpServer a = StandInServer.start(0, "user@contoso.test", "secret"), b = StandInServer.start(0, "user@contoso.test", "secret");
		try {
			GraphServiceClient first = client(a), second = client(b);
			GraphClassTestBase.raw(a, "POST", "/me/mailFolders/inbox/messages", "{subject:'Only in the first mailbox'}");
			MailManager mail = MailManager.getInstance(first);
			CalendarManager calendar = CalendarManager.getInstance(first);
			ContactManager contacts = ContactManager.getInstance(first);
			calendar.create(GraphCalendarTest.appointment("Only in the first calendar", "2031-05-05T09:00:00Z", null), null, null);
			ExchangeContact contact = new ExchangeContact();
			contact.setDislpayName("Only in the first contacts");
			contacts.create(contact, null, null);

			// The returned managers are discarded. These calls only give getInstance a chance to
			// rebind the earlier ones.
			MailManager.getInstance(second);
			CalendarManager.getInstance(second);
			ContactManager.getInstance(second);
			assertEquals(1, mail.getMessage(new MessageFilterInfo()).size());
			assertEquals(1, calendar.get(new AppointmentFilterInfo()).size());
			assertEquals(1, contacts.get(new ContactFilterInfo()).size());
		} finally {
			// Both servers are stopped in finally, so their ports are freed even when an assert
			// fails.
			a.stop(0);
			b.stop(0);
		}
	}
}
