/*
 * Runs under a plain Application instead of the app's own and checks that R.string.app_name
 * resolves to the expected text.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest
{
	@Test
	public void handKeptIdsResolve()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("BB Phone", app.getString(R.string.app_name));
	}
}
