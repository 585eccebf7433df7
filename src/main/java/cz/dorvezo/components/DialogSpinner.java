/*
 * Spinner whose tap opens a caller-supplied Dialog. setDialogProvider switches the behavior, and
 * performClick chooses between the provider and the stock path on each tap.
 */
package cz.dorvezo.components;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * Spinner that shows a dialog from its provider when tapped instead of the stock choice list.
 */
public class DialogSpinner extends Spinner
{
	public interface DialogProvider
	{
		public Dialog getDialog();
	}

	/**
	 * Without a provider the spinner behaves as a plain Spinner.
	 */
	private DialogProvider mDialogProvider;

	public DialogSpinner(Context context) {
		super(context);
	}

	public DialogSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDialogProvider(DialogProvider provider) {
		mDialogProvider = provider;
	}

	@Override
	public boolean performClick() {
		if (mDialogProvider == null)
			return super.performClick();
		Dialog dialog = mDialogProvider.getDialog();
		if (dialog != null)
			dialog.show();
		// The click counts as handled even when the provider returns null, and then nothing opens.
		return true;
	}
}
