/*
 * A dial-number field that stacks a read-only TextView and an EditText and shows only one of them
 * at a time, while mText holds the number across both modes. Tapping the layout enters edit mode
 * with the soft keyboard when Settings.enableDialerEditMode is set, and losing focus leaves it.
 * addChar and deleteChar change mText directly in display mode. Each change passes through
 * refresh, which formats the number, reports it and its country flag to the listener, and refits
 * the font size.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;

/**
 * TextView with software keyboard.
 */
public class TextViewWithSwKeyboard extends LinearLayout
{
	/**
	 * Receives each refresh result; it stays null until setChangeListener is called, and until
	 * then refresh notifies nobody.
	 */
	private ChangeInterface mChangedInterface;

	EditText mEditText;
	TextView mTextView;
	
	/**
	 * True while the EditText is shown; mText is copied from the EditText only when leaving edit
	 * mode or in getText.
	 */
	private boolean mEditing;
	private String mText;

	public interface ChangeInterface
	{
		public void changed(boolean isEditing, String inputText, String flag);
	}

	public TextViewWithSwKeyboard(Context context) 
	{
		super(context);

		init();
	}

	public TextViewWithSwKeyboard(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		init();
	}


	/**
	 * In edit mode the EditText holds newer input than mText, so that input is copied back into
	 * mText before returning.
	 */
	public String getText()
	{
		String result;
		
		if (mEditing)
		{
			mText = mEditText.getText().toString();
			result = mText;
		}
		else
			result = mText;
		
		return result;
	}
	
	public void setText(String text)
	{
		mText = text;
		
		mEditText.setText(mText);
		mTextView.setText(mText);
		
		refresh();
	}
	
	public void setEditing(boolean value)
	{
		if (Settings.enableDialerEditMode)
			setEditingInternal(value, true);
	}
	
	/**
	 * Swaps which child is visible and moves the text between them. Leaving edit mode copies the
	 * EditText into mText and hides the keyboard. Entering it copies mText into the EditText,
	 * requests focus and shows the keyboard. With callListener false, refresh is skipped; this is
	 * used by callers that refresh themselves and during init.
	 */
	private void setEditingInternal(boolean value, boolean callListener)
	{
		if (value != mEditing)
		{
			InputMethodManager imm;
			
			if (mEditing)
			{
				mText = mEditText.getText().toString();
				mTextView.setText(mText);
				mEditText.setVisibility(View.GONE);
				mTextView.setVisibility(View.VISIBLE);
				
				imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mTextView.getWindowToken(), 0); 
			}
			else	
			{
				mEditText.setText(mText);
				mEditText.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.GONE);
				mEditText.requestFocus();
				
				imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
			}
			
			mEditing = value;

			if (callListener)
				refresh();
		}
	}
	
	
	/**
	 * When Settings.dialingNumberOnly is set, only digits and + , # * are appended; any other
	 * character is dropped, but refresh still runs.
	 */
	public void addChar(char character)
	{		
		setEditingInternal(false, false);
		
		if ( (Settings.dialingNumberOnly == false) || (character == '+') || (character == ',') || (character == '#') || (character == '*') || ((character >= '0') && (character <= '9')) )
			mText += character;

		mTextView.setText(mText);
		
		refresh();
	}

	/**
	 * Removes the last character; on empty text nothing changes and no refresh fires.
	 */
	public void deleteChar()
	{
		setEditing(false);
		
		int len = mText.length();
		
		if (len != 0)
		{
			mText = mText.substring(0, len-1);
			mTextView.setText(mText);
			
			refresh();
		}
	}

	
	private void init()
	{
		setOrientation(VERTICAL); 
		
		mText = new String("");
		
		Context c = this.getContext(); 
		
		int textColor = c.getResources().getColor(R.color.dialing_text_color);
		
		mTextView = new TextView(c,null,0);
		mTextView.setText(mText);
		mTextView.setGravity(Gravity.CENTER); 
		mTextView.setTextColor(textColor);
		LayoutParams ll = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(mTextView, ll);
		
		mEditText = new EditText(c,null,0);
		if (Settings.dialingNumberOnly)
			mEditText.setKeyListener(Settings.accountManagement.getDialerKeyListener());
		mEditText.setSingleLine();
		mEditText.setFocusable(true);
		mEditText.setFocusableInTouchMode(true); 
		mEditText.setClickable(true);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setTextColor(textColor);
		mEditText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable editable)
			{
				updateFontSize(mEditText);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count)
			{
				
			}
		});
		mEditText.setText(mText);
		addView(mEditText, ll);
		
		// Starting at true forces setEditingInternal past its no-change check, so the view begins
		// in display mode with the EditText hidden.
		mEditing = true;
		setEditingInternal(false, false);

		this.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				setEditing(true);
			}		
        });

        mChangedInterface = null;
        
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus == false)
					setEditing(false);
			}        	
        });
	}

	/**
	 * The comparison is strict, so text whose bounds exactly equal a limit counts as not fitting.
	 */
	private static boolean fits(TextPaint paint, int width, int height, String text)
    {
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		return (bounds.bottom - bounds.top) < height && (bounds.right - bounds.left) < width;
    }	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		updateFontSize(mTextView);
		updateFontSize(mEditText);
	}
	
	/**
	 * Finds the largest pixel size that fits within 90% of this view's width (two thirds of the
	 * display width before layout) and a height of 46*0.8 dp, e.g. 73 px at density 2. If the text
	 * fits, it grows 1 px at a time while it still fits and stays below that height, then steps
	 * back one. Otherwise it shrinks until the text fits or the size reaches 2 px.
	 */
	private void updateFontSize(TextView tv)
	{
		Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		
		int w = (int) (this.getWidth()*0.9);
		if (w == 0)
			w = 2*display.getWidth()/3;
		
		int h = (int) (46*0.8*dm.density);
		
		Typeface origTypeface = tv.getTypeface();
		float originalSize = tv.getTextSize();
		
		TextPaint paint = new TextPaint();
		paint.setTypeface(origTypeface);
		paint.setTextSize(originalSize);
		
		String text = tv.getText().toString();

		if (fits(paint, w, h, text))
		{
			do
			{
				originalSize++;
				paint.setTextSize(originalSize);
			}
			while ((originalSize < h) && fits(paint, w, h, text));

			originalSize--;
		}
		else
		{
			do
			{
				originalSize--;
				paint.setTextSize(originalSize);
			}
			while ( (fits(paint, w, h, text) == false) && (originalSize > 2));
		}

		// apply metrics scaling factor
		originalSize = originalSize / dm.scaledDensity;

		// setTextSize(float) takes sp, so the pixel result is divided by scaledDensity: for
		// example, 60 px at 2.0 becomes 30 sp.
		tv.setTextSize(originalSize);
	}
	
	
	/**
	 * The TextView shows the Callee's human-readable form, while the listener receives the raw
	 * mText. A country flag is passed only when it has at least two characters, otherwise null.
	 */
	public void refresh()
	{
		String mFlag = null;
		String mUpdatedNumber = null;

		Callee c = new Callee(mText);
		
		CountryCodeRecord cr = c.getCountryRecord();
		if ( (cr != null) && (cr.mFlag != null) && (cr.mFlag.length() >= 2) )
			mFlag = cr.mFlag;

		mUpdatedNumber = c.humanReadable();
		c.done();

		mTextView.setText(mUpdatedNumber);
		
		if (mChangedInterface != null)
			mChangedInterface.changed(mEditing, mText, mFlag);
		
		updateFontSize(mTextView);		
	}

	public void setChangeListener(ChangeInterface listener)
	{
		mChangedInterface = listener;
	}

	public EditText getEditText()
	{
		return mEditText;
	}	
}
