package cz.dorvezo.host;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;

/**
 * Stand-in for the licensing server (licensing.example: the engine's registration and call reports, the coupon
 * check), on this machine: it refuses every request (403).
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
	}

	public static void stop()
	{
		sServer.stop(0);
	}
}
