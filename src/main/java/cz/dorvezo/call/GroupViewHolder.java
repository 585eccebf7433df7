/*
 * Caches the label and member-list views of one group row.
 */
package cz.dorvezo.call;

import android.widget.TextView;

public class GroupViewHolder extends ViewCall {
	public TextView label;
	public TextView calls;
}
