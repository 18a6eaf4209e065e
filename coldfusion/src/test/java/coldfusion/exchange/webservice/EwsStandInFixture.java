package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import standin.StandInServer;

/**
 * The EWS tests' stand-in server, started once for each test class that extends this, and
 * connections to it made as the factory makes them. send() plays another mail client, so that
 * received mail (with headers and conversations) is there to read.
 */
abstract class EwsStandInFixture {

	static final String USER = "user@contoso.test", PASSWORD = "secret";
	static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = StandInServer.start(0, USER, PASSWORD);
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static EWSLoginInfo loginInfo(String version) {
		EWSLoginInfo info = new EWSLoginInfo(version);
		info.setExchangeHost("127.0.0.1");
		info.setPort(server.getAddress().getPort());
		info.setMailId(USER);
		info.setUserPassword(PASSWORD);
		return info;
	}

	static ExchangeConnection open(String version) throws Throwable {
		ExchangeConnection con = ExchangeConnectionFactory.createExchangeConnection(loginInfo(version));
		con.login();
		return con;
	}

	static Date at(String utc) {
		return Date.from(Instant.parse(utc));
	}

	/** Sends a text mail from the user to the given addresses, keeping a copy in Sent Items. */
	static void send(String subject, String text, String... to) throws Exception {
		ExchangeService service = new ExchangeService();
		service.setCredentials(new WebCredentials(USER, PASSWORD));
		service.setUrl(new URI("http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx"));
		EmailMessage m = new EmailMessage(service);
		m.setSubject(subject);
		m.setBody(new MessageBody(BodyType.Text, text));
		for (String a : to) {
			m.getToRecipients().add(a);
		}
		m.sendAndSaveCopy();
	}
}
