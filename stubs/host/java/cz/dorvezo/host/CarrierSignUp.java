/*
 * Answers a GET with the sign-up form and a POST with a 303 redirect to an hkbnsipinfo link whose
 * C parameter holds the posted fields as account XML, DES-encrypted under KEY and base64-encoded.
 */
package cz.dorvezo.host;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Element;

/**
 * Stand-in for the carrier's sign-up page (https://www.carrier.example/mobile/reg/..., the registration URL of this
 * build, shown in EmbededBrowserActivity), on this machine. It shows a form for a username and a password; posting the
 * form answers with the link that the carrier's page leads to: hkbnsipinfo://?C= the new account as xml (one element
 * for each field of the form), DES-encrypted under the key that the app holds (HkbnWebViewClient), in base64.
 */
public final class CarrierSignUp
{
	private static final String KEY = "<DES_KEY>";
	private static final String FORM = "<html><body><form method=\"post\">"
			+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/><input type=\"submit\"/>"
			+ "</form></body></html>";
	private static HttpsServer sServer;

	public static void start() throws IOException
	{
		sServer = Https.start("https://www.carrier.example/", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (exchange.getRequestMethod().equals("POST"))
			{
				Element account = ShadowTree.parse("<account/>");
				for (String field : form.split("&"))
				{
					String[] pair = field.split("=", 2);
					Element e = account.getOwnerDocument().createElement(URLDecoder.decode(pair[0], "UTF-8"));
					e.setTextContent(URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8"));
					account.appendChild(e);
				}
				String link = "hkbnsipinfo://?C=" + URLEncoder.encode(ShadowJNI.base64DesEncode(ShadowTree.serialize(account), KEY), "UTF-8");
				exchange.getResponseHeaders().set("Location", link);
				exchange.sendResponseHeaders(303, -1);
			}
			else
			{
				byte[] page = FORM.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(page);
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
