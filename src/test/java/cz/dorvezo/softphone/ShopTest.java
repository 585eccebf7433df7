/*
 * Drives the shop, restore, coupon and sharing screens under Robolectric with the app's static
 * build switches set to those of a selling build, then checks which add-ons JNI reports as
 * enabled. Each test starts the app and runs queued main-thread work with idle(), and where the
 * app asks a server over HTTPS it waits for the reply with answer(). Robolectric only records the
 * screens the app starts, so next() takes each started intent and builds that activity by hand.
 * ShopServer runs for every test, and the switches are set back after each one so no test depends
 * on the one before.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.host.LicensingServer;
import cz.dorvezo.host.ShadowInstance2Registration;
import cz.dorvezo.host.ShadowJNI;
import cz.dorvezo.host.ShopServer;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Add-ons and the app for sale (the shop), a coupon (the licensing server), sharing; in a build that offers them. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest
{
	/**
	 * The Robolectric application; the cast assumes the manifest names SoftphoneApplication and
	 * throws ClassCastException otherwise.
	 */
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();

	/** The app started, then the switches of a build that sells the app and its add-ons (this one sells none). */
	@Before
	public void sellingBuild() throws Exception
	{
		// The app starts and its queued work runs before the switches change, so the start sees
		// this build's values: alwaysOnAndFirstEnableOfTheAddOns relies on G.729 having been
		// switched on then as always on.
		SoftphoneApplication.start();
		idle();
		Settings.whitelabel = false;
		Settings.addonsInSettings = true;
		Settings.Addons.G729.addon = true;
		Settings.Addons.G729.alwaysOn = false;
		Settings.Addons.Zrtp.addon = true;
		ShopServer.start();
	}

	/** The switches stay as they are in this build. */
	@After
	public void thisBuild()
	{
		// Every switch a test may change, Zrtp.alwaysOn, shareWithFriends and payedMain included,
		// is put back here, since these are static fields and would otherwise carry into the next
		// test.
		ShopServer.stop();
		Settings.whitelabel = true;
		Settings.addonsInSettings = false;
		Settings.Addons.G729.addon = false;
		Settings.Addons.G729.alwaysOn = true;
		Settings.Addons.Zrtp.addon = false;
		Settings.Addons.Zrtp.alwaysOn = false;
		Settings.shareWithFriends = false;
		Settings.payedMain = false;
		// exitApp is cleared through reflection so the next launch does not start with a value a
		// test left.
		ReflectionHelpers.setStaticField(MainTabActivity.class, "exitApp", false);
	}

	private static void idle()
	{
		// Runs the main-looper tasks that are due, so work the app posted finishes before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server's answer to the app's last HTTPS request arrives. */
	private static void answer() throws InterruptedException
	{
		// The first idle runs queued main-thread work before the wait; the second runs whatever
		// was queued by the time the wait returns.
		idle();
		ShadowJNI.awaitHttps();
		idle();
	}

	private static ActivityController<MainTabActivity> launch()
	{
		// setup() takes the activity through create, start, resume and visible; idle then runs
		// what that posted.
		ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
		idle();
		return tabs;
	}

	/** Taps the view and opens the screen it starts, as the phone does. */
	private <T extends Activity> T open(Activity from, int view, Class<T> cls)
	{
		from.findViewById(view).performClick();
		return next(cls);
	}

	private <T extends Activity> T next(Class<T> cls)
	{
		// Taking the next started intent also removes it from the record; it is null when nothing
		// was started, which fails below with NullPointerException.
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		// Checks which screen the app meant to start, then builds it with that same intent so its
		// extras reach the new activity.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(Activity activity, int id)
	{
		// Throws ClassCastException if the id is not a TextView, and NullPointerException if the
		// screen lacks it.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean enabled(String addon)
	{
		return JNI.isAddonEnabled(addon);
	}

	@Test
	public void withNothingBoughtTheStartAsksToBuyAndTheAddOnsStayOff() throws Exception
	{
		ActivityController<MainTabActivity> tabs = launch();
		// Starting the tabs asks the shop what this device has bought; nothing has been bought, so
		// the latest dialog asks to buy and both add-ons read off.
		answer();

		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.please_buy), shadowOf(buy).getTitle().toString());
		assertFalse(enabled("g729"));
		assertFalse(enabled("zrtp"));

		// The neutral button leads to buying on a computer; that screen shows the device's unique
		// id as the code, along with the shop's address.
		buy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		BuyWithPCActivity pc = next(BuyWithPCActivity.class);
		assertEquals(Instance.getUniqueId(), text(pc, R.id.buy_with_pc_code));
		assertEquals("https://shop.vendor.example/", text(pc, R.id.buy_with_pc_url));
		// Pausing and resuming the tabs stands for coming back from that screen; the tabs must
		// then be finishing.
		tabs.pause().resume();
		assertTrue(tabs.get().isFinishing());
	}

	@Test
	public void addOnBuyPageAndRestoreFindingNothing() throws Exception
	{
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		AddOnsActivity addons = open(settings, R.id.settings_addons, AddOnsActivity.class);
		AddOnDetailsActivity zrtp = open(addons, R.id.addons_zrtp, AddOnDetailsActivity.class);
		assertEquals(mApp.getString(R.string.zrtp_for_outgoing_calls), text(zrtp, R.id.addondetails_title));
		ImageView lock = zrtp.findViewById(R.id.addondetails_enabled);
		// The drawable's resource id shows that the add-on is drawn locked, not bought.
		assertEquals(R.drawable.locked, shadowOf(lock.getDrawable()).getCreatedFromResId());

		zrtp.findViewById(R.id.addondetails_buy_android).performClick();
		String url = shadowOf(mApp).getNextStartedActivity().getDataString();
		// The purchase link names this device as the customer and the add-on's app id; the URL is
		// passed as the message so a failure prints it.
		assertTrue(url, url.startsWith("https://shop.vendor.example/purchase?customer=" + Instance.getUniqueId() + "&"));
		assertTrue(url, url.contains("&app=android.softphone.2b.zrtp&"));

		assertTrue(enabled("g729")); // always on in this build, switched on at the start
		// Restore asks the shop again; with nothing bought, both add-ons go off, G.729 included,
		// since its alwaysOn was turned off after the start.
		addons.findViewById(R.id.addons_restore).performClick();
		answer();
		assertFalse(enabled("g729"));
		assertFalse(enabled("zrtp"));
	}

	@Test
	public void theLicensingServerRefusesACoupon() throws Exception
	{
		JNI.setAddonEnabled("g729", false); // a build that gives G.729 for a coupon does not start with it on
		LicensingServer.start();
		try
		{
			Settings.whitelabel = true; // one account: the settings row opens its form
			ShadowInstance2Registration.saved(mApp, CallsTest.ACCOUNT);
			SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
			settings.findViewById(R.id.settings_sip_accounts).performClick();
			// The account form is started for a result, so it is taken from the settings screen's
			// own record and not from the application's.
			Intent edit = shadowOf(settings).getNextStartedActivityForResult().intent;
			FormActivity form = Robolectric.buildActivity(FormActivity.class, edit).setup().get();
			AccountsTest.<View>find(form, "Coupons").performClick();
			// The form's result goes back to the settings screen before the coupons screen is
			// taken from the started intents.
			shadowOf(settings).receiveResult(edit, shadowOf(form).getResultCode(), null);
			CouponActivity coupons = next(CouponActivity.class);
			CouponDetailsActivity g729 = open(coupons, R.id.coupons_g729, CouponDetailsActivity.class);

			g729.findViewById(R.id.coupondetails_buy_android).performClick();
			// The buy button asks for a coupon code in a dialog whose view is a text field.
			AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(code).getView()).setText("FREECALLS");
			code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			answer();

			// A refused code changes nothing: the error dialog shows, G.729 stays off, the buy row
			// stays visible and nothing is stored in the add-on preferences.
			assertEquals(mApp.getString(R.string.invalid_coupon_code), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertFalse(enabled("g729"));
			assertEquals(View.VISIBLE, g729.findViewById(R.id.coupondetails_buy_layout).getVisibility());
			assertFalse(mApp.getSharedPreferences(CouponDetailsActivity.ADDONPREFS, 0).getBoolean(CouponDetailsActivity.G729ENABLED, false));
		}
		finally
		{
			// Stopped in finally so a failed assertion does not leave the licensing server running
			// into the next test.
			LicensingServer.stop();
		}
	}

	@Test
	public void sharingOffersTheStoreMailAndFacebookWhichSignsNobodyIn()
	{
		Settings.shareWithFriends = true;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ShareWithFriendsActivity share = open(settings, R.id.settings_share, ShareWithFriendsActivity.class);

		share.findViewById(R.id.share_review).performClick();
		// Review opens the store page for this package.
		assertEquals("market://details?id=" + mApp.getPackageName(), shadowOf(mApp).getNextStartedActivity().getDataString());
		share.findViewById(R.id.share_email).performClick();
		// Mail goes through a chooser, which carries the send intent as its EXTRA_INTENT.
		Intent mail = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(mApp.getString(R.string.share_mail_value), mail.getStringExtra(Intent.EXTRA_TEXT));

		// The Facebook sign-in fails here; the failure shows as a toast and the sharing screen
		// closes.
		share.findViewById(R.id.share_facebook).performClick();
		assertEquals(mApp.getString(R.string.facebook_authentication_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(share.isFinishing());
	}

	/** The shop's answer is kept in apps.txt: an add-on bought later is asked about at the next start, then found there. */
	@Test
	public void theShopsAnswerIsCachedForTheNextStart() throws Exception
	{
		Settings.payedMain = true; // the app paid for in the store, its add-ons sold by the shop
		launch();
		answer();
		assertFalse(enabled("g729"));
		// After the first answer apps.txt exists and is empty, since nothing is bought; reading it
		// would throw if it had never been written.
		assertEquals("", new String(Files.readAllBytes(new File(JNI.makePath("apps.txt")).toPath()), StandardCharsets.UTF_8));

		// A purchase recorded now shows up only once the next start asks the shop again.
		ShopServer.recordPurchase(Instance.getUniqueId(), "android.softphone.2b.g729");
		launch();
		answer();
		assertTrue(enabled("g729"));

		// With the shop down, the third start still finds G.729 on, while ZRTP, never bought,
		// stays off.
		ShopServer.stop();
		launch();
		answer();
		assertTrue(enabled("g729"));
		assertFalse(enabled("zrtp"));
	}

	/** alwaysOn keeps an add-on on that is not bought; AddonsFirst marks each add-on on since it was last turned off. */
	@Test
	public void alwaysOnAndFirstEnableOfTheAddOns() throws Exception
	{
		Settings.Addons.Zrtp.alwaysOn = true;
		// AddonsFirst holds one boolean per add-on name.
		SharedPreferences first = mApp.getSharedPreferences("AddonsFirst", Context.MODE_PRIVATE);
		assertTrue(first.getBoolean("g729", false)); // on at the start (always on in this build)

		launch();
		answer();
		assertFalse(enabled("g729"));
		assertTrue(enabled("zrtp"));
		// Each getBoolean default is the opposite of the expected value, so a key that was never
		// written fails too: G.729, neither always on nor bought any more, is marked false, and
		// ZRTP, now always on, is marked true.
		assertFalse(first.getBoolean("g729", true));
		assertTrue(first.getBoolean("zrtp", false));
	}
}
