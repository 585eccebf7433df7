package cz.dorvezo.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's own TabActivity: Robolectric's built-in shadow hands out a TabHost that is not the one of the
 * activity's layout, and (as an ActivityGroup) no current activity. Here TabActivity sets up and hands out the layout's
 * TabHost, and the current tab's activity, as on a phone.
 */
@Implements(TabActivity.class)
public class ShadowTabActivity extends org.robolectric.shadows.ShadowTabActivity
{
	@RealObject
	private TabActivity mActivity;

	@Implementation
	protected TabHost getTabHost()
	{
		return reflector(TabActivityReflector.class, mActivity).getTabHost();
	}

	@Implementation
	protected TabWidget getTabWidget()
	{
		return reflector(TabActivityReflector.class, mActivity).getTabWidget();
	}

	@Implementation
	protected Activity getCurrentActivity()
	{
		return reflector(ActivityGroupReflector.class, mActivity).getCurrentActivity();
	}

	@ForType(ActivityGroup.class)
	interface ActivityGroupReflector
	{
		@Direct
		Activity getCurrentActivity();
	}

	@ForType(TabActivity.class)
	interface TabActivityReflector
	{
		@Direct
		TabHost getTabHost();

		@Direct
		TabWidget getTabWidget();
	}
}
