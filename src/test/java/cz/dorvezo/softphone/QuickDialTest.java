/*
 * Exercises the quick-dial table, its slot editor, and the QuickDialUtil store, which keeps slots
 * as XML in a private file and photos under names such as "QuickDial.2". Each test starts from an
 * engine with one saved, registered account that may send messages, plus a registered contacts
 * provider. The table opens the editor with the slot index as the request code. The editor's
 * result is handed back while the table is paused, and the table then saves the slot and redraws
 * it. Load tests write the store file directly to check how a repeated id and an item with no id
 * are read.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.QuickDialUtil.QuickDialItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class QuickDialTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void engineWithRegisteredAccount()
	{
		// The contacts provider is registered before anything queries contacts. The account's
		// allowMessage flag is what the long-press test relies on to be offered a message as well
		// as a call.
		ContactsProvider.register();
		Instance2.init(app);
		Tree tree = new Tree();
		tree.load("<account id=\"1\"><title>alice</title><username>alice</username><host>example.com</host><allowMessage>1</allowMessage></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
		// updateAll(true) followed by the idle leaves the account registered before each test.
		Instance2.Registration.updateAll(true);
		idle();
	}

	@Test
	public void tapCallsTheSlotAndLongPressOffersCallOrMessage()
	{
		SparseArray<QuickDialItem> items = new SparseArray<QuickDialItem>();
		items.put(4, item(4, "Carol", "Work", "555 0400"));
		// The slots are saved before the table is built, so the table reads slot 4 from the store
		// when it starts.
		QuickDialUtil.save(app, items);
		QuickDialTableActivity table = Robolectric.buildActivity(QuickDialTableActivity.class).setup().get();

		// A plain tap on a filled slot starts CallActivity with the slot's number.
		slot(table, 4).performClick();
		assertCalled(table, "555 0400");

		// A build that keeps the long press: with an account that may send messages it asks what to do.
		boolean ignoreLongClick = Settings.ignoreQuickdialLongClick;
		// The flag is static, so it is restored in finally to keep later tests on the build's own
		// setting.
		Settings.ignoreQuickdialLongClick = false;
		try {
			slot(table, 4).performLongClick();
			// Dialog item 1 is the message choice; it opens NewMessageActivity with the number as
			// the recipient.
			choose(1);
			Intent message = shadowOf(table).getNextStartedActivity();
			assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
			assertEquals("555 0400", message.getStringExtra("recipient"));
		} finally {
			Settings.ignoreQuickdialLongClick = ignoreLongClick;
		}
	}

	@Test
	public void editSlotFromContactWithPhotoThenClearIt()
	{
		Uri bob = ContactsProvider.add(app.getContentResolver(), "Bob Brown", "+1 555 0300");
		ActivityController<QuickDialTableActivity> tab = Robolectric.buildActivity(QuickDialTableActivity.class).setup();
		QuickDialTableActivity table = tab.get();
		// In edit mode the slot shows its edit mark, and a tap opens the editor instead of
		// calling, even for an empty slot such as 2.
		shadowOf(table).clickMenuItem(R.id.menu_edit);
		assertEquals(View.VISIBLE, slot(table, 2).findViewById(R.id.edit).getVisibility());
		slot(table, 2).performClick();
		IntentForResult open = shadowOf(table).getNextStartedActivityForResult();
		// The request code is the slot index, which is how the returned result is tied back to
		// slot 2.
		assertEquals(2, open.requestCode);

		QuickDialEditActivity edit = Robolectric.buildActivity(QuickDialEditActivity.class, open.intent).setup().get();
		shadowOf(edit).clickMenuItem(R.id.menu_contacts);
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(ContactListActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked contact comes back as a data URI, and the editor fills the name and number
		// from it.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(bob));
		assertEquals("Bob Brown", text(edit, R.id.name));
		assertEquals("+1 555 0300", text(edit, R.id.number));

		edit.findViewById(R.id.photo).performClick();
		IntentForResult photo = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, photo.intent.getAction());
		assertEquals("image/*", photo.intent.getType());
		// The photo picker's result carries a bitmap in the "data" extra, here an 8x8 image.
		shadowOf(edit).receiveResult(photo.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		edit.findViewById(R.id.save).performClick();
		// Save finishes the editor with its result. Once the table gets it, slot 2 is stored with
		// label "Mobile" for the contact's number, and the photo is stored under "QuickDial.2".
		returnResult(tab, open, edit);

		assertEquals("Bob Brown", text(slot(table, 2), R.id.name));
		assertEquals("Mobile", text(slot(table, 2), R.id.label));
		assertEquals("+1 555 0300", QuickDialUtil.load(app).get(2).number);
		assertNotNull(QuickDialUtil.loadPhoto(app, "QuickDial.2"));

		slot(table, 2).performClick();
		open = shadowOf(table).getNextStartedActivityForResult();
		edit = Robolectric.buildActivity(QuickDialEditActivity.class, open.intent).setup().get();
		// Clear asks for confirmation. Once it is confirmed and returned, the slot shows the empty
		// text, and both the item and its photo are gone from the store.
		shadowOf(edit).clickMenuItem(R.id.menu_clear);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		returnResult(tab, open, edit);

		assertEquals(app.getString(R.string.empty), text(slot(table, 2), R.id.name));
		assertNull(QuickDialUtil.load(app).get(2));
		assertNull(QuickDialUtil.loadPhoto(app, "QuickDial.2"));
	}

	@Test
	public void slotSavedOnATableMadeAnewKeepsTheOthers()
	{
		SparseArray<QuickDialItem> items = new SparseArray<QuickDialItem>();
		items.put(4, item(4, "Carol", "Work", "555 0400"));
		QuickDialUtil.save(app, items);
		// Android made the table anew while the editor was open: the editor's result comes before the table resumes.
		QuickDialTableActivity table = Robolectric.buildActivity(QuickDialTableActivity.class).create().start().get();
		// The result is merged into the stored slots, so slot 4, saved earlier, survives beside
		// the new slot 2.
		table.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("item", item(2, "Bob", null, "555 0200")));

		assertEquals("555 0400", QuickDialUtil.load(app).get(4).number);
		assertEquals("555 0200", QuickDialUtil.load(app).get(2).number);
	}

	@Test
	public void savedItemsLoadBackAndNumbersFindTheirItem()
	{
		SparseArray<QuickDialItem> items = new SparseArray<QuickDialItem>();
		items.put(7, item(7, "Dave", null, "555 0700"));
		items.put(1, item(1, "Eve", "Home", "555 0100"));
		QuickDialUtil.save(app, items);

		SparseArray<QuickDialItem> loaded = QuickDialUtil.load(app);
		assertEquals(2, loaded.size());
		assertEquals("Eve", loaded.get(1).name);
		assertEquals("Home", loaded.get(1).label);
		// An item saved without a label loads without one.
		assertNull(loaded.get(7).label);
		assertEquals("Dave", QuickDialUtil.queryByNumber("555 0700").name);
		// queryByNumber matches the whole number only; a suffix such as "0700" finds nothing.
		assertNull(QuickDialUtil.queryByNumber("0700"));
	}

	@Test
	public void loadKeepsTheLastOfAnIdAndStopsAtABrokenItem() throws Exception
	{
		// The store file is written by hand so the loader meets a repeated id and an item with no
		// id.
		try (FileOutputStream file = app.openFileOutput(QuickDialUtil.FILEXML, 0)) {
			file.write(("<items><item id=\"3\"><name>Old</name><number>1</number></item>"
					+ "<item id=\"3\"><name>New</name><number>2</number></item>"
					+ "<item><name>Broken</name></item>"
					+ "<item id=\"5\"><name>Lost</name><number>5</number></item></items>").getBytes("utf-8"));
		}
		// Of the two items with id 3, the later one is kept. The item without an id ends loading,
		// so item 5 after it is lost, leaving one item in all.
		SparseArray<QuickDialItem> loaded = QuickDialUtil.load(app);
		assertEquals(1, loaded.size());
		assertEquals("New", loaded.get(3).name);
		assertEquals("2", loaded.get(3).number);
	}

	private static QuickDialItem item(int id, String name, String label, String number)
	{
		// A null label stays null on the item, and the load test checks that it survives a save
		// and load.
		QuickDialItem item = new QuickDialItem(id);
		item.name = name;
		item.label = label;
		item.number = number;
		return item;
	}

	/** Hands the finished editor's result to the table, as Android does. */
	private static void returnResult(ActivityController<QuickDialTableActivity> table, IntentForResult open, QuickDialEditActivity edit)
	{
		// Android delivers an activity result to a paused caller just before it resumes. So the
		// table is paused, given the editor's result code and intent, resumed, and then idled.
		table.pause();
		shadowOf(table.get()).receiveResult(open.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		table.resume();
		idle();
	}

	/** The table's slot at the index: slot views carry their index as their id. */
	private static View slot(QuickDialTableActivity table, int index)
	{
		return table.findViewById(R.id.table).findViewById(index);
	}

	private static String text(Activity activity, int id)
	{
		// Reads an EditText on a screen; the View overload below reads a TextView inside a slot.
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void choose(int item)
	{
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks the dialog list's row at that position, as a tap would, then runs queued work so
		// any screen it starts is recorded.
		items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
		idle();
	}

	private static void assertCalled(Activity from, String number)
	{
		// The call is an intent to CallActivity, and the scheme-specific part of its data URI is
		// the dialled number.
		Intent call = shadowOf(from).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(number, call.getData().getSchemeSpecificPart());
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
