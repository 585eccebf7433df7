/*
 * Tests number rewriting: the rule list, rule editor, test and help screens, and the engine that
 * saves rules per account as XML and rewrites numbers by them. Rules are built in code, saved for
 * account "1" and read back by a new NRewriting, so each check sees only what was saved. The
 * screens find their account and mode in NRewritingUtil statics, which are set before a screen is
 * built and cleared after each test. Worked cases show how conditions combine, which rule acts,
 * and what each action type does to a number.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.nrewrite.NRewriting;
import cz.dorvezo.nrewrite.NRewritingUtil;
import cz.dorvezo.nrewrite.Result;
import cz.dorvezo.nrewrite.Rule;
import cz.dorvezo.nrewrite.RuleAction;
import cz.dorvezo.nrewrite.RuleCondition;
import cz.dorvezo.service.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewritingTest
{
	@Before
	public void startAppWithAnAccount()
	{
		// The app starts and account "1" is saved. The idle lets the engine take in the account
		// before rules are saved for it.
		SoftphoneApplication.start();
		Tree tree = new Tree();
		tree.load("<account id=\"1\"><title>Alice</title><username>alice</username><host>sip.example</host></account>");
		Instance2.Registration.saveAccount(new XMLTree(tree));
		idle();
	}

	/** The screens share their mode in statics, which live on from test to test as they would in the app's process. */
	@After
	public void leaveTheScreens()
	{
		NRewritingUtil.sAccountId = null;
		NRewritingUtil.sIsMainAccountSetting = false;
		NRewritingUtil.sNRewritingTempSave = null;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the rules as the account form's rewriting button does. */
	private static ActivityController<RewritingActivity> openRules(String accountId)
	{
		// The rules screen takes its account from this static, so it is set before the activity is
		// built. One test passes null and sets sIsMainAccountSetting instead.
		NRewritingUtil.sAccountId = accountId;
		return Robolectric.buildActivity(RewritingActivity.class, new Intent().setClass(SoftphoneApplication.sInstance, RewritingActivity.class)).setup();
	}

	private static <T extends Activity> T startedBy(Activity from, Class<T> cl)
	{
		// Takes the oldest unread started intent, checks its target class, and builds that screen
		// with it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cl.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cl, intent).setup().get();
	}

	private static void pick(int id)
	{
		// Clicks the view with that id in the newest dialog, which is how a condition or action
		// type is chosen in the editor's picker.
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/**
	 * Each added condition or action is a row whose id is its type's view id, and its parameter
	 * goes into that row's param field.
	 */
	private static void type(Activity editor, int row, String param)
	{
		((EditText) editor.findViewById(row).findViewById(R.id.param)).setText(param);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Rule rule(RuleCondition condition, RuleAction... actions)
	{
		Rule rule = new Rule();
		// Adds one condition and then the actions in order; further conditions are added to
		// mConditions directly, as in the all-conditions test.
		rule.mConditions.add(condition);
		for (RuleAction action : actions)
			rule.mActions.add(action);
		return rule;
	}

	private static void save(String accountId, Rule... rules)
	{
		NRewriting rewriting = new NRewriting();
		for (Rule rule : rules)
			rewriting.mRules.add(rule);
		// Saving replaces the rules the account already had. For example, the DOES_NOT_START_WITH
		// case leaves "0123" unmarked although the rule before it would have marked it.
		rewriting.saveRules(accountId);
	}

	private static String rewrite(String number, Rule... rules)
	{
		save("1", rules);
		// A fresh NRewriting reads the rules back from what was saved, so each call checks the
		// stored form and the rewrite together.
		return new NRewriting().rewriteNumber("1", number).getRewriteNumber();
	}

	@Test
	public void ruleListShowsTheAccountsRulesDeletesOneAndOpensHelp()
	{
		// Each rule is listed as short text: STARTS_WITH "0" as "^0", prepending "9" as "9_", and
		// LENGTH_EQUALS "3" as "==3".
		save("1", rule(new RuleCondition(RuleCondition.STARTS_WITH, "0"), new RuleAction(2, "9")),
				rule(new RuleCondition(RuleCondition.LENGTH_EQUALS, "3"), new RuleAction(4, "")));
		RewritingActivity rules = openRules("1").get();

		LinearLayout list = rules.findViewById(R.id.number_rewriting_rules_list);
		assertEquals(2, list.getChildCount());
		assertEquals("^0", text(list.getChildAt(0), R.id.number_rewriting_rules_item_condition));
		assertEquals("9_", text(list.getChildAt(0), R.id.number_rewriting_rules_item_action));
		assertEquals("==3", text(list.getChildAt(1), R.id.number_rewriting_rules_item_condition));

		// A long press opens the row's context menu, and menu item 0 deletes the rule with no
		// confirmation. The saved XML keeps only the second rule, and the list drops to one row.
		list.getChildAt(0).performLongClick();
		shadowOf(rules).clickMenuItem(0);
		// In the XML, the length condition and action type 4 are both stored as type 4, with the
		// parameter as an attribute.
		assertEquals("<rewriting><rule><conditions><condition type=\"4\" param=\"3\"/></conditions><actions><action type=\"4\" param=\"\"/></actions></rule></rewriting>",
				InstanceEx.NumberRewriting.getRewriterRules("1"));
		assertEquals(1, list.getChildCount());

		rules.findViewById(R.id.number_rewriting_help).performClick();
		RewritingHelpActivity help = startedBy(rules, RewritingHelpActivity.class);
		// The help screen's content text starts with its heading.
		assertTrue(text(help.getWindow().getDecorView(), R.id.rewriting_help_content).startsWith("Number rewriting"));
	}

	@Test
	public void ruleMadeInTheEditorIsSavedOnBackAndListed()
	{
		ActivityController<RewritingActivity> rules = openRules("1");
		rules.get().findViewById(R.id.number_rewriting_rules).performClick();
		RewritingAddRuleActivity editor = startedBy(rules.get(), RewritingAddRuleActivity.class);

		// The add buttons open a picker dialog. Picking a type adds its row, and the parameter is
		// typed into that row afterwards.
		editor.findViewById(R.id.add_conditions).performClick();
		pick(R.id.start_with);
		type(editor, R.id.start_with, "0");
		editor.findViewById(R.id.add_actions).performClick();
		pick(R.id.prepend);
		type(editor, R.id.prepend, "9");
		// With a condition added, the no-conditions hint is hidden.
		assertEquals(View.GONE, editor.findViewById(R.id.no_conditions).getVisibility());
		// Back finishes the editor and saves the rule, with starts-with stored as type 1 and
		// prepend as type 2.
		editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(editor.isFinishing());
		assertEquals("<rewriting><rule><conditions><condition type=\"1\" param=\"0\"/></conditions><actions><action type=\"2\" param=\"9\"/></actions></rule></rewriting>",
				InstanceEx.NumberRewriting.getRewriterRules("1"));
		// The rules screen is paused and resumed, as on return from the editor, before the new
		// rule is read from its list.
		rules.pause().resume();
		LinearLayout list = rules.get().findViewById(R.id.number_rewriting_rules_list);
		assertEquals("9_", text(list.getChildAt(0), R.id.number_rewriting_rules_item_action));
	}

	@Test
	public void testScreenShowsTheNumberAsTheRulesOfTheAccountsRewriteIt()
	{
		save("1", rule(new RuleCondition(RuleCondition.STARTS_WITH, "0"), new RuleAction(2, "9"), new RuleAction(5, "")));
		// With the main-account flag set and no account id, the test screen still rewrites by
		// account "1"'s rules and shows that account's title.
		NRewritingUtil.sIsMainAccountSetting = true;
		RewritingActivity rules = openRules(null).get();
		rules.findViewById(R.id.number_rewriting_test).performClick();
		RewritingTestActivity test = startedBy(rules, RewritingTestActivity.class);
		View root = test.findViewById(R.id.number_rewriting_root_view);

		((EditText) test.findViewById(R.id.number_rewriting_test_number)).setText("0123");
		root.requestLayout();
		idle();
		// "0123" starts with 0, so 9 is prepended to give "90123", and the rule's type 5 action
		// makes override_dial visible.
		assertEquals("90123", text(root, R.id.number_rewriting_test_dial_result));
		assertEquals(View.VISIBLE, test.findViewById(R.id.override_dial).getVisibility());
		assertEquals("Alice", text(root, R.id.account));

		((EditText) test.findViewById(R.id.number_rewriting_test_number)).setText("123");
		root.requestLayout();
		idle();
		// "123" matches no rule, so the number is unchanged and override_dial is hidden again.
		assertEquals("123", text(root, R.id.number_rewriting_test_dial_result));
		assertEquals(View.GONE, test.findViewById(R.id.override_dial).getVisibility());
	}

	/** The screens' shared base: each started screen's result reaches its own listener; an empty number field reads as none. */
	@Test
	public void testScreensBaseHandsAResultToItsListenerAndReadsAnEmptyNumberAsNone()
	{
		RewritingTestActivity test = Robolectric.buildActivity(RewritingTestActivity.class).setup().get();
		List<Integer> heard = new ArrayList<Integer>();
		// Two screens are started for a result, each using the current listener index as its
		// request code, and a listener is added right after each start.
		Intent help = new Intent(test, RewritingHelpActivity.class), rules = new Intent(test, RewritingActivity.class);
		test.startActivityForResult(help, test.getListenerIndex());
		test.addOnResultListener((result, data) -> heard.add(0));
		test.startActivityForResult(rules, test.getListenerIndex());
		test.addOnResultListener((result, data) -> heard.add(1));
		// The result for the rules intent reaches only the listener added after that start, so
		// heard holds just 1.
		shadowOf(test).receiveResult(rules, Activity.RESULT_OK, null);
		assertEquals(Collections.singletonList(1), heard);

		ClassParameter<Integer> field = ClassParameter.from(int.class, R.id.number_rewriting_test_number);
		// The helpers are called through reflection. Setting the number field from a null Integer
		// and reading it back gives null, so an empty field reads as no number.
		ReflectionHelpers.callInstanceMethod(SoftphoneActivity.class, test, "setTextViewInt", field, ClassParameter.from(Integer.class, null));
		assertNull(ReflectionHelpers.callInstanceMethod(SoftphoneActivity.class, test, "getEditTextInt", field));
	}

	@Test
	public void aPlacedCallDialsTheNumberAsTheAccountsRulesRewriteIt()
	{
		save("1", rule(new RuleCondition(RuleCondition.STARTS_WITH, "0"), new RuleAction(2, "9")));
		// Placing a call applies the account's rules, so "0123" is dialled as "90123".
		String callId = Softphone.Calls.callWithAccountId("0123", "1");
		assertEquals("90123", Softphone.Calls.getContact(callId).username);
	}

	@Test
	public void aRuleAppliesWhenAllItsConditionsHold()
	{
		// Action type 3 appends its parameter, so a matching rule turns "123" into "123!", and a
		// number the condition rejects is left as it was.
		RuleAction mark = new RuleAction(3, "!");
		assertEquals("0123!", rewrite("0123", rule(new RuleCondition(RuleCondition.STARTS_WITH, "0"), mark)));
		assertEquals("123", rewrite("123", rule(new RuleCondition(RuleCondition.STARTS_WITH, "0"), mark)));
		assertEquals("123!", rewrite("123", rule(new RuleCondition(RuleCondition.DOES_NOT_START_WITH, "0"), mark)));
		assertEquals("0123", rewrite("0123", rule(new RuleCondition(RuleCondition.DOES_NOT_START_WITH, "0"), mark)));
		assertEquals("123!", rewrite("123", rule(new RuleCondition(RuleCondition.EQUALS, "123"), mark)));
		assertEquals("1234", rewrite("1234", rule(new RuleCondition(RuleCondition.EQUALS, "123"), mark)));
		assertEquals("123!", rewrite("123", rule(new RuleCondition(RuleCondition.LENGTH_EQUALS, "3"), mark)));
		assertEquals("1234", rewrite("1234", rule(new RuleCondition(RuleCondition.LENGTH_EQUALS, "3"), mark)));
		assertEquals("123!", rewrite("123", rule(new RuleCondition(RuleCondition.SHORTER_THAN, "4"), mark)));
		assertEquals("1234", rewrite("1234", rule(new RuleCondition(RuleCondition.SHORTER_THAN, "4"), mark)));
		assertEquals("1234!", rewrite("1234", rule(new RuleCondition(RuleCondition.LONGER_THAN, "3"), mark)));
		assertEquals("123", rewrite("123", rule(new RuleCondition(RuleCondition.LONGER_THAN, "3"), mark)));

		// A rule with two conditions acts only when both hold: "0123" is four long and gets
		// marked, while "012" is only three long and stays unchanged.
		Rule both = rule(new RuleCondition(RuleCondition.STARTS_WITH, "0"), mark);
		both.mConditions.add(new RuleCondition(RuleCondition.LONGER_THAN, "3"));
		assertEquals("0123!", rewrite("0123", both));
		assertEquals("012", rewrite("012", both));
	}

	@Test
	public void theFirstMatchingRuleActsUnlessItTriesOthers()
	{
		// Action type 1 replaces the matched part with its parameter: the "00" prefix of "0042"
		// becomes "+", and an EQUALS match replaces the whole number.
		assertEquals("+42", rewrite("0042", rule(new RuleCondition(RuleCondition.STARTS_WITH, "00"), new RuleAction(1, "+"))));
		assertEquals("112", rewrite("911", rule(new RuleCondition(RuleCondition.EQUALS, "911"), new RuleAction(1, "112"))));
		// A rule's actions run in order: prepending "9" and then appending "#" gives "9123#".
		assertEquals("9123#", rewrite("123", rule(new RuleCondition(RuleCondition.STARTS_WITH, "1"), new RuleAction(2, "9"), new RuleAction(3, "#"))));
		// Once a rule acts, later rules are skipped: "8123" starts with 8, but the second rule
		// does not append 5.
		assertEquals("8123", rewrite("123", rule(new RuleCondition(RuleCondition.STARTS_WITH, "1"), new RuleAction(2, "8")),
				rule(new RuleCondition(RuleCondition.STARTS_WITH, "8"), new RuleAction(3, "5"))));
		// Action type 4 lets the rules after it still run, so the second rule sees "8123" and
		// appends 5.
		assertEquals("81235", rewrite("123", rule(new RuleCondition(RuleCondition.STARTS_WITH, "1"), new RuleAction(2, "8"), new RuleAction(4, "")),
				rule(new RuleCondition(RuleCondition.STARTS_WITH, "8"), new RuleAction(3, "5"))));

		// Action type 5 leaves the number as it is and only sets the dial-out account override
		// flag on the result.
		save("1", rule(new RuleCondition(RuleCondition.STARTS_WITH, "1"), new RuleAction(5, "")));
		Result overridden = new NRewriting().rewriteNumber("1", "123");
		assertEquals("123", overridden.getRewriteNumber());
		assertTrue(overridden.getFlagDialOutAccountOverride());
	}
}
