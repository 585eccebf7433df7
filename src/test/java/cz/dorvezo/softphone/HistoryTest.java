/*
 * Drives the call history list, history detail and recording player under Robolectric. Records are
 * added through ShadowCallHistory in the shape the engine leaves them. Before each test, async
 * tasks are made to run inline, the contacts provider is registered and the application is
 * started, so screens load their data synchronously. The list helpers idle the main looper and
 * force a 480×800 layout, so child views exist and can be counted. Tests cover missed-call
 * clearing, entry removal, contact lookup, recording playback and deletion, grouping of repeated
 * calls, and date labels.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.CallHistory;
import cz.dorvezo.service.SoftphoneApplication;

import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.host.ShadowCallHistory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();

	@Before
	public void startApp()
	{
		// Runs every AsyncTask on the calling thread, so history loads finish before the next
		// assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ContactsProvider.register();
		SoftphoneApplication.start();
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Leaves the record of a finished call, as the engine does. */
	private static long call(long date, CallHistory.Result result, CallHistory.Direction direction, String title, String number, String recording)
	{
		// The two 65s give the "01:05" duration shown in the detail. The id passed in is 0, and
		// the id returned by add is the one used as INTENT_EXTRA_ID.
		return ShadowCallHistory.add(new CallHistory.Record(0, date, 65, 65, result, direction, title, number, recording));
	}

	/** The list's rows as the screen shows them. */
	private static ListView rows(ListView list)
	{
		// Idles first so pending adapter updates land, then lays the list out so getChildCount
		// counts rows on screen. This count equals the row count only while all rows fit in 800
		// pixels.
		idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static ListView list(ActivityController<HistoryListActivity> history)
	{
		return rows(history.get().getListView());
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void finishedAndMissedCallsListedAndMissedCleared()
	{
		// Bob's call is newer, so it is listed first.
		long now = System.currentTimeMillis();
		call(now - 60000, CallHistory.Result.answered, CallHistory.Direction.outgoing, "Alice", "100", null);
		call(now, CallHistory.Result.missed, CallHistory.Direction.incoming, "Bob", "200", null);
		ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class).setup();

		ListView list = list(history);
		assertEquals(2, list.getChildCount());
		assertEquals("Bob", text(list.getChildAt(0), R.id.name));
		assertEquals("Missed", text(list.getChildAt(0), R.id.result));
		assertEquals("Alice", text(list.getChildAt(1), R.id.name));
		assertEquals("Answered", text(list.getChildAt(1), R.id.result));

		// Clearing missed calls removes Bob's record from the store too, not only from the screen.
		shadowOf(history.get()).clickMenuItem(R.id.menu_clear_history_missed);
		confirm();
		list = list(history);
		assertEquals(1, list.getChildCount());
		assertEquals("Alice", text(list.getChildAt(0), R.id.name));
		assertEquals(1, CallHistory.getAllRecords().length);
	}

	@Test
	public void entryShownInDetailAndRemoved()
	{
		call(System.currentTimeMillis(), CallHistory.Result.answered, CallHistory.Direction.outgoing, "Alice", "100", null);
		ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class).setup();
		ListView list = list(history);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

		// The detail is started for a result, which is later passed back so the list reloads.
		Intent open = shadowOf(history.get()).getNextStartedActivityForResult().intent;
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, open).setup().get();
		assertEquals("Outgoing call", text(detail.getWindow().getDecorView(), R.id.type));
		assertEquals("01:05", text(detail.getWindow().getDecorView(), R.id.duration));
		assertEquals("Call again", detail.getListAdapter().getItem(0).toString());

		shadowOf(detail).clickMenuItem(R.id.menu_remove_history);
		assertTrue(detail.isFinishing());
		// Hands the detail's result code to the list, which then drops the removed entry.
		shadowOf(history.get()).receiveResult(open, shadowOf(detail).getResultCode(), null);
		assertEquals(0, list(history).getChildCount());
		assertEquals(0, CallHistory.getAllRecords().length);
	}

	@Test
	public void contactOfARowViewedFromItsMenu()
	{
		// The contact has the same number as the call, so the row's menu can open it.
		Uri alice = ContactsProvider.add(mContext.getContentResolver(), "Alice", "100");
		call(System.currentTimeMillis(), CallHistory.Result.answered, CallHistory.Direction.outgoing, "Alice", "100", null);
		ListView list = list(Robolectric.buildActivity(HistoryListActivity.class).setup());
		list.getChildAt(0).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));

		// The contact page is started from the application context, not from the history activity.
		Intent view = shadowOf((Application) mContext).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(alice, view.getData());
	}

	@Test
	public void recordingPlayedFromTheEntry() throws IOException
	{
		File wav = new File(mContext.getFilesDir(), "call.wav");
		// 48000 bytes at 16000 bytes per second is three seconds, shown as "00:03".
		writeWav(wav, 16000, 48000);
		long id = call(System.currentTimeMillis(), CallHistory.Result.accepted, CallHistory.Direction.incoming, "Bob", "200", wav.getPath());
		HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class,
				new Intent(mContext, HistoryDetailActivity.class).putExtra(HistoryDetailActivity.INTENT_EXTRA_ID, id)).setup().get();
		ListView rows = detail.getListView();
		// Item 2 of the entry's list opens the recording; no view is needed for the click.
		rows.performItemClick(null, 2, 2);

		RecordingActivity player = Robolectric.buildActivity(RecordingActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		View screen = player.getWindow().getDecorView();
		assertEquals("00:03", text(screen, R.id.recording_duration));
		assertEquals("00:00", text(screen, R.id.recording_position));
		Button play = (Button) player.findViewById(R.id.recording_play);
		play.performClick();
		assertEquals("Stop", play.getText().toString());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// One second at the 16000 byte rate gives the 16000 position.
		assertEquals(16000, JNI.getCurrentPlaybackPosition());
		play.performClick();
		idle();
		assertEquals("Play", play.getText().toString());
		assertFalse(JNI.isPlaybackFile());

		// Back in the entry, its recording is deleted.
		shadowOf(detail).clickMenuItem(R.id.menu_delete_recording);
		// With the recording gone, the entry lists two items instead of three.
		assertEquals(2, rows(rows).getChildCount());
		assertFalse(wav.exists());
	}

	@Test
	public void callsOfOneNumberInARowGroupUnderOneRow()
	{
		long now = System.currentTimeMillis();
		// Bob's two adjacent missed calls form one group, so the list shows two rows: Bob "(2)"
		// and Alice.
		call(now - 3000, CallHistory.Result.answered, CallHistory.Direction.outgoing, "Alice", "100", null);
		call(now - 2000, CallHistory.Result.missed, CallHistory.Direction.incoming, "Bob", "200", null);
		call(now - 1000, CallHistory.Result.missed, CallHistory.Direction.incoming, "Bob", "200", null);
		ActivityController<HistoryListActivity> history = Robolectric.buildActivity(HistoryListActivity.class).setup();
		ListView list = list(history);
		assertEquals(2, list.getChildCount());
		assertEquals("(2)", text(list.getChildAt(0), R.id.count));

		// A new call of the same number joins the group when the list comes back.
		history.pause();
		call(now, CallHistory.Result.missed, CallHistory.Direction.incoming, "Bob", "200", null);
		history.resume();
		list = list(history);
		assertEquals(2, list.getChildCount());
		assertEquals("(3)", text(list.getChildAt(0), R.id.count));

		// The header opens to its calls.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// Opening the group shows its header, its three calls and Alice's row, which makes 5.
		assertEquals(5, list(history).getChildCount());
	}

	@Test
	public void dateLabelIsTimeTodayYesterdayWeekdayThenDate()
	{
		Calendar midnight = Calendar.getInstance();
		midnight.setTimeInMillis(ShadowSystem.currentTimeMillis());
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Midnight today by the shadow clock. The week-ago mark is seven calendar days earlier.
		long today = midnight.getTimeInMillis();
		midnight.add(Calendar.DAY_OF_MONTH, -7);
		long weekAgo = midnight.getTimeInMillis();

		// A minute after midnight is today and shows the time. A minute before is yesterday. A
		// minute after the week mark shows the weekday, and a minute before it shows the date.
		assertEquals(DateUtils.formatDateTime(mContext, today + 60000, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM),
				label(today + 60000));
		assertEquals("Yesterday", label(today - 60000));
		assertEquals(DateUtils.formatDateTime(mContext, weekAgo + 60000, DateUtils.FORMAT_SHOW_WEEKDAY), label(weekAgo + 60000));
		assertEquals(DateUtils.formatDateTime(mContext, weekAgo - 60000, DateUtils.FORMAT_SHOW_DATE), label(weekAgo - 60000));
	}

	private String label(long date)
	{
		// The record is built directly and never stored; only its label is read.
		return new CallHistory.Record(1, date, 0, 0, CallHistory.Result.accepted, CallHistory.Direction.incoming, "", "1", null).getDateLabel(mContext);
	}

	/** Writes a WAV file of silence: 16-bit mono PCM at the given byte rate, with the given data length. */
	private static void writeWav(File file, int byteRate, int dataBytes) throws IOException
	{
		// DataOutputStream writes big-endian, so each number is byte-reversed into the
		// little-endian order WAV uses.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			out.writeBytes("RIFF");
			// The RIFF size counts everything after these first 8 bytes: 36 header bytes plus the
			// data.
			out.writeInt(Integer.reverseBytes(36 + dataBytes));
			out.writeBytes("WAVEfmt ");
			// A 16-byte fmt chunk, then format 1 (PCM) and 1 channel.
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 1));
			// With 2 bytes per mono sample, the sample rate is half the byte rate: 16000 gives
			// 8000 Hz.
			out.writeInt(Integer.reverseBytes(byteRate / 2));
			out.writeInt(Integer.reverseBytes(byteRate));
			// Block align of 2 bytes and 16 bits per sample.
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(dataBytes));
			// Zero bytes are silence.
			out.write(new byte[dataBytes]);
		}
	}
}
