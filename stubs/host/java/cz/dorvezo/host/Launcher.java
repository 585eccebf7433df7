package cz.dorvezo.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's launcher (README, "Start the app"): Robolectric has created the app's Application from
 * the manifest; this starts the manifest's launcher activity as the phone does, then the services and the activities
 * that the start asks for, and prints what each screen shows, with a picture of it in target/start-NAME.png.
 * With -Daccount=user@host the engine holds that enabled account before the start, as after an earlier run.
 */
public class Launcher
{
	/** Robolectric's native graphics, which draw the pictures, have no Linux build for Arm here: there the texts alone. */
	private static final boolean PICTURES = !System.getProperty("os.name").startsWith("Linux")
			|| System.getProperty("os.arch").matches("amd64|x86_64");

	@Test
	public void start()
	{
		System.setProperty("robolectric.graphicsMode", PICTURES ? "NATIVE" : "LEGACY");
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		assertTrue(result.wasSuccessful());
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Start
	{
		@Test
		public void start() throws Exception
		{
			Application app = RuntimeEnvironment.getApplication();
			// The phone's contacts, for a try of the contacts tab.
			ContactsProvider.register();
			ContactsProvider.add(app.getContentResolver(), "Anna Novák", "+420 601 123 456", "+420 222 333 444");
			ContactsProvider.add(app.getContentResolver(), "Bob Brown", "+1 555 0100");
			ContactsProvider.add(app.getContentResolver(), "Émile Durand", "+33 1 23 45 67 89");
			String account = System.getProperty("account", "");
			if (account.contains("@"))
				seedAccount(app, account.substring(0, account.indexOf('@')), account.substring(account.indexOf('@') + 1));

			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			List<Activity> screens = new ArrayList<Activity>();
			screens.add(show(launch));
			// Follows at most three further activities, and only those the newest screen started;
			// a phone starts every activity asked for, by any screen or service, with no such
			// limit.
			for (int i = 0; i < 3; i++)
			{
				Intent service;
				while ((service = shadowOf(app).getNextStartedService()) != null)
				{
					// Each started-service intent gets a new service object here, created and then
					// started with flags 0 and start id 1. Android creates a running service only
					// once, gives every later start to that same object and raises the start id
					// each time.
					Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
							.create().startCommand(0, 1);
				}
				Intent next = shadowOf(screens.get(screens.size() - 1)).getNextStartedActivity();
				if (next == null || next.getComponent() == null)
					break;
				screens.add(show(next));
			}
			shadowOf(Looper.getMainLooper()).idle();

			for (Activity screen : screens)
			{
				String name = screen.getClass().getSimpleName();
				StringBuilder texts = new StringBuilder();
				texts(screen.getWindow().getDecorView(), texts);
				System.out.println("=== " + name + (texts.length() == 0 ? " (no text)" : texts));
				if (!PICTURES)
					continue;
				View root = screen.getWindow().getDecorView();
				Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				root.draw(new Canvas(bitmap));
				File png = new File("target", "start-" + name + ".png");
				png.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(png))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("    picture: " + png.getPath());
			}
			for (Dialog d : ShadowDialog.getShownDialogs())
			{
				if (d.isShowing())
				{
					StringBuilder dialog = new StringBuilder();
					texts(d.getWindow().getDecorView(), dialog);
					System.out.println("=== Dialog" + dialog);
				}
			}
			// Only the notification with id 0 is read; a phone's status bar shows every posted
			// notification.
			Notification status = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
			if (status != null && status.contentView != null)
			{
				StringBuilder bar = new StringBuilder();
				texts(status.contentView.apply(app, null), bar);
				System.out.println("=== Status bar" + bar);
			}
		}

		/** Starts the activity of the intent as the phone does and brings it to the front. */
		private static Activity show(Intent intent) throws ClassNotFoundException
		{
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			return activity;
		}

		/** Appends the texts of the shown views, in the order of the view tree. */
		private static void texts(View view, StringBuilder out)
		{
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				out.append("\n  ").append(((TextView) view).getText().toString().replace("\n", " / "));
			if (view instanceof ViewGroup)
			{
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					texts(((ViewGroup) view).getChildAt(i), out);
			}
		}

		/** The engine keeps one enabled account, as an earlier run that created it would have left it. */
		private static void seedAccount(Application app, String user, String host)
		{
			ShadowInstance2Registration.saved(app, "<account id=\"1\"><title>" + user + "</title><username>" + user
					+ "</username><host>" + host + "</host></account>");
		}
	}
}
