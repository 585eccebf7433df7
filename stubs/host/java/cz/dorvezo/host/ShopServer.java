package cz.dorvezo.host;

import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the shop server (https://shop.vendor.example/api/apps, asked by Shop what a customer has bought), on
 * this machine. It answers the customer's purchases, one a line, each as the shop records it: the SHA-1 of
 * "customer:salt:item" that Shop looks for. Nobody has bought anything: only a test's own recordPurchase adds one.
 */
public final class ShopServer
{
	/** The salt that the shop shares with the app (Shop.getAppString). */
	private static final String SALT = "SHOP_SALT_PLACEHOLDER";

	private static HttpsServer sServer;
	/** Each customer's purchases as the shop answers them (the records, one a line). */
	private static final Map<String, StringBuilder> sPurchases = new HashMap<String, StringBuilder>();

	public static void start() throws IOException
	{
		sServer = Https.start("https://shop.vendor.example/api/apps", exchange -> {
			String customer = "";
			for (String field : exchange.getRequestURI().getRawQuery().split("&"))
			{
				if (field.startsWith("customer="))
					customer = URLDecoder.decode(field.substring(9), "UTF-8");
			}
			byte[] body;
			synchronized (sPurchases)
			{
				body = String.valueOf(sPurchases.getOrDefault(customer, new StringBuilder())).getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/** Records that the customer (the installation's id) bought the item: the app's id, or appId.addonId. */
	public static void recordPurchase(String customer, String item)
	{
		String record = ShadowJNI.sha1HexaString((customer + ":" + SALT + ":" + item).getBytes(StandardCharsets.UTF_8));
		synchronized (sPurchases)
		{
			sPurchases.computeIfAbsent(customer, c -> new StringBuilder()).append(record).append('\n');
		}
	}

	public static void stop()
	{
		sServer.stop(0);
		synchronized (sPurchases)
		{
			sPurchases.clear();
		}
	}
}
