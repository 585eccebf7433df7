/*
 * Caches the widgets of one call row, so binding avoids repeated lookups. The adapter fills these
 * once for each view, and the row's click handlers act on the inherited callId.
 */
package cz.dorvezo.call;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class CallViewHolder extends ViewCall {
	public ImageView photo;
	public TextView dtmfText;
	public View dtmfLayout;
	public TextView name;
	public TextView label;
	public TextView country;
	public TextView duration;
	public TextView state;
	public View record;
	public TextView recorded;
	public CheckedTextView recording;
	public TextView balance;
	public TextView account;
	public TextView codec;
	public View dtmfXButton;
	public View secureLayout;
	public TextView secureText;
	public ImageView secureImage;
	public ImageView signal;
	public View moreCallsIndicator;
}
