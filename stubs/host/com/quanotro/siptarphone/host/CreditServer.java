// Stand-in for the credit server (stubs/host), which can't be had: an HTTP server on 127.0.0.1, its
// port chosen at start, that answers GET /siptarweb/softphone.php?id=..&info=<user> with that user's
// credit from the data the run gives it, and 404 for a user it doesn't know. The account's domain,
// address(), points the app at it.
package com.quanotro.siptarphone.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Map;

public final class CreditServer {
	private final HttpServer server;

	public CreditServer(final Map<String, String> credits) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/siptarweb/softphone.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String user = null;
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("info=")) user = URLDecoder.decode(pair.substring(5), "UTF-8");
				}
				String credit = credits.get(user);
				if (credit == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					byte[] body = credit.getBytes("UTF-8");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
				exchange.close();
			}
		});
		server.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
