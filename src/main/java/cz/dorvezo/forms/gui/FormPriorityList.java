/*
 * Editable ordered list of keys shown as table rows with up and down buttons, paired with another
 * FormPriorityList through setOther so items can move between the two. mKeys and mValues are
 * parallel lists that every move keeps in step. An item pressed up at the top jumps to the end of
 * the other list, and one pressed down at the bottom drops to the start of it. getValue writes the
 * keys as a comma-separated string.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.IndexClickListener;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormPriorityList extends TableLayout implements FormElementGuiBase {

	private String mTag;

	/**
	 * Parallel lists: mValues.get(i) is the display text for mKeys.get(i).
	 */
	private ArrayList<String> mKeys;
	private ArrayList<String> mValues;

	private List<String> mPossibleKeys;

	private List<String> mPossibleValues;
	
	/**
	 * When set, a list holding one item or none shows all its buttons disabled.
	 */
	private boolean mMin1;

	private boolean isValueLocked(String s) {
		// Locked only for the G.729a display name while its addon is off; a locked row gets a lock
		// icon and disabled buttons.
		return s.equals("G.729a") && !JNI.isAddonEnabled(JNI.getG729AddonId());
	}

	public FormPriorityList(Context context, String tag,
			List<String> possibleKeys, List<String> possibleValues, boolean min1) {
		super(context);
		mMin1 = min1;
		mTag = tag;
		mKeys = new ArrayList<String>();
		mValues = new ArrayList<String>();
		mPossibleKeys = possibleKeys;
		mPossibleValues = possibleValues;
	}

	private FormPriorityList mOtherList;

	/**
	 * Must be set before any move that crosses lists, since those use mOtherList directly.
	 */
	public void setOther(FormPriorityList other) {
		mOtherList = other;
	}

	protected void moveTextOther(int index1, int index2) {
		// index2 counts past this list's end into the other list. Subtracting this size gives the
		// position there: with 3 keys here, index2 4 becomes 1.
		index2 -= mKeys.size();

		moveTextFromListToList(index1, index2, mKeys, mOtherList.mKeys);
		moveTextFromListToList(index1, index2, mValues, mOtherList.mValues);

		refreshGui();
		mOtherList.refreshGui();
	}

	private static void moveTextFromListToList(int index1, int index2,
			List<String> listFrom, List<String> listTo) {
		listTo.add(index2, listFrom.get(index1));
		listFrom.remove(index1);
	}

	private static void moveTextInList(int index1, int index2, List<String> list) {
		// Removing first shifts later items down, so index2 is a position in the shortened list.
		// Moving index 0 to 2 in [a,b,c] gives [b,c,a].
		String tmp = list.get(index1);
		list.remove(index1);
		list.add(index2, tmp);
	}

	protected void moveTextThis(int index1, int index2) {
		if (index1 != index2) {
			moveTextInList(index1, index2, mKeys);
			moveTextInList(index1, index2, mValues);
			refreshGui();
		}
	}

	protected void moveText(int index1, int index2) {
		// Ignores a source outside this list or a negative target. Targets at or past this list's
		// size go to the other list.
		if (index1 < 0 || index1 >= mKeys.size() || index2 < 0)
			return;
		if (index2 >= mKeys.size()) {
			moveTextOther(index1, index2);
		} else {
			moveTextThis(index1, index2);
		}
	}

	private void refreshGui() {
		// Rebuilds every row from the lists, so the row indexes captured by click listeners match
		// the new order after each change.
		removeAllViews();
		Iterator<String> ki = mKeys.iterator();
		Iterator<String> vi = mValues.iterator();
		int index = 0;
		// Recomputed from the current size, so after one item leaves a two-item min1 list, the
		// remaining row's buttons are disabled.
		boolean disabled = mMin1 && mKeys.size() <= 1;
		while(ki.hasNext() && vi.hasNext()) {
			String value = vi.next();
			addTextInternal(ki.next(), value, isValueLocked(value), index++, disabled);
		}
	}

	/**
	 * Builds one row: weighted text, an optional lock icon, then up and down buttons whose
	 * listeners capture the row index i.
	 */
	public void addTextInternal(String key, String value, boolean locked, int i, boolean disabled) {
		FormTextView t = new FormTextView(getContext());
		t.setText(value);
		TableRow.LayoutParams tl = new TableRow.LayoutParams();
		tl.weight = 1;
		TableRow tr = new TableRow(getContext());
		tr.setGravity(Gravity.CENTER_VERTICAL);
		tr.addView(t, tl);
		if (locked) {
			ImageView img = new ImageView(getContext());
			img.setImageResource(R.drawable.locked);
			tr.addView(img);
		}
		final ImageButton up = new ImageButton(getContext());
		if(disabled || locked) {
			up.setEnabled(false);
		}
		up.setImageResource(R.drawable.arrow_up);
		tr.addView(up);
		
		up.setOnClickListener(new IndexClickListener(i) {
			public void onClick(View v) {
					// At index 0, up moves this list's first item to the end of the other list.
					if (mIndex <= 0)
						upJump(true);
					else
						doSwitch(mIndex, mIndex - 1, true);
				}
		});		
		
		final ImageButton down = new ImageButton(getContext());
		if(disabled || locked) {
			down.setEnabled(false);
		}
		down.setImageResource(R.drawable.arrow_down);
		tr.addView(down);
		
		down.setOnClickListener(new IndexClickListener(i) {
			public void onClick(View v) {
					// On the last row, down moves this list's last item to the front of the other
					// list.
					if (mKeys.size() <= mIndex + 1)
						downFall(true);
					else
						doSwitch(mIndex, mIndex + 1, true);
			}
		});

		addView(tr);
	}
	/**
	 * Swaps both parallel lists at the two indexes. With updateGui false the rows stay stale until
	 * the next refresh.
	 */
	public void doSwitch(int index1, int index2, boolean updateGui) {
		String tmp = mKeys.get(index1);
		mKeys.set(index1, mKeys.get(index2));
		mKeys.set(index2, tmp);
		tmp = mValues.get(index1);
		mValues.set(index1, mValues.get(index2));
		mValues.set(index2, tmp);
		if(updateGui)
			refreshGui();
	}
	public void downFall(boolean updateGui) {
		int index = mKeys.size() - 1;
		// Inserting at 0 puts the item at the top of the other list.
		mOtherList.mKeys.add(0, mKeys.get(index));
		mOtherList.mValues.add(0, mValues.get(index));
		mKeys.remove(index);
		mValues.remove(index);
		if(updateGui) {
			refreshGui();
			mOtherList.refreshGui();
		}
	}
	public void upJump(boolean updateGui) {
		mOtherList.mKeys.add(mKeys.get(0));
		mOtherList.mValues.add(mValues.get(0));
		mKeys.remove(0);
		mValues.remove(0);
		if(updateGui) {
			refreshGui();
			mOtherList.refreshGui();
		}
	}
	public void addText(String key, boolean disabled) {
		// Keys missing from mPossibleKeys are dropped silently. The new row is appended without
		// rebuilding existing rows and uses the caller's disabled flag.
		int index = Util.getIndex(key, mPossibleKeys);
		if(index >= 0) {
			mKeys.add(key);
			String value = mPossibleValues.get(index);         
			mValues.add(value);
			addTextInternal(key, value, isValueLocked(value), mKeys.size() - 1, disabled);
		}
	}

	public String[] getKeys() {
		return mKeys.toArray(new String[0]);
	}

	public String getValue() {
		StringBuffer sb = new StringBuffer();
		Iterator<String> i = mKeys.iterator();
		while(i.hasNext()) {
			String s = i.next();
			sb.append(s);
			// No separator follows the last key, and an empty list gives "".
			if(i.hasNext()) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	public String getXmlTag() {
		return mTag;
	}

	public void validatorError() throws FormValidatorException {
	}

	public void setValue(String value) {
		// Splits on commas and trims each key, so "0, 8,18" gives "0", "8" and "18". Keys are
		// appended to any existing rows rather than replacing them. With min1 and one key or none,
		// the rows start disabled.
		boolean disabler;
		String[] defs;
		if(value == null) {
			defs = new String[0];
		} else {
			defs = value.split(",");
		}
		for(int i = 0; i < defs.length; i++) {
			defs[i] = defs[i].trim();
		}
		disabler = mMin1 && defs.length <= 1;
		for(int i = 0; i < defs.length; i++) {
			addText(defs[i], disabler);
		}
	}
	
	public View getView() {
		return this;
	}
}
