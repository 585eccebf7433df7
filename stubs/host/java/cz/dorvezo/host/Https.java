package cz.dorvezo.host;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * What the stand-ins for the HTTPS servers that the app names by URL share: each serves its host on this machine, at
 * the address that the hosts file (stubs/host/hosts) gives the host name, with the certificate that the build makes
 * for their host names (pom.xml) and that the tests' JVM trusts (javax.net.ssl.trustStore).
 */
final class Https
{
	/** Starts a server for the URL's host that hands every request to the handler. */
	static HttpsServer start(String url, HttpHandler handler) throws IOException
	{
		String host = new URL(url).getHost();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(host), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		server.createContext("/", handler);
		server.start();
		return server;
	}

	private static SSLContext tls() throws IOException
	{
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
		{
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}
}
