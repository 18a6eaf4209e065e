/*
 * Tests message filters, error mapping and form login. draft writes a message into Outbox with the
 * given sender, recipients, importance, read flag and an optional one-file attachment. count
 * applies a filter to Outbox and returns how many messages match. The failure test opens
 * connections with wrong and right credentials and inspects the exception types and messages. The
 * form-login test puts a local HttpServer in front of the connection to record the cookie each
 * request carries.
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class EWSMailRulesTest extends EwsStandInFixture {

	private static void draft(ExchangeConnection con, String subject, String from, String to, String importance, boolean read, boolean attach) throws Throwable {
		ExchangeMessage m = new ExchangeMessage();
		m.setSubject(subject);
		m.setFromId(from);
		m.setToId(to);
		m.setImportance(importance);
		m.setRead(read);
		m.setFolder("Outbox");
		// Attachment names and contents are either both null or both one-element arrays.
		con.createMessage(m, attach ? new String[] {"x.txt"} : null, attach ? new Object[] {"x".getBytes()} : null);
	}

	private static int count(ExchangeConnection con, Consumer<MessageFilterInfo> criteria) throws Throwable {
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder("Outbox");
		criteria.accept(f);
		return con.getMessages(f).size();
	}

	/**
	 * Several senders match any of them, several recipients all of them; texts without case;
	 * dates as inclusive bounds; the message type by item class; maxRows caps the result.
	 */
	@Test
	void turnsTheMessageFilterIntoARestriction() throws Throwable {
		ExchangeConnection con = open("2010");
		draft(con, "Order 1", "boss@contoso.test", "x@contoso.test,y@contoso.test", "High", false, true);
		draft(con, "Order 2", "clerk@contoso.test", "x@contoso.test", "low", true, false);
		// One day ahead of now, which is later than the time any draft here was received.
		Date future = new Date(System.currentTimeMillis() + 86_400_000L);
		// Senders are a comma list, and spaces are allowed. Either sender matches, so both drafts
		// count.
		assertEquals(2, count(con, f -> f.setFromId("boss@contoso.test, clerk@contoso.test")));
		// Both recipients must appear, so only Order 1 qualifies.
		assertEquals(1, count(con, f -> f.setToId("x@contoso.test,y@contoso.test")));
		// Importance compares without case, so "HIGH" matches the stored "High".
		assertEquals(1, count(con, f -> f.setImportance("HIGH")));
		assertEquals(1, count(con, f -> f.setRead(false)));
		assertEquals(1, count(con, f -> f.setHasAttachment(true)));
		assertEquals(2, count(con, f -> f.setSubject("ORDER")));
		// Both drafts are of type 1, so filtering on type 2 finds none.
		assertEquals(2, count(con, f -> f.setMessageType(1)));
		assertEquals(0, count(con, f -> f.setMessageType(2)));
		// A future lower bound excludes every draft, and the same date as an upper bound includes
		// them all.
		assertEquals(0, count(con, f -> f.setFromTimeReceived(future)));
		assertEquals(2, count(con, f -> f.setToTimeReceived(future)));
		assertEquals(1, count(con, f -> f.setMaxRows(1)));
		// Combined criteria must all hold: both subjects match, but only Order 2 is read.
		assertEquals(1, count(con, f -> {
			f.setSubject("order");
			f.setRead(true);
		}));
	}

	/**
	 * Not signing in gives EWSException; an error the server answers gives
	 * EWSOperationException with its code; a request the library refuses for the version gives one
	 * without a code.
	 */
	@Test
	void mapsFailures() throws Throwable {
		// A wrong password makes login throw EWSException and leaves the connection not open.
		EWSLoginInfo wrong = loginInfo("2010_SP1");
		wrong.setUserPassword("nope");
		ExchangeConnection con = ExchangeConnectionFactory.createExchangeConnection(wrong);
		assertThrows(EWSException.class, con::login);
		assertFalse(con.isOpen());

		ExchangeConnection ok = open("2010");
		assertTrue(ok.isOpen());
		// An unknown item id is reported by the server, so the message ends with its error code
		// and the details carry its text.
		EWSOperationException e = assertThrows(EWSOperationException.class, () -> ok.getTaskAttachments("AAMkNoSuchItem", false));
		assertTrue(e.getMessage().endsWith("Error code: ErrorItemNotFound"), e.getMessage());
		assertTrue(e.getDetails().contains("not found"), e.getDetails());
		// On this 2010 connection getConversations is refused, so the message has no "Error code"
		// part.
		e = assertThrows(EWSOperationException.class, () -> ok.getConversations("Inbox", null));
		assertFalse(e.getMessage().contains("Error code"), e.getMessage());
	}

	/**
	 * With form login the session cookie (its name=value only) goes with every EWS request; a
	 * failed form login leaves nothing to sign in with.
	 */
	@Test
	void sendsTheFormLoginCookie() throws Throwable {
		EWSLoginInfo form = loginInfo("2019");
		form.setFormBasedAuthentication(true);
		ExchangeConnection con = ExchangeConnectionFactory.createExchangeConnection(form);
		con.login();
		// Against the usual endpoint, form login succeeds and a task query returns an empty list.
		assertEquals(0, con.getTasks(new coldfusion.exchange.TaskFilterInfo()).size());

		// Port 0 lets the system pick a free loopback port, which is read back after start.
		HttpServer front = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		List<String> seen = new ArrayList<>();
		front.createContext("/", ex -> {
			seen.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Cookie"));
			ex.getResponseHeaders().add("Set-Cookie", "session=42; path=/; HttpOnly");
			// Paths under /exchweb answer 302 and any other path answers 401, and every response
			// sets the session cookie.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/exchweb") ? 302 : 401, -1);
			ex.close();
		});
		front.start();
		// Pointing the same login info at the local server sends every request through the
		// handler.
		form.setPort(front.getAddress().getPort());
		assertThrows(EWSException.class, ExchangeConnectionFactory.createExchangeConnection(form)::login);
		front.stop(0);
		// Entry 1 is the EWS call. Its Cookie header must hold only session=42, with the path and
		// HttpOnly attributes dropped.
		assertEquals("/EWS/Exchange.asmx session=42", seen.get(1));
	}
}
