/*
 * Text view that applies the form_text colour from resources when it is created.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

public class FormTextView extends TextView {
	public FormTextView(Context context) {
		super(context);
		setTextColor(getResources().getColor(R.color.form_text));		
	}
}
