package com.alteza.activationserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the activation (licence) server http://activation.example/gethidkey.php, which
 * can't be had here. It always refuses: it answers "Error-0001 " and the reason, never a key.
 * It listens on 127.0.0.1:80; stubs/hosts points activation.example at this machine.
 * Start it for a run: java stubs/com/alteza/activationserver/ActivationServer.java
 */
public class ActivationServer
{
	public static HttpServer Start() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/gethidkey.php", exchange -> {
			Map<String, String> params = new HashMap<String, String>();
			String query = exchange.getRequestURI().getQuery();
			for (String param : (query == null ? "" : query).split("&"))
			{
				String[] kv = param.split("=", 2);
				params.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			byte[] body = ("Error-0001 Activation key " + params.get("tid") + " is not valid for device " + params.get("hid")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody())
			{
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		Start();
		System.out.println("Activation server stand-in on http://127.0.0.1:80/gethidkey.php (always refuses)");
	}
}
