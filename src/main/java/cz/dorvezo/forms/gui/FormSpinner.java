/*
 * Drop-down form field that shows translated titles and reports the value at the index of the
 * selected title. Titles and values are parallel lists. renameTitle changes a title and installs a
 * new adapter, which drops any item states set on the previous one.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.View;
import android.widget.Spinner;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.Translator;

import java.util.ArrayList;
import java.util.List;

public class FormSpinner extends Spinner implements FormElementGuiBase {

	private String mTag;
	private List<String> mValues;
	private List<String> mTitles;
	private FormSpinnerArrayAdapter mAdapter; 
	public FormSpinner(Context context, String tag,
			List<String> titles, List<String> values) {
		super(context);
		mTag = tag;
		mTitles = titles;
		mValues = values;
		// Without titles the values serve as titles and are the same list object, so renameTitle
		// then changes the values too; without values the titles serve as values. With neither,
		// both lists start empty.
		if(mTitles == null) {
			if(mValues == null) {
				mValues = new ArrayList<String>();
				mTitles = new ArrayList<String>();
			} else {
				JNI.log2("Warning, FormSpinner '" + mTag + "' without values");
				mTitles = mValues;
			}
		} else if(mValues == null) {
			mValues = mTitles;
		}
		refreshAdapter();
	}

	/**
	 * Each title passes through FormActivityBase.getString and then Translator.translate into a
	 * new array, so later list changes show only after another refresh.
	 */
	private void refreshAdapter() {
		String[] arrayTitles = new String[mTitles.size()];
		for (int i = 0; i < mTitles.size(); i++) {
			arrayTitles[i] = Translator.translate(FormActivityBase.getString(mTitles.get(i)));
		}
		mAdapter = new FormSpinnerArrayAdapter(
				getContext(), 
				arrayTitles);
		setAdapter(mAdapter);
	}

	/**
	 * Callers holding the adapter from getFormAdapter must fetch it again after this call.
	 */
	public void renameTitle(int index, String title) {
		mTitles.set(index, title);
		refreshAdapter();
	}
	
	public FormSpinnerArrayAdapter getFormAdapter() {
		return mAdapter;
	}
	
	public void validatorError() throws FormValidatorException {
	}

	public String getValue() {
		// The selected position indexes mValues directly, so values must line up one-to-one with
		// the titles.
		int sel = getSelectedItemPosition();
		return mValues.get(sel);
	}

	public String getXmlTag() {
		return mTag;
	}

	public View getView() {
		return this;
	}
}
