/*
 * Checkbox form field that stores its state as "1" or "0" under its XML tag. Any change of the
 * checked state marks the hosting FormActivityBase as changed.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class FormCheckBox extends CheckBox implements FormElementGuiBase {
	public final static String YES = "1";
	public final static String NO = "0";
	
	private String mTag;
	public FormCheckBox(Context context, String tag) {
		super(context);
		mTag = tag;
		// setChecked from setValue also triggers this listener when the state changes, so loading
		// a ticked value sets mHasChanged too.
		setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Context c = getContext();
				if (c instanceof FormActivityBase) {
					((FormActivityBase) c).mHasChanged = true;
				}
			}
		});
	}

	public void validatorError() throws FormValidatorException {
	}

	public void setValue(String value) {
		// no value - untick
		setChecked(value != null && value.equals(YES)
				);
	}

	/**
	 * Any value other than exactly "1", including null, leaves the box unticked.
	 */
	public String getValue() {
		return isChecked() ? YES : NO;
	}

	public String getXmlTag() {
		return mTag;
	}

	public View getView() {
		return this;
	}
}
