// Stand-in for the app check server, which cannot be had here. It is a licence server: it always refuses.
// Start: java stubs/CheckAppServer.java PORT (listens on 127.0.0.1), and point the check at it with
// -DcheckApp.url=http://127.0.0.1:PORT/checkApp/server.php
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CheckAppServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/checkApp/server.php", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("form: " + form);
			byte[] body = "denied".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("CheckAppServer listening on 127.0.0.1:" + port);
	}
}
