package cz.dorvezo.host;

import com.sun.net.httpserver.HttpsServer;

import cz.dorvezo.settings.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the SIP-log upload server (Settings.SIP_LOG_URL), on this machine over HTTPS (see {@link Https}): the
 * hosts file (stubs/host/hosts) gives its host name a local address. It takes each upload, keeps it and answers 200.
 */
public final class SipLogUpload
{
	private static HttpsServer sServer;
	/** The uploads received, in order. */
	public static final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());

	public static void start() throws IOException
	{
		sServer = Https.start(Settings.SIP_LOG_URL, exchange -> {
			uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
	}

	public static void stop()
	{
		sServer.stop(0);
		uploads.clear();
	}
}
