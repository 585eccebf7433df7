/*
 * Decides whether a product and a list of add-ons are licensed for this device's unique id, and
 * opens the purchase page in a browser. Each item is tested by searching the reply text for a
 * SHA-1 hex digest of login, salt and item id, so the reply is never parsed. hasBought checks a
 * cached reply in a local file first and asks the shop server only if that fails. Every good
 * server reply overwrites the cache that later local checks read. Results arrive through listener
 * callbacks.
 */
package cz.dorvezo.shop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.settings.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class Shop {
	public static final String ENCODING = "UTF-8";
	public static final String SOFTPHONE = null;
	
	private static final String localFileName = "apps.txt";

	/**
	 * Two-step callback used to chain the local check into the server check; onCheckStart comes
	 * before onResult.
	 */
	private interface PartialShopListener {
		void onResult(boolean result, List<String> addonsBought, List<String> addonsNotBought);
		void onCheckStart();
	}
	
	/**
	 * Reports through foo whether thing is bought and splits some into bought and not bought. A
	 * missing, unreadable or empty file puts every add-on in the not-bought list and leaves result
	 * false.
	 */
	private static void hasBoughtLocal(String thing, List<String> some, String login, PartialShopListener foo) {
		foo.onCheckStart();
		boolean result = false;
		List<String> addonsBought = new ArrayList<String>();
		List<String> addonsNotBought = new ArrayList<String>();
		try {
			FileInputStream fis = new FileInputStream(JNI.makePath(localFileName));
			InputStreamReader in = new InputStreamReader(fis, ENCODING);
			char[] buff = new char[4096];
			// A single read of at most 4096 characters, so only that much of the cached reply is
			// searched; the unused rest of the buffer stays as zero chars.
			int res = in.read(buff, 0, buff.length);
			in.close();
			fis.close();
			if (res >= 0) {
				String response = new String(buff);
				String app = getAppString(login, thing);
				if (response.indexOf(app) >= 0) {
					result = true;
				} else {
					result = false;
				}
				
				for (String cur : some) {
					String appString = getAppString(login, cur);
					// In demo mode every add-on counts as bought, but the result for thing is
					// still taken from the file.
					if (!Settings.demo && response.indexOf(appString) < 0) {
						addonsNotBought.add(cur);
					} else {
						addonsBought.add(cur);
					}
				}
			} else {
				addonsNotBought.addAll(some);
			}
		} catch (Exception e) {
			addonsNotBought.addAll(some);
		}
		foo.onResult(result, addonsBought, addonsNotBought);
	}

	/**
	 * Replaces the cache with the server reply. Write failures are swallowed, so the caller goes
	 * on with the reply it holds in memory.
	 */
	private static void synchronizeWithServer(String serverString) {
		try {
			FileOutputStream fos = new FileOutputStream(JNI.makePath(localFileName), false);
			OutputStreamWriter out = new OutputStreamWriter(fos, ENCODING);
			out.write(serverString);
			out.close();
			fos.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds the lookup token as the SHA-1 hex of login, salt and app joined by colons in UTF-8.
	 * The reply must contain one such digest for each licensed item. Returns null only if UTF-8 is
	 * unsupported.
	 */
	private static String getAppString(String login, String app) {
		String s = null;
		try {
			s = JNI.sha1HexaString((login + ":" + "SHOP_SALT_PLACEHOLDER" + ":" + app).getBytes(ENCODING));
		} catch (UnsupportedEncodingException e) {
		}
		return s;
	}

	/**
	 * The request carries the login, OS version code, application id and app version, each
	 * URL-encoded.
	 */
	private static void hasBoughtServer(String thing, List<String> some, String login, PartialShopListener foo) {
		foo.onCheckStart();
		String getRequest = "https://shop.vendor.example/api/apps?" + 
		"customer=" + URLEncoder.encode(login) + 
		"&api=" + URLEncoder.encode(Settings.osVersionCode) + 
		"&app=" + URLEncoder.encode(JNI.getApplicationId()) + 
		"&ver=" + URLEncoder.encode(Integer.toString(Settings.appVersionCode));
		JNI.log2("Shop.hasBoughtServer " + getRequest);
		// A false return means the request was not started. The listener then gets false with null
		// lists, as for a non-200 or null reply, so callers must handle null lists.
		if (!JNI.getHttps(getRequest, new HttpsCallback() {
			@Override
			public void onResponse(int httpCode, String response) {
				boolean result = false;
				if (httpCode != 200 || response == null) {
					foo.onResult(false, null, null);
				} else {
					String appString = getAppString(login, thing);
					JNI.log2("appString = " + appString);
					JNI.log2("response = " + response);
					
					// Cached before evaluation, so the next local check sees this reply even when
					// thing is not in it.
					synchronizeWithServer(response);
					
					List<String> addonsBought = new ArrayList<String>();
					List<String> addonsNotBought = new ArrayList<String>();
					for (String cur : some) {
						String appStringT = getAppString(login, cur);
						if (!Settings.demo && response.indexOf(appStringT) < 0) {
							addonsNotBought.add(cur);
						} else {
							addonsBought.add(cur);
						}
					}
					
					// Unlike the local check, demo mode also forces the main result to true here.
					if (Settings.demo || response.indexOf(appString) >= 0) {
						result = true;
					}
					
					foo.onResult(result, addonsBought, addonsNotBought);
				}
			}
		})) {
			foo.onResult(false, null, null);
		}
	}
	
	/**
	 * Asks the server for all items of this login, without version parameters, and splits some
	 * into bought and not bought. No check-start callback is made, and a failed start or a bad
	 * reply gives null lists.
	 */
	public static void checkAllServer(final List<String> some, final ShopAllAppsCheckListener foo) {
		final String login = Instance.getUniqueId();
		String getRequest = "https://shop.vendor.example/api/apps?" + 
		"customer=" + URLEncoder.encode(login);
		JNI.log2("Shop.checkAllServer " + getRequest);
		if (!JNI.getHttps(getRequest, new HttpsCallback() {
			@Override
			public void onResponse(int httpCode, String response) {
				if (httpCode != 200 || response == null) {
					foo.onCheckServerResult(null, null);
				} else {
					synchronizeWithServer(response);
					
					List<String> addonsBought = new ArrayList<String>();
					List<String> addonsNotBought = new ArrayList<String>();
					for (String cur : some) {
						String appStringT = getAppString(login, cur);
						if (!Settings.demo && response.indexOf(appStringT) < 0) {
							addonsNotBought.add(cur);
						} else {
							addonsBought.add(cur);
						}
					}
					foo.onCheckServerResult(addonsBought, addonsNotBought);
				}
			}
		})) {
			foo.onCheckServerResult(null, null);
		}
	}
	
	/**
	 * foo first gets onLocalResult. If the local result is true, onResult(true) follows; otherwise
	 * the server step runs and onServerResult is followed by onResult with the server verdict.
	 */
	public static void hasBought(final String thing, final List<String> extraThingsLocal, final ShopListener foo) {
		// The Handler binds to the calling thread's looper, so the caller's thread needs one. The
		// checks start later, not inside this call.
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				final String login = Instance.getUniqueId();
				hasBoughtLocal(thing, extraThingsLocal, login, new PartialShopListener() {
					@Override
					public void onResult(boolean result, List<String> addonsBought, List<String> addonsNotBought) {
						foo.onLocalResult(result, addonsBought, addonsNotBought);
						if (result) {
							foo.onResult(true);
						} else {
							// Only add-ons the local check found not bought are sent on, so the
							// server's bought list holds just the newly confirmed ones.
							hasBoughtServer(thing, addonsNotBought, login, new PartialShopListener() {
								@Override
								public void onResult(boolean result,
										List<String> addonsBought,
										List<String> addonsNotBought) {
									foo.onServerResult(result, addonsBought, addonsNotBought);
									foo.onResult(result);
								}
								@Override
								public void onCheckStart() {
									foo.onServerCheckStart();
								}
							});
						}
					}
					@Override
					public void onCheckStart() {
						foo.onLocalCheckStart();
					}
				});
			}
		});
	}
	
	/**
	 * A non-null thing is joined to the application id with a dot, the same item form
	 * AddOnsActivity checks. Unlike the check requests, values here are inserted without URL
	 * encoding.
	 */
	public static void buyWithBrowser(final String thing, final Context context) {
		String login = Instance.getUniqueId();
		String url = "https://shop.vendor.example/purchase?" + 
		"customer=" + login + 
		"&api=" + Settings.osVersionCode + 
		"&app=" + JNI.getApplicationId() + 
		(thing == null ? "" : "." + thing) + 
		"&ver=" + Settings.appVersionCode;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(i);
	}
}
