/*
 * Edits one number-rewriting rule. The user adds conditions and actions from two pick dialogs,
 * removes them with a long press and the options-menu Delete item, and types each item's parameter
 * into a field. Each condition and action type has one fixed row in the layout. The code shows or
 * hides these rows rather than creating them, and the pick dialogs hide types already in the rule,
 * so the UI keeps at most one item per type. onCreate picks the rule set from static
 * NRewritingUtil flags, and save() copies the typed parameters into the Rule before adding and
 * persisting it.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.nrewrite.NRewriting;
import cz.dorvezo.nrewrite.NRewritingUtil;
import cz.dorvezo.nrewrite.Rule;
import cz.dorvezo.nrewrite.RuleAction;
import cz.dorvezo.nrewrite.RuleCondition;
import cz.dorvezo.util.SaveOnBackKeyActivity;

public class RewritingAddRuleActivity extends SaveOnBackKeyActivity {

    /**
     * Sentinel with two uses: the default when the edit_rule extra is absent, which means create
     * mode, and the paramHint passed to bindRuleItemView for rows that have no parameter field.
     */
    private static final int NO_PARAM = -1;

    private static final int VISIBLE = View.VISIBLE;
    private static final int GONE = View.GONE;
    /**
     * Ids for the managed dialogs. showDialog builds each one once through onCreateDialog and
     * reuses it afterwards, so the prepare methods set per-show state instead.
     */
    private static final int DIALOG_SHOW_CONDITIONS = 100;
    private static final int DIALOG_SHOW_ACTIONS = 200;
    
    private NRewriting mNRewriting;
    private Rule mRule;
    /**
     * Type of the long-pressed row waiting for the Delete menu item. Condition and action type
     * numbers share this field, so the two flags below say which list it refers to. It is reset to
     * -1 when the options menu closes.
     */
    private int mSelectedToDeleteType = -1;
    private boolean conditionIsSelectedToDeleted = false;
    private boolean actionIsSelectedToDeleted = false;
    /**
     * True when editing a rule already in mNRewriting.mRules. save() then leaves that list alone,
     * because mRule is that same element.
     */
    private boolean modeEdit = false;
    private Button addCondition;
    private Button addAction;
    private TextView noConditions;
    private TextView noActions;
    private LinearLayout listConditionsView;
    private LinearLayout listActionsView;
    /**
     * Content of the pick dialogs, inflated once here and handed to the cached dialogs. The
     * prepare methods change its row visibility before every show.
     */
    private View conditionsDialogView;
    private View actionsDialogView;
    private View conditionsPrefix;
    private View conditionsLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewriting_edit_rule);

        // For the main account setting the account id is cleared, so the rule set built below is
        // the one created with a null id.
        if(NRewritingUtil.sIsMainAccountSetting){
        	NRewritingUtil.sAccountId = null;
        }
        
        addCondition = (Button) findViewById(R.id.add_conditions);
        addAction = (Button) findViewById(R.id.add_actions);
        noConditions = (TextView) findViewById(R.id.no_conditions);
        noActions = (TextView) findViewById(R.id.no_actions);
        listConditionsView = (LinearLayout) findViewById(R.id.list_conditions);
        listActionsView = (LinearLayout) findViewById(R.id.list_actions);
        conditionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_conditions_dialog, null);
        actionsDialogView = getLayoutInflater().inflate(R.layout.rewriting_actions_dialog, null);
        conditionsPrefix =  conditionsDialogView.findViewById(R.id.condition_prefix);
        conditionsLength =  conditionsDialogView.findViewById(R.id.condition_length);

        addCondition.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	prepareShowConditionsDialog();
                showDialog(DIALOG_SHOW_CONDITIONS);
            }
        });
        addAction.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	prepareShowActionDialog();
                showDialog(DIALOG_SHOW_ACTIONS);
            }
        });
        
        // The rule set comes from one of three sources. When number rewriting is off, it is a
        // fresh set with a null id. For the main account or a known account, it is built from
        // sAccountId. Otherwise it is a shared in-memory set kept in sNRewritingTempSave, created
        // on first use, which save() does not persist.
        if (!NRewritingUtil.sIsNumberRewriting) {
            mNRewriting = new NRewriting(null);
        }else{
        	if(NRewritingUtil.sIsMainAccountSetting || NRewritingUtil.sAccountId != null){
        		mNRewriting = new NRewriting(NRewritingUtil.sAccountId);
        	}else{
        		if(NRewritingUtil.sNRewritingTempSave == null){
        			NRewritingUtil.sNRewritingTempSave = new NRewriting();
        		}
        		mNRewriting = NRewritingUtil.sNRewritingTempSave;
        	}
        }
        // The extra is an index into mNRewriting.mRules. In edit mode mRule is that element
        // itself, so every change applies to it in place. An index out of range throws from get.
        int indexRuleEdit = getIntent().getIntExtra("edit_rule", NO_PARAM);
        if(indexRuleEdit == NO_PARAM){
        	 modeEdit = false;
            mRule = new Rule();
        }else{
        	modeEdit = true;
        	mRule = mNRewriting.mRules.get(indexRuleEdit);
            bindExistedRule();
        }
    }
    
    /**
     * Shows a row for each stored condition and action, in list order. Each add call also
     * refreshes the backgrounds, the empty labels and the add buttons.
     */
    private void bindExistedRule(){
    	for(RuleCondition ruleCondition: mRule.mConditions){
        	addConditionView(ruleCondition);
        }
        for(RuleAction ruleAction: mRule.mActions){
        	addActionView(ruleAction);
        }
    }
    
    /**
     * Maps the condition type to its fixed row, fills it and makes it visible. An unknown type
     * shows nothing but still refreshes the list state. A long press records the type for deletion
     * and opens the options menu; returning false leaves the event unconsumed.
     */
    protected void addConditionView(final RuleCondition ruleCondition){
    	View conditionView = null;
    	switch (ruleCondition.getType()) {
			case RuleCondition.STARTS_WITH:
				conditionView = findViewById(R.id.start_with);
				bindRuleItemView(conditionView, R.string.condition_starts_with, ruleCondition.getParam(), R.string.prefix);
				break;
			case RuleCondition.DOES_NOT_START_WITH:
				conditionView = findViewById(R.id.does_not_start_with);
				bindRuleItemView(conditionView, R.string.condition_does_not_start_with, ruleCondition.getParam(), R.string.prefix);
				break;
			case RuleCondition.EQUALS:
				conditionView = findViewById(R.id.equals);
				bindRuleItemView(conditionView, R.string.condition_equals, ruleCondition.getParam(), R.string.number_equal);
				break;
			case RuleCondition.LENGTH_EQUALS:
				conditionView = findViewById(R.id.length_equals);
				bindRuleItemView(conditionView, R.string.condition_length_equals, ruleCondition.getParam(), R.string.length);
				break;
			case RuleCondition.SHORTER_THAN:
				conditionView = findViewById(R.id.shorter_than);
				bindRuleItemView(conditionView, R.string.condition_shorter_than, ruleCondition.getParam(), R.string.length);
				break;
			case RuleCondition.LONGER_THAN:
				conditionView = findViewById(R.id.longer_than);
				bindRuleItemView(conditionView, R.string.condition_longer_than, ruleCondition.getParam(), R.string.length);
				break;
		}
    	if(conditionView!=null){
    		conditionView.setVisibility(VISIBLE);
    		conditionView.setOnLongClickListener(new View.OnLongClickListener() {
				
				public boolean onLongClick(View view) {
					mSelectedToDeleteType = ruleCondition.getType();
					conditionIsSelectedToDeleted = true;
					openOptionsMenu();
					return false;
				}
			});
    	}
    	// Runs after the row is made visible, because the background pass only looks at visible
    	// children.
    	fillConditionsBackground();
    	// Callers add the condition to mRule before calling, so for items added from the dialog
    	// the size is at least one here.
    	if(mRule.mConditions.size()> 0){
    		noConditions.setVisibility(GONE);
    	}
    	checkDisableAddConditionButton();
    }
  
    /**
     * Hides the row of the given type. The caller removes the condition from mRule first, so the
     * empty-label and add-button checks see the updated list.
     */
    private void removeConditionView(int conditionType){   
    	View conditionView = null;
    	switch (conditionType) {
			case RuleCondition.STARTS_WITH:
				conditionView = findViewById(R.id.start_with);
				break;
			case RuleCondition.DOES_NOT_START_WITH:
				conditionView = findViewById(R.id.does_not_start_with);
				break;
			case RuleCondition.EQUALS:
				conditionView = findViewById(R.id.equals);
				break;
			case RuleCondition.LENGTH_EQUALS:
				conditionView = findViewById(R.id.length_equals);
				break;
			case RuleCondition.SHORTER_THAN:
				conditionView = findViewById(R.id.shorter_than);
				break;
			case RuleCondition.LONGER_THAN:
				conditionView = findViewById(R.id.longer_than);
				break;
		}
    	if(conditionView!=null){
    		conditionView.setVisibility(GONE);
    		fillConditionsBackground();
    	}
    	if(mRule.mConditions.size()== 0){
    		noConditions.setVisibility(VISIBLE);
    	}
    	checkDisableAddConditionButton();
    }
    
    /**
     * Gives the visible rows a grouped look: the first gets top rounding, the last gets bottom
     * rounding, rows between get none, and a single visible row gets full rounding. For visible
     * children 1, 3 and 4, the loop sets 3 and 4 to no_rounded_bg and records first 1 and last 4.
     * Then 1 becomes top_rounded_bg and 4 becomes bottom_rounded_bg, while 3 keeps no_rounded_bg.
     * With nothing visible, no background changes.
     */
    private void fillConditionsBackground(){
    	int currentPositionFill = -1;
    	int nextPositionFill = -1;
    	int sizeConditions = listConditionsView.getChildCount();
	    	
    	for (int i=0; i< sizeConditions; i++){
    		final View viewChild = listConditionsView.getChildAt(i);
    		if(viewChild.getVisibility()==VISIBLE){
    			if(currentPositionFill == -1){
    				currentPositionFill = i;
    			}
    			else{
    				nextPositionFill = i;
    				viewChild.setBackgroundResource(R.drawable.no_rounded_bg);
    			}
    		}
    	}
    	if(currentPositionFill != -1){
    		if(nextPositionFill == -1){
    			final View viewChild = listConditionsView.getChildAt(currentPositionFill);
				viewChild.setBackgroundResource(R.drawable.rounded_bg);
    		}
    		else{    	  			
    			View firstView = listConditionsView.getChildAt(currentPositionFill);
    			firstView.setBackgroundResource(R.drawable.top_rounded_bg);
    						
    			final View lastView = listConditionsView.getChildAt(nextPositionFill);
    			lastView.setBackgroundResource(R.drawable.bottom_rounded_bg);
    		}
    	}
    }
    
    /**
     * Uses the same scan as prepareShowConditionsDialog, so the button hides only when the
     * condition dialog would offer no choice.
     */
    private void checkDisableAddConditionButton(){
    	boolean showPrefixDialog = true;
    	boolean disableLengthEqual = false;
    	boolean disableShorterThan = false;
    	boolean disableLongerThan = false;
    	for(RuleCondition ruleCondition: mRule.mConditions){
        	switch (ruleCondition.getType()) {
				case RuleCondition.STARTS_WITH:
					showPrefixDialog = false;
					break;
				case RuleCondition.DOES_NOT_START_WITH:
					showPrefixDialog = false;
					break;
				case RuleCondition.EQUALS:
					showPrefixDialog = false;
					break;
				case RuleCondition.LENGTH_EQUALS:
					disableLengthEqual = true;
					break;
				case RuleCondition.SHORTER_THAN:
					disableShorterThan = true;
					break;
				case RuleCondition.LONGER_THAN:
					disableLongerThan = true;
					break;
        	}
        }
    	// && binds tighter than ||, so this reads: a starts-with, does-not-start-with or equals
    	// condition exists, and either length-equals exists or both shorter-than and longer-than
    	// exist. Example: starts-with plus shorter-than still leaves longer-than to offer, so the
    	// button stays; adding longer-than hides it.
    	if(!showPrefixDialog && (disableLengthEqual || disableShorterThan && disableLongerThan)){
    		addCondition.setVisibility(GONE);
    	}else{
    		addCondition.setVisibility(VISIBLE);
    	}
    }
    
    /**
     * Action types are plain numbers 1 to 5 here and in the other action switches of this class,
     * mapped to the replace-with, prepend, append, try-others and override-dial-out-account rows.
     * The last two pass NO_PARAM, so their parameter field is hidden. Otherwise this mirrors
     * addConditionView, except the background pass runs only when a row was found.
     */
    protected void addActionView(final RuleAction ruleAction){
    	View actionView = null;
    	switch (ruleAction.getType()) {
			case 1:
				actionView = findViewById(R.id.replace_with);
				bindRuleItemView(actionView, R.string.action_replace_with, ruleAction.getParam(), R.string.prefix);
				break;
			case 2:
				actionView = findViewById(R.id.prepend);
				bindRuleItemView(actionView, R.string.action_prepend, ruleAction.getParam(), R.string.prefix);
				break;
			case 3:
				actionView = findViewById(R.id.append);
				bindRuleItemView(actionView, R.string.action_append, ruleAction.getParam(), R.string.suffix);
				break;
			case 4:
				actionView = findViewById(R.id.try_others);
				bindRuleItemView(actionView, R.string.action_try_others, ruleAction.getParam(), NO_PARAM);
				break;
			case 5:
				actionView = findViewById(R.id.override_dial_out_account);
				bindRuleItemView(actionView, R.string.action_override_dial_out_account, ruleAction.getParam(), NO_PARAM);
				break;
    	}
    	if(actionView!=null){
    		actionView.setVisibility(VISIBLE);
    		actionView.setOnLongClickListener(new View.OnLongClickListener() {
				
				public boolean onLongClick(View view) {
					mSelectedToDeleteType = ruleAction.getType();
					actionIsSelectedToDeleted = true;
					openOptionsMenu();
					return false;
				}
			});
    		fillActionsBackground();
    	}
    	if(mRule.mActions.size()> 0){
    		noActions.setVisibility(GONE);
    	}
    	checkDisableAddActionButton();
    }

    /**
     * Hides the row of the given action type after the caller has removed that action from
     * mRule.mActions.
     */
    private void removeActionView(int actionType){   
    	View actionView = null;
    	switch (actionType) {
			case 1:
				actionView = findViewById(R.id.replace_with);
				break;
			case 2:
				actionView = findViewById(R.id.prepend);
				break;
			case 3:
				actionView = findViewById(R.id.append);
				break;
			case 4:
				actionView = findViewById(R.id.try_others);
				break;
			case 5:
				actionView = findViewById(R.id.override_dial_out_account);
				break;
    	}
    	if(actionView!=null){
    		actionView.setVisibility(GONE);
    		fillActionsBackground();
    	}
    	if(mRule.mActions.size()== 0){
    		noActions.setVisibility(VISIBLE);
    	}
    	checkDisableAddActionButton();
    }
    
    /**
     * Applies the same first, middle and last background pass as fillConditionsBackground to the
     * action rows.
     */
    private void fillActionsBackground(){
    	int currentPositionFill = -1;
    	int nextPositionFill = -1;
    	int sizeActions = listActionsView.getChildCount();
	    	
    	for (int i=0; i< sizeActions; i++){
    		final View viewChild = listActionsView.getChildAt(i);
    		if(viewChild.getVisibility()==VISIBLE){
    			if(currentPositionFill == -1){
    				currentPositionFill = i;
    			}
    			else{
    				nextPositionFill = i;
    				viewChild.setBackgroundResource(R.drawable.no_rounded_bg);
    			}
    		}
    	}
    	if(currentPositionFill != -1){
    		if(nextPositionFill == -1){
    			final View viewChild = listActionsView.getChildAt(currentPositionFill);
				viewChild.setBackgroundResource(R.drawable.rounded_bg);
    		}
    		else{    	  			
    			View firstView = listActionsView.getChildAt(currentPositionFill);
    			firstView.setBackgroundResource(R.drawable.top_rounded_bg);
    						
    			final View lastView = listActionsView.getChildAt(nextPositionFill);
    			lastView.setBackgroundResource(R.drawable.bottom_rounded_bg);
    		}
    	}
    }
    
    /**
     * Mirrors the visibility rules of prepareShowActionDialog, so the add-action button hides once
     * the dialog would show no rows.
     */
    private void checkDisableAddActionButton(){
    	boolean disableReplaceWith = false;
    	boolean disablePrepend = false;
    	boolean disableAppend = false;
    	boolean disableTryOthers = false;
    	boolean disableOverrideDialOutAccount = false;
    	for(RuleAction ruleAction: mRule.mActions){
        	switch (ruleAction.getType()) {
			case 1:
				disableReplaceWith = true;
				break;
			case 2:
				disablePrepend = true;
				break;
			case 3:
				disableAppend = true;
				break;
			case 4:
				disableTryOthers = true;
				break;
			case 5:
				disableOverrideDialOutAccount = true;
				break;
        	}
        }
    	// Replace-with is offered only when one of these three condition types is in the rule.
    	boolean isShowActionReplaceWith = false;
    	for(RuleCondition ruleCondition: mRule.mConditions){
        	int conditionType = ruleCondition.getType(); 
			if( conditionType == RuleCondition.STARTS_WITH || conditionType == RuleCondition.DOES_NOT_START_WITH
					|| conditionType == RuleCondition.EQUALS){
				isShowActionReplaceWith = true;
			}
        }
    	
    	// The add-action button stays visible while at least one action type can still be offered.
    	// Replace-with counts only when a starts-with, does-not-start-with or equals condition
    	// exists, and override-account only where prepareShowActionDialog offers it.
    	if((isShowActionReplaceWith && !disableReplaceWith) || !disablePrepend || !disableAppend || !disableTryOthers
    			|| (NRewritingUtil.sIsNumberRewriting && !NRewritingUtil.sIsMainAccountSetting && !disableOverrideDialOutAccount)){
    		addAction.setVisibility(VISIBLE);
    	}else{
    		addAction.setVisibility(GONE);
    	}
    }

    /**
     * Sets the row label. A paramHint of NO_PARAM hides the parameter field, an empty param shows
     * the hint and takes focus, and any other param is written into the field.
     */
    private void bindRuleItemView(View ruleView, int typeText, String param, int paramHint) {
        TextView typeView = (TextView) ruleView.findViewById(R.id.type);
        EditText paramView = (EditText) ruleView.findViewById(R.id.param);
        typeView.setText(typeText);
        if (paramHint == NO_PARAM) {
        	paramView.setVisibility(GONE);
        } else if(TextUtils.isEmpty(param)) {
        	paramView.setHint(paramHint);
        	paramView.requestFocus();
        }else {
        	paramView.setText(param);
        }
    }
    
    /**
     * Clears the pending deletion whenever the menu closes, so opening the menu later without a
     * long press makes Delete do nothing.
     */
    @Override
    public void onOptionsMenuClosed(Menu menu) {
    	mSelectedToDeleteType = -1;
    	conditionIsSelectedToDeleted = false;
    	actionIsSelectedToDeleted = false;
    	super.onOptionsMenuClosed(menu);
    }
    
    /**
     * Item 0 is the Delete entry added in onCreateOptionsMenu. It removes the first item in the
     * flagged list whose type matches the long-pressed row, then hides that row. With no match,
     * nothing changes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
        	RuleCondition deletedCondition = null;
        	if(conditionIsSelectedToDeleted){
        		for(RuleCondition ruleCondition: mRule.mConditions){
        			if(ruleCondition.getType() == mSelectedToDeleteType){
        				deletedCondition = ruleCondition;
        				break;
        			}
        		}
        		if(deletedCondition != null){
        			// The item leaves the list before the view update, since removeConditionView
        			// reads the list size and rebuilds the add-button state from it.
        			mRule.mConditions.remove(deletedCondition);
        			removeConditionView(deletedCondition.getType());
        		}
        	}
        	if(actionIsSelectedToDeleted){
        		RuleAction deletedAction = null;
        		for(RuleAction ruleAction: mRule.mActions){
        			if(ruleAction.getType() == mSelectedToDeleteType){
        				deletedAction = ruleAction;
        				break;
        			}
        		}
        		if(deletedAction != null){
        			mRule.mActions.remove(deletedAction);
        			removeActionView(deletedAction.getType());
        		}
        	}
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Sets which choices the condition dialog shows before each showDialog call, because the
     * dialog itself is built only once. Starts-with, does-not-start-with and equals share the
     * prefix section, so any one of them hides all three.
     */
    public void prepareShowConditionsDialog(){
    	boolean showPrefixDialog = true;
    	boolean disableLengthEqual = false;
    	boolean disableShorterThan = false;
    	boolean disableLongerThan = false;
    	for(RuleCondition ruleCondition: mRule.mConditions){
        	switch (ruleCondition.getType()) {
				case RuleCondition.STARTS_WITH:
					showPrefixDialog = false;
					break;
				case RuleCondition.DOES_NOT_START_WITH:
					showPrefixDialog = false;
					break;
				case RuleCondition.EQUALS:
					showPrefixDialog = false;
					break;
				case RuleCondition.LENGTH_EQUALS:
					disableLengthEqual = true;
					break;
				case RuleCondition.SHORTER_THAN:
					disableShorterThan = true;
					break;
				case RuleCondition.LONGER_THAN:
					disableLongerThan = true;
					break;
        	}
        }
    	//Prepare for the prefix section
    	if(showPrefixDialog){
    		conditionsPrefix.setVisibility(VISIBLE);
    	}
    	else{
    		conditionsPrefix.setVisibility(GONE);
    	}
    	
    	//Prepare for the length section
    	if(disableLengthEqual){
    		conditionsLength.setVisibility(GONE);
    	}
    	else{
    		conditionsLength.setVisibility(VISIBLE);
    	}
    		
    	// Rows are hidden through each button's parent view, not the button alone.
    	View shorterThanParent = (View) conditionsLength.findViewById(R.id.shorter_than).getParent();
    	View lengthEqualsParent = (View) conditionsLength.findViewById(R.id.length_equals).getParent();
    	View longerThanParent = (View) conditionsLength.findViewById(R.id.longer_than).getParent();
    		
    	if(disableShorterThan){
    		shorterThanParent.setVisibility(GONE);
    	}
    	else{
    		shorterThanParent.setVisibility(VISIBLE);
    	}
    	if(disableLongerThan){
    		longerThanParent.setVisibility(GONE);
    	}
    	else{
    		longerThanParent.setVisibility(VISIBLE);
    	}
    	// Length-equals is offered only while neither shorter-than nor longer-than is present, and
    	// shorter-than and longer-than can coexist. Example: with shorter-than in the rule, only
    	// longer-than remains in this section.
    	if(!disableShorterThan && !disableLongerThan){
    		lengthEqualsParent.setVisibility(VISIBLE);
    	}
    	else{
    		lengthEqualsParent.setVisibility(GONE);
    	}
    }
    
    /**
     * Sets the action dialog rows before each show. Each type already in the rule is hidden.
     * Replace-with also needs a starts-with, does-not-start-with or equals condition.
     * Override-dial-out-account appears only with number rewriting on and outside the main account
     * setting.
     */
    public void prepareShowActionDialog(){
    	boolean disableReplaceWith = false;
    	boolean disablePrepend = false;
    	boolean disableAppend = false;
    	boolean disableTryOthers = false;
    	boolean disableOverrideDialOutAccount = false;
    	for(RuleAction ruleAction: mRule.mActions){
        	switch (ruleAction.getType()) {
			case 1:
				disableReplaceWith = true;
				break;
			case 2:
				disablePrepend = true;
				break;
			case 3:
				disableAppend = true;
				break;
			case 4:
				disableTryOthers = true;
				break;
			case 5:
				disableOverrideDialOutAccount = true;
				break;
        	}
        }
    	
    	View replaceWithParent = (View) actionsDialogView.findViewById(R.id.replace_with).getParent();
    	View prependParent = (View) actionsDialogView.findViewById(R.id.prepend).getParent();
    	View appendParent = (View) actionsDialogView.findViewById(R.id.append).getParent();
    	View tryOthersParent = (View) actionsDialogView.findViewById(R.id.try_others).getParent();
    	View overrideDialOutAccountParent = (View) actionsDialogView.findViewById(R.id.override_dial_out_account).getParent();
    	
    	boolean isShowActionReplaceWith = false;
    	for(RuleCondition ruleCondition: mRule.mConditions){
        	int conditionType = ruleCondition.getType(); 
			if( conditionType == RuleCondition.STARTS_WITH || conditionType == RuleCondition.DOES_NOT_START_WITH
					|| conditionType == RuleCondition.EQUALS){
				isShowActionReplaceWith = true;
			}
        }
    	
    	if(isShowActionReplaceWith && !disableReplaceWith){
    		replaceWithParent.setVisibility(VISIBLE);
    	}
    	else{
    		replaceWithParent.setVisibility(GONE);
    	}
    	if(disablePrepend){
    		prependParent.setVisibility(GONE);
    	}
    	else{
    		prependParent.setVisibility(VISIBLE);
    	}
    	if(disableAppend){
    		appendParent.setVisibility(GONE);
    	}
    	else{
    		appendParent.setVisibility(VISIBLE);
    	}
    	if(disableTryOthers){
    		tryOthersParent.setVisibility(GONE);
    	}
    	else{
    		tryOthersParent.setVisibility(VISIBLE);
    	}
    	if(NRewritingUtil.sIsNumberRewriting && !NRewritingUtil.sIsMainAccountSetting && !disableOverrideDialOutAccount){
    		overrideDialOutAccountParent.setVisibility(VISIBLE);
    	}
    	else{
    		overrideDialOutAccountParent.setVisibility(GONE);
    	}
    }
    
    /**
     * Drops the rule set reference before the base class handles the back key.
     */
    @Override
    public void onBackPressed() {
    	mNRewriting = null;
    	super.onBackPressed();
    }
    
    /**
     * Called once per dialog id by the managed-dialog mechanism. The click listeners below are
     * attached to the shared dialog views and close over the dialog they dismiss. The Cancel
     * handler is empty because AlertDialog buttons dismiss the dialog on their own.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	AlertDialog.Builder builder = new AlertDialog.Builder(RewritingAddRuleActivity.this);
		builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        switch(id) {
        case DIALOG_SHOW_CONDITIONS:
        	builder.setTitle(R.string.condition_type);
        	builder.setView(conditionsDialogView);
        	final AlertDialog alertDialog = builder.create();
        	dialog = alertDialog;
        	Button startWith = (Button) conditionsDialogView.findViewById(R.id.start_with);
        	startWith.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				alertDialog.dismiss();
    				// Each choice adds a new empty condition to mRule before calling
    				// addConditionView, whose checks read the list. The parameter is filled in
    				// later from the row's field by save().
    				RuleCondition ruleCondition = new RuleCondition();
    				ruleCondition.setType(RuleCondition.STARTS_WITH);
    				mRule.mConditions.add(ruleCondition);
    				
    				addConditionView(ruleCondition);
	        	   }
    		});
        	Button doesNotStartWith = (Button) conditionsDialogView.findViewById(R.id.does_not_start_with);
        	doesNotStartWith.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				alertDialog.dismiss();
    				RuleCondition ruleCondition = new RuleCondition();
    				ruleCondition.setType(RuleCondition.DOES_NOT_START_WITH);
    				mRule.mConditions.add(ruleCondition);
    				
    				addConditionView(ruleCondition);
	        	   }
    		});
        	Button equals = (Button) conditionsDialogView.findViewById(R.id.equals);
        	equals.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				alertDialog.dismiss();
    				RuleCondition ruleCondition = new RuleCondition();
    				ruleCondition.setType(RuleCondition.EQUALS);
    				mRule.mConditions.add(ruleCondition);
    				
    				addConditionView(ruleCondition);
	        	   }
    		});
        	Button lengthEquals = (Button) conditionsDialogView.findViewById(R.id.length_equals);
        	lengthEquals.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				alertDialog.dismiss();
    				RuleCondition ruleCondition = new RuleCondition();
    				ruleCondition.setType(RuleCondition.LENGTH_EQUALS);
    				mRule.mConditions.add(ruleCondition);
    				
    				addConditionView(ruleCondition);
	        	   }
    		});
        	Button shorterThan = (Button) conditionsDialogView.findViewById(R.id.shorter_than);
        	shorterThan.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				alertDialog.dismiss();
    				RuleCondition ruleCondition = new RuleCondition();
    				ruleCondition.setType(RuleCondition.SHORTER_THAN);
    				mRule.mConditions.add(ruleCondition);
    				
    				addConditionView(ruleCondition);
	        	   }
    		});
        	Button longerThan = (Button) conditionsDialogView.findViewById(R.id.longer_than);
        	longerThan.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				alertDialog.dismiss();
    				RuleCondition ruleCondition = new RuleCondition();
    				ruleCondition.setType(RuleCondition.LONGER_THAN);
    				mRule.mConditions.add(ruleCondition);
    				
    				addConditionView(ruleCondition);
	        	   }
    		});
        	break;
        case DIALOG_SHOW_ACTIONS:
        	builder.setTitle(R.string.action_type);
        	builder.setView(actionsDialogView);
        	final AlertDialog actionDialog = builder.create();
        	dialog = actionDialog;
        	Button replaceWith = (Button) actionsDialogView.findViewById(R.id.replace_with);
        	replaceWith.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				actionDialog.dismiss();
    				// These type numbers must match the switches in addActionView,
    				// removeActionView, the two action check methods and save().
    				RuleAction ruleAction = new RuleAction();
    				ruleAction.setType(1);
    				mRule.mActions.add(ruleAction);
    				addActionView(ruleAction);
	        	   }
    		});
        	Button prepend = (Button) actionsDialogView.findViewById(R.id.prepend);
        	prepend.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				actionDialog.dismiss();
    				RuleAction ruleAction = new RuleAction();
    				ruleAction.setType(2);
    				mRule.mActions.add(ruleAction);
    				addActionView(ruleAction);
	        	   }
    		});
        	Button append = (Button) actionsDialogView.findViewById(R.id.append);
        	append.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				actionDialog.dismiss();
    				RuleAction ruleAction = new RuleAction();
    				ruleAction.setType(3);
    				mRule.mActions.add(ruleAction);
    				addActionView(ruleAction);
	        	   }
    		});
        	Button tryOthers = (Button) actionsDialogView.findViewById(R.id.try_others);
        	tryOthers.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				actionDialog.dismiss();
    				RuleAction ruleAction = new RuleAction();
    				ruleAction.setType(4);
    				mRule.mActions.add(ruleAction);
    				addActionView(ruleAction);
	        	   }
    		});
        	Button overrideDialOutAccount = (Button) actionsDialogView.findViewById(R.id.override_dial_out_account);
        	overrideDialOutAccount.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				actionDialog.dismiss();
    				RuleAction ruleAction = new RuleAction();
    				ruleAction.setType(5);
    				mRule.mActions.add(ruleAction);
    				addActionView(ruleAction);
	        	   }
    		});
        	break;
            default:
            	dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     *  Save conditions and actions.
     */
    @Override
    protected void save() {
    	// Copies each item's parameter from its row's field into the model, storing empty text as
    	// an empty string. Rows are found by item type, so the field read is the one
    	// bindRuleItemView set up for that type, including the hidden fields of the try-others and
    	// override rows.
    	View fieldView;
    	for(RuleCondition ruleCondition: mRule.mConditions){
    		fieldView = null;
        	switch (ruleCondition.getType()) {
			case RuleCondition.STARTS_WITH:
				fieldView = findViewById(R.id.start_with);
				break;
			case RuleCondition.DOES_NOT_START_WITH:
				fieldView = findViewById(R.id.does_not_start_with);
				break;
			case RuleCondition.EQUALS:
				fieldView = findViewById(R.id.equals);
				break;
			case RuleCondition.LENGTH_EQUALS:
				fieldView = findViewById(R.id.length_equals);
				break;
			case RuleCondition.SHORTER_THAN:
				fieldView = findViewById(R.id.shorter_than);
				break;
			case RuleCondition.LONGER_THAN:
				fieldView = findViewById(R.id.longer_than);
				break;
			}
        	if(fieldView!=null){
        		EditText editText = (EditText)fieldView.findViewById(R.id.param);
        		String param = editText.getText().toString();
        		if(TextUtils.isEmpty(param)){
        			ruleCondition.setParam("");
        		}else{
        			ruleCondition.setParam(param);
        		}
        	}
        }
    	
    	for(RuleAction ruleAction: mRule.mActions){
    		fieldView = null;
    		switch (ruleAction.getType()) {
			case 1:
				fieldView = findViewById(R.id.replace_with);
				break;
			case 2:
				fieldView = findViewById(R.id.prepend);
				break;
			case 3:
				fieldView = findViewById(R.id.append);
				break;
			case 4:
				fieldView = findViewById(R.id.try_others);
				break;
			case 5:
				fieldView = findViewById(R.id.override_dial_out_account);
				break;
    		}
    		if(fieldView!=null){
    			EditText editText = (EditText)fieldView.findViewById(R.id.param);
        		String param = editText.getText().toString();
        		if(TextUtils.isEmpty(param)){
        			ruleAction.setParam("");
        		}else{
        			ruleAction.setParam(param);
        		}
        	}
        }
    	// In edit mode mRule is already an element of mRules, so it is not added a second time.
    	if(!modeEdit){//Create new Rule
    		mNRewriting.mRules.add(mRule);
    	}
    	
    	// Same test as the rule-set choice in onCreate. Sets loaded by account id are written with
    	// saveRules, while the shared temp set keeps the change only in memory.
    	if(!NRewritingUtil.sIsNumberRewriting || NRewritingUtil.sIsMainAccountSetting || NRewritingUtil.sAccountId != null){
    		mNRewriting.saveRules(NRewritingUtil.sAccountId);
    	}
    }
}
