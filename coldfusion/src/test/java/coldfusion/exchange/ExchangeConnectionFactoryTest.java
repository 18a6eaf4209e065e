/*
 * Checks how ExchangeConnectionFactory maps a login to a connection. EWS login info for 2003 or
 * 2007 throws UnsupportedExchangeVersionException, and "online" Graph login info gives a
 * GraphConnection. Each EWS version from 2010 to 2019 gives an EWSConnection. The other tests
 * check the label and metadata a connection shows for dumping, and that the decimal separator
 * follows the server language set on the login.
 */
package coldfusion.exchange;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.microsoft.graph.GraphConnection;
import coldfusion.exchange.microsoft.graph.GraphLoginInfo;
import coldfusion.exchange.webservice.EWSConnection;
import coldfusion.exchange.webservice.EWSLoginInfo;
import coldfusion.tagext.net.exchange.UnsupportedExchangeVersionException;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ExchangeConnectionFactoryTest {

	@Test
	void routesEachVersion() throws Throwable {
		// Unsupported versions must fail with a message that does not carry the factory's
		// qualified method name.
		for (String v : new String[] {"2003", "2007"}) {
			UnsupportedExchangeVersionException e = assertThrows(UnsupportedExchangeVersionException.class,
					() -> ExchangeConnectionFactory.createExchangeConnection(new EWSLoginInfo(v)));
			assertFalse(e.getMessage().contains("ExchangeConnectionFactory."), e.getMessage());
		}
		assertInstanceOf(GraphConnection.class, ExchangeConnectionFactory.createExchangeConnection(new GraphLoginInfo("online")));
		for (String v : new String[] {"2010", "2010_SP1", "2010_SP2", "2013", "2016", "2019"}) {
			assertInstanceOf(EWSConnection.class, ExchangeConnectionFactory.createExchangeConnection(new EWSLoginInfo(v)));
		}
		// "Online" passed through EWS login info is not routed to Graph: the factory returns null
		// rather than throwing.
		assertNull(ExchangeConnectionFactory.createExchangeConnection(new EWSLoginInfo("Online")));
	}

	/** The host dumps a connection through its label and metadata: null settings are left out. */
	@Test
	void dumpsTheLoginSettings() throws Throwable {
		EWSLoginInfo ews = new EWSLoginInfo("2016");
		ews.setExchangeHost("mail.test");
		// MailBoxName is read back as the part after the backslash, so "DOM\\bob" gives "bob".
		ews.setMailId("DOM\\bob");
		ews.setProxyPort(3128);
		ExchangeConnection con = ExchangeConnectionFactory.createExchangeConnection(ews);
		assertEquals("ExchangeConnection", con.getLabel());
		// Port 80 and Protocol http are reported though never set. Map.copyOf compares contents
		// whatever the map type, and it throws on null values.
		assertEquals(Map.of("ExchangeHost", "mail.test", "MailId", "DOM\\bob", "MailBoxName", "bob", "Port", 80,
				"Protocol", "http", "ProxyPort", 3128), Map.copyOf((Map<?, ?>) con.getMetadata()));
		GraphLoginInfo graph = new GraphLoginInfo("online");
		graph.setMailId("ann@x.test");
		Map<?, ?> online = (Map<?, ?>) ExchangeConnectionFactory.createExchangeConnection(graph).getMetadata();
		// Graph metadata uses lower-case keys and has no port entry.
		assertFalse(online.containsKey("port"));
		assertEquals("https", online.get("protocol"));
	}

	/** Number text for the server's language: a comma for German, a dot for English and Chinese. */
	@Test
	void decimalSeparatorFollowsTheServerLanguage() throws Throwable {
		EWSLoginInfo login = new EWSLoginInfo("2016");
		ExchangeConnection con = ExchangeConnectionFactory.createExchangeConnection(login);
		// The language is set after the connection was made, and the separator still changes, so
		// the connection reads it from its login info when asked.
		login.setExchangeServerLanguage("German");
		assertEquals(',', con.getExchangeServerDecimalSeperator());
		login.setExchangeServerLanguage("Chinese (Simplified)");
		assertEquals('.', con.getExchangeServerDecimalSeperator());
	}
}
