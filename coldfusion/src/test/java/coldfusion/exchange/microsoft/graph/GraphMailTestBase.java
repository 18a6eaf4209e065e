package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import standin.StandInServer;

/** Starts the stand-in for each test and opens an "online" connection to it through the factory. */
abstract class GraphMailTestBase {
	static HttpServer server;
	static ExchangeConnection con;

	@BeforeEach
	void open() throws Throwable {
		server = StandInServer.start(0, "user@contoso.test", "secret");
		con = GraphClassTestBase.connect(server);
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
		String r = GraphClassTestBase.raw(server, "POST", "/me/mailFolders/" + folder + "/messages", body);
		return JsonParser.parseString(r).getAsJsonObject().get("id").getAsString();
	}

	static String create(String parentId, String name) throws Throwable {
		ExchangeFolderExtendedInfo f = new ExchangeFolderExtendedInfo();
		f.setDisplayName(name);
		con.createFolder(parentId, f);
		return f.getId();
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
