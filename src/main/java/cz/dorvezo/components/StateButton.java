/*
 * A square button that shows one of several states. Each state index selects an icon and a label
 * from two parallel arrays. Depending on Settings.callSpeakerButtonBackgroundImage, the icon is
 * used as the background or as a top compound drawable.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.R;

public class StateButton extends SquareButton 
{
    public static final int DIALOG_SQUARE_BUTTON = 5001;
	int mState;
	int[] mTopResources;
	int[] mTextResources;

	/**
	 * Default single-entry arrays so that setState(0) works in every constructor before
	 * init(state, ...) supplies real data.
	 */
	private void init() {
		mTopResources = new int[1];
		mTopResources[0] = R.drawable.icon;
		
		mTextResources = new int[1];
		mTextResources[0] = R.string.speaker;
	
		setState(0);
	}
	
	public StateButton(Context context) {
		super(context);
		init();
	}
	
	public StateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
	}
	public StateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		init();
	}

	public int getState() {
		return mState;
	}
	
	/**
	 * The arrays are cloned, so later changes to the caller's arrays have no effect. state must be
	 * a valid index in both arrays, or setState throws ArrayIndexOutOfBoundsException.
	 */
	public void init(int state, int[] topResources, int[] textResources) {
		mTopResources = topResources.clone();
		mTextResources = textResources.clone();
		setState(state);
	}	
	
	public void setState(int state) {
		mState = state;
		int res = mTopResources[mState];
		if(Settings.callSpeakerButtonBackgroundImage) {
			setBackgroundResource(mTopResources[mState]);
		} else {
			setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
		}
		setText(mTextResources[mState]);
	}
}
