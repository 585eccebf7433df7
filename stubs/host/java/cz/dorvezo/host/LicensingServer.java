package cz.dorvezo.host;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licensing server (licensing.example: the engine's registration and call reports, the coupon
 * check), on this machine: it refuses every request (403); a coupon code it refuses in the code check's own words,
 * "404" (no such code).
 */
public final class LicensingServer
{
	private static HttpsServer sServer;

	public static void start() throws IOException
	{
		sServer = Https.start("https://licensing.example/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		sServer.createContext("/api/code/check", exchange -> {
			exchange.getRequestBody().readAllBytes();
			byte[] refused = "404".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, refused.length);
			exchange.getResponseBody().write(refused);
			exchange.close();
		});
	}

	public static void stop()
	{
		sServer.stop(0);
	}
}
