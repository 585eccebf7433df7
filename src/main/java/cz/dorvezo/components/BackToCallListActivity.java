/*
 * Shows a "back to call" view in a list screen while any non-terminal call exists. It listens to
 * the softphone call repository only between onResume and onPause. Its label offers to cancel a
 * transfer, cancel a forward, or go back to the call, and a click cancels all transfers and opens
 * CallActivity.
 */
package cz.dorvezo.components;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone.Softphone.CallRepositoryListener;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

public class BackToCallListActivity extends SoftphoneListActivity implements OnClickListener,CallRepositoryListener{
	private View mBackToCallView;

	@Override
	protected void onStart() {
		super.onStart();
		// The view is looked up once and then kept. The layout holding R.id.back_to_call must
		// already be set by onStart, otherwise findViewById returns null and setOnClickListener
		// throws.
		if (mBackToCallView == null){
			mBackToCallView = findViewById(R.id.back_to_call);
			mBackToCallView.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes right away, because changes made while paused were not delivered, and only
		// then registers for updates.
		onCallRepositoryChanged(Softphone.Calls.getNonTerminalCallCount());
		Softphone.setCallRepositoryListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Passes null so that a paused activity stops receiving repository changes.
		Softphone.setCallRepositoryListener(null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_to_call) {
			Util.cancelAllTransfers();
			startActivity(new Intent(this, CallActivity.class));
		}
	}

	@Override
	public void onCallRepositoryChanged(int nonTerminalCallCount) {
		// Visibility is set before the cast, so a back_to_call view that is not a TextView still
		// shows and hides; only its text update is skipped.
		try{
			mBackToCallView.setVisibility((nonTerminalCallCount > 0) ? View.VISIBLE : View.GONE);
			boolean isTransfer = Util.getFirstCallBeeingTransfered() != null;
			((TextView)mBackToCallView).setText(isTransfer?R.string.cancel_transfer:(Util.getFirstCallBeeingForwarded()!=null?R.string.cancel_forward:R.string.back_to_call));
		}catch(ClassCastException e){
		}
	}

}
