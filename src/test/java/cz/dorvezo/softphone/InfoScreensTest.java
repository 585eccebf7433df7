/*
 * Robolectric tests that drive the app's information screens end to end: each test starts the
 * application or the tab activity, builds a screen with Robolectric, then reads its views, clicks
 * them and inspects the intents, web view and drawables that result. Talk times and account
 * handling live in the static Instance.Settings and Settings objects, so a test sets them before
 * building the screen it checks. Theme tests write PNG files into the folder the theme code reads
 * and switch theme support on before the app starts. The @After method switches it off again so
 * the static flag does not reach later tests.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.forms.data.AccountManagement;
import cz.dorvezo.host.ShadowInstance2Registration;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.theme.ThemeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Talk-time usage, about, a server-defined alert with its web link in the app's browser, and themes. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest
{
	/**
	 * The Robolectric application cast to the app's own class; the cast throws ClassCastException
	 * unless the running application is a SoftphoneApplication. Tests use it as the context for
	 * intents and to read the activities it starts.
	 */
	private final SoftphoneApplication mApp = (SoftphoneApplication) RuntimeEnvironment.getApplication();

	/**
	 * Runs the application's start and then drains the main looper, so work the start posted has
	 * run before a screen is built.
	 */
	private static void startApp()
	{
		SoftphoneApplication.start();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The switches stay as they are in this build. */
	@After
	public void buildSwitches()
	{
		// A static flag shared by every test in the JVM; theme tests set it to true, and @After
		// runs even when a test fails, so the flag is always reset.
		Settings.Features.isThemeSupportEnabled = false;
	}

	private static String text(Activity activity, int id)
	{
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not in the activity's layout.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void usageShowsTheTalkTimesAndResetZeroesThem()
	{
		startApp();
		// The counters are stored as option strings in seconds. 7265 s is 2 h 1 min 5 s and 125 s
		// is 2 min 5 s, and the screen is expected to show only the largest whole unit, giving "2
		// hours" and "2 minutes", while 41 s stays in seconds.
		Instance.Settings.setOptionValue("totalTalkTimeInSeconds", "7265");
		Instance.Settings.setOptionValue("thisMonthTalkTimeInSeconds", "125");
		Instance.Settings.setOptionValue("prevMonthTalkTimeInSeconds", "41");
		// setup() runs create, start, postCreate and resume and makes the activity visible, so the
		// views already hold the counters read from the settings.
		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		assertEquals("2 hours", text(usage, R.id.usage_total));
		assertEquals("2 minutes", text(usage, R.id.usage_this_month));
		assertEquals("41 second", text(usage, R.id.usage_previous_month));

		// Reset is expected to change both the shown texts and the stored option, so the total
		// reads "0" when fetched back from Instance.Settings.
		usage.findViewById(R.id.usage_reset).performClick();
		assertEquals("0 seconds", text(usage, R.id.usage_total));
		assertEquals("0 seconds", text(usage, R.id.usage_this_month));
		assertEquals("0 seconds", text(usage, R.id.usage_previous_month));
		assertEquals("0", Instance.Settings.getOptionValue("totalTalkTimeInSeconds"));
	}

	@Test
	public void aboutShowsTheVersions()
	{
		startApp();
		// With the default account management the first line is the plain version and the second
		// the platform release from Build.VERSION.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals(View.VISIBLE, about.findViewById(R.id.about_line1).getVisibility());
		assertEquals("Version 1.0", text(about, R.id.about_line1));
		assertEquals("Android " + Build.VERSION.RELEASE, text(about, R.id.about_line2));

		// a build with the plain account management adds the build number and the engine's kind
		Settings.accountManagement = new AccountManagement();
		// The screen is built again after Settings.accountManagement is replaced, so the check is
		// on what a newly created screen shows.
		about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.0 (build 1)", text(about, R.id.about_line1));
		assertEquals("Android " + Build.VERSION.RELEASE + ", stand-in", text(about, R.id.about_line2));
	}

	@Test
	public void alertFromItsXmlOpensItsLinkInTheBrowser()
	{
		startApp();
		// The alert comes as an XML string in the intent: a title, a message, one button whose
		// action is a URL redirect with its target, and the text of the cancel button.
		String xml = "<alert><title>Credit low</title><message>Top up to keep calling.</message><cancelTitle>Later</cancelTitle>"
				+ "<buttons><button><title>Top up</title><action>URL_REDIRECT</action><url>https://www.carrier.example/topup</url></button></buttons></alert>";
		Intent intent = new Intent(mApp, CustomAlertActivity.class).putExtra(CustomAlertActivity.EXTRA_XML, xml);
		CustomAlertActivity alert = Robolectric.buildActivity(CustomAlertActivity.class, intent).setup().get();
		assertEquals("Credit low", alert.getTitle().toString());
		// The first child of android.R.id.content is the alert's root view; its children are
		// expected in order: the message, the XML's buttons, then the cancel button.
		ViewGroup content = (ViewGroup) ((ViewGroup) alert.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Top up to keep calling.", ((TextView) content.getChildAt(0)).getText().toString());
		Button topUp = (Button) content.getChildAt(1);
		Button later = (Button) content.getChildAt(2);
		assertEquals("Top up", topUp.getText().toString());
		assertEquals("Later", later.getText().toString());

		topUp.performClick();
		// Clicking the redirect button is expected to start the app's embedded browser; the intent
		// is taken from the application's queue of started activities.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(EmbededBrowserActivity.class.getName(), started.getComponent().getClassName());
		EmbededBrowserActivity browser = Robolectric.buildActivity(EmbededBrowserActivity.class, started).setup().get();
		// The browser's web view is the first child of its root; its shadow records the last URL
		// loaded and the client that was set.
		WebView page = (WebView) ((ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("https://www.carrier.example/topup", shadowOf(page).getLastLoadedUrl());
		// assertSame checks that the web view uses the very WebViewClient object kept in
		// Settings.embededBrowserClient, not just an equal one.
		assertSame(Settings.embededBrowserClient, shadowOf(page).getWebViewClient());

		later.performClick();
		// The cancel button finishes the alert.
		assertTrue(alert.isFinishing());

		// an alert without buttons shows its message and its cancel button
		xml = "<alert><title>Credit low</title><message>Top up soon.</message><cancelTitle>OK</cancelTitle></alert>";
		intent = new Intent(mApp, CustomAlertActivity.class).putExtra(CustomAlertActivity.EXTRA_XML, xml);
		alert = Robolectric.buildActivity(CustomAlertActivity.class, intent).setup().get();
		content = (ViewGroup) ((ViewGroup) alert.findViewById(android.R.id.content)).getChildAt(0);
		// With no buttons element the root has two children: the message at index 0 and the cancel
		// button at index 1.
		assertEquals(2, content.getChildCount());
		assertEquals("OK", ((Button) content.getChildAt(1)).getText().toString());
	}

	/** Puts an image of the theme, of that size, into the theme's folder. */
	private static void themeImage(String name, int width, int height) throws IOException
	{
		// Images go into the Dorvezo/Themes folder of external storage, named after the theme
		// entry plus ".png". mkdirs lets the first call create the folder, and each image's size
		// lets a test tell which file a drawable came from.
		File themes = new File(Environment.getExternalStorageDirectory(), "Dorvezo/Themes");
		themes.mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(themes, name + ".png"));
	}

	@Test
	public void themeGivesTheScreensItsImagesAndColours() throws Exception
	{
		// The image is written and the flag set before the app starts, so the theme is loaded at
		// start with this file present.
		themeImage("background", 40, 30);
		Settings.Features.isThemeSupportEnabled = true;
		startApp();

		UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
		View screen = ((ViewGroup) usage.findViewById(android.R.id.content)).getChildAt(0);
		// The screen root's background is expected to be a bitmap with the theme image's 40 by 30
		// size.
		Bitmap background = ((BitmapDrawable) screen.getBackground()).getBitmap();
		assertEquals(40, background.getWidth());
		assertEquals(30, background.getHeight());
		// the theme's colour (black, opaque) over its image, as Robolectric's graphics records the drawing
		assertTrue(shadowOf(background).getDescription().endsWith("draw color " + Color.BLACK));
		// looked up again, as on a refresh: still the one theme
		ThemeManager.getThemeValues(ThemeManager.sCurrentThemeId);
		assertEquals(1, ThemeManager.getThemeCount());
	}

	@Test
	public void themeReachesTheDialerTheTabsAndTheCallScreen() throws Exception
	{
		// Each image gets its own width, so a bitmap's width tells which file a state drew: 7 for
		// a pressed dial key, and 9, 10 and 11 for the hang-up button when normal, focused and
		// pressed.
		themeImage("keyHighlighter", 7, 5);
		themeImage("redButton", 9, 4);
		themeImage("redButtonFocused", 10, 4);
		themeImage("redButtonActive", 11, 4);
		Settings.Features.isThemeSupportEnabled = true;
		// A saved account makes the tab activity open on the dialer rather than the new-account
		// screen.
		ShadowInstance2Registration.saved(mApp, CallsTest.ACCOUNT);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		Bitmap bar = ((BitmapDrawable) tabs.getTabWidget().getBackground()).getBitmap();
		// Like the screen background, the tab bar's bitmap records the theme colour drawn over it
		// in the shadow's description.
		assertTrue(shadowOf(bar).getDescription().contains("draw color " + Color.parseColor("#007B6B")));
		Activity dialer = tabs.getLocalActivityManager().getCurrentActivity();
		StateListDrawable key = (StateListDrawable) dialer.findViewById(R.id.dial_button_5).getBackground();
		// Setting the pressed state makes the state list pick its pressed drawable, which must be
		// the 7-pixel-wide key image.
		key.setState(new int[] { android.R.attr.state_pressed });
		assertEquals(7, ((BitmapDrawable) key.getCurrent()).getBitmap().getWidth());

		// Dialling 5 and pressing call starts CallActivity, which is then built from the intent
		// the app queued.
		dialer.findViewById(R.id.dial_button_5).performClick();
		dialer.findViewById(R.id.dial_button_call).performClick();
		Activity call = Robolectric.buildActivity(CallActivity.class, shadowOf(mApp).getNextStartedActivity()).setup().get();
		// With no state set, the hang-up background resolves to the 9-pixel-wide image.
		assertEquals(9, ((BitmapDrawable) call.findViewById(R.id.hangup).getBackground().getCurrent()).getBitmap().getWidth());
		StateListDrawable hangup = (StateListDrawable) call.findViewById(R.id.hangup).getBackground();
		hangup.setState(new int[] { android.R.attr.state_focused });
		assertEquals(10, ((BitmapDrawable) hangup.getCurrent()).getBitmap().getWidth());
		hangup.setState(new int[] { android.R.attr.state_pressed });
		assertEquals(11, ((BitmapDrawable) hangup.getCurrent()).getBitmap().getWidth());
		// Hanging up and draining the looper ends the call this test started.
		call.findViewById(R.id.hangup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
