package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/** Stand-in for the Microsoft Graph service (placeholder until written). */
final class GraphStandIn implements HttpHandler {

	GraphStandIn(JsonObject seed) {
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(501, -1);
		ex.close();
	}
}
