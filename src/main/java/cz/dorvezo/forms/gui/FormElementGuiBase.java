/*
 * Common contract of form widgets: a string value, the XML tag it maps to, its view and a
 * validation hook.
 */
package cz.dorvezo.forms.gui;

import android.view.View;

public interface FormElementGuiBase {
	public void validatorError() throws FormValidatorException;
	public String getValue();
	
	public String getXmlTag();
	
	public View getView();
}
