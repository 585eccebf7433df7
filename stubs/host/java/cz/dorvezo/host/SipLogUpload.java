package cz.dorvezo.host;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.settings.Settings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SIP-log upload server (Settings.SIP_LOG_URL), on this machine: the hosts file (stubs/host/hosts)
 * gives its host name a local address. It takes each upload, keeps it and answers 200.
 */
public final class SipLogUpload
{
	private static HttpServer sServer;
	/** The uploads received, in order. */
	public static final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

	public static void start() throws IOException
	{
		URL url = new URL(Settings.SIP_LOG_URL);
		sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName(url.getHost()), url.getDefaultPort()), 0);
		sServer.createContext(url.getPath(), exchange -> {
			uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		sServer.start();
	}

	public static void stop()
	{
		sServer.stop(0);
		uploads.clear();
	}
}
