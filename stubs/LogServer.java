// Stand-in for the Cityware log server's DBAdmin/Log.php: listens on localhost, decodes the posted form,
// prints one CSV line per record (Source, DateN, TimeN, DataN, NameN, Context_typeN) and replies
// "OK <n> records", or "Error: wrong password" when p is not its password.
// Started as: java stubs/LogServer.java <port> <password>

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class LogServer {

	public static void main(String[] args) throws Exception {
		String password = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/DBAdmin/Log.php", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String reply;
			if (!password.equals(form.get("p"))) {
				reply = "Error: wrong password";
			} else {
				int n = 0;
				while (form.containsKey("Data" + (n + 1))) {
					n++;
					System.out.println(form.get("Source") + "," + form.get("Date" + n) + "," + form.get("Time" + n) + ","
							+ form.get("Data" + n) + "," + form.get("Name" + n) + "," + form.get("Context_type" + n));
				}
				reply = "OK " + n + " records";
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
