package cz.dorvezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the phone's own LocalActivityManager, which runs the activities embedded in an ActivityGroup (the
 * contents of the tabs): on a phone it has the system's ActivityThread start them, which Robolectric can't do. Here
 * Robolectric's activity controllers start them, with the group as their parent and its window as their container
 * (so, as on a phone, they have no title bar), and they follow the group's state as on a phone: the current one is
 * resumed while the group is, a tab left behind is paused.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager
{
	private static final int CREATED = 1;
	private static final int STARTED = 2;
	private static final int RESUMED = 3;
	private static final int DESTROYED = 4;

	/** An embedded activity and the state it is in. */
	private static class Record
	{
		ActivityController<? extends Activity> controller;
		int state = CREATED;
	}

	@RealObject
	private LocalActivityManager mManager;
	private final Map<String, Record> mActivities = new LinkedHashMap<String, Record>();
	private Record mCurrent;
	/** The state of the group. */
	private int mState = CREATED;

	private static void moveToState(Record r, int state)
	{
		if (r.state == DESTROYED)
			return;
		int target = state == DESTROYED ? CREATED : state;
		while (r.state < target)
		{
			if (r.state == CREATED)
				r.controller.start();
			else
				r.controller.resume();
			r.state++;
		}
		while (r.state > target)
		{
			if (r.state == RESUMED)
				r.controller.pause();
			else
				r.controller.stop();
			r.state--;
		}
		if (state == DESTROYED)
		{
			r.controller.destroy();
			r.state = DESTROYED;
		}
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException
	{
		// A known id keeps its activity whatever intent comes; Android's LocalActivityManager,
		// given an intent that differs from the one the id was started with, destroys that
		// activity and starts a new one.
		Record r = mActivities.get(id);
		if (r == null)
		{
			Activity parent = ReflectionHelpers.getField(mManager, "mParent");
			r = new Record();
			r.controller = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			shadowOf(r.controller.get()).setParent(parent);
			r.controller.get().getWindow().setContainer(parent.getWindow());
			r.controller.create();
			ReflectionHelpers.setField(Activity.class, r.controller.get(), "mParent", parent);
			mActivities.put(id, r);
		}
		if (r != mCurrent)
		{
			if (mCurrent != null && mCurrent.state == RESUMED)
				moveToState(mCurrent, STARTED);
			mCurrent = r;
		}
		moveToState(r, mState);
		return r.controller.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity()
	{
		return mCurrent == null ? null : mCurrent.controller.get();
	}

	@Implementation
	protected Activity getActivity(String id)
	{
		Record r = mActivities.get(id);
		return r == null ? null : r.controller.get();
	}

	@Implementation
	protected void dispatchResume()
	{
		mState = RESUMED;
		if (mCurrent != null)
			moveToState(mCurrent, RESUMED);
	}

	@Implementation
	protected void dispatchPause(boolean finishing)
	{
		mState = STARTED;
		if (mCurrent != null && mCurrent.state == RESUMED)
			moveToState(mCurrent, STARTED);
	}

	@Implementation
	protected void dispatchStop()
	{
		mState = CREATED;
		for (Record r : mActivities.values())
			moveToState(r, CREATED);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing)
	{
		mState = DESTROYED;
		for (Record r : mActivities.values())
			moveToState(r, DESTROYED);
		mActivities.clear();
		mCurrent = null;
	}
}
