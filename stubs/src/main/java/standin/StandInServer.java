package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside servers the connections talk to: Microsoft Graph under /v1.0, an
 * Exchange server's EWS endpoint at /EWS/Exchange.asmx and its form login at
 * /exchweb/bin/auth/owaauth.dll. In memory, on 127.0.0.1 only. What no API call can create (rooms,
 * room lists, the mailbox's well-known folders, working hours) comes from seed.json beside this
 * class. Usage: StandInServer [port] [user] [password]
 */
public final class StandInServer {

	private StandInServer() {
	}

	public static HttpServer start(int port, String user, String password) throws IOException {
		JsonObject seed;
		try (InputStreamReader in = new InputStreamReader(StandInServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1.0", new GraphStandIn(seed));
		EwsStandIn ews = new EwsStandIn(seed, user, password);
		server.createContext("/EWS/Exchange.asmx", ews);
		server.createContext("/exchweb/bin/auth/owaauth.dll", ews::formLogin);
		// Daemon workers: after stop() they don't hold the JVM; the server's own dispatcher thread keeps main running.
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String user = args.length > 1 ? args[1] : "user@contoso.test";
		String password = args.length > 2 ? args[2] : "secret";
		HttpServer server = start(port, user, password);
		System.out.println("Stand-in server on http://127.0.0.1:" + server.getAddress().getPort()
				+ " (Graph /v1.0, EWS /EWS/Exchange.asmx), user " + user);
	}
}
