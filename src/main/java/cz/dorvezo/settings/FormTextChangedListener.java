/*
 * Lets code adjust some form fields after user input, by naming source and destination keys and
 * receiving the changed field with its parents.
 */
package cz.dorvezo.settings;

import cz.dorvezo.forms.gui.FormElementGuiBase;

import java.util.List;

/**
 * Ability of developer to modify certain text fields after user input
 *
 */
public interface FormTextChangedListener {
	List<String> getSourceKeys();
	List<String> getDestinationKey();
	
	/**
	 * @param target current modified field
	 */
	void modify(FormElementGuiBase target, List<FormElementGuiBase> parents);
}
