package cz.dorvezo.host;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the provider catalogue (https://providers.example/api/accounts, read by ProviderListActivity), on this
 * machine: it serves the list kept in stubs/host/resources/providers/accounts.xml, and the icons that the list names
 * (https://providers.example/icons/NAME) from the same folder.
 */
public final class ProviderCatalogue
{
	private static HttpsServer sServer;

	public static void start() throws IOException
	{
		sServer = Https.start("https://providers.example/api/accounts", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String file = path.equals("/api/accounts") ? "accounts.xml" : path.substring(path.lastIndexOf('/') + 1);
			try (InputStream in = ProviderCatalogue.class.getResourceAsStream("/providers/" + file))
			{
				if (in == null)
				{
					exchange.sendResponseHeaders(404, -1);
				}
				else
				{
					byte[] body = in.readAllBytes();
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				}
			}
			exchange.close();
		});
	}

	public static void stop()
	{
		sServer.stop(0);
	}
}
