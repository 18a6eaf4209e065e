package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/** Starts the stand-in for each test and opens an "online" connection to it through the factory. */
abstract class GraphMailTestBase {
	static HttpServer server;
	static ExchangeConnection con;
	static String base;

	@BeforeEach
	void open() throws Throwable {
		server = StandInServer.start(0, "user@contoso.test", "secret");
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
		GraphLoginInfo info = new GraphLoginInfo("online");
		info.setExchangeHost(base);
		info.setAccessToken("token");
		con = ExchangeConnectionFactory.createExchangeConnection(info);
		con.login();
	}

	@AfterEach
	void close() {
		con.closeConnection();
		server.stop(0);
	}

	/** Puts mail into a folder through the stand-in's own POST, as if it had arrived; returns its id. */
	static String mail(String folder, String subject, String more) throws Exception {
		String body = "{subject:'" + subject + "',from:{emailAddress:{address:'boss@contoso.test'}},"
				+ "toRecipients:[{emailAddress:{address:'user@contoso.test'}}]" + (more.isEmpty() ? "" : "," + more) + "}";
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/me/mailFolders/" + folder + "/messages"))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
		return o.get("id").getAsString();
	}

	/** The messages of a folder (by path), through the connection. */
	static List<ExchangeMessage> messages(String folder) throws Throwable {
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder(folder);
		List<ExchangeMessage> l = new ArrayList<>();
		for (Object o : con.getMessages(f)) l.add((ExchangeMessage) o);
		return l;
	}

	static List<String> subjects(String folder) throws Throwable {
		return messages(folder).stream().map(ExchangeMessage::getSubject).sorted().toList();
	}
}
