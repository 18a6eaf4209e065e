package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Stand-in for an Exchange server's EWS endpoint and form login (placeholder until written). */
final class EwsStandIn implements HttpHandler {

	EwsStandIn(JsonObject seed, String user, String password) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(501, -1);
		ex.close();
	}

	void formLogin(HttpExchange ex) throws IOException {
		handle(ex);
	}
}
