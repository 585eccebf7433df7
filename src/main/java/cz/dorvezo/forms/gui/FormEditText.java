/*
 * One form field. It keeps the xml tag and resource index it was built with, and flags the hosting
 * FormActivityBase as changed on every edit. When the form reads it, it hands its text with both
 * values to accountManagement.saveValue.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.settings.Settings;

/**
 * Text field of a form. getValue passes the text through accountManagement.saveValue, which may
 * change it before it is stored in the account given by the resource index.
 */
public class FormEditText extends EditText implements FormElementGuiBase {
	private String mTag;
	private int mResource;

	public FormEditText(Context context, String tag, int resource) {
		super(context);
		mTag = tag;
		mResource = resource;
		// Any edit marks the hosting form as changed. The form clears the flag again once it has
		// been filled.
		addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				Context c = getContext();
				// The flag is set only when the view's context is itself a FormActivityBase; other
				// contexts are left alone.
				if (c instanceof FormActivityBase) {
					((FormActivityBase) c).mHasChanged = true;
				}
			}
		});
	}

	public void validatorError() throws FormValidatorException {
	}

	public String getValue() {
		// saveValue runs on every call, so the result always follows the current text.
		return Settings.accountManagement.saveValue(mTag, getText().toString(), mResource);
	}

	public String getXmlTag() {
		return mTag;
	}

	public View getView() {
		return this;
	}
}
