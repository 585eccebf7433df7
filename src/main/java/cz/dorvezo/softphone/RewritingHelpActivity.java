/*
 * Shows help text rendered from HTML string resources. It picks the number rewriting text or the
 * address book text from the static sIsNumberRewriting flag, which the rules screen sets before
 * opening this one.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import cz.dorvezo.nrewrite.NRewritingUtil;
import cz.dorvezo.util.SoftphoneActivity;

public class RewritingHelpActivity extends SoftphoneActivity
{
	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.rewriting_help );
		
		TextView textViewHelpContent = ( TextView )findViewById( R.id.rewriting_help_content );
		if (NRewritingUtil.sIsNumberRewriting)
			textViewHelpContent.setText( Html.fromHtml( getString( R.string.number_rewriting_help_content ) ) );
		else
			textViewHelpContent.setText( Html.fromHtml( getString( R.string.address_book_help_content ) ) );
	}
}
