package cz.dorvezo.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the phone's own TabHost: Robolectric's built-in shadow keeps the tabs in a list of its own, so no tab
 * shows its indicator and no tab starts its activity. This shadow has no methods, so Android's TabHost does its work as
 * on a phone; so does its TabSpec.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup
{
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec
	{
	}
}
