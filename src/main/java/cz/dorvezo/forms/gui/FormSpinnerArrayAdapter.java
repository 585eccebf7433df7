/*
 * Spinner adapter that can grey out individual items. Item states live in a map keyed by position;
 * positions never set count as enabled, and setAllEnabled clears the map.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

import java.util.HashMap;
import java.util.Map;

public class FormSpinnerArrayAdapter extends ArrayAdapter<String> {
	private String[] mItems;
	private Map<Integer, Boolean> mEnabled;
		
	public FormSpinnerArrayAdapter(
			Context context, 
			String[] items) {
		super(context, android.R.layout.simple_spinner_item, items);
		mItems = items;
		mEnabled = new HashMap<Integer, Boolean>();
	}
	public void setAllEnabled() {
		mEnabled.clear();
	}
	public void setEnabled(int index, boolean enabled) {
		// A later call for the same index replaces the earlier state.
		mEnabled.put(Integer.valueOf(index), Boolean.valueOf(enabled));
	}
	public boolean isEnabled(int index) {
		Boolean enabled = mEnabled.get(Integer.valueOf(index));
		return enabled == null || enabled.booleanValue();
	}
	public boolean areAllItemsEnabled() {
		// Returning false tells the list to consult isEnabled for each item.
		return false;
	}
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
	    View v = convertView;
	    if (v == null) {
	        LayoutInflater vi = 
	        	(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflates form_spinner only when there is no view to reuse. The root is cast to
	        // TextView, so that layout's root must be one.
	        v = vi.inflate(R.layout.form_spinner, null);
	    }
	    TextView tv = (TextView) v;
	    tv.setText(mItems[position]);
	    // Only drop-down rows show the enabled state; the closed spinner view comes from the base
	    // class.
	    tv.setEnabled(isEnabled(position));	    
	    return v;
	}

}
