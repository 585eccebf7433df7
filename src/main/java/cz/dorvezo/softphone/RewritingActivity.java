/*
 * Shows the rules of the number rewriting screen or the address book screen, and lets the user
 * add, open or delete them. onCreate reads the static flags in NRewritingUtil to pick the rule
 * source: the address book, the main account, a separate account stored by id, or a separate
 * account without an id whose rules live only in the static sNRewritingTempSave. onResume rebuilds
 * the list every time the screen comes back, so edits made on the rule screen show up, and it
 * decides whether the dial-out override alert is shown. A long click records a rule index, and the
 * delete menu item then removes that rule. onBackPressed resets the shared flags.
 */
package cz.dorvezo.softphone;

import static cz.dorvezo.nrewrite.NRewritingUtil.sAccountId;
import static cz.dorvezo.nrewrite.NRewritingUtil.sIsMainAccountSetting;
import static cz.dorvezo.nrewrite.NRewritingUtil.sIsNumberRewriting;
import static cz.dorvezo.nrewrite.NRewritingUtil.sNRewritingTempSave;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.nrewrite.NRewriting;
import cz.dorvezo.nrewrite.NRewritingUtil;
import cz.dorvezo.nrewrite.Rule;
import cz.dorvezo.nrewrite.RuleAction;
import cz.dorvezo.nrewrite.RuleCondition;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * First page for the number rewriting
 * 
 */
public class RewritingActivity extends SoftphoneActivity
{
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Android only accepts window features before any content is set, so this call must stay
		// ahead of setContentView.
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		// the main account uses no account id
		if ( sIsMainAccountSetting )
		{
			JNI.log3("@@@ Number rewriting main account!");
			// Clearing the id here, before the branches below, makes the later load and saveRules
			// calls in refreshListRules and the delete handler use the storage of the main
			// account.
			sAccountId = null;
		}
		setContentView( R.layout.rewriting );

		final TextView textTitle = ( TextView )findViewById( R.id.rewriting_title );
		final Button buttonTest = (Button)findViewById( R.id.number_rewriting_test );
		final View viewOverDial = findViewById( R.id.number_rewriting_override_alert_layout );

		// address_book
		if ( !sIsNumberRewriting )
		{
			// The test button and the override alert only apply to the main account's number
			// rewriting, so the address book hides them.
			buttonTest.setVisibility( View.GONE );
			viewOverDial.setVisibility( View.GONE );

			textTitle.setText( getString( R.string.address_book ) );
			mNRewriting = new NRewriting( null );
		}
		else
		{
			// number_rewriting
			textTitle.setText( getString( R.string.number_rewriting ) );

			// separate account
			if ( !sIsMainAccountSetting )
			{
				buttonTest.setVisibility( View.GONE );
				viewOverDial.setVisibility( View.GONE );

				// store in memory
				if ( sAccountId == null )
				{
					// set empty data
					if (sNRewritingTempSave == null)
						sNRewritingTempSave = new NRewriting();
					// syn data
					mNRewriting = sNRewritingTempSave;
				}

				// store in file
				else
				{
					mNRewriting = new NRewriting( sAccountId );
				}
			}

			// main account
			else
			{
				// set press listener for buttonTest
				setStartActivityView( R.id.number_rewriting_test, RewritingTestActivity.class );
				// read main account rewriting rule from file
				mNRewriting = new NRewriting( null );
			}
		}

		// set press listener for buttonHelp
		setStartActivityView( R.id.number_rewriting_help, RewritingHelpActivity.class );

		// set press listener for buttonRules
		setStartActivityView( R.id.number_rewriting_rules, RewritingAddRuleActivity.class );

		// new hint for no rules
		mTextViewHintNoRules = ( TextView )findViewById( R.id.number_rewriting_rules_nothing );

		// add view for listViewRules
		mListViewRules = ( LinearLayout )findViewById( R.id.number_rewriting_rules_list );

		// dialout override alert
		mLayoutOverrideAlert = ( LinearLayout )findViewById( R.id.number_rewriting_override_alert_layout );
		// The stored state is applied before the listener is attached, so this initial setChecked
		// does not trigger a save.
		mCheckBox = ( CheckBox )findViewById( R.id.number_rewriting_override_alert );
		final boolean isOverrideAlert = NRewritingUtil.isOverrideAlert();
		mCheckBox.setChecked( isOverrideAlert );
		mCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked )
			{
				// this will store changed status
				NRewritingUtil.saveOverrideAlert( isChecked );
			}
		} );
	}

	@Override
	public void setStartActivityView( final int buttonId, final Class<?> startedActivity )
	{
		// Only the rules button is handled here. It opens the rule screen with no "edit_rule"
		// extra, unlike a click on a list item, and the startedActivity argument is not used for
		// it. Every other id goes to the inherited behaviour.
		if ( buttonId == R.id.number_rewriting_rules )
		{
			final View view = findViewById( buttonId );

			// set
			if ( view != null )
			{
				view.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( final View v )
					{
						final Intent intent = new Intent( RewritingActivity.this, RewritingAddRuleActivity.class );
						startActivity( intent );
					}
				} );
			}
		}
		else
		{
			super.setStartActivityView( buttonId, startedActivity );
		}
	}

	// create option menu
	@Override
	public boolean onCreateOptionsMenu( final Menu menu )
	{
		// Item id 0 is the delete entry that onOptionsItemSelected matches. It acts on the rule
		// chosen by the last long click.
		menu.add( 0, 0, 0, R.string.delete );
		return super.onCreateOptionsMenu( menu );
	}

	// press back
	@Override
	public void onBackPressed()
	{
		// The flags are static and shared with the other rewriting screens. Resetting them means
		// the next entry starts as number rewriting for a separate account unless the caller sets
		// them again.
		mNRewriting = null;
		sIsMainAccountSetting = false;
		sIsNumberRewriting = true;
		super.onBackPressed();
	}

	// click in option menu.
	@Override
	public boolean onOptionsItemSelected( final MenuItem item )
	{
		switch ( item.getItemId() )
		{
			// The guard makes the item do nothing when no rule was long-clicked (index -1) or when
			// the index no longer fits the list.
			case 0:
				// no rule was chosen by a long click
				if ( mRuleCurrentIndex < 0 || mNRewriting.mRules == null
						|| mRuleCurrentIndex >= mNRewriting.mRules.size() )
					break;

				mNRewriting.mRules.remove( mRuleCurrentIndex );

				// save unless the rules are kept only in memory
				if ( !sIsNumberRewriting || sIsMainAccountSetting || sAccountId != null )
					mNRewriting.saveRules( sAccountId );

				// Item views were added in rule order, so the view at the same index belongs to
				// the removed rule. refreshListRules then rebuilds the list anyway, which also
				// redraws the rounded corners.
				mListViewRules.removeViewAt( mRuleCurrentIndex );
				mRuleCurrentIndex = -1;

				// refresh listview
				refreshListRules();
				break;

		}
		return super.onOptionsItemSelected( item );
	}

	// presentation the rule
	private void presentRule( final ViewHolder listViewHolder, final Rule rule )
	{
		// Builds one condition line and one action line. For example, conditions STARTS_WITH "420"
		// and LENGTH_EQUALS "9" give "^420 AND ==9". Actions of type 2 with "00" followed by type
		// 5 give "00_,dial-out". A rule with no entries shows "empty" on that line.
		final String[] strings = new String[] { "", "" };
		// condition
		if ( rule.mConditions != null && rule.mConditions.size() != 0 )
		{
			for ( int condition = 0; condition < rule.mConditions.size(); condition++ )
			{
				strings[ INDEX_STRING_CONDITIONS ] += getRuleConditionString( rule.mConditions.get( condition ) );

				// and
				if ( rule.mConditions.size() > 1 && condition < rule.mConditions.size() - 1 )
				{
					strings[ INDEX_STRING_CONDITIONS ] += " AND ";
				}
			}
		}
		else
		{
			strings[ INDEX_STRING_CONDITIONS ] = "empty";
		}

		// action
		if ( rule.mActions != null && rule.mActions.size() != 0 )
		{
			for ( int action = 0; action < rule.mActions.size(); action++ )
			{
				strings[ INDEX_STRING_ACTIONS ] += getRuleActionString( rule.mActions.get( action ) );

				// ,
				if ( rule.mActions.size() > 1 && action < rule.mActions.size() - 1 )
				{
					strings[ INDEX_STRING_ACTIONS ] += ",";
				}
			}
		}
		else
		{
			strings[ INDEX_STRING_ACTIONS ] = "empty";
		}

		// show
		listViewHolder.mTextCondition.setText( strings[ INDEX_STRING_CONDITIONS ] );
		listViewHolder.mTextAction.setText( strings[ INDEX_STRING_ACTIONS ] );
	}

	// presentation the RuleCondition
	private String getRuleConditionString( final RuleCondition condition )
	{
		if ( condition != null )
		{
			// string of param
			final String string = ( condition.getParam() != null ) ? condition.getParam() : "";
			// A condition type outside these six cases, or a null condition, adds an empty string,
			// so it leaves only its separator in the line.
			switch ( condition.getType() )
			{
				case RuleCondition.EQUALS:
					return "=" + string;

				case RuleCondition.LENGTH_EQUALS:
					return "==" + string;

				case RuleCondition.SHORTER_THAN:
					return "<" + string;

				case RuleCondition.LONGER_THAN:
					return ">" + string;

				case RuleCondition.STARTS_WITH:
					return "^" + string;

				case RuleCondition.DOES_NOT_START_WITH:
					return "!^" + string;
				default:
					break;
			}
		}
		return "";
	}

	// presentation the RuleAction
	private String getRuleActionString( final RuleAction action )
	{
		String actionString = "";
		if ( action != null )
		{
			// string of param
			final String string = ( action.getParam() != null ) ? action.getParam() : "";

			// act
			switch ( action.getType() )
			{
				// The numeric action types map to these symbols. Type 2 puts the parameter before
				// "_", type 3 after it, type 1 after "~", and types 4 and 5 ignore the parameter.
				case 2:
					actionString = string + "_";
					break;
				case 3:
					actionString = "_" + string;
					break;
				case 1:
					actionString = "~" + string;
					break;
				case 4:
					actionString = "next";
					break;
				case 5:
					actionString = "dial-out";
					break;
				default:
					break;
			}
		}

		return actionString;
	}

	/**
	 * refresh the rules list
	 */
	private void refreshListRules()
	{
		// get rules list
		// a separate account without id keeps its rules only in memory
		if ( sIsNumberRewriting && !sIsMainAccountSetting && sAccountId == null )
		{
			// The memory-only rules are never reloaded from storage. Every other case rereads the
			// rules, so changes saved by other screens are picked up.
			mNRewriting = sNRewritingTempSave;
		}
		else
		{
			mNRewriting.load( sAccountId );
		}

		// The rows are rebuilt from scratch on each call, so row i always matches rule i. The
		// click and long-click handlers depend on that.
		mListViewRules.removeAllViews();

		// no rules
		if ( mNRewriting.mRules == null || mNRewriting.mRules.size() == 0 )
		{
			mTextViewHintNoRules.setVisibility( TextView.VISIBLE );
		}
		// rules
		else
		{
			mTextViewHintNoRules.setVisibility( TextView.GONE );

			final LayoutInflater layoutInflater = ( LayoutInflater )getSystemService( Context.LAYOUT_INFLATER_SERVICE );

			Rule oRule = null;
			ViewHolder listViewHolder = null;
			View viewItem = null;

			int indexTop = -1;
			int indexBottom = -1;

			final int rulesSize = mNRewriting.mRules.size();
			for( int index = 0; index < rulesSize; index++ )
			{
				listViewHolder = new ViewHolder();
				viewItem = layoutInflater.inflate( R.layout.rewriting_list_item, null );

				listViewHolder.mTextCondition = ( TextView )viewItem.findViewById( R.id.number_rewriting_rules_item_condition );
				listViewHolder.mTextAction = ( TextView )viewItem.findViewById( R.id.number_rewriting_rules_item_action );
				// recorde the viewItem is the first
				if ( indexTop == -1 )
				{
					// Background choice: the first row is the top and every later row is a plain
					// middle row. The last row assigned to indexBottom becomes the bottom. With
					// three rules, row 0 gets top_rounded_bg, row 1 keeps no_rounded_bg and row 2
					// gets bottom_rounded_bg. A single rule gets rounded_bg.
					indexTop = index;
				}
				else
				{
					indexBottom = index;
					viewItem.setBackgroundResource( R.drawable.no_rounded_bg );
				}

				oRule = mNRewriting.mRules.get( index );
				presentRule( listViewHolder, oRule );

				// The anonymous listeners need a final copy of the loop index.
				final int ruleIndex = index;
				viewItem.setOnClickListener( new View.OnClickListener()
				{

					@Override
					public void onClick( final View arg0 )
					{
						final Intent intent = new Intent( RewritingActivity.this, RewritingAddRuleActivity.class );
						final Bundle bundle = new Bundle();
						// The rule screen receives the rule's position under "edit_rule", which
						// tells it to edit an existing rule rather than add one.
						bundle.putInt( "edit_rule", ruleIndex );
						intent.putExtras( bundle );
						startActivity( intent );
					}

				} );
				
				viewItem.setOnLongClickListener( new View.OnLongClickListener()
				{
					
					@Override
					public boolean onLongClick ( final View arg0 )
					{
						// Stores which rule the delete menu item should remove, then opens that
						// menu.
						mRuleCurrentIndex = ruleIndex;
						openOptionsMenu();
						return false;
					}
				});

				mListViewRules.addView( viewItem );
			}

			// have rules
			if ( indexTop != -1 )
			{
				// the top is bottom
				if ( indexBottom == -1 )
				{
					final View viewTop = mListViewRules.getChildAt( indexTop );
					viewTop.setBackgroundResource( R.drawable.rounded_bg );
				}
				// the top isnt bottom
				else
				{
					final View viewTop = mListViewRules.getChildAt( indexTop );
					viewTop.setBackgroundResource( R.drawable.top_rounded_bg );

					final View viewBottom = mListViewRules.getChildAt( indexBottom );
					viewBottom.setBackgroundResource( R.drawable.bottom_rounded_bg );
				}
			}
		}
	}

	// check is show dialout override alert
	private boolean isShowOverrideDialAlert()
	{
		// Only the main account screen can show the alert. It loads the rules of every account
		// from storage on each call, and returns true at the first action of type 5 (dial-out) in
		// any of them.
		if ( sIsMainAccountSetting )
		{
			// get the account aray list
			final List<ListData> account = NRewritingUtil.getAccountLists();

			if ( account != null && account.size() != 0 )
			{
				NRewriting nRewritingTemp;
				for ( final ListData listData : account )
				{
					JNI.log3("@@@@  account id = " + listData.mId + "| account title = " + listData.mTitle);
					nRewritingTemp = new NRewriting( listData.mId );
					if ( nRewritingTemp.mRules == null || nRewritingTemp.mRules.size() == 0 )
					{
						continue;
					}

					for ( final Rule rule : nRewritingTemp.mRules )
					{
						if ( rule.mActions == null || rule.mActions.size() == 0 )
						{
							continue;
						}

						for ( final RuleAction action : rule.mActions )
						{
							JNI.log3("@@@@  action = " + action.getType());
							// dial-out action
							if ( action.getType() == 5 )
							{
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	// init NRewriting
	public void initNRewrite()
	{
		// only when there is no rule list yet
		if ( mNRewriting.mRules == null )
		{
			// init
			mNRewriting.mRules = new ArrayList<Rule>();

			Rule rule = new Rule();
			rule.mConditions.add( new RuleCondition( RuleCondition.DOES_NOT_START_WITH, "12324142345124121312" ) );
			rule.mConditions.add( new RuleCondition( RuleCondition.EQUALS, "12" ) );
			rule.mConditions.add( new RuleCondition( RuleCondition.LONGER_THAN, "12" ) );
			rule.mActions.add( new RuleAction( 3, "456" ) );
			mNRewriting.mRules.add( rule );

			// next
			rule = new Rule();
			rule.mConditions.add( new RuleCondition( RuleCondition.EQUALS, "1" ) );
			rule.mActions.add( new RuleAction( 2, "456" ) );
			rule.mActions.add( new RuleAction( 3, "456" ) );
			rule.mActions.add( new RuleAction( 2, "456" ) );
			rule.mActions.add( new RuleAction( 4, "" ) );
			rule.mActions.add( new RuleAction( 2, "45611111111" ) );
			rule.mActions.add( new RuleAction( 2, "456" ) );
			rule.mActions.add( new RuleAction( 3, "456" ) );
			rule.mActions.add( new RuleAction( 2, "456" ) );
			rule.mActions.add( new RuleAction( 4, "" ) );
			rule.mActions.add( new RuleAction( 2, "456" ) );
			rule.mActions.add( new RuleAction( 5, "" ) );
			mNRewriting.mRules.add( rule );

			// random
			rule = new Rule();
			rule.mConditions.add( new RuleCondition( RuleCondition.LENGTH_EQUALS, "3" ) );
			rule.mConditions.add( new RuleCondition( RuleCondition.STARTS_WITH, "3" ) );
			rule.mActions.add( new RuleAction( 1, "456" ) );
			rule.mActions.add( new RuleAction( 4, "" ) );
			rule.mActions.add( new RuleAction( 1, "456" ) );
			rule.mActions.add( new RuleAction( 4, "" ) );
			rule.mActions.add( new RuleAction( 1, "456" ) );
			rule.mActions.add( new RuleAction( 4, "" ) );
			mNRewriting.mRules.add( rule );

			// bigger
			rule = new Rule();
			rule.mConditions.add( new RuleCondition( RuleCondition.LONGER_THAN, "3222222222222222" ) );
			rule.mActions.add( new RuleAction( 1, "78933333333333333" ) );
			mNRewriting.mRules.add( rule );

			// empty rule
			mNRewriting.mRules.add( new Rule() );

			// save
			mNRewriting.saveRules( sAccountId );
		}
	}

	@Override
	protected void onResume()
	{
		// Runs on first display and on every return from the rule, help or test screens, so the
		// list always reflects what was saved.
		refreshListRules();
		if ( isShowOverrideDialAlert() )
		{
			mLayoutOverrideAlert.setVisibility( View.VISIBLE );
		}
		else
		{
			mLayoutOverrideAlert.setVisibility( View.GONE );
		}
		super.onResume();
	}

	/**
	 * Positions of the condition line and the action line in the two-element array built by
	 * presentRule.
	 */
	private static final int INDEX_STRING_CONDITIONS = 0;
	private static final int INDEX_STRING_ACTIONS = 1;
	private LinearLayout mListViewRules = null;
	private LinearLayout mLayoutOverrideAlert = null;
	/**
	 * This is the rule set being shown. Depending on the mode chosen in onCreate, it is either
	 * loaded by account id or the shared memory-only object.
	 */
	private NRewriting mNRewriting = null;
	private TextView mTextViewHintNoRules = null;
	private CheckBox mCheckBox = null;
	/**
	 * This holds the rule index picked by the last long click, and -1 means none. The delete
	 * handler resets it to -1 after use.
	 */
	private int mRuleCurrentIndex = -1;

	private static class ViewHolder
	{
		TextView mTextCondition = null;
		TextView mTextAction = null;
	}
}
