/*
 * Lets the user type a number and see what the rewriting rules make of it, with the result
 * recomputed on every layout pass of the root view. The number first goes through the main
 * account's rules. The result then goes through each account's rules in list order, and the first
 * account that changes it supplies the final number and the title shown for a dial-out override.
 * While the soft keyboard appears open, all result views are hidden instead.
 */
package cz.dorvezo.softphone;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.nrewrite.NRewriting;
import cz.dorvezo.nrewrite.NRewritingUtil;
import cz.dorvezo.nrewrite.Result;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.List;

/**
 * 
 * test number rewriting
 * 
 */
public class RewritingTestActivity extends SoftphoneActivity
{

	@Override
	public void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.rewriting_test );

		final EditText editTextNumber = ( EditText )findViewById( R.id.number_rewriting_test_number );
		final TextView textViewDialTitle = ( TextView )findViewById( R.id.number_rewriting_test_dial_title );
		final TextView textViewDialResult = ( TextView )findViewById( R.id.number_rewriting_test_dial_result );
		final TextView textViewDialHint = ( TextView )findViewById( R.id.number_rewriting_test_dial_hint );
		final LinearLayout linearOverrideDial = ( LinearLayout )findViewById( R.id.override_dial );
		final TextView textOverriding = ( TextView )findViewById( R.id.overriding_your_selected_dial_out_account );
		final TextView textAccount = ( TextView )findViewById( R.id.account );

		// hide the results while the soft keyboard is shown
		final View rootView = findViewById( R.id.number_rewriting_root_view );
		rootView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				final Rect rect = new Rect();

				// soft keyboard height
				rootView.getWindowVisibleDisplayFrame( rect );
				// The keyboard height is estimated as the root view's height minus the visible
				// window frame. A gap above 100 pixels is taken as an open keyboard.
				final int softkeyboardHeight = rootView.getRootView().getHeight() - ( rect.bottom - rect.top );

				// soft keyboard visible
				if ( softkeyboardHeight > 100 )
				{
					textViewDialTitle.setVisibility( TextView.GONE );
					textViewDialHint.setVisibility( TextView.GONE );
					textViewDialResult.setVisibility( TextView.GONE );
					linearOverrideDial.setVisibility( TextView.GONE );
					textOverriding.setVisibility( TextView.GONE );
				}
				else
				{
					// This branch runs on every layout pass with the keyboard closed, so the
					// result always reflects the text currently entered.
					final String textInput = editTextNumber.getText().toString();
					final List<ListData> account = NRewritingUtil.getAccountLists();
					String resultNumber = mNRewriting.rewriteNumber( null, textInput ).getRewriteNumber();

					String accountTitle = "";
					Result result = new Result();
					if ( account != null )
					{
						for ( final ListData listData : account )
						{
							// The accounts' rules are tried on the number after the main rules.
							// For example, if the main rules turn "123" into "00123", account A
							// leaves it unchanged and account B rewrites it, then B's number and
							// title are shown. If no account changes it, result holds the last
							// account's outcome, or an empty Result when there are no accounts.
							result = mNRewriting.rewriteNumber( listData.mId, resultNumber );
							if ( !result.getRewriteNumber().equals( resultNumber ) )
							{
								resultNumber = result.getRewriteNumber();
								accountTitle = listData.mTitle;
								break;
							}
						}
					}

					textViewDialResult.setText( resultNumber );
					textViewDialTitle.setVisibility( TextView.VISIBLE );
					textViewDialHint.setVisibility( TextView.VISIBLE );
					textViewDialResult.setVisibility( TextView.VISIBLE );

					if ( result.getFlagDialOutAccountOverride() )
					{
						linearOverrideDial.setVisibility( TextView.VISIBLE );
						textOverriding.setVisibility( TextView.VISIBLE );
						textAccount.setText( accountTitle );
					}
					else
					{
						linearOverrideDial.setVisibility( TextView.GONE );
						textOverriding.setVisibility( TextView.GONE );
					}
				}
			}
		} );
	}

	/**
	 * The id null selects the main account's rules, which are read once when the activity is
	 * created.
	 */
	private NRewriting mNRewriting = new NRewriting( null );
}
