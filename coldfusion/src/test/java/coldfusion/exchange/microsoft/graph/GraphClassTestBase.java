package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ExchangeConnectionFactory;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/** Starts the stand-in once for the test class and opens one "online" connection to it for all its tests. */
abstract class GraphClassTestBase {
	static HttpServer server;
	static GraphConnection con;

	@BeforeAll
	static void open() throws Throwable {
		server = StandInServer.start(0, "user@contoso.test", "secret");
		con = connect(server);
	}

	@AfterAll
	static void close() {
		server.stop(0);
	}

	/** A Graph connection as the factory makes it for "online", signed in to the stand-in. */
	static GraphConnection connect(HttpServer server) throws Throwable {
		GraphLoginInfo login = new GraphLoginInfo("online");
		login.setExchangeHost("http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0");
		login.setAccessToken("token");
		GraphConnection c = (GraphConnection) ExchangeConnectionFactory.createExchangeConnection(login);
		c.login();
		return c;
	}

	/** What another party does on the service (sends an invitation, reads the store): plain HTTP. */
	static String raw(HttpServer server, String method, String path, String json) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0" + path))
				.header("Content-Type", "application/json");
		b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	static Date at(String utc) {
		return Date.from(Instant.parse(utc));
	}
}
