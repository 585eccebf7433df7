/*
 * Drives the contact list, contact detail, search and pick screens as real activities under
 * Robolectric, reading the results back from shadows and dialogs. Before each test, two contacts
 * are stored through the registered test contacts provider, and their URIs are kept for comparison
 * with intent data. Tests that place calls first register an engine account. The helpers turn rows
 * into "section name" strings, pick items from the latest list dialog, and check that the next
 * started activity is CallActivity with the expected number.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.util.Normalizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest
{
	private Application app;
	/**
	 * Contact URIs returned by ContactsProvider.add, compared with the data of the view, pick and
	 * detail intents.
	 */
	private Uri bob;
	private Uri adam;

	@Before
	public void contacts()
	{
		app = RuntimeEnvironment.getApplication();
		// The provider is registered before the adds below, which go through the application's
		// content resolver.
		ContactsProvider.register();
		bob = ContactsProvider.add(app.getContentResolver(), "Bob Brown", "+1 555 0100");
		// The accented first letter tests section folding, and the two numbers with no default
		// make the call icon ask which one to call.
		adam = ContactsProvider.add(app.getContentResolver(), "Ádám Apple", "555 0101", "555 0102");
	}

	@Test
	public void browseOpenCallAndDeleteContacts()
	{
		registerAccount();
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView rows = list.getListView();
		// Rows are ordered with accents folded, so Ádám sorts before Bob. Each is the first of its
		// section, so the letter shows.
		assertEquals("A Ádám Apple", row(rows, 0));
		assertEquals("B Bob Brown", row(rows, 1));

		// Clicking position 1 (Bob) starts the detail activity with Bob's URI as data.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(bob, detail.getData());

		shadowOf(list).clickMenuItem(R.id.menu_new_contact);
		assertEquals(Intent.ACTION_INSERT, shadowOf(list).getNextStartedActivity().getAction());

		// Ádám has two numbers and no default one: the call icon asks which to call.
		rows.getChildAt(0).findViewById(R.id.call).performClick();
		// Item 1 of the "Call using" dialog is Ádám's second number.
		choose(1);
		assertCalled(list, "555 0102");

		// The third item of Bob's context menu opens a confirmation, and accepting it leaves only
		// Ádám in the list.
		rows.getChildAt(1).performLongClick();
		choose(2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-looper work so the list reflects the removal before it is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());
		assertEquals("A Ádám Apple", row(rows, 0));
	}

	@Test
	public void theNumberChosenAfterASameNumberIsCalled()
	{
		registerAccount();
		// One number is repeated, and the dialog lists it once, so the two entries are 0106 and
		// 0107. Item 1 must therefore map to 0107, not to the duplicate.
		ContactsProvider.add(app.getContentResolver(), "Cora Crane", "555 0106", "555 0106", "555 0107");
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		// Child 2 is Cora, who sorts after Ádám and Bob.
		list.getListView().getChildAt(2).findViewById(R.id.call).performClick();
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
		choose(1);
		assertCalled(list, "555 0107");
	}

	@Test
	public void searchFollowSuggestionAndPick() throws Exception
	{
		// An ACTION_SEARCH query of "bro" matches only "Bob Brown".
		ContactListActivity search = Robolectric.buildActivity(ContactListActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bro")).setup().get();
		assertEquals(1, search.getListView().getCount());
		assertEquals("B Bob Brown", row(search.getListView(), 0));

		// The search box's suggestion for the query opens the contact's page.
		search.onSearchRequested();
		// Only created, because the suggestion intent starts the detail activity straight away.
		ContactListActivity suggestion = Robolectric.buildActivity(ContactListActivity.class, suggestion("bro")).create().get();
		Intent detail = shadowOf(suggestion).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(bob, detail.getData());

		ContactListActivity pick = Robolectric.buildActivity(ContactListActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
		ListView rows = pick.getListView();
		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		// In pick mode, a row click ends the activity with RESULT_OK and the contact's URI instead
		// of opening its page.
		assertTrue(pick.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		assertEquals(adam, shadowOf(pick).getResultIntent().getData());

		// A suggestion clicked in the pick list's search box is the pick's result.
		ActivityController<ContactListActivity> picking = Robolectric.buildActivity(ContactListActivity.class, new Intent(Intent.ACTION_PICK)).setup();
		picking.get().onSearchRequested();
		Robolectric.buildActivity(ContactListActivity.class, suggestion("bro")).create();
		// The pause and resume let the picking activity take up the suggestion handled by the
		// other instance, which then becomes its result.
		picking.pause().resume();
		assertEquals(bob, shadowOf(picking.get()).getResultIntent().getData());
	}

	@Test
	public void viewContactMakeDefaultAndCallIt()
	{
		registerAccount();
		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(adam)).setup().get();
		ListView rows = detail.getListView();
		assertEquals("Ádám Apple", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals(2, rows.getCount());
		// Child 1 is Ádám's second number. Its default marker is hidden because no default has
		// been set yet.
		assertEquals("Call Mobile", text(rows.getChildAt(1), R.id.action));
		assertEquals("555 0102", text(rows.getChildAt(1), R.id.number));
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.primary).getVisibility());

		rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
		assertCalled(detail, "555 0101");

		rows.getChildAt(1).performLongClick();
		// Item 1 of the number's context menu makes it the default, which shows its marker.
		choose(1);
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.primary).getVisibility());

		// The call key calls the default number without asking, and the engine places the call.
		detail.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		// The call intent is started as CallActivity, so the engine places the call to the chosen
		// number.
		ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, assertCalled(detail, "555 0102")).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the first call of the first call group to check which number the engine dialled.
		String call = Softphone.Calls.getCallFromGroup(Softphone.Calls.getGroup(0), 0);
		assertEquals("555 0102", Softphone.Calls.getContact(call).username);
		screen.pause().stop().destroy();
	}

	@Test
	public void sectionsFoldAccentsAndCase()
	{
		assertEquals("Adam Cizek Emile", Normalizer.removeAccents("Ádám Čížek Émile"));

		ContactsProvider.add(app.getContentResolver(), "anna", "555 0103");
		ContactsProvider.add(app.getContentResolver(), "Émile", "555 0104");
		ContactsProvider.add(app.getContentResolver(), "7 Eleven", "555 0105");
		// A contact with no numbers, which the list must leave out.
		ContactsProvider.add(app.getContentResolver(), "No Number");
		ListView rows = Robolectric.buildActivity(ContactListActivity.class).setup().get().getListView();
		// Names that start with no letter come first, under the blank section; a contact without numbers is left out.
		assertEquals("  7 Eleven", row(rows, 0));
		assertEquals("A Ádám Apple", row(rows, 1));
		// Lowercase "anna" shares section A with Ádám, so it gets no header.
		assertEquals("anna", row(rows, 2));
		assertEquals("B Bob Brown", row(rows, 3));
		assertEquals("E Émile", row(rows, 4));
		assertEquals(5, rows.getCount());
	}

	/** The engine holds one enabled account, registered. */
	private void registerAccount()
	{
		// The engine is initialised before the account is saved into it.
		Instance2.init(app);
		Tree tree = new Tree();
		tree.load("<account id=\"1\"><title>alice</title><username>alice</username><host>example.com</host></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
		Instance2.Registration.updateAll(true);
		// Runs the registration work that updateAll posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the first suggestion that the contacts' search box offers for the query, made as the search box makes it. */
	private Intent suggestion(String query) throws Exception
	{
		// Reads the searchable metadata declared for ContactListActivity, which names the
		// suggestion provider.
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(
				new ComponentName(app, ContactListActivity.class), PackageManager.GET_META_DATA), 0);
		Cursor rows = ((SearchManager) app.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, query);
		// Assumes at least one suggestion row; only the first is used.
		rows.moveToFirst();
		Intent intent = new Intent(rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_ACTION)),
				Uri.parse(rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA))));
		rows.close();
		// Targets the activity the search box would send the intent to.
		return intent.setComponent(searchable.getSearchActivity());
	}

	/** Picks an item of the shown list dialog (a context menu or "Call using"). */
	private static void choose(int item)
	{
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getChildAt(item), item, items.getItemIdAtPosition(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Asserts that the next started activity is CallActivity for the number, and returns its
	 * intent so a test can start that screen. The number is the data URI's scheme-specific part,
	 * whatever the scheme.
	 */
	private static Intent assertCalled(Activity from, String number)
	{
		Intent call = shadowOf(from).getNextStartedActivity();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		assertEquals(number, call.getData().getSchemeSpecificPart());
		return call;
	}

	/** The row's section letter when it starts a section, and its name. */
	private static String row(ListView rows, int position)
	{
		// Child index equals list position only while the list is scrolled to the top.
		View view = rows.getChildAt(position);
		View header = view.findViewById(R.id.header);
		// The header is shown only on the first row of a section. Other rows yield just the name.
		return (header != null && header.isShown() ? text(view, R.id.header) + " " : "") + text(view, R.id.name);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
