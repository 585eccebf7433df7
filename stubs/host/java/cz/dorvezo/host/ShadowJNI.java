package cz.dorvezo.host;

import android.os.SystemClock;
import android.util.Log;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Node;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Util;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.w3c.dom.Element;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the native engine behind {@link cz.dorvezo.jni.JNI}: the engine can't be had here, so this
 * Robolectric shadow does its work in Java.
 */
@Implements(cz.dorvezo.jni.JNI.class)
public class ShadowJNI
{
	private static final String ADDONS_FILE = "addons.properties";

	/** Add-on states kept by the engine, "1" for an enabled add-on. */
	private static Properties sAddons = new Properties();
	/** Whether the engine's own lines go to its log too (Settings.loggingEnabled, read by setLoggingEnabled). */
	private static boolean sLogging;
	/** The WAV file being played (null when none is), its data length and byte rate. */
	private static String sPlayback;
	private static int[] sPlaybackInfo;
	/** Playback position in data bytes at sPlaybackSince (SystemClock.uptimeMillis). */
	private static int sPlaybackStart;
	private static long sPlaybackSince;
	/** The last HTTPS request made (getHttps, postHttps). */
	private static Thread sHttps;

	/** Reads the add-on states kept in the data folder (engine init). */
	static void load()
	{
		sAddons = Engine.load(ADDONS_FILE);
	}

	@Implementation
	protected static void log2(String log)
	{
		Log.d("Softphone", log);
		if (sLogging)
			ShadowInstanceLog.append(log + "\n");
	}

	@Implementation
	protected static void setLoggingEnabled()
	{
		sLogging = Settings.loggingEnabled;
	}

	/** Appends the text to the engine's log. */
	@Implementation
	protected static void trafficLog(String text)
	{
		ShadowInstanceLog.append(text);
	}

	/** Writes the engine's log to the named file. */
	@Implementation
	protected static boolean saveSipLog(String fileName)
	{
		try (OutputStream out = new FileOutputStream(fileName))
		{
			out.write(ShadowInstanceLog.getLog().getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Posts the text and then the engine's log to the URL; the server's answer reaches the callback on the main looper. */
	@Implementation
	protected static boolean postSipLog(String url, String start, final HttpsCallback https)
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			try (OutputStream out = c.getOutputStream())
			{
				out.write((start + "\n" + ShadowInstanceLog.getLog()).getBytes(StandardCharsets.UTF_8));
			}
			final int code = c.getResponseCode();
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			final String response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Engine.post(() -> https.onResponse(code, response));
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Gets the URL off the main thread; the server's answer reaches the callback on the main looper. */
	@Implementation
	protected static boolean getHttps(String url, HttpsCallback https)
	{
		return https(url, null, https);
	}

	/** Posts the form data to the URL off the main thread; the server's answer reaches the callback on the main looper. */
	@Implementation
	protected static boolean postHttps(String url, String data, HttpsCallback https)
	{
		return https(url, data, https);
	}

	/** Makes the request on a thread of its own; with no answer (no server, no network) the callback gets code 0. */
	private static boolean https(final String url, final String data, final HttpsCallback https)
	{
		sHttps = new Thread(() -> {
			int code = 0;
			String response = null;
			try
			{
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				if (data != null)
				{
					c.setDoOutput(true);
					c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = c.getOutputStream())
					{
						out.write(data.getBytes(StandardCharsets.UTF_8));
					}
				}
				code = c.getResponseCode();
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			catch (IOException e)
			{
				Log.d("Softphone", "https: " + e);
			}
			final int httpCode = code;
			final String body = response;
			Engine.post(() -> https.onResponse(httpCode, body));
		});
		sHttps.start();
		return true;
	}

	/** Waits until the last getHttps/postHttps request has its answer waiting on the main looper. */
	public static void awaitHttps() throws InterruptedException
	{
		sHttps.join();
	}

	/** @return the path of the named file in the engine's data folder. */
	@Implementation
	protected static String makePath(String s)
	{
		return Engine.file(s).getAbsolutePath();
	}

	/** The application id the build gives the engine (Settings.applicationId), else the package name. */
	@Implementation
	protected static String getApplicationId()
	{
		return Settings.applicationId != null ? Settings.applicationId : RuntimeEnvironment.getApplication().getPackageName();
	}

	@Implementation
	protected static String getG729AddonId()
	{
		return "g729";
	}

	@Implementation
	protected static String getZrtpAddonId()
	{
		return "zrtp";
	}

	@Implementation
	protected static boolean isAddonEnabled(String addonId)
	{
		return "1".equals(sAddons.getProperty(addonId));
	}

	@Implementation
	protected static void setAddonEnabledPrivate(String s, boolean value, boolean valueChanged)
	{
		sAddons.setProperty(s, value ? "1" : "0");
		Engine.store(ADDONS_FILE, sAddons);
	}

	@Implementation
	protected static String sha1HexaString(byte[] data)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** @return {data length in bytes, byte rate} read from the WAV file's header, null if it can't be read. */
	@Implementation
	protected static int[] getWavFileInfo(String fn)
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(fn)))
		{
			byte[] id = new byte[4];
			in.readFully(id);
			if (!"RIFF".equals(new String(id, StandardCharsets.US_ASCII)))
				return null;
			in.skipBytes(4);
			in.readFully(id);
			if (!"WAVE".equals(new String(id, StandardCharsets.US_ASCII)))
				return null;
			int byteRate = 0;
			while (true)
			{
				in.readFully(id);
				int size = Integer.reverseBytes(in.readInt());
				String chunk = new String(id, StandardCharsets.US_ASCII);
				if (chunk.equals("data"))
					return byteRate > 0 ? new int[] { size, byteRate } : null;
				if (chunk.equals("fmt "))
				{
					in.skipBytes(8);
					byteRate = Integer.reverseBytes(in.readInt());
					size -= 12;
				}
				in.skipBytes(size + (size & 1));
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/** Plays the WAV file from the given offset into its data (in bytes); the position runs with SystemClock. */
	@Implementation
	protected static boolean playWavFile(String fn, int repetition)
	{
		int[] info = getWavFileInfo(fn);
		if (info == null)
			return false;
		sPlayback = fn;
		sPlaybackInfo = info;
		setCurrentPlaybackPosition(repetition);
		return true;
	}

	@Implementation
	protected static void stopPlayback()
	{
		sPlayback = null;
	}

	/** @return the playback position in data bytes, at most the data length. */
	@Implementation
	protected static int getCurrentPlaybackPosition()
	{
		if (sPlayback == null)
			return 0;
		long pos = sPlaybackStart + (SystemClock.uptimeMillis() - sPlaybackSince) * sPlaybackInfo[1] / 1000;
		return (int) Math.min(pos, sPlaybackInfo[0]);
	}

	@Implementation
	protected static void setCurrentPlaybackPosition(int millis)
	{
		sPlaybackStart = millis;
		sPlaybackSince = SystemClock.uptimeMillis();
	}

	/** Playing until the end of the file's data. */
	@Implementation
	protected static boolean isPlaybackFile()
	{
		return sPlayback != null && getCurrentPlaybackPosition() < sPlaybackInfo[0];
	}

	/** @return every account parameter with its factory default (raw account_defaults). */
	@Implementation
	protected static HashMap<String, String> getEmptyAccount()
	{
		HashMap<String, String> values = new HashMap<String, String>();
		Element account = ShadowTree.parse(ShadowInstance2Registration.getEmptyAccount().toString());
		for (org.w3c.dom.Node n = account.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
				values.put(n.getNodeName(), n.getTextContent());
		}
		return values;
	}

	/**
	 * Saves the account made of the values (a form's, over its template's and the defaults) under the id: the root
	 * attributes are the template's, then those given; "delete" saves it disabled and "activate" registers it at once.
	 * An account without a username or domain is refused with the text that the app translates.
	 */
	@Implementation
	protected static String createAccount(String accountXML, HashMap<String, Node> values, Map<String, String> changed, String id, boolean addPass, boolean remove, boolean delete, boolean activate)
	{
		String username = Util.get(values, "username");
		if (username == null || username.length() == 0)
			return "Please insert a user ID.";
		String host = Util.get(values, "host");
		if (host == null || host.length() == 0)
			return "Please insert a domain.";
		Element account = ShadowTree.parse("<account/>");
		Element template = ShadowTree.parse(accountXML);
		for (int i = 0; template != null && i < template.getAttributes().getLength(); i++)
			account.setAttribute(template.getAttributes().item(i).getNodeName(), template.getAttributes().item(i).getNodeValue());
		for (Map.Entry<String, String> e : changed.entrySet())
			account.setAttribute(e.getKey(), e.getValue());
		account.setAttribute("id", id);
		account.setAttribute("disabled", delete ? "1" : "0");
		for (Map.Entry<String, Node> e : values.entrySet())
		{
			if (e.getValue().isBasic())
			{
				Element child = account.getOwnerDocument().createElement(e.getKey());
				child.setTextContent(e.getValue().getBasicValue());
				account.appendChild(child);
			}
			else
			{
				Element child = ShadowTree.parse(e.getValue().getXmlValue());
				if (child != null)
					account.appendChild(account.getOwnerDocument().importNode(child, true));
			}
		}
		createAccountSimple(ShadowTree.serialize(account));
		if (activate && !delete)
			Instance2.Registration.updateAll(true);
		return null;
	}

	/** Saves the account xml as it is. */
	@Implementation
	protected static void createAccountSimple(String xmlString)
	{
		Tree tree = new Tree();
		if (tree.load(xmlString))
		{
			XMLTree account = new XMLTree(tree);
			Instance2.Registration.saveAccount(account);
			account.release();
		}
	}

	/** The engine has no form of its own for editing an account: the app uses its bundled one. */
	@Implementation
	protected static String createEditPlist(String accountId)
	{
		return null;
	}

	/** DES (ECB, PKCS #5 padding) under the key's first 8 bytes, in base64. */
	@Implementation
	protected static String base64DesEncode(String input, String key)
	{
		try
		{
			return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, key).doFinal(input.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The text that base64DesEncode made, or null when the input is not such. The app passes append0 false: the text
	 * is taken as it decrypts, with nothing appended.
	 */
	@Implementation
	protected static String base64DesDecode(String input, String key, boolean append0)
	{
		try
		{
			return new String(des(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(input)), StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException | GeneralSecurityException e)
		{
			return null;
		}
	}

	private static Cipher des(int mode, String key) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return cipher;
	}

	/** Reports the registration of the user at the host to the licensing server (LicensingServer). */
	@Implementation
	protected static void postRegistration(String username, String host)
	{
		report("registration", "user", username, "host", host);
	}

	/** Reports a call of the user to the callee to the licensing server (LicensingServer). */
	@Implementation
	protected static void postCall(String username, String callee)
	{
		report("call", "user", username, "callee", callee);
	}

	/** Posts the report to the licensing server off the main thread and leaves its answer unread, as the engine does. */
	private static void report(final String kind, final String... fields)
	{
		Thread post = new Thread(() -> {
			try
			{
				StringBuilder form = new StringBuilder();
				for (int i = 0; i < fields.length; i += 2)
					form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), "UTF-8"));
				HttpURLConnection c = (HttpURLConnection) new URL("https://licensing.example/report/" + kind).openConnection();
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream())
				{
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
				c.getResponseCode();
				c.disconnect();
			}
			catch (IOException e)
			{
				Log.d("Softphone", "licence report: " + e);
			}
		});
		post.setDaemon(true);
		post.start();
	}

	@Resetter
	public static void reset()
	{
		sAddons = new Properties();
		sLogging = false;
		sPlayback = null;
	}
}
