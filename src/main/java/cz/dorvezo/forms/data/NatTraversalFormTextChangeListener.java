/*
 * Watches the STUN user-name field and adjusts the natTraversal spinner. The title of option 2
 * depends on whether the field has text, and option 3 is disabled while the field is empty. Source
 * and destination keys are fixed lists filled in the constructor.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.forms.gui.FormElementGuiBase;
import cz.dorvezo.forms.gui.FormSpinner;
import cz.dorvezo.forms.gui.FormSpinnerArrayAdapter;
import cz.dorvezo.settings.FormTextChangedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This FormTextChangedListener class disables the fourth NAT traversal option when the source field (user name for STUN server) is empty 
 */
public class NatTraversalFormTextChangeListener implements FormTextChangedListener {
	private List<String> mSourceList;
	private List<String> mDestinationList;
	
	

	public NatTraversalFormTextChangeListener() {
		mSourceList = new ArrayList<String>();
		mSourceList.add("STUNUsername");
		mDestinationList = new ArrayList<String>();
		mDestinationList.add("natTraversal");
		
	}

	public List<String> getDestinationKey() {
		return mDestinationList;
	}


	public List<String> getSourceKeys() {
		return mSourceList;
	}


	/**
	 * Uses the first destination element tagged natTraversal, cast to FormSpinner; nothing happens
	 * if none matches.
	 */
	public void modify(FormElementGuiBase source, List<FormElementGuiBase> destination) {
		if (destination == null)
			return;
		FormSpinner nattraversal = null;
		Iterator<FormElementGuiBase> i = destination.iterator();
		while(i.hasNext()) {
			FormElementGuiBase element = i.next();
			if (element.getXmlTag().equals("natTraversal")) {
				nattraversal = (FormSpinner)element;
				break;		
			}
		}
		if (nattraversal != null) {
			String sourceValue = source.getValue();
			// The position is saved because renameTitle installs a new adapter, so it is set again
			// afterwards in both branches.
			int position = nattraversal.getSelectedItemPosition();
			
			if (sourceValue.length() > 0) {
				// rename option 2 to "STUN Only"
				nattraversal.renameTitle(2, "STUN Only");
				nattraversal.setSelection(position,true);
				
			} else {
				// rename option 2 to "STUN"
				nattraversal.renameTitle(2, "STUN");
				FormSpinnerArrayAdapter adapter = nattraversal.getFormAdapter();
				
				// If option 3 was selected while it becomes unavailable, the selection falls back
				// to option 2.
				if (position == 3)
					position = 2;
				// Only this branch disables option 3; the non-empty branch gets a fresh adapter
				// from renameTitle, where every item starts enabled.
				adapter.setEnabled(3, false);
				nattraversal.setSelection(position, true);
			}
			
		}
		
	}


}
